/*
 * Workflow plugin that copies the current task's audit message onto the audit bill itself. It
 * loads pmas_proj_audit when the execution's entity is that type, and pmas_pro_app_audit
 * otherwise. The message is read as JSON for a LocaleString, and only its localized value is saved
 * into wfappcomment.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 项目审核/审批节点工作流业务插件，将审批意见写入单据
 */
public class ProAuditAndApprovalEndWorkFlowNodePlugin implements IWorkflowPlugin {
    @Override
    public void notify(AgentExecution execution) {
        saveMessage(execution);
    }

    private void saveMessage(AgentExecution execution) {
        // 读取单据
        DynamicObject bill;
        // 审核或审批
        if (StringUtils.equals(execution.getEntityNumber(), "pmas_proj_audit")) {
            bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(execution.getBusinessKey())), "pmas_proj_audit");
        } else {
            bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(execution.getBusinessKey())), "pmas_pro_app_audit");
        }
        // The auditMessage task result is converted to a string and must hold a JSON object that
        // can be parsed as a LocaleString.
        String message = String.valueOf(execution.getCurrentTaskResult(WFTaskResultEnum.auditMessage));

        // Only the value for the current locale is kept, and it replaces any earlier comment.
        bill.set("wfappcomment", JSON.parseObject(message, LocaleString.class).getLocaleValue());
        SaveServiceHelper.update(new DynamicObject[]{bill});
    }
}

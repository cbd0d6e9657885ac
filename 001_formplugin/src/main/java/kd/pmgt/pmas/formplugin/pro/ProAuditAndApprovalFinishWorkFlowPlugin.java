/*
 * Workflow plugin that writes the final outcome text onto the project approval application. It
 * loads the audit bill from the execution's business key, taking pmas_proj_audit with prono or
 * else pmas_pro_app_audit with proapp, as the begin-node plugin does. It then joins the bill's org
 * name and its wfappcomment text with two spaces, for example "Org  Agreed", and saves that into
 * the application's approvalinfo. This replaces the progress text the begin-node plugin puts in
 * the same field.
 */
package kd.pmgt.pmas.formplugin.pro;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 项目审核结束节点工作流业务插件
 */
public class ProAuditAndApprovalFinishWorkFlowPlugin implements IWorkflowPlugin {

    @Override
    public void notify(AgentExecution execution) {
        saveMessage(execution);
    }

    private void saveMessage(AgentExecution execution) {
        // 读取单据
        DynamicObject bill;
        // 立项申请单
        DynamicObject proApproval;
        // 审核或审批
        if (StringUtils.equals(execution.getEntityNumber(), "pmas_proj_audit")) {
            bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(execution.getBusinessKey())), "pmas_proj_audit");
            proApproval = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("prono").getPkValue(), "pmas_pro_approval");
        } else {
            bill = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(execution.getBusinessKey())), "pmas_pro_app_audit");
            proApproval = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("proapp").getPkValue(), "pmas_pro_approval");
        }

        // 组织
        String orgName = bill.getDynamicObject("org").getLocaleString("name").getLocaleValue();
        // This reads the comment saved on the bill, which the end-node plugin fills, rather than
        // the execution's own task result.
        String message = bill.getString("wfappcomment");
        // String.join writes a null comment as the text "null".
        proApproval.set("approvalinfo", String.join("  ", orgName, message));
        SaveServiceHelper.update(new DynamicObject[]{proApproval});
    }
}

/*
 * Workflow node plugin that records where a project audit or approval currently stands on the
 * related project approval application. It loads the business bill by the execution's business
 * key. For a pmas_proj_audit bill it follows prono; for any other entity it loads
 * pmas_pro_app_audit and follows proapp. It then builds a text of org name, node name, current
 * approvers and today's month-day, and saves it into the application's approvalinfo field.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 项目审核/审批节点工作流业务插件，将当前节点信息写入立项申请单
 */
public class ProAuditAndApprovalBeginWorkFlowNodePlugin implements IWorkflowPlugin {
    /**
     * Month-day pattern; with two approvers U1 and U2 the saved text looks like "Org  Node  U1_U2
     * " followed by the date.
     */
    private static final String MONTH_DAY_SDF = "MM-dd";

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

        StringBuilder stringBuilder = new StringBuilder();

        // 组织
        String orgName = bill.getDynamicObject("org").getLocaleString("name").getLocaleValue();
        stringBuilder.append(orgName).append("  ");

        // 节点名称
        String nodeName = execution.getCurrentTask().getName().getLocaleValue();
        stringBuilder.append(nodeName).append("  ");
        // 执行人
        List<Long> currentApprover = execution.getCurrentApprover();
        // Approver names are joined by "_", and two spaces follow the last one. With no approvers
        // nothing is appended, so the date follows the node name's two spaces directly.
        for (int index = 0; index < currentApprover.size(); index++) {
            // One bos_user load per approver, in the order the execution lists them.
            DynamicObject approver = BusinessDataServiceHelper.loadSingle(currentApprover.get(index), "bos_user");
            stringBuilder.append(approver.getLocaleString("name").getLocaleValue());
            if (index < currentApprover.size() - 1) {
                stringBuilder.append("_");
            } else {
                stringBuilder.append("  ");
            }
        }
        // Formats today's date with the JVM default time zone and locale.
        SimpleDateFormat billNameSdf = new SimpleDateFormat(MONTH_DAY_SDF);
        String date = billNameSdf.format(new Date());
        stringBuilder.append(date);

        // Overwrites any earlier approvalinfo text; only the latest node's text is kept.
        proApproval.set("approvalinfo", stringBuilder.toString());
        SaveServiceHelper.update(new DynamicObject[]{proApproval});
    }
}

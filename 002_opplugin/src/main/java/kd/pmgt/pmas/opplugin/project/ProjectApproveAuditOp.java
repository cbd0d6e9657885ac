/*
 * Keeps project and budget master data in step with the audit state of the approval bill, bill by
 * bill, inside the operation transaction. On "audit" it generates the data only for bills that are
 * neither reported nor needing approval. On "approvalconfirm" it generates it only for bills that
 * need approval. On "unaudit" it deletes it for every bill.
 */
package kd.pmgt.pmas.opplugin.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;

/**
 * 项目立项审核操作插件
 *
 */
public class ProjectApproveAuditOp extends AbstractOperationServicePlugIn {

    protected static final String AUDIT = "audit";
    protected static final String UNAUDIT = "unaudit";
    private static final String OPERATION_APPROVAL_CONFIRM = "approvalconfirm";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests these two fields so they are loaded on the entities handed to the helper calls
        // below.
        e.getFieldKeys().add("proproposal");
        e.getFieldKeys().add("bugproname");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject proApp : dynamicObjects) {
            // In this switch, "continue" skips to the next bill, while "break" ends the switch for
            // the current one; unknown keys do nothing.
            switch (operateKey) {
                case AUDIT:
                    // Reported bills are never synced at audit time, whatever their approval
                    // setting.
                    boolean isreport = proApp.getBoolean("isreport");
                    if (isreport) {
                        continue;
                    }
                    // 不需要审批时审核
                    boolean needApproval = proApp.getBoolean("needapproval");
                    // Bills needing approval wait for "approvalconfirm", so a plain audit does not
                    // create their data.
                    if (needApproval) {
                        continue;
                    }
                    // 生成项目数据和预算数据
                    ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(proApp);
                    break;
                case OPERATION_APPROVAL_CONFIRM:
                    // 需要审批时审批确认按钮触发
                    boolean needApprovalAudit = proApp.getBoolean("needapproval");
                    // Bills that need no approval were already synced at audit, so confirm skips
                    // them and does not sync them twice.
                    if (!needApprovalAudit) {
                        continue;
                    }

                    // 生成项目数据和预算数据
                    ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(proApp);
                    break;
                case UNAUDIT:
                    // 删除项目数据和预算数据
                    ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(proApp);
                    break;
            }

        }
    }

}

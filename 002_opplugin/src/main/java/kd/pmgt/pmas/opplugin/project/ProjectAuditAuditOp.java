/*
 * Runs the audit and unaudit operations of a superior-approval bill and keeps the project approval
 * record it points to (pmas_pro_approval, by the id in "project") in step with it. The validator
 * checks only unaudit. It blocks a bill that has already been reported upward or approved through
 * workflow. It also blocks a bill whose approval record shows a reject, fail or in-review
 * conclusion, or has entered the approval flow. beforeExecuteOperationTransaction does the
 * project-side work on the approval record: setting the in-approval project status on audit, and
 * releasing occupation, status records and budget data on unaudit. beginOperationTransaction then
 * writes the report statuses back: PASS on audit and IS_REPORT on unaudit. The "canreport" flag
 * decides whether an audit is final: only when it is false is the approval record synchronized and
 * saved.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.pmgt.pmas.business.helper.ApproveContext;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectAuditHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 *
 * 功能描述：项目上级审批单审核、反审核操作插件类
 *
 */
public class ProjectAuditAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Operation keys compared with the key the platform passes in; they must match the operation
     * keys configured on the bill.
     */
    protected static final String AUDIT = "audit";
    protected static final String UNAUDIT = "unaudit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads these fields on the bill so they can be read here, and by the helpers that receive
        // the whole bill, without extra queries.
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("reportstatus");
        e.getFieldKeys().add("canreport");
        e.getFieldKeys().add("lastproauditid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Only unaudit is validated; audit and any other key pass with no checks.
                switch (operateKey) {
                    case UNAUDIT:
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            validateAudit(dataEntity);
                        }
                        break;
                    default:
                        break;
                }
            }

            // Each failed rule adds its own message and nothing returns early, so one bill can
            // collect several errors.
            private void validateAudit(ExtendedDataEntity dataEntity) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                // A non-empty report status means the bill has already been reported to a higher
                // level (the report operation sets it to IS_REPORT).
                if (!StringUtils.isEmpty(dynamicObject.getString("reportstatus"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("已有关联的上级审批单，不允许反审核。", "ProjectAuditAuditOp_1", "pmgt-pmas-opplugin", new Object[0]));
                }
                // 审批通过的单据不允许，反审核操作
                List<EnabledProcessInfo> enabledProcessInfoList = WorkflowServiceHelper.getEnabledProcesses(dynamicObject, null);
                // Both conditions must hold: a checked bill with no enabled workflow process may
                // still be unaudited.
                if (StringUtils.equals(dynamicObject.getString("billstatus"), StatusEnum.CHECKED.getValue())
                        && (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0)) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("工作流审批通过的单据，不可反审核。", "ProjectAuditAuditOp_7", "pmgt-pmas-opplugin", new Object[0]));
                }
                // 审批结论为“驳回”的单据不可反审核
                String proAppId = dynamicObject.getString("project");
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle(Long.parseLong(proAppId), "pmas_pro_approval");
                // The three checks on repaudstatus each block with their own message; PASS or an
                // empty value lets the bill through.
                if(StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.REJECT.getValue())){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("审批结论为“驳回”的单据，不可反审核。", "ProjectAuditAuditOp_8", "pmgt-pmas-opplugin", new Object[0]));
                }
                if(StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.FAIL.getValue())){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("审批结论为“不通过”的单据，不可反审核。", "ProjectAuditAuditOp_9", "pmgt-pmas-opplugin", new Object[0]));

                }
                if(StringUtils.equals(proApp.getString("repaudstatus"), ReportStatusEnum.IS_REPORT.getValue())){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("审批结论为“审批中”的单据，不可反审核。", "ProjectAuditAuditOp_10", "pmgt-pmas-opplugin", new Object[0]));
                }
                // 已进入核准流程的单据，不可反审核
                if (StringUtils.isNotEmpty(proApp.getString("approvalstatus"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("项目立项单已进入核准流程，不允许反审核。", "ProjectAuditAuditOp_6", "pmgt-pmas-opplugin", new Object[0]));
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if (AUDIT.equals(operateKey)) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                beginAudit(dynamicObject);
            }
        } else if (UNAUDIT.equals(operateKey)) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                beginUnAudit(dynamicObject);
            }
        }
    }

    /**
     * Undoes what beginAudit did. The proposal and budget libraries are released only when no
     * approval is needed and the conclusion is PASS, the case in which audit synced them. Both
     * report statuses then go back to IS_REPORT, so the bill reads as in review again.
     */
    private void beginUnAudit(DynamicObject dynamicObject) {
        String appProPk = dynamicObject.getString("project");
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
        // 不需要核准
        if (!appPro.getBoolean("needapproval") && StringUtils.equals(ReportStatusEnum.PASS.getValue(), appPro.getString("repaudstatus"))) {
            // 同步释放项目方案库、预算库中的数据
            ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(appPro);
        }
        // 设置本上级审批的上报状态为审批中
        ProjectAuditHelper.setLastProAuditReportStatus(dynamicObject, ReportStatusEnum.IS_REPORT.getValue());
        // 设置上级审批单据反写到项目立项单上的上级审批单的上报状态 为审批中
        ProjectAuditHelper.setProAppReportStatus(dynamicObject, ReportStatusEnum.IS_REPORT.getValue());
    }

    /**
     * When canreport is false, this level is treated as final. The method builds an ApproveContext
     * from the approval record and its bd_project master. If no approval is needed, it syncs the
     * proposal and budget libraries, the project leader and the downstream bills. It saves the
     * approval record in either case and sets its report status to PASS. This bill's own report
     * status becomes PASS in every case.
     */
    private void beginAudit(DynamicObject dynamicObject) {
        String appProPk = dynamicObject.getString("project");
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
        if (!dynamicObject.getBoolean("canreport")) {
            ApproveContext context = new ApproveContext();
            context.setApprovePro(appPro);
            // The "pro" reference is reloaded in full from bd_project by its primary key for the
            // context.
            DynamicObject sysPro=BusinessDataServiceHelper.loadSingle(appPro.getDynamicObject("pro").getPkValue(),"bd_project");
            context.setSysPro(sysPro);
            if (!appPro.getBoolean("needapproval")) {
                // 同步项目方案库、预算库中的数据
                ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(appPro);
                // 同步项目负责人
                ProjectApprovalHelper.synProjLeader(context.getApprovePro());
                // 更新下游单据字段
                ProjectApprovalHelper.updateDownFlowBill(context);
            }
            // Saves the approval object held by the context, so any changes the helper calls made
            // to it are stored.
            SaveServiceHelper.save(new DynamicObject[]{context.getApprovePro()});
            ProjectAuditHelper.setProAppReportStatus(dynamicObject, ReportStatusEnum.PASS.getValue());
        }
        // 更新本上级审批单上报状态 为通过
        ProjectAuditHelper.setLastProAuditReportStatus(dynamicObject, ReportStatusEnum.PASS.getValue());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case AUDIT:
                for (DynamicObject dynamicObject : dataEntities) {
                    // Bills that can still be reported upward are intermediate levels and leave
                    // the project status untouched.
                    if (!dynamicObject.getBoolean("canreport")) {
                        String appProPk = dynamicObject.getString("project");
                        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(appProPk, "pmas_pro_approval");
                        // 不需要核准
                        if (!appPro.getBoolean("needapproval")) {
                            // Loads the project status record by the APPROVAL_IN id, sets it on
                            // the approval, runs setProStatus and saves, all only when no approval
                            // is needed.
                            DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(), "bd_projectstatus");
                            appPro.set("prostatus", proStatus);
                            ProjectApprovalHelper.setProStatus(appPro);
                            SaveServiceHelper.save(new DynamicObject[]{appPro});
                        }
                    }
                }
                break;
            case UNAUDIT:
                // 业务单据校验
                for (DynamicObject dynamicObject : dataEntities) {

                    // 相关业务单据下游判断：判断是否存在下游业务，进行提示
                    DynamicObject proApp = BusinessDataServiceHelper.loadSingle(dynamicObject.get("project"), "pmas_pro_approval");
                    // The downstream business check runs on the project before any data is
                    // released or deleted.
                    DynamicObject pro = proApp.getDynamicObject("pro");
                    ProjectApprovalHelper.checkOccurUnSysBiz(pro);

                    // 需要核准
                    if (proApp.getBoolean("needapproval")) {
                        // When approval is needed, no release is done for this bill and the loop
                        // moves on.
                        continue;
                    }
                    // 不需要核准才进行解占处理
                    // 需要核准不做处理
                    ProjectApprovalHelper.deleteRelateBizExclude(proApp, pro);

                    // 不需要核准
                    proApp = BusinessDataServiceHelper.loadSingle(dynamicObject.get("project"), "pmas_pro_approval");
                    // 清理项目状态记录
                    DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{new QFilter("proapproval", "=", proApp.getPkValue())});

                    // 预算系统接口占用处理
                    if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), proApp.getString("budgetcontrolmode"))) {
                        // Only under the control-and-adjust budget mode. Any failure of the budget
                        // interface is rethrown as KDBizException with the same message, which
                        // stops the operation before occupyAmount releases the amount.
                        try {
                            BudgetCtrlHelper.invokeAdjustInterface(proApp, BudgetCtrlEnum.UNAUDIT);
                        } catch (Exception exception) {
                            throw new KDBizException(exception.getMessage());
                        }
                        // 释放占用金额
                        ProjectApprovalHelper.occupyAmount(proApp, "unaudit");
                    }
                    // 更新预算记录字段信息
                    ProjectApprovalHelper.updateBudgetRecordField(null, proApp, "submit");
                }
                break;

            default:
                break;
        }
    }

}

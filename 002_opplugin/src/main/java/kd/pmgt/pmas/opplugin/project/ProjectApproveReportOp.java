/*
 * Handles reporting of a project approval bill. A validator on "report" rejects bills that are not
 * in status C, that are already reported, or whose project status is the approval-fail status.
 * Then both "report" and "reportsubmit" build and save a pmas_proj_audit report bill for each
 * approval bill, submit it when a workflow is enabled for "submit", and mark the approval bill as
 * reported. A failed submit throws an exception and stops the operation. A rejected bill whose
 * isrejectmodifystatus flag is set gets no new report bill.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;

public class ProjectApproveReportOp extends AbstractOperationServicePlugIn {

    protected static final String REPORT = "report";
    protected static final String REPORT_SUBMIT = "reportsubmit";
    protected static final String ISREPORT = "isreport";
    private static final String BOS_ATTACHMENT_FINTERID = "finterid";

    /**
     * Loads the status fields read by the validator and report step, plus name, kind, org and
     * attachment fields for the report bill the helper builds.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("repaudstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("prostatus");
        e.getFieldKeys().add("isrejectmodifystatus");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("kind");
        e.getFieldKeys().add("reportorg");
        e.getFieldKeys().add("attachtypeentry");
        e.getFieldKeys().add("attachtype");
        e.getFieldKeys().add("upfile");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Only "report" is validated here; "reportsubmit" reaches the report step without
                // these checks.
                switch (key) {
                    case REPORT:
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject projectObj = dataEntity.getDataEntity();
                            String repaudStatus = projectObj.getString("repaudstatus");
                            // Any billstatus other than "C" is rejected with the audit-first
                            // message, before any other check runs.
                            if (!"C".equals(projectObj.getString("billstatus"))) {
                                this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("请先审核，再上报。",
                                        "ProjectApproveReportOp_8", "pmgt-pmas-opplugin", new Object[0]));
                            } else if (StringUtils.isNotEmpty(repaudStatus)
                                && !StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue())) {
                                this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("单据已上报，无法再次上报。",
                                        "ProjectApproveReportOp_9", "pmgt-pmas-opplugin", new Object[0]));
                            } else if (projectObj.getDynamicObject("prostatus") != null) {
                                // The project status primary key is compared as a string with the
                                // approval-fail id; any other status, or no status, passes.
                                if (projectObj.getDynamicObject("prostatus") != null
                                    && ProjectStatusEnum.APPROVAL_FAIL.getId()
                                    .equals(String.valueOf(projectObj.getDynamicObject("prostatus").getPkValue()))) {
                                    this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("项目立项未通过，无法上报。",
                                            "ProjectApproveReportOp_10", "pmgt-pmas-opplugin", new Object[0]));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if (REPORT.equals(operateKey) || REPORT_SUBMIT.equals(operateKey)) {
            this.report(e);
        }
    }

    private void report(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String repaudStatus = dynamicObject.getString("repaudstatus");
            Boolean isRejectModifyStatus = dynamicObject.getBoolean("isrejectmodifystatus");
            // A report bill is created unless the status is REJECT and isrejectmodifystatus is
            // true. For example, rejected with the flag false creates a new report; rejected with
            // the flag true leaves the bill untouched, still in REJECT.
            if (!StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue()) || !isRejectModifyStatus) {
                // 生成上报单
                DynamicObject proAudit = ProjectApprovalHelper.proAppReport(dynamicObject);
                // 保存
                SaveServiceHelper.save(new DynamicObject[] {proAudit});
                // 重新加载
                proAudit = BusinessDataServiceHelper.loadSingle(proAudit.getPkValue(), "pmas_proj_audit");
                // 看是否开启了工作流，如果开启工作流，进行提交操作
                List<EnabledProcessInfo> enabledProcessInfoList = WorkflowServiceHelper.getEnabledProcesses(proAudit, "submit");
                // When no workflow is enabled for "submit", the report bill stays saved but
                // unsubmitted, and the source bill is still marked reported.
                if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
                    OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmas_proj_audit",
                        new DynamicObject[] {proAudit}, OperateOption.create());
                    if (!submitResult.isSuccess()) {
                        String submitMsg = submitResult.getMessage();
                        // The exception carries the submit result's message when it is non-empty;
                        // otherwise only the fixed text is shown.
                        throw new KDBizException(ResManager.loadKDString("上报单提交失败。",
                            "ProjectApproveReportOp_11", "pmgt-pmas-opplugin", new Object[0])
                            + (StringUtils.isNotEmpty(submitMsg) ? submitMsg : ""));
                    }
                }
                // 更改状态为已上报
                dynamicObject.set("repaudstatus", ReportStatusEnum.IS_REPORT.getValue());
                // 保存源单
                SaveServiceHelper.update(new DynamicObject[] {dynamicObject});
            }

        }
    }

}

/*
 * Handles the "reject" operation on a superior-approval bill. It sets the report status of this
 * bill and of the linked project approval to REJECT. When the approval needs no approval step, it
 * returns the occupied budget and clears the budget record. The bill is then marked checked,
 * stamped with the current user and time, and written back.
 */
package kd.pmgt.pmas.opplugin.project;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectAuditHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;

/**
 * 功能描述： 项目立项上级审批单审核驳回插件
 */
public class ProjectAuditRejectOp  extends AbstractOperationServicePlugIn {
    protected static final String REJECT = "reject";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads these fields on the bill so the status, auditor and date updates below can be set
        // and written.
        e.getFieldKeys().add("canreport");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("lastproauditid");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if (REJECT.equals(operateKey)) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            for (DynamicObject dynamicObject : dynamicObjects) {
                beginReject(dynamicObject);
            }
        }
    }

    private void beginReject(DynamicObject dynamicObject) {
        // 设置本上级审批的上报状态为驳回
        ProjectAuditHelper.setLastProAuditReportStatus(dynamicObject, ReportStatusEnum.REJECT.getValue());
        // 设置上级审批单据反写到项目立项单上的上级审批单的上报状态 为驳回
        ProjectAuditHelper.setProAppReportStatus(dynamicObject, ReportStatusEnum.REJECT.getValue());
        // 清理占用并清理预算记录字段
        String proAppId = dynamicObject.getString("project");
        // An empty project id skips the budget release, but the statuses are still set and the
        // bill is still marked checked.
        if (!StringUtils.isEmpty(proAppId)) {
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle(Long.parseLong(proAppId), "pmas_pro_approval");
            boolean needApproval = proApp.getBoolean("needapproval");
            // Budget occupation is released only for approvals that need no approval step.
            if (!needApproval) {
                // 不需要核准
                ProjectApprovalHelper.returnOccupyAmtAndClearRecord(proApp, REJECT, "unsubmitoccupy");
                // 释放占用额度
                ProjectApprovalHelper.updateBudgetRecordField(null, proApp, "auditrefuse");
            }
        }
        // 修改审批状态为已审核
        dynamicObject.set("billstatus", StatusEnum.CHECKED.getValue());
        // 审核人信息
        dynamicObject.set("auditor", RequestContext.get().getUserId());
        // 审核日期
        dynamicObject.set("auditdate", new Date());
        // Writes the changed fields of the already-loaded bill straight to storage.
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }
}

/*
 * Handles the "report" operation. For each bill it creates a new pmas_proj_audit bill one level
 * up, copying the project fields and linking back through lastproauditid. It saves the new bill,
 * reloads it, and submits it through workflow when a submit process is enabled. A failed submit
 * throws and ends the operation. Otherwise the source bill's report status is set to IS_REPORT,
 * which later blocks its unaudit.
 */
package kd.pmgt.pmas.opplugin.project;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;

/**
 * 功能描述： 项目立项单据提报操作插件
 */
public class ProjectAuditReportOp extends AbstractOperationServicePlugIn{

    protected static final String REPORT = "report";
    /**
     * Timestamp pattern for the fallback bill number: project bill number "P001" gives "P001"
     * followed by the 14 digits of yyyyMMddHHmmss.
     */
    private static final String AUDIT_BILLNO_SDF = "yyyyMMddHHmmss";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if (REPORT.equals(operateKey)) {
            beginReport(e);
        }
    }

    private void beginReport(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 新建一个上级审批单单据
            DynamicObject reportAudit = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_proj_audit"));
            // 单据编号
            CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmas_proj_audit", reportAudit, String.valueOf(RequestContext.get().getOrgId()));
            // 提报当前日期
            Date now = new Date();
            if (null != codeRuleInfo) {
                reportAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, reportAudit));
            }else {
                SimpleDateFormat sdf = new SimpleDateFormat(AUDIT_BILLNO_SDF);
                reportAudit.set("billno", String.join("", dynamicObject.getDynamicObject("prono").getString("billno"), sdf.format(now)));
            }
            // 单据名称
            reportAudit.set("billname", dynamicObject.getString("billname"));
            // 上报组织
            reportAudit.set("org", dynamicObject.getDynamicObject("reportingorg"));
            // 项目所属组织
            reportAudit.set("proorg", dynamicObject.getDynamicObject("org"));
            // 单据状态
            reportAudit.set("billstatus", dynamicObject.getString("billstatus"));
            // 关联上一级审批单
            reportAudit.set("lastproauditid", String.valueOf(dynamicObject.getPkValue()));
            // 项目立项单
            reportAudit.set("project", dynamicObject.getString("project"));
            // 项目编号
            reportAudit.set("prono", dynamicObject.getDynamicObject("prono"));
            // 项目名称
            reportAudit.set("proname", dynamicObject.getString("proname"));
            // 项目类型
            reportAudit.set("kind", dynamicObject.getDynamicObject("kind"));
            // 上级审批
            reportAudit.set("proapp", dynamicObject.getDynamicObject("proapp"));
            // 创造者
            reportAudit.set("creator", RequestContext.get().getUserId());
            // 修改者
            reportAudit.set("modifier", RequestContext.get().getUserId());
            // 创造时间
            reportAudit.set("createtime", now);
            // 变更时间
            reportAudit.set("modifytime", now);
            // 单据状态
            reportAudit.set("billstatus", "A");

            SaveServiceHelper.save(new DynamicObject[] {reportAudit});
            // 获得上级审批单
            reportAudit = BusinessDataServiceHelper.loadSingle(reportAudit.getPkValue(), "pmas_proj_audit");
            // 如果需要工作流
            List<EnabledProcessInfo> enabledProcessInfoList = WorkflowServiceHelper.getEnabledProcesses(reportAudit, "submit");
            if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
                // 工作流提报
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmas_proj_audit",
                        new DynamicObject[]{reportAudit}, OperateOption.create());
                // The failure message is the fixed text followed by the submit result's message
                // when it is not empty.
                if (!submitResult.isSuccess()) {
                    String submitMsg = submitResult.getMessage();
                    throw new KDBizException(ResManager.loadKDString("上报单提交失败。", "ProjectAuditReportOp_0",
                            "pmgt-pmas-opplugin") + (StringUtils.isNotEmpty(submitMsg) ? submitMsg : ""));
                }
            }
            // 设置本上级审批上报状态为审批中
            dynamicObject.set("reportstatus", ReportStatusEnum.IS_REPORT.getValue());
            // The source bill is written only after its upper-level bill is saved and, when
            // workflow applies, submitted.
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }
}

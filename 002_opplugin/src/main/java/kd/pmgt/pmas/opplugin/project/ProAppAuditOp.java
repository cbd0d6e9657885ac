/*
 * Operation plugin for a project approval audit bill that links to a project approval
 * (pmas_pro_approval) and, through it, to a project (bd_project). The platform loads the fields
 * listed in onPreparePropertys and runs the validator from onAddValidators. It then calls
 * beforeExecuteOperationTransaction and beginOperationTransaction, and each of these dispatches on
 * the operation key to a private handler that runs once per selected bill. The handlers reload the
 * linked approval by primary key before using it. They pass approval outcomes to
 * ProjectAuditHelper and save project status changes in a separate requiresNew transaction. The
 * report operation creates a new audit bill whose lastauditid points back at the reporting bill.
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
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
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * <pre>
 *     项目立项审核操作插件
 * </pre>
 */
public class ProAppAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Operation keys matched in beginOperationTransaction; FAIL and NO_PASS share beginFail and
     * differ only in the approval status value passed to it.
     */
    private static final String REPORT = "report";
    private static final String FAIL = "fail";
    private static final String NO_PASS = "nopass";
    /**
     * Fallback bill number suffix with second resolution and no year; the bill name suffix keeps
     * only month and day.
     */
    private static final String APP_AUDIT_BILLNO_SDF = "MMddHHmmss";
    private static final String APP_AUDIT_BILLNAME_SDF = "MMdd";

    /**
     * These fields are loaded so the handlers can use them: isreport is read by the audit
     * handlers, reportstatus and billstatus by the validator, and auditor and auditdate are
     * written by beginFail.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 项目立项申请单
        e.getFieldKeys().add("proapp");
        // 上报状态
        e.getFieldKeys().add("reportstatus");
        e.getFieldKeys().add("billstatus");
        //上次审核单据
        e.getFieldKeys().add("lastauditid");
        //是否上报
        e.getFieldKeys().add("isreport");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Inline validator that checks only the unaudit key; every other key passes through with
        // no checks.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] dataEntities = getDataEntities();
                switch (key) {
                    case "unaudit":
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            validateAudit(dataEntity);
                        }
                        break;
                    default:
                        break;
                }
            }

            // Conditions are checked independently and do not return early, so one bill can
            // collect several error messages at once.
            private void validateAudit(ExtendedDataEntity dataEntity) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                // Any non-empty reportstatus blocks unaudit; beginReport sets it to ONGOING once a
                // higher-level audit bill has been created from this one.
                if (!StringUtils.isEmpty(dynamicObject.getString("reportstatus"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("已有关联的上级审批单，不允许反审核。", "ProAppAuditOp_0",
                                    "pmgt-pmas-opplugin"));
                }
                // The remaining checks apply only to bills already in CHECKED status. An enabled
                // workflow on the bill, or a FAIL, NO_PASS or ONGOING conclusion on the linked
                // approval, each block unaudit.
                if (StringUtils.equals(dynamicObject.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
                    List<EnabledProcessInfo> enabledProcessInfoList = WorkflowServiceHelper.getEnabledProcesses(dynamicObject, null);
                    if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("工作流审批通过的单据，不允许反审核。", "ProAppAuditOp_6",
                                "pmgt-pmas-opplugin"));
                    }

                    DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
                    // Reloaded by primary key so the approval status is read from the stored
                    // record rather than the referenced object held by this bill.
                    proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
                    if (StringUtils.equals(proApp.getString("approvalstatus"), ApprovalStatusEnum.FAIL.getValue())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“驳回”的单据，不允许反审核。", "ProAppAuditOp_7",
                                "pmgt-pmas-opplugin"));
                    }
                    if (StringUtils.equals(proApp.getString("approvalstatus"), ApprovalStatusEnum.NO_PASS.getValue())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“不通过”的单据，不可反审核。", "ProAppAuditOp_8",
                                "pmgt-pmas-opplugin"));
                    }
                    if (StringUtils.equals(proApp.getString("approvalstatus"), ApprovalStatusEnum.ONGOING.getValue())) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("审批结论为“审批中”的单据，不可反审核。", "ProAppAuditOp_9",
                                "pmgt-pmas-opplugin"));
                    }
                }
            }
        });
    }

    /**
     * Runs before the operation transaction opens; only audit and unaudit need work at this stage,
     * and other keys do nothing here.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();

        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                for (DynamicObject dataEntity : dataEntities) {
                    beforeAudit(dataEntity);
                }
                break;
            case "unaudit":
                for (DynamicObject dataEntity : dataEntities) {
                    beforeUnAudit(dataEntity);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs inside the operation transaction after the base class hook; report, fail and nopass are
     * handled only at this stage.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] dynamicObjects = e.getDataEntities();
        switch (operateKey) {
            case "audit":
                for (DynamicObject dynamicObject : dynamicObjects) {
                    beginAudit(dynamicObject);
                }
                break;
            case "unaudit":
                for (DynamicObject dynamicObject : dynamicObjects) {
                    beginUnAudit(dynamicObject);
                }
                break;
            case REPORT:
                for (DynamicObject dynamicObject : dynamicObjects) {
                    beginReport(dynamicObject);
                }
                break;
            //审核失败和审核驳回都需要处理业务回写
            case FAIL:
                for (DynamicObject dynamicObject : dynamicObjects) {
                    beginFail(dynamicObject, ApprovalStatusEnum.FAIL.getValue());
                }
                break;
            case NO_PASS:
                for (DynamicObject dynamicObject : dynamicObjects) {
                    beginFail(dynamicObject, ApprovalStatusEnum.NO_PASS.getValue());
                }
                break;
            default:
                break;
        }
    }

    /**
     * For bills that were not produced by a report (isreport false), the approval's prostatus is
     * set to APPROVAL_IN and saved before the audit transaction begins.
     */
    private void beforeAudit(DynamicObject dynamicObject) {
        if (!dynamicObject.getBoolean("isreport")) {
            DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
            // 取实时数据
            proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");

            // 状态变成审批中
            DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(), "bd_projectstatus");
            proApp.set("prostatus", proStatus);
            SaveServiceHelper.save(new DynamicObject[]{proApp});
        }
    }

    /**
     * 反审核前删除关联业务并回退预算占用
     *
     * @param dynamicObject 单据
     */
    private void beforeUnAudit(DynamicObject dynamicObject) {
        // Works on a freshly loaded approval and its project. The steps run in order: check the
        // project's business change bills, delete the related ones other than the approval itself,
        // reload, and clear the pmas_prostatus rows for the approval. Budget is then handled.
        DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
        // 取实时数据
        proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
        DynamicObject pro = proApp.getDynamicObject("pro");

        //判断业务变更单是否是手工制单
        ProjectApprovalHelper.checkOccurUnSysBiz(pro);
        //删除除了项目立项的其他业务变更单
        ProjectApprovalHelper.deleteRelateBizExclude(proApp, pro);
        // 重新加载最新数据
        proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
        // 清除流程状态
        DeleteServiceHelper.delete("pmas_prostatus", new QFilter[]{new QFilter("proapproval", "=", proApp.getPkValue())});

        // Budget adjustment and the occupied-amount reversal run only in CONTROLANDADJUST mode.
        // Any exception from the adjust interface is rethrown as a KDBizException that carries
        // only the original message, which stops the unaudit.
        if (BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(proApp.getString("budgetcontrolmode"))) {
            try {
                BudgetCtrlHelper.invokeAdjustInterface(proApp, BudgetCtrlEnum.UNAUDIT);
            } catch (Exception exception) {
                throw new KDBizException(exception.getMessage());
            }
            ProjectApprovalHelper.occupyAmount(proApp, "unaudit");
        }
        // The budget record fields are reset with the submit flag in every control mode, not only
        // CONTROLANDADJUST.
        ProjectApprovalHelper.updateBudgetRecordField(null, proApp,
                "submit");
    }

    /**
     * For non-report bills, an ApproveContext is built holding the approval and its project.
     * Proposal and budget data are synced, the project leader is synced and downstream bills are
     * updated before the approval held by the context is saved.
     */
    private void beginAudit(DynamicObject dynamicObject) {
        if (!dynamicObject.getBoolean("isreport")) {
            DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
            // 取实时数据
            proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");

            ApproveContext context = new ApproveContext();
            context.setApprovePro(proApp);
            context.setSysPro(proApp.getDynamicObject("pro"));

            ProjectApprovalHelper.syncProjectProposalAndBudgetDataBase(proApp);

            // 同步项目负责人
            ProjectApprovalHelper.synProjLeader(context.getApprovePro());

            ProjectApprovalHelper.updateDownFlowBill(context);

            SaveServiceHelper.save(new DynamicObject[]{context.getApprovePro()});

            // The project is reloaded from bd_project so the status change is applied to current
            // data; a missing project skips this step.
            DynamicObject pro = proApp.getDynamicObject("pro");
            if (pro != null) {
                // 状态变成审批中
                DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(), "bd_projectstatus");
                pro = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
                pro.set("prostatus", proStatus);
                // 独立事务保存项目状态
                try (TXHandle h = TX.requiresNew()) {
                    // TX.requiresNew gives the project save its own transaction, which is
                    // committed or rolled back apart from the surrounding operation transaction
                    // when the handle closes.
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{pro});
                    } catch (Exception exception) {
                        // The inner transaction is marked for rollback before the exception is
                        // rethrown, so closing the handle does not commit a partial save and the
                        // outer operation still sees the failure.
                        h.markRollback();
                        throw exception;
                    }
                }
            }
            // Only non-report bills set the approval's status to PASS; the last report status is
            // set to PASS for every audited bill.
            ProjectAuditHelper.setProAppApprovalStatus(dynamicObject, ApprovalStatusEnum.PASS.getValue());
        }
        ProjectAuditHelper.setLastProAppReportStatus(dynamicObject, ApprovalStatusEnum.PASS.getValue());
    }

    /**
     * Reverses beginAudit. It deletes the proposal and budget data, sets both the last report
     * status and the approval status back to ONGOING, and moves the project to SUSPEND in its own
     * transaction. Unlike beginAudit, it has no isreport check.
     */
    private void beginUnAudit(DynamicObject dynamicObject) {
        DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
        // 取实时数据
        proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");

        ProjectApprovalHelper.deleteProjectProposalAndBudgetDataBase(proApp);

        ProjectAuditHelper.setLastProAppReportStatus(dynamicObject, ApprovalStatusEnum.ONGOING.getValue());
        ProjectAuditHelper.setProAppApprovalStatus(dynamicObject, ApprovalStatusEnum.ONGOING.getValue());

        DynamicObject pro = proApp.getDynamicObject("pro");
        if (pro != null) {
            // 状态变成暂停
            DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.SUSPEND.getId(), "bd_projectstatus");
            pro = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");
            pro.set("prostatus", proStatus);
            // 独立事务保存项目状态
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{pro});
                } catch (Exception exception) {
                    h.markRollback();
                    throw exception;
                }
            }
        }
    }

    private void beginReport(DynamicObject dynamicObject) {
        DynamicObject proAppAudit = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_pro_app_audit"));

        // The code rule is looked up for the current request organization using the new, still
        // empty bill. Without a rule, a bill number is built from the approval's number.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("pmas_pro_app_audit", proAppAudit, String.valueOf(RequestContext.get().getOrgId()));

        Date now = new Date();

        DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
        // 取实时数据
        proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");

        if (null != codeRuleInfo) {
            proAppAudit.set("billno", CodeRuleServiceHelper.getNumber(codeRuleInfo, proAppAudit));
        } else {
            SimpleDateFormat billNoSdf = new SimpleDateFormat(APP_AUDIT_BILLNO_SDF);
            // String.join places LXHZ between its two arguments, so an approval number P001 gives
            // P001LXHZ followed by the ten timestamp digits.
            proAppAudit.set("billno", String.join("LXHZ", proApp.getString("billno"), billNoSdf.format(now)));
        }

        SimpleDateFormat billNameSdf = new SimpleDateFormat(APP_AUDIT_BILLNAME_SDF);
        // The localized template fills %1$s with the approval's name in the current locale and
        // %2$s with the MMdd suffix taken from the same instant as the bill number.
        proAppAudit.set("billname",
                String.format(ResManager.loadKDString("%1$s的核准审批%2$s", "ProAppAuditOp_5",
                        "pmgt-pmas-opplugin"), proApp.getLocaleString("billname").getLocaleValue(),
                        billNameSdf.format(now)));
        // The new bill belongs to this bill's report-to organization and records this bill's own
        // organization as the last reporting organization. lastauditid then links the two bills
        // into a reporting chain.
        proAppAudit.set("org", dynamicObject.getDynamicObject("reportorg"));
        proAppAudit.set("lastreportorg", dynamicObject.getDynamicObject("org"));
        proAppAudit.set("lastauditid", dynamicObject.getPkValue());
        proAppAudit.set("proapp", proApp);
        proAppAudit.set("creator", RequestContext.get().getCurrUserId());
        proAppAudit.set("modifier", RequestContext.get().getCurrUserId());
        proAppAudit.set("createtime", now);
        proAppAudit.set("modifytime", now);
        // 单据状态
        proAppAudit.set("billstatus", "A");

        proAppAudit.set("createorg", dynamicObject.getDynamicObject("createorg"));
        // The bill is saved and then reloaded so the workflow lookup and the submit operation work
        // on the stored bill with its assigned primary key.
        SaveServiceHelper.save(new DynamicObject[]{proAppAudit});
        // 重新加载保存后的对象
        proAppAudit = BusinessDataServiceHelper.loadSingle(proAppAudit.getPkValue(), "pmas_pro_app_audit");
        // Submit runs only when a workflow is enabled for the submit key. A failed submit throws a
        // KDBizException with the platform message appended, if there is one, and this aborts the
        // report.
        List<EnabledProcessInfo> enabledProcessInfoList = WorkflowServiceHelper.getEnabledProcesses(proAppAudit, "submit");
        if (enabledProcessInfoList != null && enabledProcessInfoList.size() > 0) {
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmas_pro_app_audit",
                    new DynamicObject[]{proAppAudit}, OperateOption.create());
            if (!submitResult.isSuccess()) {
                String submitMsg = submitResult.getMessage();
                throw new KDBizException(ResManager.loadKDString("上报单提交失败。", "ProAppAuditOp_10",
                        "pmgt-pmas-opplugin") + (StringUtils.isNotEmpty(submitMsg) ? submitMsg : ""));
            }
        }
        // Marking this bill ONGOING is what makes validateAudit refuse a later unaudit of it.
        dynamicObject.set("reportstatus", ApprovalStatusEnum.ONGOING.getValue());
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    /**
     * 不通过和审定失败都需要对审批对象以及立项申请单进行状态变更处理
     *
     * @param dynamicObject 立项审核申请单
     * @param approvalStatus 审批状态
     */
    private void beginFail(DynamicObject dynamicObject, String approvalStatus) {
        // Statuses are pushed first. If an approval is linked, its occupied investment and
        // estimate amounts are returned and its records cleared with the audit and unsubmitoccupy
        // flags, and its budget fields are reset with auditrefuse.
        ProjectAuditHelper.setLastProAppReportStatus(dynamicObject, approvalStatus);
        ProjectAuditHelper.setProAppApprovalStatus(dynamicObject, approvalStatus);
        DynamicObject proApp = dynamicObject.getDynamicObject("proapp");
        if (proApp != null) {
            // 取实时数据
            proApp = BusinessDataServiceHelper.loadSingle(proApp.getPkValue(), "pmas_pro_approval");
            // 返还投资额/概算额
            ProjectApprovalHelper.returnOccupyAmtAndClearRecord(proApp, "audit", "unsubmitoccupy");
            // 重置部分预算字段信息
            ProjectApprovalHelper.updateBudgetRecordField(null, proApp, "auditrefuse");
        }
        // 单据置为已审核
        dynamicObject.set("billstatus", StatusEnum.CHECKED.getValue());
        // A rejected bill still ends up checked, with the current user and time as auditor and
        // audit date. Its FAIL or NO_PASS approval conclusion then makes validateAudit refuse an
        // unaudit.
        dynamicObject.set("auditor", RequestContext.get().getCurrUserId());
        dynamicObject.set("auditdate", new Date());
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }
}

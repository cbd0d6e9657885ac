/*
 * Drives the project approval bill through save, submit, approval submit, report submit, unsubmit,
 * audit, audit refuse, unaudit, approval confirm and approval refuse. onPreparePropertys lists the
 * fields the handlers read, and onAddValidators adds a validator that checks dates, team rows,
 * budget split rows, attachments and the linked application's amounts.
 * beforeExecuteOperationTransaction writes or updates the budget record, and
 * beginOperationTransaction changes bill and project status and downstream bills.
 * endOperationTransaction occupies budget amount after submit-type operations. The needapproval
 * and isreport flags choose the branch in every phase, so a change to one phase's use of them must
 * be matched in the others.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.pmgt.pmas.business.helper.ApproveContext;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.DocuimentTypeEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.IndexWarnLightEnum;
import kd.pmgt.pmbs.common.enums.InvestBudgetEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.TimeUtils;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description 项目立项单-操作插件
 */
public class ProjectApproveOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(ProjectApproveOp.class);
    /**
     * Form key of project status base data; the audit and approval-confirm branches load it by
     * enum id, while afterAuditRefuse loads it by number.
     */
    private static final String PROSTATUS_FORM_KEY = "bd_projectstatus";

    // 预算控制方式
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";

    // 项目成本控制输出
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";

    /**
     * Flag for a bill reported to a higher organization; when true, unaudit keeps the occupied
     * amount and budget record, and audit stops before afterAudit.
     */
    public static final String ISREPORT = "isreport";

    /**
     * Entry key shared by the approval bill and the budget record; setBudgetRecordFieldValue reads
     * it on one and refills it on the other.
     */
    public static final String REALBUDGETENTRY = "realbudgetentry";

    /**
     * Custom operation keys compared in every switch and in the validator; each must equal the key
     * the platform reports for the operation, or its branch never runs.
     */
    private static final String OPERATION_APPROVAL_SUBMIT = "approvalsubmit"; //立项申请提交

    private static final String OPERATION_REPORT_SUBMIT = "reportsubmit"; //上报项目提交

    private static final String OPERATION_APPROVAL_CONFIRM = "approvalconfirm"; //项目立项

    private static final String OPERATION_APPROVAL_REFUSE = "approvalrefuse"; //项目立项拒绝

    /**
     * Adds the field keys to load for the bills handed to the operation; the handlers and the
     * validator read needapproval, isreport, budgetcontrolmode, splittype and the entry
     * collections, so a key dropped here leaves them without that data.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("pro");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("parentpro");
        e.getFieldKeys().add("budgetctrl");
        e.getFieldKeys().add("budgetcontrolmode");
        e.getFieldKeys().add("projectcostcontrol");
        e.getFieldKeys().add("budgetpro");
        e.getFieldKeys().add("budgetpronumber");
        e.getFieldKeys().add("budgetproname");
        e.getFieldKeys().add("budgetperiod");
        e.getFieldKeys().add("proleader");
        e.getFieldKeys().add("syscreateorg");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("outamount");
        e.getFieldKeys().add("currencyfield");
        e.getFieldKeys().add("prostatus");
        e.getFieldKeys().add("planbegindate");
        e.getFieldKeys().add("planenddate");
        e.getFieldKeys().add("leaderconttype");
        e.getFieldKeys().add("budgetout");
        e.getFieldKeys().add("budgetout");
        e.getFieldKeys().add("budgetout.pid");
        e.getFieldKeys().add("outitem");
        e.getFieldKeys().add("bdoutamount");
        e.getFieldKeys().add("outbudsumamount");
        e.getFieldKeys().add("promanager");
        e.getFieldKeys().add("kind");
        e.getFieldKeys().add("fundsourceentry");
        e.getFieldKeys().add("amount");
        e.getFieldKeys().add("sumamount");
        e.getFieldKeys().add("ischarge");
        e.getFieldKeys().add("teamrole");
        e.getFieldKeys().add("teamuser");
        e.getFieldKeys().add("teamtelno");
        e.getFieldKeys().add("teamdescription");
        e.getFieldKeys().add("isreport");
        e.getFieldKeys().add("reportorg");
        e.getFieldKeys().add("repaudstatus");
        e.getFieldKeys().add("splittype");
        e.getFieldKeys().add("projectapplydate");
        e.getFieldKeys().add("upfile");
        e.getFieldKeys().add("teamouterstaffentity");
        e.getFieldKeys().add("outerteamuser");
        e.getFieldKeys().add("outteamrole");
        e.getFieldKeys().add("outerteamtelno");
        e.getFieldKeys().add("outerteamdescription");
        e.getFieldKeys().add("proappteamentity");
        e.getFieldKeys().add("projectapplydate");
        e.getFieldKeys().add("outamount");
        e.getFieldKeys().add("budgetstage");
        // 实报预算分录
        e.getFieldKeys().add("realbudgetentry");
        // Real budget entry sub-fields; setBudgetRecordFieldValue copies each of them, one entry
        // row at a time, into the budget record.
        e.getFieldKeys().add("realbudgetentry.seq");
        e.getFieldKeys().add("realbudgetentry.realprobudgetname");
        e.getFieldKeys().add("realbudgetentry.realbudgetitem");
        e.getFieldKeys().add("realbudgetentry.realundertakeorg");
        e.getFieldKeys().add("realbudgetentry.realundertakeperiod");
        e.getFieldKeys().add("realbudgetentry.realproname");
        e.getFieldKeys().add("realbudgetentry.realpronumber");
        e.getFieldKeys().add("realbudgetentry.realproid");
        e.getFieldKeys().add("realbudgetentry.realundertakeamt");
        // 预算分摊明细
        e.getFieldKeys().add("controlinfoentry");
        // Budget split entry sub-fields; checkBudgetControlMode sums undertakeamt, matches
        // ctrloutitem against budgetout by name, and compares org, period and project id across
        // rows.
        e.getFieldKeys().add("controlinfoentry.seq");
        e.getFieldKeys().add("controlinfoentry.ctrloutitem");
        e.getFieldKeys().add("controlinfoentry.ctrloutitemname");
        e.getFieldKeys().add("controlinfoentry.undertakeorg");
        e.getFieldKeys().add("controlinfoentry.undertakeperiod");
        e.getFieldKeys().add("controlinfoentry.entryproname");
        e.getFieldKeys().add("controlinfoentry.entrypronumber");
        e.getFieldKeys().add("controlinfoentry.entryproid");
        e.getFieldKeys().add("controlinfoentry.undertakeamt");
        e.getFieldKeys().add("budgetout.seq");
        // Work rows receive a generated supervisionid in updateSupervision when a submit reaches
        // afterSubmit.
        e.getFieldKeys().add("workentity");
        e.getFieldKeys().add("projectstage");
        e.getFieldKeys().add("workitem");
        e.getFieldKeys().add("keyitem");
        e.getFieldKeys().add("sysbill");
        e.getFieldKeys().add("keypropconfig");
        e.getFieldKeys().add("keypropertyid");
        e.getFieldKeys().add("estimateendtime");
        e.getFieldKeys().add("supervisionid");
        e.getFieldKeys().add("hiddendata");
        e.getFieldKeys().add("pmbs_prokindctrlsetting");
        e.getFieldKeys().add("declarevalue");
        e.getFieldKeys().add("standardindex");
        e.getFieldKeys().add("indexwarnlight");
        e.getFieldKeys().add("approvalstatus");
        e.getFieldKeys().add("needapproval");
        e.getFieldKeys().add("proyearbudgetamt");
        e.getFieldKeys().add("sourceamount");
        e.getFieldKeys().add("sourcesumamount");
        e.getFieldKeys().add("projcetbugamt");
        e.getFieldKeys().add("probudgetctrl");
        e.getFieldKeys().add("proaddress");
        e.getFieldKeys().add("department");
        e.getFieldKeys().add("approvalapply");
    }

    /**
     * Runs for each bill before the operation transaction opens and keeps the budget record in
     * pmco_budgetrecord in step with the submit-type operations and unaudit.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //为提交的单据保存预算记录。
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                // Plain submit records the budget only for bills without needapproval; a bill that
                // needs approval skips to the next bill here.
                case "submit":
                    boolean needApproval = dataEntity.getBoolean("needapproval");
                    if (needApproval) {
                        continue;
                    }
                    // 保存预算记录
                    saveBudgetRecord(dataEntity);
                    break;
                // Approval submit records the budget for every bill, then only for bills needing
                // approval sets approvalstatus to ongoing and saves the bill at once, so the
                // stored status changes before the transaction starts.
                case OPERATION_APPROVAL_SUBMIT:
                    // 保存预算记录
                    saveBudgetRecord(dataEntity);
                    needApproval = dataEntity.getBoolean("needapproval");
                    if (!needApproval) {
                        continue;
                    }
                    //设置为审批中
                    dataEntity.set("approvalstatus", ApprovalStatusEnum.ONGOING.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                    break;
                // Report submit also records the budget for every bill; for bills needing approval
                // it saves the bill without changing any field first.
                case OPERATION_REPORT_SUBMIT:
                    // 保存预算记录
                    saveBudgetRecord(dataEntity);
                    needApproval = dataEntity.getBoolean("needapproval");
                    if (!needApproval) {
                        continue;
                    }
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                    break;
                // afterUnAudit runs first and can throw, for instance when the project has
                // business outside this system or the budget adjust interface fails, which stops
                // the unaudit before any amount is returned. Reported bills then skip the return
                // of occupied amount and the budget record update.
                case "unaudit": //反审核之前处理额度
                    this.afterUnAudit(dataEntity);
                    if (!dataEntity.getBoolean(ISREPORT)) {
                        this.returnOccupyAmtAndClearRecord(dataEntity, "unaudit", "unauditoccupy");
                        // 更新预算记录
                        updateBudgetRecordField(null, dataEntity, "unaudit");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs for each bill inside the operation transaction; each case picks its work from the
     * operation key and the bill's needapproval and isreport flags.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // 遍历单据进行处理
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "save":
                    this.saveOperation(e, dataEntity);
                    break;
                case "submit":
                    // Submit sets isapproval on the linked application for every bill; supervision
                    // ids and warning lights come from afterSubmit, which runs only when the bill
                    // needs no approval.
                    this.reverseWritingToApprovalApply(dataEntity, "submit");
                    boolean needApproval = dataEntity.getBoolean("needapproval");
                    if (needApproval) {
                        continue;
                    }
                    //提交单据
                    this.afterSubmit(dataEntity);
                    break;
                // Approval submit and report submit share this path and, unlike plain submit, run
                // afterSubmit only for bills that do need approval.
                case OPERATION_APPROVAL_SUBMIT:
                case OPERATION_REPORT_SUBMIT:
                    needApproval = dataEntity.getBoolean("needapproval");
                    if (!needApproval) {
                        continue;
                    }
                    //提交单据
                    this.afterSubmit(dataEntity);
                    break;
                case "unsubmit":
                    // Unsubmit resets isapproval on the linked application for every bill; bills
                    // without needapproval also get their occupied amount returned and their
                    // status, warning lights and budget record cleared.
                    this.reverseWritingToApprovalApply(dataEntity, "unsubmit");
                    needApproval = dataEntity.getBoolean("needapproval");
                    if (needApproval) {
                        continue;
                    }
                    // 归还占用金额
                    this.returnOccupyAmtAndClearRecord(dataEntity, "unsubmit", "unsubmitoccupy");
                    //撤销提交
                    this.afterUnSubmit(dataEntity);
                    break;
                // Audit refuse on a bill without needapproval returns the occupied amount, moves
                // bill and project to the approval-failed status and updates the budget record;
                // bills needing approval are left untouched.
                case "auditrefuse":
                    needApproval = dataEntity.getBoolean("needapproval");
                    if (needApproval) {
                        continue;
                    }
                    // 归还占用金额
                    this.returnOccupyAmtAndClearRecord(dataEntity, "auditrefuse", "auditrefuseoccupy");
                    // 设置审批未通过状态
                    this.afterAuditRefuse(dataEntity);
                    // 更新预算记录
                    updateBudgetRecordField(null, dataEntity, "auditrefuse");
                    break;
                case "audit":
                    // setProStatus runs before and after saveSysProAuto, so status reflects both
                    // the bill as submitted and the project created or updated for it. For a bill
                    // neither reported nor needing approval the status is first forced to the
                    // in-approval status. The context reloads the stored bill, so saveSysProAuto
                    // works on that copy with this bill's auditor and audit date.
                    ProjectApprovalHelper.setProStatus(dataEntity);
                    boolean isReport = dataEntity.getBoolean(ISREPORT);
                    needApproval = dataEntity.getBoolean("needapproval");
                    if (!isReport && !needApproval) {
                        DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(),
                                PROSTATUS_FORM_KEY);
                        // 设置项目状态
                        dataEntity.set("prostatus", proStatus);
                    }
                    // 自动保存系统项目
                    ApproveContext context = this.buildApprovalContext(dataEntity);
                    ProjectApprovalHelper.saveSysProAuto(dataEntity, context);
                    ProjectApprovalHelper.setProStatus(dataEntity);
                    // Reported bills and bills needing approval stop here; only the remaining
                    // bills are marked audited by afterAudit.
                    if (isReport) {
                        continue;
                    }
                    if (needApproval) {
                        continue;
                    }
                    //审核单据
                    this.afterAudit(dataEntity);
                    break;
                // Approval confirm sets approvalstatus to PASS and the project status to
                // in-approval for every bill and stores them with update. Only bills needing
                // approval then return the occupied amount, sync leaders and run afterAudit, so a
                // bill without needapproval gets the status change alone.
                case OPERATION_APPROVAL_CONFIRM:
                    //立项确认
                    //修改供审批会签结果的字段
                    dataEntity.set("approvalstatus", ApprovalStatusEnum.PASS.getValue());

                    DynamicObject proStatus = BusinessDataServiceHelper.loadSingle(ProjectStatusEnum.APPROVAL_IN.getId(),
                            PROSTATUS_FORM_KEY);
                    // 设置项目状态
                    dataEntity.set("prostatus", proStatus);

                    needApproval = dataEntity.getBoolean("needapproval");

                    SaveServiceHelper.update(dataEntity);
                    if (needApproval) {
                        // 归还占用金额
                        this.returnOccupyAmtAndClearRecord(dataEntity, OPERATION_APPROVAL_CONFIRM, "unsubmitoccupy");
                        // 更新项目和立项相关成员
                        ProjectApprovalHelper.synProjLeader(dataEntity);
                        //审核单据
                        this.afterAudit(dataEntity);
                    }
                    break;
                case "unaudit":
                    // Unaudit clears isapproval on the linked application for every bill;
                    // non-reported bills also lose their warning lights and their budget record,
                    // which the before-transaction phase had just updated with unaudit.
                    this.reverseWritingToApprovalApply(dataEntity, "unaudit");
                    isReport = dataEntity.getBoolean(ISREPORT);
                    if (isReport) {
                        continue;
                    }
                    // 清理指标灯状态
                    this.clearIndexWarnLight(dataEntity);
                    // 删除预算记录
                    deleteBudgetRecord(dataEntity, "delete");
                    break;
                // Approval refuse returns the occupied amount, updates the budget record with the
                // unsubmit operate value and marks approvalstatus FAIL; execution then continues
                // into default, which only breaks.
                case OPERATION_APPROVAL_REFUSE:
                    this.returnOccupyAmtAndClearRecord(dataEntity, OPERATION_APPROVAL_REFUSE, "unsubmitoccupy");
                    // 更新预算记录
                    updateBudgetRecordField(null, dataEntity, "unsubmit");
                    //审批不通过
                    dataEntity.set("approvalstatus", ApprovalStatusEnum.FAIL.getValue());
                    SaveServiceHelper.update(dataEntity);
                default:
                    break;
            }
        }
    }

    /**
     * 回写至立项申请单
     *
     * @param dataEntity 项目立项单
     */
    private void reverseWritingToApprovalApply(DynamicObject dataEntity, String operation) {

        // Without a linked approval application nothing is written; otherwise only its isapproval
        // field is loaded and saved.
        DynamicObject approvalApplyBaseData = dataEntity.getDynamicObject("approvalapply");
        if (approvalApplyBaseData == null) {
            return;
        }
        DynamicObjectType dataEntityType = dataEntity.getDataEntityType();
        DynamicObject approvalApplyBill = BusinessDataServiceHelper.loadSingle(approvalApplyBaseData.getPkValue(), "pmas_approval_apply", "isapproval");
        // submit sets isapproval true and unsubmit or unaudit set it false; any other operation
        // value saves the application unchanged.
        if (StringUtils.equals(operation, "submit")) {
            approvalApplyBill.set("isapproval", Boolean.TRUE);
        } else if (StringUtils.equals(operation, "unsubmit") || StringUtils.equals(operation, "unaudit")) {
            approvalApplyBill.set("isapproval", Boolean.FALSE);
        }
        SaveServiceHelper.save(new DynamicObject[]{approvalApplyBill});
    }

    /**
     * Resets the warning light of each index row to null; the rows change only in memory and
     * nothing here saves them.
     */
    private void clearIndexWarnLight(DynamicObject dataEntity) {
        DynamicObjectCollection indexEntry = dataEntity.getDynamicObjectCollection("indexentry");
        for (DynamicObject index : indexEntry) {
            index.set("indexwarnlight", null);
        }
    }

    /**
     * 占用额度
     *
     * @param dataEntity 立项
     */
    protected void occupyAmount(DynamicObject dataEntity, String operate) {
        // Delegates to ProjectApprovalHelper; endOperationTransaction passes the submit-type
        // operation key so the helper can tell which submit occupied the amount.
        ProjectApprovalHelper.occupyAmount(dataEntity, operate);
    }

    /**
     * curOperate names the running operation and registerOp the occupy register key, for example
     * unsubmit with unsubmitoccupy or approvalconfirm with unsubmitoccupy.
     */
    protected void returnOccupyAmtAndClearRecord(DynamicObject dataEntity, String curOperate,
            String registerOp) {
        ProjectApprovalHelper.returnOccupyAmtAndClearRecord(dataEntity, curOperate, registerOp);
    }

    /**
     * A bill whose billstatus is null has its project status cleared; the bill is written here
     * only when the operation is flagged as cancelled, so the cleared status still reaches storage
     * in that case.
     */
    protected void saveOperation(BeginOperationTransactionArgs e,
            DynamicObject dataEntity) {
        if (dataEntity.getString("billstatus") == null) {
            dataEntity.set("prostatus", null);
            // 确认用户是取消了操作，而操作本身没有取消。
            if (e.isCancelOperation()) {
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            }
        }
    }

    /**
     * 操作事务结束后,占用额度
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // After the transaction ends, each bill of a submit-type operation occupies budget amount.
        // Bills needing approval are skipped under submit and reportsubmit, while approvalsubmit
        // occupies for every bill and then reports the approval progress. Example: a needapproval
        // bill on plain submit occupies nothing here; the same bill on approvalsubmit occupies and
        // reports.
        super.endOperationTransaction(e);
        String operateKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals("submit", operateKey) || StringUtils.equals(OPERATION_APPROVAL_SUBMIT, operateKey)
                || StringUtils.equals(OPERATION_REPORT_SUBMIT, operateKey)) {
            for (DynamicObject obj : dataEntities) {
                boolean needApproval = obj.getBoolean("needapproval");
                if (needApproval && !StringUtils.equals(OPERATION_APPROVAL_SUBMIT, operateKey)) {
                    continue;
                }
                //占用额度
                this.occupyAmount(obj, operateKey);
                //立项申请提交时，回写审批进度
                if (StringUtils.equals(OPERATION_APPROVAL_SUBMIT, operateKey)) {
                    ProjectApprovalHelper.proAppApprovalReport(obj);
                }
            }
        }
    }

    /**
     * 反审核操作，删除相关业务
     *
     * @param dataEntity 反审核的编辑数据对象
     */
    protected void afterUnAudit(DynamicObject dataEntity) {
        // A bill without a project has nothing to undo, so the method returns before any check.
        DynamicObject pro = dataEntity.getDynamicObject("pro");
        if (pro == null) {
            return;
        }

        // Reloads the full project and the stored bill, since the operation's bill holds only the
        // prepared fields.
        pro = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), "bd_project");

        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                "pmas_pro_approval");
        //判断当前项目是否发生了未在本系统里记录的业务。
        if (!dataEntity.getBoolean(ISREPORT)) {
            // Only for non-reported bills: the project is checked for business outside this
            // system, and in control-and-adjust mode the budget adjust interface is told of the
            // unaudit.
            ProjectApprovalHelper.checkOccurUnSysBiz(pro);

            String budgetControlMode = appPro.getString(BUDGET_CONTROL_MODE);

            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                // 调用预算调整反审核接口
                try {
                    // Any exception from the budget interface is rethrown as KDBizException with
                    // the same message, which stops the unaudit before related business is
                    // deleted.
                    BudgetCtrlHelper.invokeAdjustInterface(dataEntity,
                            BudgetCtrlEnum.UNAUDIT);
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        // Runs for reported and non-reported bills alike, removing business linked to the stored
        // bill and its project.
        ProjectApprovalHelper.deleteRelateBiz(appPro, pro);
    }

    /**
     * 把项目和立项状态设置为已审核。
     *
     * @param dataEntity 审核的编辑数据对象
     */
    protected void afterAudit(DynamicObject dataEntity) {
        // Saves billstatus UNCHECKED in a separate new transaction; on failure that inner
        // transaction is marked for rollback and the exception propagates. A fresh context then
        // reloads the bill, updates downstream bills and saves the reloaded copy as CHECKED, so
        // storage ends with CHECKED while the in-memory dataEntity still holds UNCHECKED.
        try (TXHandle h = TX.requiresNew()) {
            try {
                dataEntity.set("billstatus", StatusEnum.UNCHECKED.getValue());
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }

        //更新下游单据
        ApproveContext context = this.buildApprovalContext(dataEntity);
        ProjectApprovalHelper.updateDownFlowBill(context);

        DynamicObject approvePro = context.getApprovePro();
        approvePro.set("billstatus", StatusEnum.CHECKED.getValue());
        SaveServiceHelper.save(new DynamicObject[]{context.getApprovePro()});
    }

    /**
     * Reloads the stored bill and copies auditor and audit date from the in-memory bill. The
     * project comes from the stored bill if set, else from the in-memory bill, and is always
     * reloaded from bd_project; with neither the context has no system project. Leader sync runs
     * on the reloaded bill before the context is returned.
     */
    @NotNull
    private ApproveContext buildApprovalContext(DynamicObject dataEntity) {
        ApproveContext context = new ApproveContext();
        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                "pmas_pro_approval");

        appPro.set("auditor", dataEntity.get("auditor"));
        appPro.set("auditdate", dataEntity.get("auditdate"));

        context.setApprovePro(appPro);

        DynamicObject project = appPro.getDynamicObject("pro");
        if (project != null) {
            //刷新项目数据
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            context.setSysPro(project);
            appPro.set("pro", project);
        } else {
            project = dataEntity.getDynamicObject("pro");
            //已保存的立项单中无项目时，取单据中的项目
            if (project != null) {
                //刷新项目数据
                project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                context.setSysPro(project);
                appPro.set("pro", project);
            }
        }

        //同步立项人员到项目
        ProjectApprovalHelper.synProjLeader(appPro);
        return context;
    }

    /**
     * Delegates to ProjectApprovalHelper; every call in this class passes a null context, so the
     * helper works from the bill and the operate value alone.
     */
    protected void updateBudgetRecordField(ApproveContext context, DynamicObject dataEntity,
            String operate) {
        ProjectApprovalHelper.updateBudgetRecordField(context, dataEntity, operate);
    }

    /**
     * 获取项目主数据控制视图
     */
    protected DynamicObject[] getProjectMainDataCtrlView() {
        // Looks for bd_project control views in bd_basedataview first and, only when none exist,
        // in bd_bddefctrlstrtgy; an empty result makes validateBeforeSubmit reject a bill that has
        // no project.
        QFilter qFilter = new QFilter("basedata", "=", "bd_project");
        DynamicObject[] bdBasedataviews = BusinessDataServiceHelper.load("bd_basedataview",
                "id,basedata,ctrlview", new QFilter[]{qFilter});
        if (bdBasedataviews.length == 0) {
            //改用“业务规则-基础数据管控”代替
            QFilter qFilter1 = new QFilter("basedataid", "=", "bd_project");
            bdBasedataviews = BusinessDataServiceHelper.load("bd_bddefctrlstrtgy",
                    "id,basedataid,ctrlview", new QFilter[]{qFilter1});
        }
        return bdBasedataviews;
    }

    /**
     * The custom validator is added only when an existing validator is bound to one of the listed
     * operation keys; without such a validator none of the checks below run for the operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            //提交,审核等操作
            List<String> operationArrays = Arrays.asList(new String[]{"submit",
                                                                      "unaudit", "audit",
                                                                      "save", OPERATION_APPROVAL_SUBMIT,
                                                                      OPERATION_REPORT_SUBMIT});
            if (operationArrays.contains(key)) {
                isAddValid = true;
                break;
            }
        }
        if (isAddValid) {
            e.getValidators().add(new AbstractValidator() {

                // Checks add errors or warnings instead of throwing, so one bill can collect
                // several messages, and each check's early return stops only that check.
                @Override
                public void validate() {
                    String operateKey = this.getOperateKey();
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    // Shared by all bills in one validate call: when two bills in a batch point to
                    // the same application, the first passes checkApplyIsApproval and the second
                    // gets the duplicate error.
                    Set<Object> isApprovalApplyIds = new HashSet<>(16);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject projectApproval = dataEntity.getDataEntity();
                        switch (operateKey) {
                            case "save":
                                // Save is checked only for bills whose status is CHECKED or
                                // UNCHECKED. The bill number and parent uniqueness test applies
                                // only when the bill is neither approval-completed nor in a
                                // running workflow. Example: a bill in a workflow with
                                // isapprovalstatus false still gets the project and team checks,
                                // but not the number check.
                                if (Arrays.asList(StatusEnum.CHECKED.getValue(),
                                        StatusEnum.UNCHECKED.getValue())
                                        .contains(projectApproval.getString("billstatus"))) {
                                    // 立项审核流程状态，是否在审核流程中。
                                    boolean isInProcess = WorkflowServiceHelper.inProcess(
                                            ObjectUtils.nullSafeToString(projectApproval.getPkValue().toString())
                                    );
                                    // 单据是审批完成
                                    boolean isApprovalStatus = projectApproval.getBoolean("isapprovalstatus");
                                    boolean validateBillNoAndParent = !isApprovalStatus && !isInProcess;
                                    validateBeforeSubmit(dataEntity, validateBillNoAndParent);
                                }
                                break;
                            case "submit":
                                // Submit runs the full set; attachments are checked only without
                                // needapproval, and only plain submit checks that the linked
                                // application is not already used.
                                validateSubmit(dataEntity);
                                //提交前校验
                                validateBeforeSubmit(dataEntity, false);
                                //校验资金来源汇总和年度金额
                                validateEntryAmt(dataEntity);
                                // 校验附件
                                //有流程的时候，在流程中进行校验
                                boolean needApproval = dataEntity.getDataEntity().getBoolean("needapproval");
                                if (!needApproval) {
                                    checkProjectAttachment(dataEntity);
                                }
                                // 预算控制方式为"受控，立项时调剂"，调预算的提交接口
                                checkBudgetControlMode(dataEntity);
                                checkBudgetCtrlMode(dataEntity);
                                checkApplyIsApproval(dataEntity, isApprovalApplyIds);
                                break;
                            case OPERATION_APPROVAL_SUBMIT:
                                // Approval submit checks attachments for every bill and skips the
                                // application reuse check.
                                validateSubmit(dataEntity);
                                //提交前校验
                                validateBeforeSubmit(dataEntity, false);
                                //校验资金来源汇总和年度金额
                                validateEntryAmt(dataEntity);
                                // 校验附件
                                checkProjectAttachment(dataEntity);
                                // 预算控制方式为"受控，立项时调剂"，调预算的提交接口
                                checkBudgetControlMode(dataEntity);
                                checkBudgetCtrlMode(dataEntity);
                                break;
                            // Report submit checks only the annual and total amounts of the fund
                            // and budget rows.
                            case OPERATION_REPORT_SUBMIT:
                                //校验资金来源汇总和年度金额
                                validateEntryAmt(dataEntity);
                                break;
                            case "unaudit":
                                this.validateUnaudit(dataEntity);
                                break;
                            default:
                                break;
                        }
                    }
                }

                /**
                 * 判断是否存在立项申请单的对应项目
                 *
                 * @param dataEntity 项目立项单
                 * @param isApprovalApplyIds 已有的立项申请单
                 */
                private void checkApplyIsApproval(ExtendedDataEntity dataEntity, Set<Object> isApprovalApplyIds) {
                    // An application already marked isapproval, or already taken by an earlier
                    // bill of this batch, gives an error; otherwise its pk is recorded for later
                    // bills. Bills without an application pass.
                    DynamicObject approvalApply = dataEntity.getDataEntity().getDynamicObject("approvalapply");
                    if (approvalApply != null) {
                        // 该项目未提交立项申请单，此时方可提交
                        if (!approvalApply.getBoolean("isapproval")
                                && !isApprovalApplyIds.contains(approvalApply.getPkValue())) {
                            isApprovalApplyIds.add(approvalApply.getPkValue());
                        } else {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("此“立项申请单”的对应项目已有审批中的“项目立项单”，不允许重复申请立项。",
                                            "ProjectApproveOp_71", "pmgt-pmas-opplugin", new Object[]{}));
                        }
                    }
                }

                /**
                 * 已停用，不做任何校验
                 *
                 * @param dataEntity
                 */
                @Deprecated
                protected void hasApprovalSubmitWorkFlow(ExtendedDataEntity dataEntity) {
                }

                // Only CHECKED bills are examined. A non-empty report status gives an error, and
                // the project is searched in declare-type annual investment plans, then in
                // special-declaration investments only when none were found. Without a project the
                // filter holds only the document type and no error is added, because the message
                // needs the project.
                private void validateUnaudit(ExtendedDataEntity dataEntity) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    String billStatus = obj.getString("billstatus");
                    if (billStatus.equals(StatusEnum.CHECKED.getValue())) {
                        String repaudstatus = obj.getString("repaudstatus");
                        if (repaudstatus != null && !repaudstatus.isEmpty()) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("单据已上报，无法反审核。",
                                            "ProjectApproveOp_72", "pmgt-pmas-opplugin", new Object[]{}));
                        }
                        //检查是否存在关联的单据
                        DynamicObject project = obj.getDynamicObject("pro");
                        QFilter qFilter = new QFilter("docuimenttype", "=",
                                DocuimentTypeEnum.DECLARE.getValue());
                        if (project != null) {
                            // The project pk is converted through its string form to a long for
                            // the entry filter.
                            qFilter.and("inventry.projectno", "=",
                                    Long.parseLong(project.getPkValue().toString()));
                        }
                        DynamicObject[] plans = BusinessDataServiceHelper.load("pmim_aunualinvestplan",
                                "", new QFilter[]{qFilter});
                        String refFormId = "";
                        if (plans.length > 0) {
                            refFormId = "pmim_aunualinvestplan";
                        }
                        if (StringUtils.isEmpty(refFormId)) {
                            qFilter = new QFilter("docuimenttype", "=",
                                    DocuimentTypeEnum.SPEDECLARE.getValue());
                            if (project != null) {
                                qFilter.and("inventry.projectno", "=",
                                        Long.parseLong(project.getPkValue().toString()));
                            }
                            plans = BusinessDataServiceHelper.load("pmim_specialdeclarainvest",
                                    "", new QFilter[]{qFilter});
                            if (plans.length > 0) {
                                refFormId = "pmim_specialdeclarainvest";
                            }
                        }
                        if (StringUtils.isNotEmpty(refFormId) && project != null) {
                            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(
                                    refFormId);
                            // The display name of the first form found fills the second
                            // placeholder of the message.
                            String billName = refMainType.getDisplayName().toString();
                            this.addErrorMessage(dataEntity,
                                    String.format(
                                            ResManager.loadKDString(
                                                    "项目“%1$s”已关联业务单据“%2$s”，无法反审核。请先删除关联业务单据。",
                                                    "ProjectApproveOp_73",
                                                    "pmgt-pmas-opplugin", new Object[]{}),
                                            project.getString("name"), billName));
                        }
                    }
                }

                // A row fails only when both amounts are positive and sumamount is below amount:
                // amount 100 with sumamount 80 fails, while sumamount 0 is skipped. Messages from
                // fund source rows and budget out rows are joined by newlines into one error, with
                // 1-based row numbers.
                private void validateEntryAmt(ExtendedDataEntity dataEntity) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    StringBuilder msgTip = new StringBuilder();

                    //校验资金来源汇总
                    DynamicObjectCollection sourceEntry = obj.getDynamicObjectCollection(
                            "fundsourceentry");
                    if (sourceEntry.size() > 0) {
                        for (int i = 0; i < sourceEntry.size(); i++) {
                            DynamicObject source = sourceEntry.get(i);
                            BigDecimal amount = source.getBigDecimal("amount");
                            BigDecimal sumAmount = source.getBigDecimal("sumamount");
                            if (amount.compareTo(BigDecimal.ZERO) > 0
                                    && sumAmount.compareTo(BigDecimal.ZERO) > 0
                                    && sumAmount.compareTo(amount) < 0) {
                                if (StringUtils.isNotBlank(msgTip.toString())) {
                                    msgTip.append("\n");
                                }
                                msgTip.append(String.format(
                                        ResManager.loadKDString(
                                                "“资金来源”第%1$s行：年度金额不得大于总金额。",
                                                "ProjectApproveOp_74", "pmgt-pmas-opplugin",
                                                new Object[]{}), i + 1));
                            }
                        }
                    }

                    //校验支出预算
                    DynamicObjectCollection outBudgets = obj.getDynamicObjectCollection(
                            "budgetout");
                    if (outBudgets.size() > 0) {
                        for (int i = 0; i < outBudgets.size(); i++) {
                            DynamicObject outBudget = outBudgets.get(i);
                            BigDecimal outAmount = outBudget.getBigDecimal("bdoutamount");
                            BigDecimal outBudSumAmt = outBudget.getBigDecimal("outbudsumamount");
                            if (outAmount.compareTo(BigDecimal.ZERO) > 0
                                    && outBudSumAmt.compareTo(BigDecimal.ZERO) > 0
                                    && outBudSumAmt.compareTo(outAmount) < 0) {
                                if (StringUtils.isNotBlank(msgTip.toString())) {
                                    msgTip.append("\n");
                                }
                                msgTip.append(String.format(
                                        ResManager.loadKDString(
                                                "“支出预算”第%1$s行：年度金额不得大于总金额。",
                                                "ProjectApproveOp_75",
                                                "pmgt-pmas-opplugin", new Object[]{}),
                                        i + 1));
                            }
                        }
                    }
                    if (StringUtils.isNotBlank(msgTip.toString())) {
                        this.addErrorMessage(dataEntity, msgTip.toString());
                    }
                }

                // Date order and report org are hard errors and each ends the check at once; team
                // row checks only add warnings.
                private void validateSubmit(ExtendedDataEntity dataEntity) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    Date begin = obj.getDate("planbegindate");
                    Date end = obj.getDate("planenddate");
                    // Both dates must be present to compare; a begin after the end, say the 10th
                    // against the 5th, fails, while equal dates pass.
                    if (begin != null && end != null && begin.getTime() > end.getTime()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                "计划开始日期应早于计划完成日期。",
                                "ProjectApproveOp_76",
                                "pmgt-pmas-opplugin", new Object[]{}));
                        return;
                    }

                    // A report organization is required only when the bill is reported or needs
                    // approval.
                    if (obj.getDynamicObject("reportorg") == null && (obj.getBoolean("isreport")
                            || obj.getBoolean("needapproval"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                "当前上报组织设置为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。",
                                "ProjectApproveOp_77",
                                "pmgt-pmas-opplugin", new Object[]{}));
                        return;
                    }

                    // 是否存在管理员角色的标识。
                    //提交前判断项目团队的Entry中，是否有管理员这个角色的人员。
                    DynamicObjectCollection entryEntity = (DynamicObjectCollection) dataEntity
                            .getValue("proappteamentity");

                    if (!entryEntity.isEmpty()) {

                        // Stops at the first team row with ischarge; if none has it, a warning is
                        // added.
                        boolean isExistCharge = false;
                        for (DynamicObject teamObj : entryEntity) {
                            isExistCharge = teamObj.getBoolean("ischarge");
                            if (isExistCharge) {
                                break;
                            }
                        }
                        if (!isExistCharge) {
                            this.addWarningMessage(dataEntity,
                                    ResManager.loadKDString("当前项目未设置项目管理员。",
                                            "ProjectApproveOp_21", "pmgt-pmas-opplugin",
                                            new Object[]{}));
                        }
                        // 角色不能重复
                        Map<String, List<DynamicObject>> collect = entryEntity.stream()
                                .filter(d -> d.get("teamuser") != null && d.get("teamrole") != null)
                                .collect(Collectors.groupingBy(d -> d.getDynamicObject("teamuser")
                                        .getPkValue()
                                        + "#" + d.getDynamicObject("teamrole").getPkValue()));
                        collect.values()
                                .stream()
                                .filter(d -> d.size() > 1)
                                .findFirst()
                                .ifPresent(t -> {
                                    this.addWarningMessage(dataEntity, ResManager.loadKDString(
                                            "项目团队中存在重复的角色。",
                                            "ProjectApproveOp_78", "pmgt-pmas-opplugin", new Object[]{}));
                                });

                    } else {
                        this.addWarningMessage(dataEntity, ResManager.loadKDString("当前项目未设置人员",
                                "ProjectApproveOp_67", "pmgt-pmas-opplugin", new Object[]{}));
                    }
                }

                /**
                 * 预算控制方式： < 控制并调剂 >
                 *
                 * @param dataEntity
                 */
                private void checkBudgetControlMode(ExtendedDataEntity dataEntity) {
                    // Runs only in control-and-adjust mode; the checks are ordered, and each
                    // failing one in the split-type block ends the method.
                    DynamicObject obj = dataEntity.getDataEntity();
                    if (BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(dataEntity.getValue(
                            BUDGET_CONTROL_MODE))) {
                        DynamicObjectCollection controlEntrys = (DynamicObjectCollection) dataEntity.getValue(
                                "controlinfoentry");
                        // 预算分摊金额总和须等于立项年度金额
                        // 预算分摊金额
                        BigDecimal undertakeTotalAmount = BigDecimal.ZERO;
                        for (DynamicObject entry : controlEntrys) {
                            undertakeTotalAmount = undertakeTotalAmount.add(
                                    (BigDecimal) entry.get("undertakeamt"));
                        }
                        // 年度预算金额
                        if (undertakeTotalAmount.compareTo(
                                (BigDecimal) dataEntity.getValue("proyearbudgetamt")) != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "预算分摊金额与立项年度金额不相等，请修正。",
                                    "ProjectApproveOp_68",
                                    "pmgt-pmas-opplugin", new Object[]{}));
                        }

                        // For budget-amount and sum split types, split rows are matched to budget
                        // out items by name; the total-amount split type skips these three checks.
                        if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(
                                dataEntity.getValue("splittype"))
                                || SplitTypeEnum.SUMSPLIT.getValue().equals(
                                dataEntity.getValue("splittype"))) {
                            //校验预算分摊明细与立项：支出预算明细，预算项的关联性
                            DynamicObjectCollection budgetOutEntrys = obj.getDynamicObjectCollection(
                                    "budgetout");
                            Map<String, BigDecimal> budgetOutMap = ProjectApprovalHelper.getBudgetOutRoot(
                                    budgetOutEntrys);
                            Map<String, BigDecimal> controlMap = ProjectApprovalHelper.getControlinfoEntryByName(
                                    controlEntrys);
                            Map<String, Object> itemMap = ProjectApprovalHelper.getBudgetOutRootByName(
                                    budgetOutEntrys);

                            // Each budget out item name must appear among split rows, otherwise
                            // the first missing name is reported.
                            for (Map.Entry<String, Object> entry : itemMap.entrySet()) {
                                String outItemName = entry.getKey();
                                if (!controlMap.containsKey(outItemName)) {
                                    this.addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString(
                                                    "预算明细分录的%s尚未进行分摊，请修改。",
                                                    "ProjectApproveOp_69",
                                                    "pmgt-pmas-opplugin",
                                                    new Object[]{}), outItemName));
                                    return;
                                }
                            }

                            // 校验分摊分录与预算明细分录的预算项是否一致
                            for (DynamicObject entry : controlEntrys) {
                                String ctrlOutItemName = entry.getString("ctrloutitemname");
                                DynamicObject ctrlOutItem = entry.getDynamicObject("ctrloutitem");
                                if (ctrlOutItem != null && itemMap.get(ctrlOutItemName) != null
                                        && itemMap.get(ctrlOutItemName)
                                        .equals(ctrlOutItem.getPkValue())) {
                                    continue;
                                }
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString(
                                                "支出预算和预算分摊明细中，预算项“%s”对应的标准预算项不一致，无法提交。请重新选择预算分摊明细中的预算项名称。",
                                                "ProjectApproveOp_79",
                                                "pmgt-pmas-opplugin",
                                                new Object[]{}), ctrlOutItemName));
                                return;
                            }

                            // 各预算项的分摊金额不得小于支出预算中的年度预算金额
                            for (Map.Entry<String, BigDecimal> entry : controlMap.entrySet()) {
                                if (!budgetOutMap.containsKey(entry.getKey())
                                        || entry.getValue().compareTo(
                                        budgetOutMap.get(entry.getKey())) < 0) {
                                    this.addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString(
                                                    "支出预算中“%1$s预算项”年度预算金额%2$s，大于预算分摊金额%3$s，请修正。",
                                                    "ProjectApproveOp_70",
                                                    "pmgt-pmas-opplugin",
                                                    new Object[]{}), entry.getKey(),
                                                    budgetOutMap.get(entry.getKey()),
                                                    entry.getValue()));
                                    return;
                                }
                            }
                        }

                        // If any split row lacks an undertaking org, the duplicate dimension check
                        // is skipped entirely, since it reads the org of every row.
                        for (DynamicObject entry : controlEntrys) {
                            DynamicObject underTakeOrg = entry.getDynamicObject("undertakeorg");
                            if (underTakeOrg == null) {
                                return;
                            }
                        }

                        //预算分摊维度校验：预算分摊明细分录不能存在组合维度相同的两条记录。
                        for (int i = 0; i < controlEntrys.size() - 1; i++) {
                            for (int j = i; j < controlEntrys.size() - 1; j++) {
                                String ctrloutitemname = controlEntrys.get(i).getString(
                                        "ctrloutitemname");
                                DynamicObject ctrloutitem = controlEntrys.get(i).getDynamicObject(
                                        "ctrloutitem");
                                DynamicObject org = controlEntrys.get(i).getDynamicObject(
                                        "undertakeorg");
                                Date period = controlEntrys.get(i).getDate(
                                        "undertakeperiod");
                                long proId = controlEntrys.get(i).getLong(
                                        "entryproid");
                                String proName = controlEntrys.get(i).getString(
                                        "entryproname");

                                String ctrloutitemnameNext = controlEntrys.get(j
                                        + 1).getString("ctrloutitemname");
                                DynamicObject ctrloutitemNext = controlEntrys.get(j
                                        + 1).getDynamicObject("ctrloutitem");
                                DynamicObject orgNext = controlEntrys.get(j + 1).getDynamicObject(
                                        "undertakeorg");
                                Date periodNext = controlEntrys.get(j + 1).getDate(
                                        "undertakeperiod");
                                long proIdNext = controlEntrys.get(j + 1).getLong(
                                        "entryproid");

                                // Total-amount split: same org, equal item object, same year and
                                // same project id count as a duplicate.
                                if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(
                                        dataEntity.getValue("splittype"))
                                        && org.getPkValue().equals(orgNext.getPkValue())
                                        && ctrloutitem.equals(ctrloutitemNext)
                                        && TimeUtils.isSameYear(period, periodNext)
                                        && proId == proIdNext) {

                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString(
                                                    "预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。",
                                                    "ProjectApproveOp_42",
                                                    "pmgt-pmas-opplugin",
                                                    new Object[]{}),
                                            ctrloutitem.getString("name"), org.getString("name"),
                                            DateUtil.formatDateYear(period), proName));
                                }

                                // Budget-amount split: same item name, same org, same month and
                                // same project id count as a duplicate.
                                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(
                                        dataEntity.getValue("splittype"))
                                        && ctrloutitemname.equals(ctrloutitemnameNext)
                                        && org.getPkValue().equals(orgNext.getPkValue())
                                        && TimeUtils.isSameMonth(period, periodNext)
                                        && proId == proIdNext) {

                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString(
                                                    "预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。",
                                                    "ProjectApproveOp_42",
                                                    "pmgt-pmas-opplugin",
                                                    new Object[]{}),
                                            ctrloutitemname, org.getString("name"),
                                            DateUtil.formatDate2(period), proName));
                                }

                                // Sum split: same item pk, same org, same month and same project
                                // id count as a duplicate.
                                if (SplitTypeEnum.SUMSPLIT.getValue().equals(
                                        dataEntity.getValue("splittype"))
                                        && ctrloutitem.getPkValue().equals(ctrloutitemNext.getPkValue())
                                        && org.getPkValue().equals(orgNext.getPkValue())
                                        && TimeUtils.isSameMonth(period, periodNext)
                                        && proId == proIdNext) {

                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString(
                                                    "预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。",
                                                    "ProjectApproveOp_42",
                                                    "pmgt-pmas-opplugin",
                                                    new Object[]{}),
                                            ctrloutitem.getString("name"), org.getString("name"),
                                            DateUtil.formatDate2(period), proName));
                                }
                            }
                        }
                    }
                }

                /**
                 * 校验关联附件 根据项目分类管控的设置条件去校验是否上传相关立项申报材料
                 */
                private void checkProjectAttachment(ExtendedDataEntity dataEntity) {
                    // Uses the enabled control setting for the bill's kind. Each bill attachment
                    // row whose type equals a necessary type and has no files adds an error; a
                    // missing kind or setting passes, and only rows present on the bill are
                    // checked.
                    DynamicObject obj = dataEntity.getDataEntity();
                    DynamicObject kind = obj.getDynamicObject("kind");
                    if (kind != null) {
                        QFilter projectKindFilter = new QFilter("projectkind", "=", kind.getPkValue());
                        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
                        DynamicObject proKindCtrl = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting",
                                "attachtypeentry,attachtypeentry.attachtype,attachtypeentry.necessary",
                                new QFilter[]{projectKindFilter, enableFilter});
                        if (proKindCtrl != null) {
                            DynamicObjectCollection fileCtrls = proKindCtrl.getDynamicObjectCollection(
                                    "attachtypeentry");
                            DynamicObjectCollection proFileEntrys = obj.getDynamicObjectCollection(
                                    "attachtypeentry");
                            for (DynamicObject proFileEntry : proFileEntrys) {
                                DynamicObject proType = proFileEntry.getDynamicObject("attachtype");
                                DynamicObjectCollection files = proFileEntry.getDynamicObjectCollection(
                                        "upfile");
                                for (DynamicObject fileCtrl : fileCtrls) {
                                    DynamicObject ctrlType = fileCtrl.getDynamicObject("attachtype");
                                    boolean isMustPut = fileCtrl.getBoolean("necessary");
                                    if (proType != null && ctrlType != null && proType.getPkValue()
                                            .equals(ctrlType.getPkValue()) && isMustPut
                                            && files.isEmpty()) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                                "请根据“项目分类管控”的设置条件上传相关立项申报材料。",
                                                "ProjectApproveOp_80", "pmgt-pmas-opplugin",
                                                new Object[]{}));
                                    }
                                }
                            }

                        }

                    }

                }

                // Runs the optional number and parent check, the single-approval-per-project
                // check, the outer staff checks, then the amount checks against the linked
                // application.
                private void validateBeforeSubmit(ExtendedDataEntity exDateEntity,
                        boolean validateBillNoAndParent) {
                    DynamicObject dataEntity = exDateEntity.getDataEntity();
                    DynamicObject project = dataEntity.getDynamicObject("pro");

                    if (validateBillNoAndParent) {
                        // Looks for another bill with the same number and the same parent project,
                        // using 0 as the parent when the bill has none.
                        DynamicObject[] numApprove = BusinessDataServiceHelper.load(
                                "pmas_pro_approval", "billno,billstatus",
                                new QFilter[]{
                                        new QFilter("billno", "=", dataEntity.getString("billno")),
                                        new QFilter("id", "!=", dataEntity.getPkValue()),
                                        new QFilter("parentpro", "=",
                                                dataEntity.getDynamicObject("parentpro") != null
                                                        ? dataEntity.getDynamicObject(
                                                                "parentpro").getPkValue() : 0L)});
                        if (numApprove != null && numApprove.length > 0) {
                            this.addErrorMessage(exDateEntity, ResManager.loadKDString(
                                    "“立项编号”、“上级项目”均已存在，请至少修改一项。",
                                    "ProjectApproveOp_33",
                                    "pmgt-pmas-opplugin", new Object[]{}));
                        }
                    }

                    if (project != null) {
                        // Loads every approval bill of the project; more than one, or one that is
                        // not this bill, is an error. Example: a new bill with pk 0 and one stored
                        // bill for the project fails, naming the stored bill's number.
                        DynamicObject[] projectApprove = BusinessDataServiceHelper.load(
                                "pmas_pro_approval", "billno,billstatus",
                                new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                        if (projectApprove.length > 1 || (projectApprove.length > 0
                                && !dataEntity.getPkValue()
                                .toString()
                                .equals(projectApprove[0].getPkValue().toString()))) {

                            this.addErrorMessage(exDateEntity,
                                    String.format(ResManager.loadKDString(
                                            "项目“%1$s”已存在立项编号为“%2$s”的项目立项记录。",
                                            "ProjectApproveOp_81",
                                            "pmgt-pmas-opplugin", new Object[]{}),
                                            project.get("name"),
                                            projectApprove[0].getString("billno")));
                        }
                    } else {
                        // 创建主数据项目，判断是否控制视图维护
                        if (getProjectMainDataCtrlView().length <= 0) {
                            this.addErrorMessage(exDateEntity, ResManager.loadKDString(
                                    "请先在“基础服务云>企业建模>管控策略>基础数据管控策略”为主数据“项目”配置控制视图，再提交。",
                                    "ProjectApproveOp_82",
                                    "pmgt-pmas-opplugin", new Object[]{}));
                        } else {

                            DynamicObject sysOrg = dataEntity.getDynamicObject("syscreateorg");
                            DynamicObject org1 = dataEntity.getDynamicObject("org");
                            if (sysOrg == null) {
                                this.addErrorMessage(exDateEntity,
                                        String.format(ResManager.loadKDString(
                                                "请检查“系统云>基础资料>主数据”下项目主数据控制视图中是否包含组织“%s”。",
                                                "ProjectApproveOp_83",
                                                "pmgt-pmas-opplugin", new Object[]{}),
                                                org1.getString("name")));
                            }
                        }
                    }

                    //同一立项下，外部人员+项目角色+商务伙伴的组合不能重复。
                    DynamicObjectCollection outUsers = dataEntity.getDynamicObjectCollection(
                            "teamouterstaffentity");
                    if (!CollectionUtils.isEmpty(outUsers)) {
                        // 1-based row number used in the messages.
                        int line = 1;
                        for (DynamicObject targetObj : outUsers) {
                            DynamicObject targetMember = targetObj.getDynamicObject(
                                    "outteampartner");
                            DynamicObject targetRole = targetObj.getDynamicObject(
                                    "outroleobj");
                            DynamicObject targetBizPartner = targetObj.getDynamicObject(
                                    "outbizpartner");

                            // Counts rows with the same member, role and partner by pk; a complete
                            // row always matches itself, so a count above 1 means a duplicate and
                            // both rows of a pair get an error. A row with any of the three empty
                            // matches nothing and counts 0.
                            long count = outUsers.stream().filter(itemObj -> {
                                DynamicObject member = itemObj.getDynamicObject(
                                        "outteampartner");
                                DynamicObject role = itemObj.getDynamicObject(
                                        "outroleobj");
                                DynamicObject bizPartner = itemObj.getDynamicObject(
                                        "outbizpartner");
                                return objEquals(targetMember, member) && objEquals(targetRole, role)
                                        && objEquals(targetBizPartner, bizPartner);
                            }).count();

                            if (count > 1) {
                                this.addErrorMessage(exDateEntity,
                                        String.format(
                                                ResManager.loadKDString(
                                                        "申请明细-外部人员存在与第%4$s行重复的记录（姓名：%1$s；角色：%2$s；商务伙伴：%3$s）。",
                                                        "ProjectApproveOp_84",
                                                        "pmgt-pmas-opplugin", new Object[]{}),
                                                targetMember.getString("name"),
                                                targetRole.getString("name"),
                                                targetBizPartner.getString("name"), line));
                            }

                            // With a project, member and role set, the member is also checked
                            // against the project's existing outer staff.
                            if (project != null && targetMember != null && targetRole != null) {
                                boolean exists = ProjectApprovalHelper.existsOutMember(targetMember,
                                        targetRole, project);
                                if (exists) {
                                    this.addErrorMessage(exDateEntity,
                                            String.format(
                                                    ResManager.loadKDString(
                                                            "项目团队-外部人员已存在与第%1$s行重复的记录。"
                                                                    + "（姓名：%2$s，角色：%3$s，商务伙伴：%4$s）。",
                                                            "ProjectApproveOp_85",
                                                            "pmgt-pmas-opplugin", new Object[]{}),
                                                    line, targetMember.getString("name"),
                                                    targetRole.getString("name"),
                                                    targetBizPartner != null ? targetBizPartner.getString("name") : ""));
                                }
                            }
                            line++;
                        }
                    }

                    //根据业务需求：
                    //  1) 立项金额-超过立项申请总金额：参数可设置弹出提醒或拦截提交。
                    //  2）立项年度金额-超过立项申请年度金额：参数可设置弹出提醒或拦截提交。
                    DynamicObject approvalApply = dataEntity.getDynamicObject(
                            "approvalapply");
                    DynamicObject kind = dataEntity.getDynamicObject("kind");

                    // Amount limits apply only when both the application and the project kind are
                    // set.
                    if (approvalApply == null || kind == null) {
                        return;
                    }

                    BigDecimal projectBudgetAmt = dataEntity.getBigDecimal(
                            "projcetbugamt");
                    BigDecimal proYearBudgetAmt = dataEntity.getBigDecimal(
                            "proyearbudgetamt");

                    BigDecimal applyBudgetAmt = approvalApply.getBigDecimal(
                            "totalamount");
                    BigDecimal applyYearBudgetAmt = approvalApply.getBigDecimal(
                            "annualamount");

                    //读取项目分类管控参数
                    QFilter projectKindFilter = new QFilter("projectkind", "=",
                            kind.getPkValue());

                    // Reads the kind's setting by project kind only, without the enable filter
                    // used for attachments.
                    DynamicObject projectKindControlSetting = QueryServiceHelper.queryOne(
                            "pmbs_prokindctrlsetting", "applyctrlapprovalamt",
                            projectKindFilter.toArray());

                    String applyCtrlApprovalAmt = projectKindControlSetting == null ? null
                            : projectKindControlSetting.getString("applyctrlapprovalamt");
                    //投资预算控制：提醒进行或严格控制
                    if (projectBudgetAmt.compareTo(applyBudgetAmt) > 0
                            || proYearBudgetAmt.compareTo(applyYearBudgetAmt) > 0) {
                        if (StringUtils.equals(InvestBudgetEnum.REMINDER_CONTROL.getValue(),
                                applyCtrlApprovalAmt)) {
                            this.addWarningMessage(exDateEntity,
                                    ResManager.loadKDString(
                                            "项目立项金额超过立项申请总金额，或项目立项年度金额超过立项申请年度金额。是否继续？",
                                            "ProjectApproveOp_86",
                                            "pmgt-pmas-opplugin", new Object[]{}));
                        } else if (StringUtils.equals(InvestBudgetEnum.STRICT_CONTROL.getValue(),
                                applyCtrlApprovalAmt)) {
                            this.addErrorMessage(exDateEntity,
                                    ResManager.loadKDString(
                                            "项目立项金额超过立项申请总金额，或项目立项年度金额超过立项申请年度金额。无法提交。",
                                            "ProjectApproveOp_87",
                                            "pmgt-pmas-opplugin", new Object[]{}));
                        }
                    }
                }

                // Two objects are equal only when both are present and their pks are equal; a null
                // on either side never matches.
                protected boolean objEquals(DynamicObject source, DynamicObject target) {
                    return source != null && target != null
                            && source.getPkValue().equals(target.getPkValue());
                }

                // In control-and-adjust mode, each split row without a project name adds one
                // error. A positive annual amount needs budget out rows, unless the split type is
                // total amount, and then calls the budget submit interface, turning its exceptions
                // into error messages. A zero annual amount only checks the rows; a negative one
                // checks nothing.
                private void checkBudgetCtrlMode(ExtendedDataEntity exDateEntity) {
                    DynamicObject dataEntity = exDateEntity.getDataEntity();

                    //按预算控制方式进行提交校验
                    String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        // 受控，立项时调剂  控制预算开启 预算项，组织，期间填写 ,支出预算存在未填写的预算项，不能提交
                        String splitType = dataEntity.getString("splittype");

                        // 预算分摊明细
                        DynamicObjectCollection controlinfoentryCol = dataEntity.getDynamicObjectCollection(
                                "controlinfoentry");

                        // 1.不能有未填写的项目名称
                        for (DynamicObject entry : controlinfoentryCol) {
                            String entryProName = entry.getString("entryproname");
                            if (entryProName != null && !entryProName.isEmpty()) {
                                continue;
                            }
                            this.addErrorMessage(exDateEntity, ResManager.loadKDString(
                                    "请选择预算项目名称。",
                                    "ProjectApproveOp_43",
                                    "pmgt-pmas-opplugin", new Object[]{}));
                        }

                        // 2.明细分录存在未填写的预算项
                        // 立项年度金额
                        BigDecimal outBudgetAmount = dataEntity.getBigDecimal("proyearbudgetamt");
                        if (outBudgetAmount.compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObjectCollection budgetoutEntries = dataEntity.getDynamicObjectCollection(
                                    "budgetout");
                            if (budgetoutEntries.getRowCount() <= 0
                                    && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(),
                                    splitType)) {
                                this.addErrorMessage(exDateEntity,
                                        ResManager.loadKDString(
                                                "该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。",
                                                "ProjectApproveOp_88",
                                                "pmgt-pmas-opplugin", new Object[]{}));
                            }

                            //3.调用预算接口，校验预算额度
                            try {
                                BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.SUBMIT);
                            } catch (Exception e) {
                                this.addErrorMessage(exDateEntity, e.getMessage());
                            }
                            //立项年度预算为0
                        } else if (outBudgetAmount.compareTo(BigDecimal.ZERO) == 0) {
                            DynamicObjectCollection budgetoutEntries = dataEntity.getDynamicObjectCollection(
                                    "budgetout");
                            if (budgetoutEntries.getRowCount() <= 0
                                    && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(),
                                    splitType)) {
                                this.addErrorMessage(exDateEntity,
                                        ResManager.loadKDString(
                                                "该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。",
                                                "ProjectApproveOp_88",
                                                "pmgt-pmas-opplugin", new Object[]{}));
                            }
                        }
                    } else if (StringUtils.equals(budgetControlMode,
                            BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {// 受控，立项时占用时的校验
                        BigDecimal outBudgetAmount = dataEntity.getBigDecimal("proyearbudgetamt");
                        // The two comparisons together accept zero or positive annual amounts;
                        // then real budget rows are required unless the split type is total
                        // amount.
                        if (outBudgetAmount.compareTo(BigDecimal.ZERO) > 0
                                || outBudgetAmount.compareTo(BigDecimal.ZERO) == 0) {
                            String splitType = dataEntity.getString("splittype");
                            //实报预算分录
                            DynamicObjectCollection realBudgetEntry = dataEntity.getDynamicObjectCollection(
                                    "realbudgetentry");
                            if (realBudgetEntry.getRowCount() <= 0
                                    && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(),
                                    splitType)) {
                                this.addErrorMessage(exDateEntity,
                                        ResManager.loadKDString(
                                                "该项目企业预算控制方式为“受控，立项时占用”，请先填写明细支出预算项金额，再提交。",
                                                "ProjectApproveOp_89",
                                                "pmgt-pmas-opplugin", new Object[]{}));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 提交单据，生成督导id并填写指标灯。
     *
     * @param obj
     */
    protected void afterSubmit(DynamicObject obj) {
        // 创建督导
        updateSupervision(obj);

        //校验后填写指标灯
        setIndexWarnLight(obj);
    }

    /**
     * A row gets PASS when the declared value is at least the standard and NO_PASS otherwise; if
     * either value is zero the light is cleared. Example: declared 8 against standard 10 gives
     * NO_PASS, declared 10 gives PASS.
     */
    private void setIndexWarnLight(DynamicObject obj) {
        DynamicObjectCollection indexEntry = obj.getDynamicObjectCollection(
                "indexentry");
        //申报值 指标值全不为零才比较
        for (DynamicObject index : indexEntry) {
            BigDecimal declareValue = index.getBigDecimal("declarevalue");
            BigDecimal standardIndex = index.getBigDecimal("standardindex");
            if (declareValue.compareTo(BigDecimal.ZERO) != 0
                    && standardIndex.compareTo(BigDecimal.ZERO) != 0) {
                if (declareValue.compareTo(standardIndex) >= 0) {
                    index.set("indexwarnlight",
                            IndexWarnLightEnum.PASS.getValue());
                } else {
                    index.set("indexwarnlight",
                            IndexWarnLightEnum.NO_PASS.getValue());
                }
            } else {
                index.set("indexwarnlight", null);
            }
        }
    }

    /**
     * 为重点工作分录生成唯一的督导id
     */
    private void updateSupervision(DynamicObject obj) {
        // Draws one id per work row from the pmbs_workexecution id generator and assigns them in
        // row order; each call replaces earlier ids, so a second submit gives new ones.
        DynamicObjectCollection workEntry = obj.getDynamicObjectCollection(
                "workentity");
        if (workEntry != null && !workEntry.isEmpty()) {
            MainEntityType DT = EntityMetadataCache.getDataEntityType(
                    "pmbs_workexecution");
            ORM orm = ORM.create();
            long[] ids = orm.genLongIds(DT, workEntry.size());
            int i = 0;
            for (DynamicObject work : workEntry) {
                work.set("supervisionid", ids[i]);
                i++;
            }
        }
    }

    /**
     * 保存预算记录
     *
     * @param dataEntity
     */
    protected void saveBudgetRecord(DynamicObject dataEntity) {

        // Not-controlled mode keeps no budget record. A stored bill finds its record by
        // relatebillid and an unsaved one, with pk 0, by bill number. A record from this bill
        // source is updated in place; a record from another source is left alone and a new record
        // with a generated id is written.
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            //无预算控制不保存预算记录
            return;
        }

        String billNo = dataEntity.getString("billno");

        // 判断是否存在相关记录，项目立项删除后存在
        QFilter qFilter;
        // The cast expects a Long pk; 0 marks a bill not yet stored.
        Long pk = (Long) dataEntity.getPkValue();
        if (pk == 0L) {
            qFilter = new QFilter("billno", "=", billNo);
        } else {
            qFilter = new QFilter("relatebillid", "=", pk.toString());
        }

        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier,"
                        + " project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate,"
                        + " budgetcontrolmode, projectcostcontrol, isvalid, description,"
                        + "yearrealbudgetentry.id, realbudgetentry.seq, realbudgetentry.realprobudgetname,"
                        + " realbudgetentry.realbudgetitem, realbudgetentry.realundertakeorg, "
                        + "realbudgetentry.realundertakeperiod, realbudgetentry.realproname, "
                        + "realbudgetentry.realpronumber, realbudgetentry.realproid, realbudgetentry.realundertakeamt",
                new QFilter[]{qFilter});

        if (budgetRecord != null) {
            String billSource = budgetRecord.getString("billsource");
            if (StringUtils.equals("pmas_pro_approval", billSource)) {
                setBudgetRecordFieldValue(dataEntity, budgetRecord, true);
            } else {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType(
                        "pmco_budgetrecord");
                budgetRecord = new DynamicObject(dt);
                budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
                setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
            }
        } else {
            // 创建预算记录
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(
                    "pmco_budgetrecord");
            budgetRecord = new DynamicObject(dt);
            budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
            setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
        }
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * relatebillid is written only for a stored bill and createtime only for a new record, while
     * modifytime is set on each call. The record's real budget entries are always cleared, then
     * refilled row by row only in occupy or adjust mode, so other modes leave them empty.
     */
    protected void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord,
            boolean isExistRecord) {
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);

        // 单据编号
        budgetRecord.set("billno", dataEntity.get("billno"));
        // 单据状态
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        // 使用组织
        budgetRecord.set("org", dataEntity.get("org"));
        // 单据来源
        budgetRecord.set("billsource", "pmas_pro_approval");
        // 关联单据
        Long pk = (Long) dataEntity.getPkValue();
        if (pk != 0L) {
            budgetRecord.set("relatebillid", pk.toString());
        }

        // 预算阶段
        budgetRecord.set("budgetstage", dataEntity.get("budgetstage"));
        // 总金额
        budgetRecord.set("totalamount", dataEntity.get("outamount"));
        // 项目分组
        budgetRecord.set("group", dataEntity.get("kind"));
        // 币种
        budgetRecord.set("currency", dataEntity.get("currencyfield"));
        // 立项申请日期
        budgetRecord.set("projectapplydate", dataEntity.get("projectapplydate"));

        // 预算控制方式
        budgetRecord.set("budgetcontrolmode", dataEntity.get(BUDGET_CONTROL_MODE));

        // 项目成本控制
        budgetRecord.set("projectcostcontrol", dataEntity.get(PROJECT_COST_CONTROL));
        if (!isExistRecord) {
            // 创建日期
            budgetRecord.set("createtime", new Date());
        }
        // 更新日期
        budgetRecord.set("modifytime", new Date());

        // 预算明细
        DynamicObjectCollection realBudgetEntryCol =
                dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectCollection outBudgetControlInfoEntry =
                budgetRecord.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        outBudgetControlInfoEntry.clear();
        // 填充实报预算分录
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())
                || StringUtils.equals(budgetControlMode,
                BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
                DynamicObject outBudgetControlInfo = new DynamicObject(type);
                outBudgetControlInfo.set("seq", realBudgetEntry.get("seq"));
                outBudgetControlInfo.set("realprobudgetname",
                        realBudgetEntry.get("realprobudgetname"));
                outBudgetControlInfo.set("realbudgetitem",
                        realBudgetEntry.get("realbudgetitem"));
                outBudgetControlInfo.set("realundertakeorg",
                        realBudgetEntry.get("realundertakeorg"));
                outBudgetControlInfo.set("realundertakeperiod",
                        realBudgetEntry.get("realundertakeperiod"));
                outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
                outBudgetControlInfo.set("realpronumber",
                        realBudgetEntry.get("realpronumber"));
                outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));
                outBudgetControlInfo.set("realundertakeamt",
                        realBudgetEntry.get("realundertakeamt"));
                outBudgetControlInfoEntry.add(outBudgetControlInfo);
            }
        }
    }

    /**
     * 删除预算记录
     *
     * @param dataEntity
     * @param operate
     */
    protected void deleteBudgetRecord(DynamicObject dataEntity, String operate) {
        // Not-controlled mode never had a record, so nothing is deleted; otherwise the record
        // linked by relatebillid, if any, is removed.
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            //无预算控制不删除预算记录
            return;
        }

        // 获取预算记录
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue()
                .toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                "id, billno", new QFilter[]{qFilter});

        if (curBudgetRecord != null) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType
                            ("pmco_budgetrecord"),
                    new Object[]{curBudgetRecord.getPkValue()});
        }
    }

    /**
     * 撤销提交
     *
     * @param obj
     */
    protected void afterUnSubmit(DynamicObject obj) {
        // Deletes the project status first, then updates the budget record with unsubmit before it
        // is deleted, so the helper sees the record while it still exists.
        ProjectApprovalHelper.deleteProStatus(obj);

        updateBudgetRecordField(null, obj, "unsubmit");

        // 清理指标灯状态
        clearIndexWarnLight(obj);

        // 删除预算记录
        deleteBudgetRecord(obj, "delete");
    }

    /**
     * 立项单审核拒绝，把立项单和项目的状态改为审批未通过
     *
     * @param obj
     */
    protected void afterAuditRefuse(DynamicObject obj) {
        //审核拒绝后，项目状态 = 审核未通过
        DynamicObject pro = (DynamicObject) obj.get("pro");
        // Sets the approval-failed status, loaded by number and taking the first match, on the
        // stored bill and on the reloaded project. The project is saved in a separate new
        // transaction that rolls back and rethrows on failure; the stored bill is then saved with
        // billstatus CHECKED.
        Object pkValue = obj.getPkValue();

        DynamicObject appPro = BusinessDataServiceHelper.loadSingle(pkValue,
                "pmas_pro_approval");

        DynamicObject[] proStatuses = BusinessDataServiceHelper.load(PROSTATUS_FORM_KEY, "id",
                new QFilter[]{
                        new QFilter("number", "=", ProjectStatusEnum.APPROVAL_FAIL.getValue())});
        DynamicObject appFailStatus = proStatuses[0];
        appPro.set("prostatus", appFailStatus);

        if (pro != null) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle(pro.getPkValue(),
                    "bd_project");
            project.set("prostatus", appFailStatus);
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{project});
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
        }

        appPro.set("billstatus", StatusEnum.CHECKED.getValue()); //设置为已审核
        SaveServiceHelper.save(new DynamicObject[]{appPro});
    }
}

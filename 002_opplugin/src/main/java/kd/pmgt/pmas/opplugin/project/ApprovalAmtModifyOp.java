/*
 * Keeps a project's approval amounts, fund sources and budget ledger in step when an approval
 * amount change bill is submitted, unsubmitted, audited or deleted. On submit,
 * beforeExecuteOperationTransaction first saves a pmco_budgetrecord ledger row for the bill.
 * beginOperationTransaction then links that row to the bill's id and asks BudgetCtrlHelper to
 * occupy budget. Unsubmit returns the occupation, and audit writes the new names and amounts back
 * to the approval and system project, adds a superseding fund source record, and turns the ledger
 * row into the project's valid one. Budget work is skipped when budgetcontrolmode is NOTCONTROL or
 * when no realbudgetentry row has a nonzero difference.
 */
package kd.pmgt.pmas.opplugin.project;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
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
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.TimeUtils;
import kd.pmgt.pmbs.common.utils.coderule.CodeRuleHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * 立项金额变更保存至立项、系统项目、建设资金来源时，
 */
public class ApprovalAmtModifyOp extends AbstractOperationServicePlugIn {
    /**
     * Shared logger; it records date parsing failures and exceptions raised by the budget control
     * interfaces before they are rethrown.
     */
    private static final Log logger = LogFactory.getLog(ApprovalAmtModifyOp.class);
    /**
     * Middle part of the fallback fund source bill number, used when the coding rule yields
     * nothing: project number + this prefix + version at one decimal place. For example, version 3
     * gives "<number>_AMT_MODIFY_3.0".
     */
    private static final String NUMBER_PREFIX = "_AMT_MODIFY_";

    /**
     * Lists the header and entry field keys that the validator and the transaction handlers read,
     * so the framework loads them onto the data entities it hands to this plugin.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("afterproamt");
        e.getFieldKeys().add("prooutbudgetsumamt");
        e.getFieldKeys().add("afterproyearamt");
        e.getFieldKeys().add("outamount");
        e.getFieldKeys().add("kind");
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("controlinfoentry");
        e.getFieldKeys().add("afterundertakeamt");
        e.getFieldKeys().add("fundsourceentry");
        e.getFieldKeys().add("fundsourcetype");
        e.getFieldKeys().add("fundscale");
        e.getFieldKeys().add("fundamount");
        e.getFieldKeys().add("entrycurrency");
        e.getFieldKeys().add("fundformofinvest");
        e.getFieldKeys().add("funddescription");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("fundsumamount");
        e.getFieldKeys().add("fundoldamount");
        e.getFieldKeys().add("budgetcontrolmode");
        e.getFieldKeys().add("realbudgetentry");
        e.getFieldKeys().add("controlinfoentry");
        e.getFieldKeys().add("realprobudgetname");
        e.getFieldKeys().add("realproname");
        e.getFieldKeys().add("realbudgetitem");
        e.getFieldKeys().add("realundertakeamt");
        e.getFieldKeys().add("realundertakeorg");
        e.getFieldKeys().add("realproid");
        e.getFieldKeys().add("realundertakeperiod");
        e.getFieldKeys().add("realdifferenceamt");
        e.getFieldKeys().add("realpronumber");
        e.getFieldKeys().add("realbeforeamt");
        e.getFieldKeys().add("ctrloutitem");
        e.getFieldKeys().add("undertakeorg");
        e.getFieldKeys().add("ctrloutitemname");
        e.getFieldKeys().add("entryproname");
        e.getFieldKeys().add("undertakeorg");
        e.getFieldKeys().add("undertakeperiod");
        e.getFieldKeys().add("undertakeamt");
        e.getFieldKeys().add("undertakeratio");
        e.getFieldKeys().add("afterundertakeamt");
        e.getFieldKeys().add("entryproid");
        e.getFieldKeys().add("differundertakeamt");
        e.getFieldKeys().add("modifybillno");
        e.getFieldKeys().add("modifyname");
        e.getFieldKeys().add("projectbugamt");
        e.getFieldKeys().add("proyearbudgetamt");
        e.getFieldKeys().add("projectapplydate");
    }

    /**
     * Runs before the operation transaction and acts only on submit. It can see a bill whose
     * primary key is still 0, and saveBudgetRecord allows for that by matching the ledger row on
     * billno instead.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "submit":

                    // NOTCONTROL mode means no budget control, so no ledger row is written for
                    // this bill.
                    String budgetControlMode = dataEntity.getString("budgetcontrolmode");
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
                        break;
                    }
                    // If every realbudgetentry difference is zero, there is nothing to occupy and
                    // no ledger row is created.
                    if (!validateIsOccupyAmount(dataEntity)) {
                        break;
                    }

                    // The adjust interface is called with SUBMIT before the ledger row is saved.
                    // If it throws, saveBudgetRecord never runs for this bill.
                    if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
                        //执行调整接口
                        validateBudgetBalance(dataEntity);
                    }

                    // Creates or refreshes the ledger row that beginOperationTransaction later
                    // looks up and occupies against.
                    saveBudgetRecord(dataEntity);

                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Runs inside the operation transaction. It dispatches on the operation key, and each case
     * re-checks the control mode and the nonzero-difference rule before touching the budget.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            switch (operationKey) {
                case "submit":

                    String budgetControlMode = dataEntity.getString("budgetcontrolmode");
                    if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
                        break;
                    }
                    if (!validateIsOccupyAmount(dataEntity)) {
                        break;
                    }

                    // First lookup uses relatebillid. It misses when the row was saved while the
                    // bill's primary key was still 0, because relatebillid was left unset then.
                    QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
                    DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
                    //若未根据Id查询到该账簿，则可能是由重提带来的,补充此条查询
                    if (budgetRecord == null) {
                        // Fallback lookup by bill number limited to rows whose billsource is this
                        // change bill entity, so rows made by other bill types with the same
                        // number are not picked up.
                        qFilter = new QFilter("billno", "=", dataEntity.getString("billno"));
                        qFilter.and("billsource", "=", "pmas_approval_amtmodify");
                        budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
                    }
                    // Re-stamps relatebillid with the real primary key. Unsubmit, audit, delete
                    // and updateBudgetRecordField all find the row only through this field.
                    if (budgetRecord != null) {
                        budgetRecord.set("relatebillid", dataEntity.getPkValue().toString());
                        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
                    }

                    // Adjustable mode occupies only this bill's row. The other controlled mode
                    // also returns the previous valid row's occupation first. Both calls do
                    // nothing when budgetRecord is null.
                    if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
                        //占用接口
                        occupyChangeAmount(dataEntity, budgetRecord);
                    }else{
                        //占用接口
                        occupyAmount(dataEntity, budgetRecord);
                    }

                    break;
                // Unsubmit undoes the submit occupation and then moves the ledger row back to
                // temporary-save status.
                case "unsubmit":

                    String budgetControlMode1 = dataEntity.getString("budgetcontrolmode");
                    if (StringUtils.equals(budgetControlMode1, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
                        break;
                    }
                    if (!validateIsOccupyAmount(dataEntity)) {
                        break;
                    }

                    // Adjustable mode only returns this bill's own occupation. The other mode also
                    // re-occupies the project's previous valid ledger row, reversing what
                    // occupyAmount did on submit.
                    if(StringUtils.equals(budgetControlMode1, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
                        //执行返还接口
                        returnOccupyChangeAmount(dataEntity, "unsubmit");
                    }else{
                        //执行返还接口
                        returnOccupyAmount(dataEntity, "unsubmit");
                    }

                    //更新账簿字段
                    updateBudgetRecordField(dataEntity, "unsubmit");

                    break;

                // Audit work lives in auditEvents so it can be overridden.
                case "audit":

                    auditEvents(dataEntity);

                    break;

                // Delete removes every ledger row whose relatebillid equals this bill's primary
                // key.
                case "delete":

                    // qFilter is the local declared in the submit case. A switch body is one
                    // scope, so the variable can be reused here once it is assigned.
                    qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
                    DeleteServiceHelper.delete("pmco_budgetrecord", new QFilter[]{qFilter});

                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Writes the change back to the approval and fund sources whatever the control mode is, then
     * handles the ledger only for controlled bills with a nonzero difference.
     */
    protected void auditEvents(DynamicObject dataEntity){
        DynamicObject project = dataEntity.getDynamicObject("project");
        // 变更信息回写至立项，系统项目
        QFilter qFilter = new QFilter("pro", "=", project.getPkValue());
        // The approval is matched on its pro field equal to the bill's project.
        // saveApprovalAndSysPro reads fields from it directly.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{qFilter});
        saveApprovalAndSysPro(dataEntity, approval);
        // 新增建设资金来源记录
        saveAdjustFundSource(dataEntity);

        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }
        // The same skip rule as on submit applies, so a bill that occupied nothing is not returned
        // or adjusted.
        if (!validateIsOccupyAmount(dataEntity)) {
            return;
        }

        //若为控制可调模式，则返还占用并执行调整
        if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
            //执行返还接口,返还变更前金额
            returnOccupyChangeAmount(dataEntity, "audit");
            //执行调整接口，调整变更后金额
            BudgetCtrlHelper.invokeAdjustInterface(dataEntity,BudgetCtrlEnum.AUDIT);
        }


        // Marks this bill's ledger row valid and checked for every controlled mode. In the occupy
        // mode the submit occupation is left in place, while in the adjustable mode the return and
        // the AUDIT adjustment come first.
        updateBudgetRecordField(dataEntity, "audit");
    }


    /**
     * With no fund source rows on the bill, nothing is written. Otherwise a new
     * pmas_projfundsource is built from the bill's rows. If the project already has a valid fund
     * source, the new one becomes an ADJUST version of it and the old one is flagged invalid; if
     * not, it is a NEW version 1.
     */
    protected void saveAdjustFundSource(DynamicObject dataEntity) {
        DynamicObjectCollection fundSourceEntries = dataEntity.getDynamicObjectCollection("fundsourceentry");
        if (fundSourceEntries.size() == 0) {
            return;
        }
        DynamicObject project = dataEntity.getDynamicObject("project");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        projectFilter.and(new QFilter("isvalid", "=", true));

        // Only ids of the project's valid fund sources are loaded, newest year first. Index 0 is
        // the record that gets superseded, and it is reloaded in full further down.
        DynamicObject[] fundSources = BusinessDataServiceHelper.load("pmas_projfundsource", "id",
                new QFilter[]{projectFilter}, "year desc");

        DynamicObject source = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_projfundsource"));
        // 项目-系统项目
        source.set("project", project);
        source.set("org", dataEntity.get("org"));
        source.set("billstatus", StatusEnum.CHECKED.getValue());
        source.set("projkind", dataEntity.get("kind"));
        source.set("issys", DefaultEnum.YES.getValue());
        source.set("isvalid", DefaultEnum.YES.getValue());
        // Header totals are row sums. Rows with fundsumamount/fundamount of 100/40 and 50/10 give
        // totalamount 150 and curinvestamt 50. orElse(ZERO) is never reached here because empty
        // entries returned earlier.
        BigDecimal amount = fundSourceEntries.stream().map(obj -> obj.getBigDecimal("fundsumamount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal curInvestamt = fundSourceEntries.stream().map(obj -> obj.getBigDecimal("fundamount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        source.set("totalamount", amount); // 总金额
        source.set("curinvestamt", curInvestamt); // 本年度投资金额
        source.set("createorg", dataEntity.get("createorg"));
        source.set("currency", dataEntity.get("currency"));
        // Creation time is taken from the bill's audit date, not the current clock, so it matches
        // the auditdate written below.
        source.set("createtime", dataEntity.getDate("auditdate"));
        source.set("creator", dataEntity.get("creator"));
        source.set("auditor", dataEntity.get("auditor"));
        source.set("auditdate", dataEntity.getDate("auditdate"));
        source.set("modifier", dataEntity.get("modifier"));
        source.set("modifytime", dataEntity.getDate("modifytime"));

        // 若已存在有效的建设资金来源则生成变更单，否则生成新增单
        DynamicObject oldFundSource = null;
        // Copies budget identity fields from the superseded record, so the new version stays tied
        // to the same budget period and budget project.
        if (fundSources.length > 0) {
            oldFundSource = BusinessDataServiceHelper.loadSingle(fundSources[0].getPkValue(), EntityMetadataCache.getDataEntityType("pmas_projfundsource"));
            // Version is the old version plus one, for example 2 becomes 3. That number is used
            // both in the formatted bill name with the project number and in the version field.
            BigDecimal newVersion = oldFundSource.getBigDecimal("version").add(BigDecimal.ONE);
            source.set("billname", String.format(ResManager.loadKDString("%1$s_金额变更_%2$s", "ApprovalAmtModifyOp_0", "pmgt-pmas-opplugin", new Object[0]), project.get("number"),
                    newVersion));
            source.set("version", newVersion);
            source.set("type", BillTypeEnum.ADJUST.getValue()); // 类型-变更
            source.set("totaloldamount", oldFundSource.get("totalamount"));
            // Header difference uses the total amounts. An old total of 120 and a new total of 150
            // store 30.
            source.set("totaldiffamount", amount.subtract(oldFundSource.getBigDecimal("totalamount")));
            source.set("budgetperiod", oldFundSource.get("budgetperiod"));
            source.set("budgetproname", oldFundSource.get("budgetproname"));
            source.set("budgetpronumber", oldFundSource.get("budgetpronumber"));
        } else {
            // First fund source for the project: version 1, type NEW, and no old or difference
            // totals are set.
            BigDecimal newVersion = BigDecimal.ONE;
            source.set("billname", String.format(ResManager.loadKDString("%1$s_金额变更_%2$s", "ApprovalAmtModifyOp_0", "pmgt-pmas-opplugin", new Object[0]), project.get("number"),
                    newVersion));
            source.set("version", newVersion);
            source.set("type", BillTypeEnum.NEW.getValue()); // 类型-新增
        }

        // 年度：取审批日期的年份
        if (dataEntity.getDate("auditdate") != null) {
            // The year field is the first day of the audit date's year, computed in the system
            // default time zone. An audit at any point in year Y stores Y-01-01.
            LocalDate localDate = dataEntity.getDate("auditdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                source.set("year", sdf.parse(localDate.getYear() + "-01-01"));
            } catch (ParseException e) {
                // A parse failure is only logged. The record is still saved, with year left unset.
                logger.info("日期转换错误：{}", e);
            }
        }
        // The bill number comes from the coding rule scoped by the bill org's id. Without an org,
        // no billno is assigned at all.
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org != null) {
            String billNo = CodeRuleHelper.getBillNo("pmas_projfundsource", source, org.getPkValue().toString());
            if (StringUtils.isEmpty(billNo)) {
                // Fallback when the coding rule returns an empty number. The version is rounded
                // half-up to one decimal, so version 3 gives suffix 3.0.
                billNo = project.get("number") + NUMBER_PREFIX + source.getBigDecimal("version").setScale(1, BigDecimal.ROUND_HALF_UP);
            }
            source.set("billno", billNo);
        }
        // Each source row is copied into the new record's fundentry. The old and difference
        // amounts come from the bill row itself, not from the superseded record.
        DynamicObjectCollection funSourceCollection = source.getDynamicObjectCollection("fundentry");
        // 建设资金来源分录
        for (DynamicObject funSource : fundSourceEntries) {
            DynamicObject sourceEntry = new DynamicObject(funSourceCollection.getDynamicObjectType());
            sourceEntry.set("sourcetype", funSource.getDynamicObject("fundsourcetype"));
            sourceEntry.set("amount", funSource.getBigDecimal("fundsumamount"));
            sourceEntry.set("currententryamt", funSource.getBigDecimal("fundamount"));
            sourceEntry.set("oldamount", funSource.getBigDecimal("fundoldamount"));
            // Row difference uses the current-year amounts, unlike the header, which uses totals.
            // fundamount 40 and fundoldamount 30 give 10.
            sourceEntry.set("diffamount", funSource.getBigDecimal("fundamount").subtract(funSource.getBigDecimal("fundoldamount")));
            sourceEntry.set("note", funSource.getString("funddescription"));
            sourceEntry.set("formofinvest", funSource.getString("fundformofinvest"));
            sourceEntry.set("investcurrency", funSource.getDynamicObject("entrycurrency"));
            sourceEntry.set("scale", funSource.getBigDecimal("fundscale"));
            funSourceCollection.add(sourceEntry);
        }
        // The new record is saved before the old one is flagged invalid. These are two separate
        // saves, and the old record is touched only in the ADJUST case.
        SaveServiceHelper.save(new DynamicObject[]{source});
        if (oldFundSource != null) {
            oldFundSource.set("isvalid", false);
            SaveServiceHelper.save(new DynamicObject[]{oldFundSource});
        }
    }

    /**
     * 立项和系统项目编号、名称若存在修改，则需要同步
     *
     * @param dataEntity
     * @param approval
     */
    protected void saveApprovalAndSysPro(DynamicObject dataEntity, DynamicObject approval) {
        // Syncs the bill's requested number, name and amounts onto the approval. Only fields that
        // actually differ are written.
        String modifyBillNo = dataEntity.getString("modifybillno"), modifyName = dataEntity.getString("modifyname");
        // 立项名称和编号
        boolean isNameModify = false;
        // The number changes only when modifybillno is non-empty and differs from the approval's
        // billno ignoring case. The name changes when modifyname is non-null and differs ignoring
        // case, so an empty name can replace one.
        if (StringUtils.isNotEmpty(modifyBillNo) && (!approval.getString("billno").equalsIgnoreCase(modifyBillNo))) {
            approval.set("billno", modifyBillNo);
            isNameModify = true;
        }
        if (modifyName != null && (!approval.getString("billname").equalsIgnoreCase(modifyName))) {
            approval.set("billname", modifyName);
            isNameModify = true;
        }

        boolean isAmountModify = false;
        BigDecimal afterProAmt = dataEntity.getBigDecimal("afterproamt"),
                afterProYearAmt = dataEntity.getBigDecimal("afterproyearamt");
        // The after-amounts are compared with the before-amounts stored on the bill itself, not
        // with the approval's current values. compareTo ignores scale, so 100.0 and 100.00 count
        // as unchanged.
        if (afterProAmt.compareTo(dataEntity.getBigDecimal("projectbugamt")) != 0) {
            approval.set("projcetbugamt", afterProAmt);
            isAmountModify = true;
        }
        if (afterProYearAmt.compareTo(dataEntity.getBigDecimal("proyearbudgetamt")) != 0) {
            approval.set("proyearbudgetamt", afterProYearAmt);
            isAmountModify = true;
        }
        // The approval is saved once if anything changed. The system project is touched only when
        // the number or name changed, since amounts are not kept there.
        if (isAmountModify || isNameModify) {
            SaveServiceHelper.update(approval);
        }
        if (isNameModify) {
            saveSysPro(dataEntity);
        }
    }

    /**
     * 保存系统项目的名称编号
     *
     * @param dataEntity
     */
    protected void saveSysPro(DynamicObject dataEntity) {
        // The system project is loaded from bd_project using the bill project's primary key.
        // Nothing happens when the bill has no project.
        DynamicObject project = dataEntity.getDynamicObject("project");
        if (project != null) {
            DynamicObject sysPro = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            // The number is overwritten only when a new one was given. The name is always set from
            // modifyname, which the caller only reaches after a number or name change.
            if (StringUtils.isNotEmpty(dataEntity.getString("modifybillno"))) {
                sysPro.set("number", dataEntity.get("modifybillno"));
            }
            sysPro.set("name", dataEntity.get("modifyname"));
            // The update runs in a transaction opened by TX.requiresNew. On failure it logs, marks
            // that transaction for rollback and rethrows, so the audit operation still sees the
            // exception.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.update(new DynamicObject[]{sysPro});
                } catch (Exception e) {
                    logger.error("同步新增项目异常", e);
                    h.markRollback();
                    throw e;
                }
            }
        }
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validates only the submit operation. Every failed rule adds its own error message
        // against the bill, so one bill can collect several messages.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] dataEntities = getDataEntities();
                if (StringUtils.equals("submit", key)) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject entity = dataEntity.getDataEntity();
                        DynamicObject project = entity.getDynamicObject("project");
                        // 是否存在同一项目未审核的金额变更单
                        if (project != null) {
                            // Looks for any unchecked change bill of the same project. A match
                            // reports the duplicate and skips every remaining check for this bill.
                            QFilter qFilter = new QFilter("project", "=", project.getPkValue());
                            qFilter.and("billstatus", "=", StatusEnum.UNCHECKED.getValue());
                            if (QueryServiceHelper.exists("pmas_approval_amtmodify", new QFilter[]{qFilter})) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在相同的项目金额变更单，不允许同时重复变更。", "ApprovalAmtModifyOp_1", "pmgt-pmas-opplugin", new Object[0]));
                                continue;
                            }
                        }

                        BigDecimal afterProAmt = entity.getBigDecimal("afterproamt");
                        BigDecimal proOutBudgetSumAmt = entity.getBigDecimal("prooutbudgetsumamt");
                        // The changed total approval amount must cover the project's total
                        // expenditure budget. For example, 800 against 900 is rejected.
                        if (afterProAmt.compareTo(proOutBudgetSumAmt) < 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后项目立项金额”不允许小于“项目支出预算总金额”。", "ApprovalAmtModifyOp_2", "pmgt-pmas-opplugin", new Object[0]));
                        }

                        BigDecimal afterProYearAmt = entity.getBigDecimal("afterproyearamt");
                        BigDecimal outAmount = entity.getBigDecimal("outamount");
                        if (afterProYearAmt.compareTo(outAmount) < 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后项目立项年度金额”不允许小于“项目年度支出预算总金额”。", "ApprovalAmtModifyOp_3", "pmgt-pmas-opplugin", new Object[0]));
                        }

                        DynamicObjectCollection controlEntries = entity.getDynamicObjectCollection("controlinfoentry");
                        if (controlEntries.size() > 0) {
                            // When control entries exist, the changed undertaken amounts must add
                            // up exactly to the changed yearly amount. Rows of 60 and 40 against a
                            // yearly amount of 100 pass.
                            BigDecimal sumAmount = controlEntries.stream().map(obj -> obj.getBigDecimal("afterundertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                            if (sumAmount.compareTo(afterProYearAmt) != 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后承担金额之和”必须等于“变更后项目立项年度金额”。", "ApprovalAmtModifyOp_4", "pmgt-pmas-opplugin", new Object[0]));
                            }
                        }

                        // The yearly amount cannot exceed the total approval amount. A yearly 120
                        // against a total of 100 fails.
                        if (afterProAmt.compareTo(afterProYearAmt) < 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("“变更后项目立项金额”不允许小于“变更后项目立项年度金额”。", "ApprovalAmtModifyOp_5", "pmgt-pmas-opplugin", new Object[0]));
                        }
                        checkBudgetControlMode(dataEntity);
                        checkBudgetCtrlMode(dataEntity);
                    }
                }
            }

            /**
             * 校验分录预算分摊维度:月份+项目
             * @param dataEntity
             */
            private void checkBudgetControlMode(ExtendedDataEntity dataEntity) {
                // Runs only in adjustable mode. If any control row has no undertaking org, the
                // whole duplicate check is skipped, because the comparisons below read the org's
                // primary key and name.
                if(BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(dataEntity.getValue("budgetcontrolmode"))){
                    DynamicObjectCollection controlEntrys = (DynamicObjectCollection) dataEntity.getValue("controlinfoentry");
                    for(DynamicObject entry: controlEntrys){
                        DynamicObject underTakeOrg = entry.getDynamicObject("undertakeorg");
                        if(underTakeOrg == null ){
                            return;
                        }
                    }
                    // Compares every unordered pair once. Three rows give the pairs (0,1), (0,2)
                    // and (1,2), so each duplicate pair produces its own message.
                    for(int i = 0; i < controlEntrys.size() - 1 ; i++){
                        for (int j = i + 1 ; j< controlEntrys.size(); j++){
                            DynamicObject controlEntry = controlEntrys.get(i);
                            DynamicObject ctrloutitem = controlEntry.getDynamicObject("ctrloutitem");
                            DynamicObject org = controlEntry.getDynamicObject("undertakeorg");
                            Date period = controlEntry.getDate("undertakeperiod");

                            String ctrloutitemname = controlEntry.getString("ctrloutitemname");
                            String proName = controlEntrys.get(i).getString("entryproname");
                            String splitType = dataEntity.getDataEntity().getString("splittype");
                            // validateSplitTypeData returns false when the two rows share a
                            // dimension combination, so isSame is its negation.
                            boolean isSame = !validateSplitTypeData(dataEntity, controlEntry, controlEntrys.get(j));
                            // The three split types share one message text. The total split shows
                            // the period as a year, while the other two format the full period
                            // with formatDate2.
                            if(isSame && SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)){
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。",
                                                "ApprovalAmtModifyOp_6", "pmgt-pmas-opplugin", new Object[0]), ctrloutitem.getString("name"),
                                                org.getString("name"), DateUtil.formatDateYear(period),proName));
                            }
                            if(isSame && SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType)){
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。",
                                                "ApprovalAmtModifyOp_6", "pmgt-pmas-opplugin", new Object[0]), ctrloutitemname,
                                                org.getString("name"), DateUtil.formatDate2(period),proName));
                            }
                            if(isSame && SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)){
                                this.addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。",
                                                "ApprovalAmtModifyOp_6", "pmgt-pmas-opplugin", new Object[0]),ctrloutitem.getString("name"),
                                                org.getString("name"), DateUtil.formatDate2(period),proName));
                            }
                        }
                    }

                }
            }


            /**
             *  按分摊方式比较分录维度，维度组合相同时返回false
             */
            protected boolean validateSplitTypeData(ExtendedDataEntity dataEntity,DynamicObject controlEntry,DynamicObject nextEntry){
                // Defines "same dimensions" per split type. Total split compares the budget item
                // object, org id, the same year and project id. Budget split compares the item
                // name text, org id, the same month and project id. Sum split compares the item
                // id, org id, the same month and project id. Any other split type counts as
                // different.
                String ctrloutitemname = controlEntry.getString("ctrloutitemname");
                DynamicObject ctrloutitem = controlEntry.getDynamicObject("ctrloutitem");
                DynamicObject org = controlEntry.getDynamicObject("undertakeorg");
                Date period = controlEntry.getDate("undertakeperiod");
                long proId = controlEntry.getLong("entryproid");

                String ctrloutitemnameNext = nextEntry.getString("ctrloutitemname");
                DynamicObject ctrloutitemNext = nextEntry.getDynamicObject("ctrloutitem");
                DynamicObject orgNext = nextEntry.getDynamicObject("undertakeorg");
                Date periodNext = nextEntry.getDate("undertakeperiod");
                long proIdNext = nextEntry.getLong("entryproid");

                String splittype = dataEntity.getDataEntity().getString("splittype");
                if( SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splittype)){
                    if(ctrloutitem.equals(ctrloutitemNext) && org.getPkValue().equals(orgNext.getPkValue()) &&  TimeUtils.isSameYear(period,periodNext) && proId == proIdNext){
                        return false;
                    }
                }
                if( SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splittype)){
                    if(ctrloutitemname.equals(ctrloutitemnameNext) && org.getPkValue().equals(orgNext.getPkValue()) &&  TimeUtils.isSameMonth(period,periodNext) && proId == proIdNext){
                        return false;
                    }
                }
                if( SplitTypeEnum.SUMSPLIT.getValue().equals(splittype)){
                    if(ctrloutitem.getPkValue().equals(ctrloutitemNext.getPkValue()) && org.getPkValue().equals(orgNext.getPkValue()) &&  TimeUtils.isSameMonth(period,periodNext) && proId == proIdNext){
                        return false;
                    }
                }
                return true;
            }


            // In adjustable mode, every control row must name a budget project. Each empty row
            // adds its own message, so two empty rows give two errors.
            private void checkBudgetCtrlMode(ExtendedDataEntity exDateEntity) {
                DynamicObject dataEntity = exDateEntity.getDataEntity();
                String budgetControlMode = dataEntity.getString("budgetcontrolmode");
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                    DynamicObjectCollection controlinfoentryCol = dataEntity.getDynamicObjectCollection("controlinfoentry");

                    for (DynamicObject entry : controlinfoentryCol) {
                        String entryProName = entry.getString("entryproname");
                        if (entryProName == null || entryProName.isEmpty()) {
                            this.addErrorMessage(exDateEntity, ResManager.loadKDString("请选择预算项目名称。", "ApprovalAmtModifyOp_7", "pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }


    /**
     * 检查是否占用:实际预算分录差额存在不为0时才需要占用
     */
    protected boolean validateIsOccupyAmount(DynamicObject dataEntity) {
        // Returns true when at least one real budget row has a nonzero difference. Differences of
        // 0 and -20 give true, and an empty entry gives false, so a shrinking change still counts
        // as needing budget work.
        DynamicObjectCollection realBudgetEntries = dataEntity.getDynamicObjectCollection("realbudgetentry");
        return realBudgetEntries.stream().anyMatch(realBudget -> {
            return realBudget.getBigDecimal("realdifferenceamt").compareTo(BigDecimal.ZERO) != 0;
        });
    }


    /**
     * 保存账簿
     */
    protected void saveBudgetRecord(DynamicObject dataEntity) {
        // A bill not yet saved has primary key 0 and is matched by billno. Otherwise it is matched
        // by relatebillid. The cast assumes the primary key is a Long.
        String billNo = dataEntity.getString("billno");
        Long pk = (Long) dataEntity.getPkValue();
        QFilter qFilter;
        if(pk==0){
            qFilter = new QFilter("billno", "=", billNo);
        }else{
            qFilter = new QFilter("relatebillid", "=", pk.toString());
        }

        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        //若已存在账簿则进行更新,否则为新增
        if (budgetRecord != null) {
            String billSource = budgetRecord.getString("billsource");
            //由变更申请产生的业务不需要删了重新建
            if(StringUtils.equals("pmas_approval_amtmodify", billSource)){
                setBudgetRecordFieldValue(dataEntity, budgetRecord, true);
            }else{
                //由其他业务产生的情况下需要，新建一张并保存
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
                budgetRecord = new DynamicObject(dt);
                budgetRecord.set("id",ORM.create().genLongId("pmco_budgetrecord"));
                setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
            }
        } else {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
            budgetRecord = new DynamicObject(dt);
            budgetRecord.set("id",ORM.create().genLongId("pmco_budgetrecord"));
            setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
        }
        // Saved before the transaction begins. beginOperationTransaction reloads it to link it to
        // the bill and occupy against it.
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }


    /**
     * 占用金额
     */
    public void occupyAmount(DynamicObject dataEntity,DynamicObject budgetRecord) {
        // Occupy-mode submit. It returns the occupation held by the project's current valid ledger
        // row, then occupies this bill's row, so the old and new amounts are not both held.
        if(budgetRecord == null){
            return;
        }
        if (!validateIsOccupyAmount(dataEntity)) {
            return;
        }

        try{
            //返还上一张有效账簿的占用
            DynamicObject lastBudgetRecord = getLatestBudgetRecord(dataEntity);
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg = String.format("立项金额调整单“%s”%s操作，对上一张单“%s”调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%s：", dataEntity.getString("billno"), "submit", lastBillNo, "unsubmitoccupy");
                BudgetCtrlHelper.returnBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy",msg);
            }

            //提交时占用本单账簿
            String msg = String.format("立项金额调整单“%s”%s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%s：", dataEntity.getString("billno"), "submit", "submitoccupy");
            // Occupies this bill's row under the submitoccupy operation, passing true to
            // requestBudget.
            BudgetCtrlHelper.requestBudget(budgetRecord, "pmco_budgetrecord", "submitoccupy",true,msg);

        } catch (Exception e) {
            // On any failure the previous valid row is occupied again to undo the return above.
            // The error is then rethrown as a business exception so the submit fails.
            logger.error(e);
            //占用失败时，对上一张有效账簿重新占用
            DynamicObject lastBudgetRecord = getLatestBudgetRecord(dataEntity);
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg = String.format("立项金额调整单“%s”%s操作，对上一张单“%s”调用企业绩效云“预算扣减接口“BgControlService.returnBudget”，占用操作%s：", dataEntity.getString("billno"), "submit", lastBillNo, "unsubmitoccupy");
                BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", true,msg);
            }
            throw new KDBizException(String.format("调用企业绩效云“预算返还扣减接口失败:%s”", e.toString()));
        }
    }



    /**
     * 占用金额(控制可调)
     */
    public void occupyChangeAmount(DynamicObject dataEntity,DynamicObject budgetRecord) {
        // Adjustable-mode submit. Only this bill's row is occupied; the previous valid row is left
        // as it is, and a failure is wrapped and rethrown.
        if(budgetRecord == null){
            return;
        }
        if (!validateIsOccupyAmount(dataEntity)) {
            return;
        }

        try{
            //提交时占用本单账簿
            String msg = String.format("立项金额调整单“%s”%s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%s：", dataEntity.getString("billno"), "submit", "submitoccupy");
            BudgetCtrlHelper.requestBudget(budgetRecord, "pmco_budgetrecord", "submitoccupy",true,msg);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.toString());
        }
    }





    /**
     * 保存数据前对账簿进行赋值
     *
     * @param dataEntity
     * @param budgetRecord
     * @param isExistRecord
     */
    public void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord, boolean isExistRecord) {
        // Fills a ledger row from the bill. It is always left unchecked and invalid here;
        // updateBudgetRecordField makes it valid and checked on audit.
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");

        budgetRecord.set("billno", dataEntity.get("billno"));
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        budgetRecord.set("org", dataEntity.get("org"));
        budgetRecord.set("billsource", "pmas_approval_amtmodify");
        Long pk = (Long) dataEntity.getPkValue();
        // relatebillid is only set once the bill has a real primary key. For a bill still at key
        // 0, beginOperationTransaction sets it after the bill is stored.
        if(pk!=0){
            budgetRecord.set("relatebillid", pk.toString());
        }

        DynamicObject project = dataEntity.getDynamicObject("project");
        // 取立项信息
        QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
        // Stage, apply date and cost control are copied from the project's approval when one
        // exists; otherwise they keep their previous values.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{proQFilter});
        if (approval != null) {
            budgetRecord.set("budgetstage",approval.get("budgetstage"));
            budgetRecord.set("projectapplydate",approval.get("projectapplydate"));
            budgetRecord.set("projectcostcontrol",approval.get("projectcostcontrol"));
        }
        budgetRecord.set("project", dataEntity.get("project"));
        // The ledger total is the bill's outamount.
        budgetRecord.set("totalamount", dataEntity.get("outamount"));
        budgetRecord.set("group", dataEntity.get("kind"));
        budgetRecord.set("currency", dataEntity.get("currency"));
        budgetRecord.set("budgetcontrolmode", dataEntity.get("budgetcontrolmode"));
        budgetRecord.set("isvalid", Boolean.FALSE);
	    //若为新建则赋值创建时间
        if(!isExistRecord){//首次提交
            budgetRecord.set("createtime", new Date());
        }
        budgetRecord.set("modifytime", new Date());

        DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection("realbudgetentry");
        DynamicObjectCollection outBudgetControlInfoEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();

        // Old rows are cleared on every call, so a reused record never keeps rows from an earlier
        // submit. Only the occupy and adjustable modes copy rows back in.
        outBudgetControlInfoEntry.clear();//清空历史分录信息
        //若为控制占用或者控制可调，则写入实际预算分录
        if(StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue()) || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())){
            int rowIndex = 0;
            for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
                DynamicObject outBudgetControlInfo = new DynamicObject(type);
                // Row sequence starts at 0 and follows the bill's row order.
                outBudgetControlInfo.set("seq", rowIndex);
                outBudgetControlInfo.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
                outBudgetControlInfo.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
                outBudgetControlInfo.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
                outBudgetControlInfo.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
                outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
                outBudgetControlInfo.set("realpronumber",realBudgetEntry.get("realpronumber"));
                outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));
                outBudgetControlInfo.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
                outBudgetControlInfo.set("realdifferenceamt", realBudgetEntry.get("realdifferenceamt"));
                outBudgetControlInfo.set("realbeforeamt", realBudgetEntry.get("realbeforeamt"));
                outBudgetControlInfoEntry.add(outBudgetControlInfo);
                rowIndex++;
            }

        }
    }




    /**
     * 更新账簿字段
     *
     * @param dataEntity
     */
    public void updateBudgetRecordField(DynamicObject dataEntity, String operate) {
        // Works on this bill's linked ledger row and does nothing if there is none or the mode is
        // NOTCONTROL.
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        String budgetControlMode = dataEntity.getString("budgetcontrolmode");
        if (curBudgetRecord == null) {
            return;
        }
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }

        // Audit makes this row valid and checked, stamps the modify and audit times, and sets its
        // budget year.
        if (StringUtils.equals(operate, "audit")) {
            //审核通过，更新字段
            curBudgetRecord.set("isvalid", Boolean.TRUE);
            curBudgetRecord.set("modifytime", new Date());
            curBudgetRecord.set("auditdate", new Date());
            curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
            // 年度：取立项申请日期的年份
            Date applyDate = dataEntity.getDate("projectapplydate");
            if (applyDate != null) {
                LocalDate localDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    curBudgetRecord.set("year", sdf.parse(localDate.getYear() + "-01-01"));
                } catch (ParseException e) {
                    logger.info("日期转换错误：{}", e);
                }
            }

            //将同一项目下已生效的账簿置为无效
            DynamicObject project = dataEntity.getDynamicObject("project");
            // Every currently valid ledger row of the project is made invalid. This bill's row was
            // stored invalid at submit, so it is not among them, and the final save below leaves
            // it as the project's newly valid row.
            QFilter proQFilter = new QFilter("project", "=", project.getPkValue());
            proQFilter.and(new QFilter("isvalid", "=", Boolean.TRUE));
            DynamicObject[] budgetRecords = BusinessDataServiceHelper.load("pmco_budgetrecord", "id,isvalid", new QFilter[]{proQFilter});
            if(budgetRecords.length > 0){
                for(DynamicObject budgetRecord : budgetRecords){
                    budgetRecord.set("isvalid", Boolean.FALSE);
                }
                SaveServiceHelper.save(budgetRecords);
            }
        } else if (StringUtils.equals(operate, "unsubmit")) {
            //撤回则将单据置同样为暂存
            curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            curBudgetRecord.set("isvalid", Boolean.FALSE);
            curBudgetRecord.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
        }
        // Persists the changes for both operations. On unsubmit the row has already been saved
        // once just above.
        SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
    }


    /**
     * 将提交占用的金额返还
     *
     * @param dataEntity
     */
    protected void returnOccupyAmount(DynamicObject dataEntity, String curOperate) {
        // Occupy-mode return for unsubmit. It releases this bill's row, then re-occupies the
        // project's valid row, which is what occupyAmount returned on submit.
        String billNo = dataEntity.getString("billno");
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
        try {
            //将本单之前提交占用的金额进行返还
            String msg = String.format("立项金额调整单“%s”%s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%s：", billNo, curOperate, "unsubmitoccupy");
            if(newBudgetRecord != null){
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy",msg);
            }
            //对上一张有效账簿重新占用
            DynamicObject LatestBudgetRecord = getLatestBudgetRecord(dataEntity);
            if (LatestBudgetRecord != null) {
                String lastBillNo = LatestBudgetRecord.getString("billno");
                msg = String.format("立项金额调整单“%s”%s操作，对上一张单“%s”调用企业绩效云“预算占用接口“BgControlService.returnBudget”，预算占用操作%s：", dataEntity.getString("billno"), curOperate, lastBillNo, "unsubmitoccupy");
                BudgetCtrlHelper.requestBudget(LatestBudgetRecord, "pmco_budgetrecord", "submitoccupy", true,msg);
            }
        } catch (Exception e) {
            logger.error(e);
            // If the return or re-occupation fails, this bill's row is occupied again to put it
            // back to its submitted state. The error is then rethrown as a business exception.
            if(newBudgetRecord != null){
                String msg = String.format("立项金额调整单“%s”%s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%s：", dataEntity.getString("billno"), "submit", "submitoccupy");
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg);
            }
            throw new KDBizException(e.toString());
        }

    }

    /**
     * 控制可调
     * 将提交占用的金额返还（也就是将变更前的分录占用金额返还）
     *
     * @param dataEntity
     */
    protected void returnOccupyChangeAmount(DynamicObject dataEntity, String curOperate) {
        // Adjustable-mode return, used on unsubmit and before the AUDIT adjustment. It only
        // releases this bill's own occupation and leaves other ledger rows alone.
        String billNo = dataEntity.getString("billno");
        try {
            //将自己之前提交占用的金额进行返还
            String msg = String.format("立项金额调整单“%s”%s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%s：", billNo, curOperate, "unsubmitoccupy");
            QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
            DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{qFilter});
            if(newBudgetRecord != null){
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy",msg);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.toString());
        }


    }


    /**
     * Returns a ledger row of the project whose isvalid is true, or null when there is none.
     * updateBudgetRecordField invalidates the older valid rows on each audit.
     */
    protected DynamicObject getLatestBudgetRecord(DynamicObject dataEntity) {
        DynamicObject project = dataEntity.getDynamicObject("project");
        QFilter proQFilter = new QFilter("project", "=", project.getPkValue());
        proQFilter.and(new QFilter("isvalid", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", new QFilter[]{proQFilter});
    }


    /**
     * 提交时调用调整接口检查预算余额
     *
     * @param dataEntity
     */
    protected void validateBudgetBalance(DynamicObject dataEntity) {
        // Calls the adjust interface with SUBMIT. beforeExecuteOperationTransaction calls it only
        // in adjustable mode and before the ledger row is saved.
        BudgetCtrlHelper.invokeAdjustInterface(dataEntity, BudgetCtrlEnum.SUBMIT);
    }

}

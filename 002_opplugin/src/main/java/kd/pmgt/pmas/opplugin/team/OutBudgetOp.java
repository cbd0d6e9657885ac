/*
 * Handles the save, submit, unsubmit, audit and delete operations of an expenditure budget bill,
 * keeping a companion pmco_budgetrecord row and the budget occupation behind it in step with the
 * bill. beforeExecuteOperationTransaction runs first: on submit it checks the detail entries, may
 * call the adjust interface, and writes the budget record. beginOperationTransaction then
 * dispatches on the operation key to doSubmit, doUnsubmit, doAudit or the record cleanup. Bills
 * whose splittype is TOTALAMTSPLIT skip all occupation work, and the control mode field picks the
 * path for the others. CONTROLANDOCCUPY moves occupation between the current bill's record and the
 * previous bill's record of the same year, while CONTROLANDADJUST occupies or returns only the
 * current bill's amount. Records are linked to bills through relatebillid, which holds the bill
 * key as a string, with billno plus billsource as the fallback before that link exists.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.MajorTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * Operation plugin for the expenditure budget bill. It holds only static constants, so each
 * handler works solely on the entities passed to it and on records it loads from storage.
 */
public class OutBudgetOp extends AbstractOperationServicePlugIn {
    private static final String BUDGETCTRL = "budgetctrl";
    private static final String BUDGETPRONAME = "budgetproname";
    private static final String BUDGETPRONUMBER = "budgetpronumber";
    private static final String BUDGETPRO = "budgetpro";
    /**
     * Key of the control mode field. Its value chooses between occupy, adjust and no-control
     * handling in nearly every method below.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    /**
     * Project cost control field, copied unchanged from the bill onto the budget record.
     */
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";
    /**
     * Key of the bill's actual budget entry collection. Its rows are copied into the budget record
     * by setBudgetRecordFieldValue, and it must be non-empty for a CONTROLANDOCCUPY submit with a
     * positive total.
     */
    public static final String REALBUDGETENTRY = "realbudgetentry";
    /**
     * Form id of the expenditure budget bill. It is queried for earlier bills of a project and
     * also written into the record's billsource, which is how lookups by billno tell this form's
     * records from records of other sources.
     */
    public static final String OUTBUDGET_FORMID = "pmas_outbudget";
    /**
     * Receives the exceptions caught around budget interface calls before they are rethrown as
     * KDBizException.
     */
    private static final Log logger = LogFactory.getLog(OutBudgetOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("sourcetype");
        fieldKeys.add("version");
        fieldKeys.add("project");
        fieldKeys.add("isvalid");
        fieldKeys.add("currency");
        fieldKeys.add("budgetstage");
        fieldKeys.add("type");
        fieldKeys.add("project");
        fieldKeys.add("totalamount");
        fieldKeys.add("year");
        fieldKeys.add("treeentryentity");
        fieldKeys.add("budgetamount");
        fieldKeys.add("budgetitem");
        fieldKeys.add("budgetitemname");
        fieldKeys.add("descriptionentry");
        fieldKeys.add("isGroupNode");
        fieldKeys.add("pid");
        fieldKeys.add("projectbudgetitem");
        fieldKeys.add("siamount");
        fieldKeys.add("viamount");
        fieldKeys.add("vichangeamount");
        fieldKeys.add("sichangeamount");
        fieldKeys.add("budgetctrl");
        fieldKeys.add("budgetcontrolmode");
        fieldKeys.add("projectcostcontrol");
        fieldKeys.add("budgetproname");
        fieldKeys.add("budgetpronumber");
        fieldKeys.add("budgetpro");
        fieldKeys.add("budgetperiod");
        fieldKeys.add("treeentryentity.seq");
        fieldKeys.add("realbudgetentry");
        fieldKeys.add("projectapplydate");
        fieldKeys.add("group");
        fieldKeys.add("splittype");

        fieldKeys.add("realbudgetentry.seq");
        fieldKeys.add("realbudgetentry.realprobudgetname");
        fieldKeys.add("realbudgetentry.realbudgetitem");
        fieldKeys.add("realbudgetentry.realundertakeorg");
        fieldKeys.add("realbudgetentry.realundertakeperiod");
        fieldKeys.add("realbudgetentry.realproname");
        fieldKeys.add("realbudgetentry.realpronumber");
        fieldKeys.add("realbudgetentry.realproid");
        fieldKeys.add("realbudgetentry.realbeforeamt");
        fieldKeys.add("realbudgetentry.realundertakeamt");
        fieldKeys.add("realbudgetentry.realdifferenceamt");

        fieldKeys.add("treeentryentity.seq");
        fieldKeys.add("controlinfoentry.entryproid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        switch (operationKey) {
            case "save":
                for (DynamicObject dataEntity : dataEntities) {
                    Long pk = (Long) dataEntity.getPkValue();
                    // Only a stored bill, with a non-zero key, can have a record linked by
                    // relatebillid. Copying billno here keeps the record's number equal to the
                    // bill's after a save changes it.
                    if (pk != 0) {
                        QFilter qFilter = new QFilter("relatebillid", "=", pk.toString());
                        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                                "id, billno", new QFilter[]{qFilter});
                        if (curBudgetRecord != null) {
                            curBudgetRecord.set("billno", dataEntity.get("billno"));
                            SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
                        }
                    }
                }
                break;
            case "submit":
                doSubmit(dataEntities);
                break;
            case "unsubmit":
                doUnsubmit(dataEntities);
                break;
            case "audit":
                for (DynamicObject dataEntity : dataEntities) {
                    String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
                    String splitType = dataEntity.getString("splittype");
                    // For adjust-mode, non-total-split bills, the occupation made at submit is
                    // returned here, before doAudit invokes the adjust interface for the same
                    // bills with BudgetCtrlEnum.AUDIT.
                    if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType) && StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                        returnOccupyChangeAmount(dataEntity, "audit");
                    }
                }
                doAudit(dataEntities);
                break;
            case "delete":
                // deleteBudgetRecord itself skips bills that are in neither controlled mode, so
                // every bill can be passed in.
                for (DynamicObject obj : dataEntities) {
                    deleteBudgetRecord(obj);
                }
                break;
        }
    }

    /**
     * For each bill, first moves the project's feasibility stage to approval-in when the version
     * and stage match, then occupies budget according to the control mode. The budget record used
     * for the occupation was written earlier by beforeExecuteOperationTransaction. In
     * CONTROLANDOCCUPY mode, when the project has no valid OUT bill at all, nothing is occupied.
     */
    protected void doSubmit(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            /**
             * 提交时头部 版本=1、阶段=立项预算编制，项目阶段状态改为可研阶段审批中。
             */
            BigDecimal version = obj.getBigDecimal("version");
            DynamicObject budgetStage = obj.getDynamicObject("budgetstage");
            DynamicObject project = obj.getDynamicObject("project");
            // compareTo is used instead of equals, so a version stored as 1.00 also counts as 1.
            if (budgetStage != null && BigDecimal.valueOf(1).compareTo(version) == 0
                    && StringUtils.equals(budgetStage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, ProjectStatusEnum.APPROVAL_IN);
            }
            String budgetControlMode = obj.getString(BUDGET_CONTROL_MODE);
            String splitType = obj.getString("splittype");
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                    QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                    QFilter validFilter = new QFilter("isvalid", "=", "1");
                    QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                    DynamicObject[] lastBillObjs = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id,year",
                            new QFilter[]{proFilter, validFilter, outFilter}, "year desc", 1);
                    if (lastBillObjs.length > 0) {
                        DynamicObject lastBillObj = lastBillObjs[0];
                        Date preBudgetDate = lastBillObj.getDate("year");
                        Date budgetDate = obj.getDate("year");
                        // Both years are taken in the server's default time zone and compared as
                        // calendar years only. Dates in March and November of the same year give
                        // equal years and take the else branch.
                        int curYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        if (preYear != curYear) {//提交之前的预算单据和当前操作的单据不在一个业务年度
                            occupyChangeAmount(obj, "submit");
                        } else {
                            // 项目下已存在已提交的支出预算单据时报错；否则先返还上一张单据的占用，再对当前单据做占用
                            lastBillObj = getLastBillObj(project, "submit");
                            // The object returned by getLastBillObj may be the project's
                            // pmas_pro_approval row rather than a bill. occupyAmount only uses its
                            // key, to find the record whose relatebillid matches it.
                            occupyAmount(obj, lastBillObj, "submit");
                        }
                    }
                } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                    // Adjust mode occupies this bill's own amount regardless of any earlier bill.
                    occupyChangeAmount(obj, "submit");
                }
            }
        }
    }

    /**
     * 保存预算过程记录表
     *
     * @param dataEntity
     */
    protected void saveBudgetRecord(DynamicObject dataEntity) {
        String billNo = dataEntity.getString("billno");
        Long pk = (Long) dataEntity.getPkValue();
        QFilter qFilter;
        // A key of 0 leaves no value for relatebillid, so the bill number is the only lookup key.
        if (pk == 0) {
            qFilter = new QFilter("billno", "=", billNo);
        } else {
            qFilter = new QFilter("relatebillid", "=", pk.toString());
        }
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description,year,realbudgetentry.id, realbudgetentry.seq, realbudgetentry.realprobudgetname, realbudgetentry.realbudgetitem, realbudgetentry.realundertakeorg, realbudgetentry.realundertakeperiod, realbudgetentry.realproname, realbudgetentry.realpronumber, realbudgetentry.realproid, realbudgetentry.realbeforeamt, realbudgetentry.realundertakeamt, realbudgetentry.realdifferenceamt",
                new QFilter[]{qFilter});
        if (budgetRecord != null) {
            String billSource = budgetRecord.getString("billsource");
            if (StringUtils.equals(OUTBUDGET_FORMID, billSource)) {
                setBudgetRecordFieldValue(dataEntity, budgetRecord, true);
            } else {//记录来源不是支出预算时，新建一条记录
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
                budgetRecord = new DynamicObject(dt);
                // The id is generated up front so the new record carries its key before it is
                // saved.
                budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
                setBudgetRecordFieldValue(dataEntity, budgetRecord, false);

            }
        } else {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmco_budgetrecord");
            budgetRecord = new DynamicObject(dt);
            budgetRecord.set("id", ORM.create().genLongId("pmco_budgetrecord"));
            setBudgetRecordFieldValue(dataEntity, budgetRecord, false);
        }
        SaveServiceHelper.save(new DynamicObject[]{budgetRecord});
    }

    /**
     * 设置预算过程记录表字段值
     *
     * @param dataEntity
     * @param budgetRecord
     * @param isExistRecord 是否为已存在的记录
     */
    protected void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord, boolean isExistRecord) {
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        budgetRecord.set("billno", dataEntity.get("billno"));
        budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
        budgetRecord.set("org", dataEntity.get("org"));
        budgetRecord.set("year", dataEntity.getDate("year"));
        budgetRecord.set("billsource", OUTBUDGET_FORMID);

        Long pk = (Long) dataEntity.getPkValue();
        // relatebillid stays empty for a bill without a key. occupyAmount and occupyChangeAmount
        // later find such a record by billno and billsource and fill the link in.
        if (pk != 0) {
            budgetRecord.set("relatebillid", pk.toString());
        }
        budgetRecord.set("budgetstage", dataEntity.get("budgetstage"));
        budgetRecord.set("totalamount", dataEntity.get("totalamount"));
        budgetRecord.set("group", dataEntity.get("group"));
        budgetRecord.set("currency", dataEntity.get("currency"));
        budgetRecord.set("projectapplydate", dataEntity.get("projectapplydate"));
        budgetRecord.set("project", dataEntity.get("project"));
        budgetRecord.set(BUDGET_CONTROL_MODE, budgetControlMode);
        budgetRecord.set(PROJECT_COST_CONTROL, dataEntity.get(PROJECT_COST_CONTROL));
        if (!isExistRecord) {
            budgetRecord.set("createtime", new Date());
        }
        budgetRecord.set("modifytime", new Date());

        DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
        DynamicObjectCollection outBudgetControlInfoEntry = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
        outBudgetControlInfoEntry.clear();
        for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
            DynamicObject outBudgetControlInfo = new DynamicObject(type);
            outBudgetControlInfo.set("seq", realBudgetEntry.get("seq"));
            outBudgetControlInfo.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
            outBudgetControlInfo.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
            outBudgetControlInfo.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
            outBudgetControlInfo.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
            outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
            outBudgetControlInfo.set("realpronumber", realBudgetEntry.get("realpronumber"));
            outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));
            // The amount columns depend on the control mode. In any other mode a copied row keeps
            // only seq, the names, item, org, period and project references.
            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                outBudgetControlInfo.set("realbeforeamt", realBudgetEntry.get("realbeforeamt"));
                outBudgetControlInfo.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
                BigDecimal realdifferenceamt = realBudgetEntry.getBigDecimal("realdifferenceamt");
                // In occupy mode a non-zero stored difference is kept; otherwise it is derived.
                // For example, before 100 and undertake 130 with a stored difference of 0 gives
                // 30.
                if (realdifferenceamt.compareTo(BigDecimal.ZERO) == 0) {
                    realdifferenceamt = realBudgetEntry.getBigDecimal("realundertakeamt").subtract(realBudgetEntry.getBigDecimal("realbeforeamt"));
                }
                outBudgetControlInfo.set("realdifferenceamt", realdifferenceamt);
            } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                // In adjust mode a positive stored difference is used as it is, and zero or
                // negative falls back to undertake minus before. The result is stored in
                // realundertakeamt, and realbeforeamt is not copied. For example, a stored -20
                // with before 100 and undertake 80 is first clamped to 0, then recomputed as 80 -
                // 100 = -20.
                BigDecimal realdifferenceamt = realBudgetEntry.getBigDecimal("realdifferenceamt").compareTo(BigDecimal.ZERO) > 0 ? realBudgetEntry.getBigDecimal("realdifferenceamt") : BigDecimal.ZERO;
                if (realdifferenceamt.compareTo(BigDecimal.ZERO) == 0) {
                    realdifferenceamt = realBudgetEntry.getBigDecimal("realundertakeamt").subtract(realBudgetEntry.getBigDecimal("realbeforeamt"));
                }
                outBudgetControlInfo.set("realundertakeamt", realdifferenceamt);
            }

            outBudgetControlInfoEntry.add(outBudgetControlInfo);
        }
    }

    /**
     * 获取上一张有效的支出预算单据；已审核单据不超过一张时返回项目立项单。
     * 提交时若项目下存在已提交的支出预算单据则报错。
     *
     * @param project
     * @param operationKey
     * @return
     */
    protected DynamicObject getLastBillObj(DynamicObject project, String operationKey) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // Only the submit path checks for bills in UNCHECKED status. Unsubmit and audit go
        // straight to the lookup below.
        if (StringUtils.equals("submit", operationKey)) {
            DynamicObject[] proBudgets = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id, billno", new QFilter[]{proFilter, statusFilter, sourceTypeFilter});
            if (proBudgets.length > 0) {
                DynamicObject proBudget = proBudgets[0];
                throw new KDBizException(String.format(ResManager.loadKDString("请先审核通过已提交状态的支出预算单据“%s”，再提交。",
                        "OutBudgetOp_13", "pmgt-pmas-opplugin", new Object[0]), proBudget.getString("billno")));
            }
        }
        // The status filter is replaced, while the project and source type filters are reused for
        // this count.
        statusFilter = new QFilter("billstatus", "=", "C");
        DynamicObject[] proBudgets = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id", new QFilter[]{proFilter, statusFilter, sourceTypeFilter});
        if (proBudgets.length <= 1) {
            // The approval form links the project through its pro field, so the project filter is
            // rebuilt under that name.
            proFilter = new QFilter("pro", "=", project.getPkValue());
            return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id,projectapplydate", new QFilter[]{proFilter});
        } else {
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            DynamicObject[] lastBillObj = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id,year", new QFilter[]{proFilter, validFilter, sourceTypeFilter}, "year desc", 1);
            if (lastBillObj.length > 0) {
                return lastBillObj[0];
            }
        }
        return null;
    }

    /**
     * 返还上一张单据的占用，再对当前单据做占用
     *
     * @param curObj
     * @param lastObj
     * @param curOperate
     */
    protected void occupyAmount(DynamicObject curObj, DynamicObject lastObj, String curOperate) {
        DynamicObject lastBudgetRecord = null;
        String billNo = curObj.getString("billno");
        DynamicObject newBudgetRecord;
        try {
            // lastObj's key selects the previous record. When no record is linked to it, only the
            // current occupation is requested.
            QFilter qFilter = new QFilter("relatebillid", "=", lastObj.getPkValue().toString());
            lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                    "id, billno", new QFilter[]{qFilter});
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg1 = String.format("支出预算单“%s”%s操作，对上一张单“%s”调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%s：",
                        billNo, curOperate, lastBillNo, "unsubmitoccupy");
                BudgetCtrlHelper.returnBudget(lastBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg1);
            }

            String msg2 = String.format("支出预算单“%s”%s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%s：",
                    billNo, curOperate, "submitoccupy");
            qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter});
            // Fallback for a record written while the bill had no key. It is matched by number and
            // by this form's billsource, and its relatebillid is then set so that later lookups by
            // key find it.
            if (newBudgetRecord == null) {
                qFilter = new QFilter("billno", "=", billNo);
                QFilter billSourceFilter = new QFilter("billsource", "=", OUTBUDGET_FORMID);
                newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                        "id, billno, relatebillid", new QFilter[]{qFilter, billSourceFilter});
            }
            if (newBudgetRecord != null) {
                newBudgetRecord.set("relatebillid", curObj.getPkValue().toString());
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg2);
            }

        } catch (Exception e) {
            // lastBudgetRecord is non-null here only if its load succeeded, so a failure before
            // that point skips the re-occupation.
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg3 = String.format("支出预算单“%s”%s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%s：发生异常，对上一张单“%s”重新占用。",
                        billNo, curOperate, "submitoccupy", lastBillNo);
                BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg3);
            }

            logger.error(e);
            throw new KDBizException(e.toString());
        }
        // Persists the relatebillid set above. This line is reached only when neither budget call
        // threw.
        if (newBudgetRecord != null) {
            SaveServiceHelper.save(new DynamicObject[]{newBudgetRecord});
        }
    }

    /**
     * 返还当前单据的占用，并对上一张单据重新占用
     *
     * @param curObj
     * @param lastObj
     * @param curOperate
     */
    protected void returnOccupyAmount(DynamicObject curObj, DynamicObject lastObj, String curOperate) {

        String billNo = curObj.getString("billno");
        DynamicObject lastBudgetRecord = null;
        try {
            String msg1 = String.format("支出预算单“%s”%s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%s：",
                    billNo, curOperate, "unsubmitoccupy");
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
            BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg1);
            qFilter = new QFilter("relatebillid", "=", lastObj.getPkValue().toString());
            lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                    "id, billno", new QFilter[]{qFilter});
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg2 = String.format("支出预算单“%s”%s操作，对上一张单“%s”调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%s：",
                        billNo, curOperate, lastBillNo, "submitoccupy");
                BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg2);
            }

        } catch (Exception e) {
            // Only a log entry is written here; no budget call is repeated before rethrowing.
            if (lastBudgetRecord != null) {
                String lastBillNo = lastBudgetRecord.getString("billno");
                String msg3 = String.format("支出预算单“%s”%s操作，对上一张单“%s”调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%s：发生异常。",
                        billNo, curOperate, lastBillNo, "submitoccupy");
                logger.error(msg3);
            }
            logger.error(e);
            throw new KDBizException(e.toString());
        }
    }


    /**
     * 本次占用等于本次金额
     *
     * @param curObj
     * @param curOperate
     */
    protected void occupyChangeAmount(DynamicObject curObj, String curOperate) {

        String billNo = curObj.getString("billno");
        DynamicObject newBudgetRecord = null;
        try {
            String msg1 = String.format("支出预算单“%s”%s操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作%s：",
                    billNo, curOperate, "submitoccupy");
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter});
            if (newBudgetRecord == null) {
                qFilter = new QFilter("billno", "=", billNo);
                QFilter billSourceFilter = new QFilter("billsource", "=", OUTBUDGET_FORMID);
                newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno, relatebillid", new QFilter[]{qFilter, billSourceFilter});
            }
            if (newBudgetRecord != null) {
                // The link is set before the request so the record passed to BudgetCtrlHelper
                // already carries the bill key. It is stored by the save after the try block.
                newBudgetRecord.set("relatebillid", curObj.getPkValue().toString());
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg1);
            }

        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.toString());
        }
        if (newBudgetRecord != null) {
            SaveServiceHelper.save(new DynamicObject[]{newBudgetRecord});
        }
    }

    /**
     * 返还调用扣减的本次金额(调用返还的本次金额)
     *
     * @param curObj
     * @param curOperate
     */
    protected void returnOccupyChangeAmount(DynamicObject curObj, String curOperate) {

        String billNo = curObj.getString("billno");
        try {
            String msg1 = String.format("支出预算单“%s”%s操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作%s：",
                    billNo, curOperate, "unsubmitoccupy");
            QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
            DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
            if (newBudgetRecord != null) {
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unsubmitoccupy", msg1);
            }

        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.toString());
        }
    }


    /**
     * 支出预算审核
     *
     * @param dataEntities
     */
    protected void doAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> updateObjs = new ArrayList<DynamicObject>();
        List<DynamicObject> auditObjs = new ArrayList<DynamicObject>(10);
        List<DynamicObject> updateProjectItems = new ArrayList<>();
        List<DynamicObject> addProjectItems = new ArrayList<>();

        for (DynamicObject obj : dataEntities) {
            DynamicObject project = obj.getDynamicObject("project");
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter isValid = new QFilter("isvalid", "=", "1");
            // The year filter compares the stored date value exactly. Only bills with the same
            // date in the year field are invalidated, not every date in that calendar year.
            QFilter yearValid = new QFilter("year", "=", obj.getDate("year"));
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject[] validObjs = BusinessDataServiceHelper.load("pmas_budget", "id,billno,isvalid", new QFilter[]{proFilter, isValid, sourceTypeFilter, yearValid});
            // Other valid OUT budgets of the project for that year are marked invalid in memory so
            // that only the audited bill stays valid. They are written after the loop.
            if (validObjs.length > 0) {
                for (DynamicObject budget : validObjs) {
                    budget.set("isvalid", DefaultEnum.NO.getValue());
                    updateObjs.add(budget);
                }
            }

            // This change is only in memory. auditObjs is saved last, after updateObjs, so if this
            // bill was also among validObjs its stored isvalid still ends as YES.
            obj.set("isvalid", DefaultEnum.YES.getValue());
            //生成调整单，并调用接口调整预算
            String budgetControlMode = obj.getString("budgetcontrolmode");
            String splitType = obj.getString("splittype");
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType) && StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                DynamicObjectCollection treeEntryEntity = obj.getDynamicObjectCollection("treeentryentity");
                //明细不为空时才创建调整单
                if (!treeEntryEntity.isEmpty()) {
                    // generateAdjustForm works on a clone, so its filtering and merging of entries
                    // do not alter obj before obj is saved.
                    generateAdjustForm(obj, BudgetCtrlEnum.AUDIT);
                }
            }
            auditObjs.add(obj);

            //获取项目控制方式，生成项目预算明细记录。
            DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            /** 本业务对象审核时，检查项目控制方式是否为“按年控制年度预算金额”，是，则调用“生成项目预算明细记录”方法 */
            if (approval != null && ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(approval.getString("probudgetctrl"))) {
                ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.OUT.getValue());
            } else {
                DynamicObject sysProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                if (sysProject != null) {
                    ProjectBudgetGenerateHelper.generateProjectBudget(obj, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.OUT.getValue());
                }
            }

            // In audit mode getLastBillObj performs no UNCHECKED check. updateBudgetRecordField
            // uses its result only in CONTROLANDOCCUPY mode, to invalidate the previous record of
            // the same year.
            DynamicObject lastBillObj = getLastBillObj(project, "audit");
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType))
                updateBudgetRecordField(obj, lastBillObj, "audit");

        }
        if (!updateProjectItems.isEmpty()) {
            // The first item's entity type is used for the whole batch, so all items collected by
            // generateProjectBudget are saved as that one type.
            SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(), updateProjectItems.toArray(new DynamicObject[updateProjectItems.size()]));
        }
        if (!addProjectItems.isEmpty()) {
            SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(), addProjectItems.toArray(new DynamicObject[addProjectItems.size()]));
        }
        if (!updateObjs.isEmpty()) {
            SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[updateObjs.size()]));
        }
        if (!auditObjs.isEmpty()) {
            SaveServiceHelper.update(auditObjs.toArray(new DynamicObject[auditObjs.size()]));
        }
    }

    /**
     * 修改预算过程记录表
     *
     * @param dataEntity
     * @param lastBillObj
     * @param operate
     */
    protected void updateBudgetRecordField(DynamicObject dataEntity, DynamicObject lastBillObj, String operate) {

        //主表数据更新
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description,year",
                new QFilter[]{qFilter});
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (curBudgetRecord == null) {
            return;
        }
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
            return;
        }
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            if (StringUtils.equals(operate, "audit")) {
                curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
                curBudgetRecord.set("isvalid", true);
                curBudgetRecord.set("modifytime", new Date());
                curBudgetRecord.set("auditdate", new Date());

                // lastBillObj's key finds the previous record. When none is linked to it, only the
                // current record is saved.
                qFilter = new QFilter("relatebillid", "=", lastBillObj.getPkValue().toString());
                DynamicObject lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                        "billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, projectcostcontrol, isvalid, description,year",
                        new QFilter[]{qFilter});
                if (lastBudgetRecord == null) {
                    SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
                    return;
                }
                // Both years use the default time zone. The previous record loses validity only
                // when it is in the same calendar year as the current one; records for consecutive
                // years both stay valid.
                int curRecordDate = curBudgetRecord.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                int lastBillDate = lastBudgetRecord.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                if (curRecordDate == lastBillDate) {
                    lastBudgetRecord.set("isvalid", false);
                }
                SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord, lastBudgetRecord});
            } else if (StringUtils.equals(operate, "unsubmit")) {
                // Unsubmit returns the record to TEMPSAVE and invalid, matching the occupation
                // that the caller has just returned.
                curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
                curBudgetRecord.set("isvalid", false);
                curBudgetRecord.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
            }
        } else {

            // Reached in CONTROLANDADJUST mode and in any mode other than NOTCONTROL and
            // CONTROLANDOCCUPY. The previous bill is never consulted here.
            if (StringUtils.equals(operate, "audit")) {
                curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
                curBudgetRecord.set("isvalid", true);
                curBudgetRecord.set("modifytime", new Date());
                curBudgetRecord.set("auditdate", new Date());
                SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
            } else if (StringUtils.equals(operate, "unsubmit")) {
                curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
                curBudgetRecord.set("isvalid", false);
                curBudgetRecord.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{curBudgetRecord});
            }
        }
    }

    /**
     * Looks up the record only by the bill key through relatebillid. A record still matched only
     * by billno, because it was written before the bill had a key, is not found and stays in
     * place.
     */
    protected void deleteBudgetRecord(DynamicObject dataEntity) {
        //仅受控方式下删除对应的预算过程记录
        String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
        if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue()) && !StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
            return;
        }
        QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
        DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno", new QFilter[]{qFilter});
        if (curBudgetRecord != null) {
            // Deletion goes by the record's own primary key, read from the lookup above.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("pmco_budgetrecord"), new Object[]{curBudgetRecord.getPkValue()});
        }
    }

    /**
     * 支出预算撤销
     *
     * @param dataEntities
     */
    protected void doUnsubmit(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            String budgetControlMode = obj.getString("budgetcontrolmode");
            // 非总额拆分单据才返还预算占用
            String splitType = obj.getString("splittype");
            if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                    DynamicObject project = obj.getDynamicObject("project");
                    QFilter proFilter = new QFilter("project", "=", project.getPkValue());
                    QFilter validFilter = new QFilter("isvalid", "=", "1");
                    QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                    DynamicObject[] lastBillObjs = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id,year", new QFilter[]{proFilter, validFilter, outFilter}, "year desc", 1);
                    if (lastBillObjs.length > 0) {
                        DynamicObject lastBillObj = lastBillObjs[0];
                        Date preBudgetDate = lastBillObj.getDate("year");
                        Date budgetDate = obj.getDate("year");
                        int curYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        if (preYear != curYear) {//提交之前的预算单据和当前操作的单据不在一个业务年度
                            returnOccupyChangeAmount(obj, "unsubmit");
                            // null is passed because updateBudgetRecordField does not read the
                            // previous bill on unsubmit.
                            updateBudgetRecordField(obj, null, "unsubmit");
                        } else {
                            // 同一业务年度：返还当前单据的占用，并对上一张单据重新占用
                            lastBillObj = getLastBillObj(project, "unsubmit");
                            returnOccupyAmount(obj, lastBillObj, "unsubmit");
                            updateBudgetRecordField(obj, lastBillObj, "unsubmit");
                        }
                    }
                } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                    returnOccupyChangeAmount(obj, "unsubmit");
                    updateBudgetRecordField(obj, null, "unsubmit");
                }
            }
            /**
             * 撤销时版本=1、阶段=立项预算编制，且可研任务无汇报单时，恢复项目可研阶段状态。
             */
            BigDecimal version = obj.getBigDecimal("version");
            DynamicObject budgetstage = obj.getDynamicObject("budgetstage");
            DynamicObject project = obj.getDynamicObject("project");
            if (budgetstage != null && BigDecimal.valueOf(1).compareTo(version) == 0
                    && StringUtils.equals(budgetstage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue())) {
                // exist becomes true as soon as one feasibility-study task has a report in CHECKED
                // or UNCHECKED status. The break then ends the scan of the remaining tasks.
                boolean exist = false;
                QFilter filter1 = new QFilter("project", "=", project.getPkValue());
                // Loads every task of the project. Of the loaded fields, only majortype and the
                // key are read below.
                DynamicObject[] proTask = BusinessDataServiceHelper.load("pmpm_task", "assigner,projectstatus,number,name,status," +
                                "creator,modifier,enable,createtime,modifytime,masterid,longnumber,level,fullname,isleaf, parent, controllevel, " +
                                "majortype, tasktype, achievementnode, pretask, logical, relativeduration, absoluteduration, planstarttime, planendtime, " +
                                "aimfinishtime, comptimedeviation, responsibleperson, responsibledept, cooperationperson, cooperationdept, comment," +
                                " realendtime, resultdoc, prechangetask, version, realtimedeviation, belongplantype, sourcetask, completionstatus, " +
                                "percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, responsiblepost, associatepost, templatetask, " +
                                "tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription," +
                                "taskresultdocentry,billstatus,meettask", new QFilter[]{filter1});
                if (proTask != null && proTask.length > 0) {
                    for (DynamicObject task : proTask) {
                        DynamicObject majortype = task.getDynamicObject("majortype");
                        if (StringUtils.equals(majortype.getString("number"), MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
                            QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                            // The or makes filter3 match either status, and filter4 limits the
                            // query to reports of this one task.
                            filter3.or(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
                            QFilter filter4 = new QFilter("task", "=", task.getPkValue());
                            // 查询可研阶段任务已有汇报单
                            DynamicObject[] taskReport = BusinessDataServiceHelper.load("pmpm_taskreport", "id,billno,billstatus,persontype,creator," +
                                            "modifier,auditor,auditdate,modifytime,createtime,chengguoentity.id,chengguoentity.attachmentfield,chengguoentity.resultname," +
                                            "chengguoentity.desc,chengguoentity.force,chengguoentity.resultid,chengguoentity.frequency,iscomplete,completetime,tips," +
                                            "reportdesc,huibaojlentity.id,huibaojlentity.completeprocess,huibaojlentity.resultdate,huibaojlentity.reportperson,huibaojlentity.completedesc," +
                                            "huibaojlentity.taskreport,huibaojlentity.historytask,huibaojlentity.resultstatus,task,percent,huibaoperson",
                                    new QFilter[]{filter3, filter4});
                            if (taskReport != null && taskReport.length > 0) {
                                exist = true;
                                break;
                            }
                        }
                    }
                }
                if (!exist) {
                    // Passes null as the status, instead of the APPROVAL_IN used on submit. This
                    // happens only when no feasibility task has a report.
                    StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, null);
                }
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "submit":
                for (DynamicObject dataEntity : dataEntities) {
                    BigDecimal totalamount = dataEntity.getBigDecimal("totalamount");
                    String budgetControlMode = dataEntity.getString(BUDGET_CONTROL_MODE);
                    String splitType = dataEntity.getString("splittype");
                    if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                        //受控调剂方式下，非拆分单据必须填写明细支出预算项金额
                        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                            if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                                DynamicObjectCollection treeEntryEntity = dataEntity.getDynamicObjectCollection("treeentryentity");
                                if (treeEntryEntity.isEmpty()) {
                                    // setCancel stops the operation, but the loop continues, so
                                    // later bills in the same batch still run
                                    // validateBudgetBalance and saveBudgetRecord.
                                    e.setCancelMessage(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。",
                                            "OutBudgetOp_14", "pmgt-pmas-opplugin", new Object[0]));
                                    e.setCancel(true);
                                } else {
                                    //验证预算金额不能大于预算可用余额
                                    validateBudgetBalance(dataEntity, DefaultEnum.YES.getValue());
                                    saveBudgetRecord(dataEntity);
                                }
                            }
                        } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                            if (totalamount.compareTo(BigDecimal.ZERO) > 0) {
                                DynamicObjectCollection realBudgetEntry = dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
                                if (realBudgetEntry.isEmpty()) {
                                    // Throwing stops at the first such bill, unlike the cancel
                                    // above, which lets the loop go on.
                                    throw new KDBizException(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时占用”，请先填写明细支出预算项金额，再提交。",
                                            "OutBudgetOp_15", "pmgt-pmas-opplugin", new Object[0]));
                                } else {
                                    saveBudgetRecord(dataEntity);
                                }
                            }
                        }
                    }
                }
                break;
            case "audit":
                for (DynamicObject obj : dataEntities) {
                    BigDecimal totalamount = obj.getBigDecimal("totalamount");
                    String budgetControlMode = obj.getString("budgetcontrolmode");
                    String splitType = obj.getString("splittype");
                    if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
                        //受控调剂方式下，非拆分单据必须填写明细支出预算项金额
                        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue()) && totalamount.compareTo(BigDecimal.ZERO) > 0) {
                            DynamicObjectCollection treeEntryEntity = obj.getDynamicObjectCollection("treeentryentity");
                            if (treeEntryEntity.isEmpty()) {
                                e.setCancelMessage(ResManager.loadKDString("该项目企业预算控制方式为“受控，立项时调剂”，请先填写明细支出预算项金额，再提交。",
                                        "OutBudgetOp_14", "pmgt-pmas-opplugin", new Object[0]));
                                e.setCancel(true);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * 过滤预算子项数据
     *
     * @param dataEntity
     */
    @Deprecated
    protected void filterOutBudgetEntry(DynamicObject dataEntity) {
        // Keeps only the root rows of the tree entry, those whose pid is 0. For example, rows with
        // pid 0, 0 and 5 leave the two root rows. Removals are collected first because the
        // collection is being iterated.
        DynamicObjectCollection outBudgetEntries = dataEntity.getDynamicObjectCollection("treeentryentity");
        DynamicObjectCollection removeEntries = new DynamicObjectCollection();
        for (DynamicObject item : outBudgetEntries) {
            // 根据上级预算科目过滤
            if (item.getLong("pid") != 0) {
                removeEntries.add(item);
            }
        }
        if (!removeEntries.isEmpty()) {
            outBudgetEntries.removeAll(removeEntries);
        }
    }

    /**
     * 过滤预算子项数据
     *
     * @param outBudgetEntryCol
     */
    protected void filterOutBudgetEntry(DynamicObjectCollection outBudgetEntryCol) {
        // Applies the same root-row filtering to the given collection, changing it in place.
        DynamicObjectCollection removeEntries = new DynamicObjectCollection();
        for (DynamicObject item : outBudgetEntryCol) {
            // 根据上级预算科目过滤
            if (item.getLong("pid") != 0) {
                removeEntries.add(item);
            }
        }
        if (!removeEntries.isEmpty()) {
            outBudgetEntryCol.removeAll(removeEntries);
        }
    }

    /**
     * 生成调整单，并调用接口调整预算
     *
     * @param dataEntity
     * @param type
     */
    protected void generateAdjustForm(DynamicObject dataEntity, BudgetCtrlEnum type) {
        // Reduces the bill's tree entry to root rows merged by budget item, so each item appears
        // once with its summed change amount, then sends the result to
        // BudgetCtrlHelper.invokeAdjustInterface. The amount field is chosen by getAdjustMoneyProp
        // before merging. The caller's bill keeps all its rows, because only the clone is changed
        // and passed on.
        CloneUtils cloneUtils = new CloneUtils(false, false);
        // 复制单据，避免修改原数据
        DynamicObject obj = (DynamicObject) cloneUtils.clone(dataEntity);
        //过滤下级预算项
        filterOutBudgetEntry(obj);
        //获取调整金额字段，并按预算项合并金额
        String changeAmountProp = getAdjustMoneyProp(obj);
        mergeBudgetItem(obj, changeAmountProp);
        BudgetCtrlHelper.invokeAdjustInterface(obj, type);
    }

    /**
     * 按预算项合并金额，并忽略金额为0的预算项
     *
     * @param dataEntity
     * @param changeAmountProp
     */
    @Deprecated
    protected void mergeBudgetItem(DynamicObject dataEntity, String changeAmountProp) {
        // Rows sharing a budget item are merged, then the collection is replaced with one row per
        // item, and items whose sum is zero or null are dropped. For example, rows A 100, A 50 and
        // B 0 leave a single A row holding 150. Output order follows HashMap iteration, not the
        // original seq. Rows without an item share the null key and are merged together.
        DynamicObjectCollection outBudgetEntries = dataEntity.getDynamicObjectCollection("treeentryentity");
        Map<Object, DynamicObject> budgetItemMap = new HashMap<>(outBudgetEntries.size());
        // 合并每个预算项
        for (DynamicObject item : outBudgetEntries) {
            Object budgetItemKey = item.getDynamicObject("budgetitem");
            DynamicObject object = budgetItemMap.get(budgetItemKey);
            if (object != null) {
                DynamicObject budgetItem = object;
                BigDecimal amount = budgetItem.getBigDecimal(changeAmountProp).add(item.getBigDecimal(changeAmountProp));
                // The sum is written into the current row, which then replaces the earlier row in
                // the map. The running total thus moves along to the last row for each item.
                item.set(changeAmountProp, amount);
            }

            budgetItemMap.put(budgetItemKey, item);
        }

        //改变原集合
        if (!budgetItemMap.isEmpty()) {
            outBudgetEntries.clear();
            //忽略金额为0的支出预算
            for (Map.Entry<Object, DynamicObject> entry : budgetItemMap.entrySet()) {
                DynamicObject budgetItem = entry.getValue();
                BigDecimal changeAmount = budgetItem.getBigDecimal(changeAmountProp);
                if (changeAmount == null || changeAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                outBudgetEntries.add(budgetItem);
            }
        }
    }

    /**
     * 根据单据类型及项目是否已有有效预算，确定调整金额字段
     *
     * @param dataEntity
     * @return
     */
    @Deprecated
    protected String getAdjustMoneyProp(DynamicObject dataEntity) {
        DynamicObject project = dataEntity.getDynamicObject("project");
        String type = dataEntity.getString("type");
        String changeAmountProp;
        if (StringUtils.equals(type, "ADJUST")) {
            changeAmountProp = "vichangeamount";
        } else {
            // 项目已有有效预算时取 sichangeamount，否则取 budgetamount
            boolean isExistedProBudgets = isExistBudgetCurProject(project);
            if (!isExistedProBudgets) {
                changeAmountProp = "budgetamount";

            } else {
                changeAmountProp = "sichangeamount";
            }
        }
        return changeAmountProp;
    }

    /**
     * 验证预算余额
     *
     * @param dataEntity
     */
    protected void validateBudgetBalance(DynamicObject dataEntity, String queryBalance) {
        generateAdjustForm(dataEntity, BudgetCtrlEnum.SUBMIT);
    }

    /**
     * 判断当前项目是否存在支出预算单据
     *
     * @param project
     */
    protected boolean isExistBudgetCurProject(DynamicObject project) {
        // Queries pmas_budget for at most one valid OUT row of the project. The ordering by
        // budgetstage.seqno affects only which row is loaded, not the boolean result, and a null
        // result array counts as no budget.
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        QFilter validFilter = new QFilter("isvalid", "=", "1");
        DynamicObject[] existedProBudgets = BusinessDataServiceHelper.load("pmas_budget", "id"
                , new QFilter[]{proFilter, typeFilter, validFilter}
                , "budgetstage.seqno", 1);
        if (existedProBudgets != null && existedProBudgets.length > 0) {
            return true;
        }
        return false;
    }
}

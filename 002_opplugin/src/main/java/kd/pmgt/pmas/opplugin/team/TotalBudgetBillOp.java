/*
 * Validates and audits whole-project total budget bills. On submit, a validator runs five checks
 * on each bill in a fixed order: the stage ceiling, the per-item occupied amounts, the yearly
 * totals, the project approval amount, and pending submitted bills. The first check that returns
 * true skips the rest for that bill. On audit, inside the operation transaction, the project's
 * earlier valid total budgets are switched off, the audited bill becomes the valid one, and
 * project budget items may be generated from it. Both phases read only the fields that
 * onPreparePropertys registers.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.business.helper.ProjectBudgetGenerateHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.SysCheckBudgetAmtParamEnums;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;

public class TotalBudgetBillOp extends AbstractOperationServicePlugIn {

    /**
     * Adds header, tree-entry and change-amount fields to the loaded data, because the validator
     * and doAudit read them from the operation's data entities and a field not listed here would
     * not be loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("billno");
        fieldKeys.add("sourcetype");
        fieldKeys.add("version");
        fieldKeys.add("currency");
        fieldKeys.add("project");
        fieldKeys.add("org");
        fieldKeys.add("budgetstage");
        fieldKeys.add("totalamount");
        fieldKeys.add("presamount");
        fieldKeys.add("prevamount");
        fieldKeys.add("type");
        fieldKeys.add("isvalid");
        fieldKeys.add("proapprovalamt");
        fieldKeys.add("treeentryentity");

        // Fields of the treeentryentity rows; checkBudgetItem reads budgetamount,
        // projectbudgetitem, budgetitemname and viamount from each row.
        fieldKeys.add("seq");
        fieldKeys.add("budgetamount");
        fieldKeys.add("budgetitem");
        fieldKeys.add("budgetitemname");
        fieldKeys.add("descriptionentry");
        fieldKeys.add("isGroupNode");
        fieldKeys.add("pid");
        fieldKeys.add("projectbudgetitem");

        // Amount and change-amount fields; of these, only viamount is read in this class, for
        // ADJUST bills.
        fieldKeys.add("siamount");
        fieldKeys.add("viamount");
        fieldKeys.add("vichangeamount");
        fieldKeys.add("sichangeamount");

        fieldKeys.add("treeentryentity.seq");
    }

    /**
     * Registers the validator for every operation of this plugin; the validator does its own
     * filtering and acts only on submit.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new TotalBudgetValidator());

    }

    /**
     * Checks each bill on submit; each check method adds its own error or warning and returns true
     * only when the bill must not be checked further.
     */
    static class TotalBudgetValidator extends AbstractValidator {

        @Override
        public void validate() {
            String key = this.getOperateKey();
            // Any other operation key passes without checks.
            if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Order matters: once a check returns true, the later checks are skipped for
                    // this bill, so only the messages of the first failing check appear.
                    if (checkBudgetStageAmt(dataEntity)) {
                        continue;
                    }
                    if (checkBudgetItem(dataEntity)) {
                        continue;
                    }
                    if (checkTotalAmtAndYearAmt(dataEntity)) {
                        continue;
                    }
                    if (checkBudgetAmt(dataEntity)) {
                        continue;
                    }
                    if (checkSubmitTotal(dataEntity)) {
                        continue;
                    }
                }
            }

        }

        /**
         * Blocks submit while the same project already has a total budget bill in the unchecked
         * status; the message names the first such bill found, and the method returns false when
         * there is none.
         */
        protected boolean checkSubmitTotal(ExtendedDataEntity dataEntity) {
            DynamicObject budgetObj = dataEntity.getDataEntity();

            //是否存在该项目已提交未审核的总体预算单据
            DynamicObject project = budgetObj.getDynamicObject("project");


            // The project is dereferenced without a null test; checkBudgetItem runs earlier and
            // returns true for a missing project, so this line is not reached in that case.
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());

            DynamicObject[] totalBudgets = BusinessDataServiceHelper.load("pmas_totalbudget", "id, billno", new QFilter[]{proFilter, statusFilter, sourceTypeFilter});
            if (totalBudgets.length > 0) {
                DynamicObject totalBudget = totalBudgets[0];
                String errorTip = String.format(ResManager.loadKDString("请先审核通过已提交状态的总体预算单据“%s”，再提交。", "TotalBudgetBillOp_11", "pmgt-pmas-opplugin", new Object[0]), totalBudget.getString("billno"));
                addErrorMessage(dataEntity, errorTip);
                return true;
            }
            return false;
        }

        /**
         * Compares the bill's total with the project approval amount only when the total is
         * larger, then reacts by the approval's projectctrlbudget. Strict control adds an error
         * and stops the bill. Remind control adds a warning and returns false, so submit can go
         * on. Any other value, or no approval record, adds nothing.
         */
        private boolean checkBudgetAmt(ExtendedDataEntity dataEntity) {
            DynamicObject budgetObj = dataEntity.getDataEntity();
            //--------------拿币别精度-----------
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            // Amounts in messages are rounded half-up to the currency's amount precision, or to 4
            // places when no currency is set; for example, 1234.56785 shows as 1234.5679 at 4
            // places.
            int precision = currency == null ? 4 : currency.getInt("amtprecision");

            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project != null) {
                //如果总预算金额大于立项审批表里的时候
                //--------------拿总预算金额-----------
                BigDecimal totalAmt = budgetObj.getBigDecimal("totalamount");
                BigDecimal proApprovalAmt = budgetObj.getBigDecimal("proapprovalamt");
                //--------------如果立项金额小于总预算金额，按立项控制方式提示-----------
                if (proApprovalAmt.compareTo(totalAmt) < 0) {
                    //--------------获取项目立项的预算控制方式--------------
                    DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
                    // Example: a total of 1200 against an approval of 1000 under strict control
                    // gives an error that shows both amounts; a total equal to the approval amount
                    // never reaches this branch.
                    if (approval != null && ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(approval.getString("projectctrlbudget"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("项目预算金额%1$s超项目立项金额%2$s，系统不允许提交。", "TotalBudgetBillOp_10", "pmgt-pmas-opplugin", new Object[0]), totalAmt.setScale(precision, RoundingMode.HALF_UP), proApprovalAmt.setScale(precision, RoundingMode.HALF_UP)));
                        return true;
                    } else if (approval != null && ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(approval.getString("projectctrlbudget"))) {
                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString("项目预算金额%1$s超过项目立项金额%2$s。", "TotalBudgetBillOp_12", "pmgt-pmas-opplugin", new Object[0]), totalAmt.setScale(precision, RoundingMode.HALF_UP), proApprovalAmt.setScale(precision, RoundingMode.HALF_UP)));
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * Checks, for each budget item, that the new cumulative budget stays at or above the
         * amount already occupied. It applies only when the project has an approval record with
         * projectcostcontrol on, a total budget bill already exists for the project, and budget
         * control is by overall budget. Every failing row adds its own error, and the method
         * returns true if at least one did.
         */
        private boolean checkBudgetItem(ExtendedDataEntity dataEntity) {
            String errorTip = "";

            DynamicObject budgetObj = dataEntity.getDataEntity();

            //--------------拿币别精度-----------
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            int precision = currency == null ? 4 : currency.getInt("amtprecision");
            //--------------项目-----------
            DynamicObject project = budgetObj.getDynamicObject("project");
            // A missing project is an error here, and because this check then returns true, the
            // later checks that dereference the project are not reached.
            if (project == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择项目。", "TotalBudgetBillOp_13", "pmgt-pmas-opplugin", new Object[0]));
                return true;
            }
            boolean exists = new BudgetBillHelper().checkIsExistBudgetBill(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.TOTAL.getValue());
            //--------------从项目立项里面获取对应项目的预算控制-----------
            DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            if (approval != null && approval.getBoolean("projectcostcontrol") && exists) {
                //--------------项目预算控制方式-----------
                if (ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(approval.getString("probudgetctrl"))) {
                    //--------------用项目预算表中的认定额+预算累计值-----------
                    //--------------获取当前表的预算累计值-----------
                    DynamicObjectCollection treeEntryEntity = budgetObj.getDynamicObjectCollection("treeentryentity");
                    if (treeEntryEntity.size() > 0) {
                        //--------------获取预算明细分录-----------
                        for (DynamicObject entity : treeEntryEntity) {
                            BigDecimal budgetAmount = entity.getBigDecimal("budgetamount");
                            //--------------获取对应的项目预算表-----------
                            DynamicObject budgetItem = entity.getDynamicObject("projectbudgetitem");
                            if (budgetItem != null) {
                                // Reloads the linked item from pmas_projectbudgetperform to get
                                // its current recognised amount and occupied amount.
                                budgetItem = BusinessDataServiceHelper.loadSingle(Long.parseLong(budgetItem.getPkValue().toString()), "pmas_projectbudgetperform");
                                //--------------获取认定额-----------
                                BigDecimal budgetAmt = budgetItem.getBigDecimal("budgetamount");
                                //--------------判断预算累计值-----------
                                //--------------首先判断是什么类型的变更-----------
                                String type = budgetObj.getString("type");
                                // The cumulative value depends on the bill type. NEW adds the row
                                // amount to the recognised amount, so a row of 100 plus a
                                // recognised 200 gives 300. ADJUST swaps the row's viamount share
                                // for the row amount, so 200 - 50 + 30 = 180. Any other type
                                // compares the row amount alone.
                                if ("NEW".equals(type)) {
                                    budgetAmount = budgetAmount.add(budgetAmt);
                                } else if ("ADJUST".equals(type)) {
                                    BigDecimal viAmount = entity.getBigDecimal("viamount");
                                    budgetAmount = (budgetAmt.subtract(viAmount)).add(budgetAmount);
                                }
                                //--------------再判断，如果预算累计值小于已占用金额则报错-----------
                                BigDecimal occupyAmt = budgetItem.getBigDecimal("occupyamt");
                                // Example: a cumulative 300 against an occupied 350 fails; equal
                                // values pass.
                                if (budgetAmount.compareTo(occupyAmt) < 0) {
                                    errorTip = String.format(ResManager.loadKDString("预算项“%1$s“的预算累计值“%2$s“，不得小于已占用金额“%3$s”。", "TotalBudgetBillOp_14", "pmgt-pmas-opplugin", new Object[0]), entity.getString("budgetitemname"), budgetAmount.setScale(precision, RoundingMode.HALF_UP), occupyAmt.setScale(precision, RoundingMode.HALF_UP));
                                    addErrorMessage(dataEntity, errorTip);
                                }
                            }
                        }
                    }
                }
                // errorTip holds only the last failing row's message and serves as a flag here;
                // the messages themselves were already added row by row.
                if (StringUtils.isNotBlank(errorTip)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Requires the bill's total to be at least the project's accumulated yearly budget amount,
         * which the helper sums over budgets of the OUT source type. A total of 800 against a
         * yearly sum of 900 blocks submit, while 900 against 900 passes. A bill without a project
         * passes.
         */
        private boolean checkTotalAmtAndYearAmt(ExtendedDataEntity dataEntity) {
            DynamicObject budgetObj = dataEntity.getDataEntity();

            //--------------拿币别精度-----------
            DynamicObject currency = budgetObj.getDynamicObject("currency");
            int precision = currency == null ? 4 : currency.getInt("amtprecision");

            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project != null) {
                //            校验规则：本阶段预算总金额>=年度预算单本期累计值
                BigDecimal yearSumBudgets = new BudgetBillHelper().getAllAssertBudgetSumAmt(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.OUT.getValue());
                //            拿到当前单据的预算总金额
                BigDecimal totalAmt = budgetObj.getBigDecimal("totalamount");
                if (totalAmt.compareTo(yearSumBudgets) < 0) {
                    String errorTip = String.format(ResManager.loadKDString("本阶段预算总金额%1$s小于年度预算金额累计值%2$s。无法提交。", "TotalBudgetBillOp_15", "pmgt-pmas-opplugin", new Object[0]),
                            totalAmt.setScale(precision, RoundingMode.HALF_UP),
                            yearSumBudgets.setScale(precision, RoundingMode.HALF_UP));
                    addErrorMessage(dataEntity, errorTip);
                    return true;
                }
            }
            return false;
        }

        /**
         * Caps this stage's total at the previous stage's total only when the org's
         * multicheckamttype parameter in pmco equals the not-allowed value and the helper finds a
         * previous-stage budget for this project and stage.
         */
        private boolean checkBudgetStageAmt(ExtendedDataEntity dataEntity) {
            DynamicObject budgetObj = dataEntity.getDataEntity();
            DynamicObject project = budgetObj.getDynamicObject("project");
            if (project != null) {
                DynamicObject org = budgetObj.getDynamicObject("org");
                // The org comes from the bill header, and the parameter value is compared as a
                // string.
                String paramValue = SystemParamHelper.getSystemParameter("multicheckamttype", "pmco", Long.parseLong(org.getPkValue().toString())).toString();
                if (StringUtils.equals(paramValue, SysCheckBudgetAmtParamEnums.UNALLOW.getValue())) {
                    //获取上阶段预算单据
                    DynamicObject budgetStage = budgetObj.getDynamicObject("budgetstage");
                    DynamicObject preBudgetStage = new BudgetBillHelper().getPreBudgetStage(project, budgetStage, BudgetSourceTypeEnum.TOTAL.getValue());
                    if (preBudgetStage != null) {
                        BigDecimal totalAmount = budgetObj.getBigDecimal("totalamount");
                        BigDecimal presAmount = budgetObj.getBigDecimal("presamount");
                        // presamount holds the previous stage total, and a value of zero or less
                        // disables the cap. Presamount 500 with a total of 600 blocks submit,
                        // while presamount 0 lets any total through.
                        if (presAmount.compareTo(BigDecimal.ZERO) > 0 && totalAmount.compareTo(presAmount) > 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("本阶段预算总金额超出上阶段预算总金额，不允许提交。", "TotalBudgetBillOp_6", "pmgt-pmas-opplugin", new Object[0]));
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Runs inside the operation's transaction, so the writes in doAudit commit or roll back
     * together with the audit; only the audit key has work here.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                doAudit(dataEntities);
                break;
        }
    }

    /**
     * Handles each audited bill in array order: it invalidates the project's currently valid total
     * budgets, marks this bill valid, optionally generates project budget items, then saves all
     * collected changes before moving on. The lists are reused and cleared on every pass, so each
     * bill's writes are issued before the next bill queries.
     */
    protected void doAudit(DynamicObject[] dataEntities) {
        List<DynamicObject> updateBudget = new ArrayList<>(10);
        List<DynamicObject> auditBudget = new ArrayList<>(10);
        List<DynamicObject> updateProjectItems = new ArrayList<>();
        List<DynamicObject> addProjectItems = new ArrayList<>();
        for (DynamicObject budget : dataEntities) {
            DynamicObject project = budget.getDynamicObject("project");

            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter isValid = new QFilter("isvalid", "=", "1");
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());

            // Loads every pmas_budget record of this project that is flagged valid and has the
            // total source type; each one is set to not valid and queued for update.
            DynamicObject[] validBudgets = BusinessDataServiceHelper.load("pmas_budget", "id,billno,isvalid", new QFilter[]{proFilter, isValid, sourceTypeFilter});
            if (validBudgets.length > 0) {
                for (DynamicObject validBudget : validBudgets) {
                    validBudget.set("isvalid", DefaultEnum.NO.getValue());
                    updateBudget.add(validBudget);
                    // If an invalidated record is also in this batch, its in-memory copy is marked
                    // not valid as well, which keeps the batch object in line with the stored
                    // flag.
                    for (DynamicObject audited : dataEntities) {
                        if (audited.getPkValue().equals(validBudget.getPkValue())) {
                            audited.set("isvalid", DefaultEnum.NO.getValue());
                        }
                    }
                }
            }
            // Set after the loop, so the bill being audited ends up valid even if it was among the
            // records just invalidated.
            budget.set("isvalid", DefaultEnum.YES.getValue());
            auditBudget.add(budget);

            DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            // Project budget items are generated only when the approval's budget control is by
            // overall budget; the helper fills the update and add lists.
            if (approval != null && ProBudgetCtrlEnums.CTRL_OVERALLBUDGET.getValue().equals(approval.getString("probudgetctrl"))) {
                ProjectBudgetGenerateHelper.generateProjectBudget(budget, updateProjectItems, addProjectItems, BudgetSourceTypeEnum.TOTAL.getValue());
            }
            // Each list is saved with the entity type of its first element, and the whole array
            // goes into a single save call.
            if (!updateProjectItems.isEmpty()) {
                SaveServiceHelper.save(updateProjectItems.get(0).getDataEntityType(), updateProjectItems.toArray(new DynamicObject[updateProjectItems.size()]));
                updateProjectItems.clear();
            }
            if (!addProjectItems.isEmpty()) {
                SaveServiceHelper.save(addProjectItems.get(0).getDataEntityType(), addProjectItems.toArray(new DynamicObject[addProjectItems.size()]));
                addProjectItems.clear();
            }

            // Invalidated budgets are written before the audited bill, so a bill found in both
            // lists ends with the valid flag from its audited copy.
            if (!updateBudget.isEmpty()) {
                SaveServiceHelper.update(updateBudget.toArray(new DynamicObject[updateBudget.size()]));
                updateBudget.clear();
            }
            if (!auditBudget.isEmpty()) {
                SaveServiceHelper.update(auditBudget.toArray(new DynamicObject[auditBudget.size()]));
                auditBudget.clear();
            }
        }
    }


}

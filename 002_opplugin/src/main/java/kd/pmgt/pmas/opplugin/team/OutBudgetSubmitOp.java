/*
 * Validates outgoing-budget bills before they are submitted or audited, and attaches error or
 * warning messages to each bill that fails. On submit, each bill passes through a chain of checks.
 * It first checks the stage total and the per-item accumulated amounts, and either can skip the
 * rest for that bill. Then come the totals against the project approval settings, duplicate
 * allocation dimensions, the allocation sum against the yearly amount, and the matching between
 * allocation rows and root budget rows. On audit, only the per-item accumulated-amount check runs.
 * All checks read the fields requested in onPreparePropertys, and the operation hooks run that
 * step before validation.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.OverallCtrlYearEnums;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.SysCheckBudgetAmtParamEnums;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;
import kd.pmgt.pmbs.common.utils.TimeUtils;

/**
 * Operation plugin that wires the submit/audit validator into the bill's operation and declares
 * the bill fields the validator reads.
 */
public class OutBudgetSubmitOp extends AbstractOperationServicePlugIn {


    /**
     * Requests every header, control-entry and tree-entry field that the validator reads, so they
     * are loaded with the bill for this operation.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("undertakeorg");
        fieldKeys.add("undertakeperiod");
        fieldKeys.add("entryproname");
        fieldKeys.add("currentratio");
        fieldKeys.add("currentamt");
        fieldKeys.add("ctrlbudgetitemname");
        fieldKeys.add("ctrlbudgetitem");
        fieldKeys.add("budgetcontrolmode");
        fieldKeys.add("controlinfoentry");
        fieldKeys.add("ctrlbudgetitem_id");
        fieldKeys.add("undertakeorg_id");
        fieldKeys.add("splittype");
        fieldKeys.add("project");
        fieldKeys.add("type");
        fieldKeys.add("year");
        fieldKeys.add("projectcostcontrol");
        fieldKeys.add("totalamount");
        fieldKeys.add("prevamount");
        fieldKeys.add("presamount");
        fieldKeys.add("totalyearamt");
        fieldKeys.add("treeentryentity");
        fieldKeys.add("budgetamount");
        fieldKeys.add("projectbudgetitem");
        fieldKeys.add("budgetitemname");
        fieldKeys.add("currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OutBudgetSubmitValidator());
    }

    /**
     * Validator that branches on the operation key: submit runs the full chain of checks per bill,
     * audit runs only checkBudgetItem, and any other key adds no messages.
     */
    static class OutBudgetSubmitValidator extends AbstractValidator {

        @Override
        public void validate() {
            String key = this.getOperateKey();
            // The submit branch checks each bill independently; a continue on submitLoop abandons
            // the remaining checks for the current bill only.
            if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Label used by the nested loops further down to jump straight to the next bill
                // once a blocking error has been recorded.
                submitLoop:
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 校验：系统参数控制本阶段预算总金额不可超上一阶段预算总金额
                    if (checkBudgetStageAmt(dataEntity)) {
                        continue;
                    }
                    // 校验：预算项对应的支出预算项中，所有预算项的年度预算金额小于已占用预算
                    if (checkBudgetItem(dataEntity)) {
                        continue;
                    }
                    DynamicObject outBudgetObj = dataEntity.getDataEntity();
                    DynamicObject project = outBudgetObj.getDynamicObject("project");
                    // Approval info for the project decides whether the total and yearly budget
                    // controls run; getPkValue is parsed as a long, so the project reference is
                    // required here.
                    DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
                    // Without approval info, neither control check runs. When it exists, the
                    // approval's own control-mode strings are passed as ctrlType so checkBudgetAmt
                    // can choose between an error and a warning.
                    if (approval != null) {
                        // 总预算控制校验
                        checkBudgetAmt(dataEntity, "overallCtrlYear", approval.getString("overallctrlyear"));
                        // 年度预算控制校验
                        checkBudgetAmt(dataEntity, "projectCtrlBudget", approval.getString("projectctrlbudget"));
                    }
                    // 预算控制模式为不控制，则无需校验，默认通过
                    String budgetControlMode = outBudgetObj.getString("budgetcontrolmode");
                    // The not-control mode skips every allocation check below. The messages
                    // already added by the stage, item and approval checks still stand.
                    if (StringUtils.equals(BudgetCtlModeEnum.NOTCONTROL.getValue(), budgetControlMode)) {
                        continue;
                    }
                    DynamicObjectCollection controlinfoentryCol = outBudgetObj.getDynamicObjectCollection("controlinfoentry");
                    String splitType = outBudgetObj.getString("splittype");
                    // Only the control-and-adjust mode requires a project name on each allocation
                    // row; the loop stops at the first empty name, so at most one such message is
                    // added per bill.
                    if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetControlMode)) {
                        // 预算控制模式为控制并调整，则需要校验预算项目名称必填
                        for (DynamicObject entry : controlinfoentryCol) {
                            String entryProName = entry.getString("entryproname");
                            if (entryProName == null || entryProName.isEmpty()) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择预算项目名称。", "OutBudgetSubmitOp_6", "pmgt-pmas-opplugin", new Object[0]));
                                break;
                            }
                        }
                    }
                    // Maps each dimension key to the 1-based row numbers that share it. Any list
                    // with more than one entry becomes a duplicate-dimension error.
                    Map<String, List<Integer>> dimensionsLineMap = new HashMap<>(16);
                    // Yearly approved amount that the allocation rows must add up to, except in
                    // total-amount split mode.
                    BigDecimal totalAmount = outBudgetObj.getBigDecimal("totalyearamt");
                    BigDecimal totalEntryCurrentAmt = BigDecimal.ZERO;
                    BigDecimal totalRatio = BigDecimal.ZERO;
                    // 预算项金额汇总
                    Map<String, BigDecimal> budgetItemAmtMap = new HashMap<>(16);
                    // 记录关联支出预算项名称金额
                    Map<String, BigDecimal> budgetItemNameAmtMap = new HashMap<>(16);
                    // A single pass accumulates the dimension rows, the total ratio, the allocated
                    // total, and per-item sums keyed by both item id and item name.
                    for (int i = 0; i < controlinfoentryCol.size(); i++) {
                        DynamicObject controlInfoEntry = controlinfoentryCol.get(i);
                        String ctrlBudgetItemId = controlInfoEntry.getString("ctrlbudgetitem_id");
                        String undertakeOrgId = controlInfoEntry.getString("undertakeorg_id");
                        Date undertakePeriodDate = controlInfoEntry.getDate("undertakeperiod");
                        String entryProName = controlInfoEntry.getString("entryproname");
                        BigDecimal currentRatio = controlInfoEntry.getBigDecimal("currentratio");
                        BigDecimal currentAmt = controlInfoEntry.getBigDecimal("currentamt");
                        StringBuilder dimensionsKey = new StringBuilder();
                        // The key is a plain concatenation of org id, the period's Date.toString,
                        // project name and item id. Row 1 and row 3 with identical values land in
                        // one list [1, 3], and that list is printed into the message as "[1, 3]".
                        dimensionsKey.append(undertakeOrgId).append(undertakePeriodDate).append(entryProName).append(ctrlBudgetItemId);
                        // 统计维度
                        List<Integer> lineList = dimensionsLineMap.get(dimensionsKey.toString());
                        if (lineList == null) {
                            lineList = new ArrayList<>(10);
                        }
                        // Row numbers are stored 1-based so the message matches the row numbers
                        // the user sees.
                        lineList.add(i + 1);
                        dimensionsLineMap.put(dimensionsKey.toString(), lineList);
                        // 总占比
                        totalRatio = totalRatio.add(currentRatio);
                        // 分摊金额合计
                        totalEntryCurrentAmt = totalEntryCurrentAmt.add(currentAmt);
                        // 预算项金额
                        BigDecimal ctrlBudgetAmt = budgetItemAmtMap.get(ctrlBudgetItemId);
                        // The first amount for an item id starts its sum, and later rows add to
                        // it. Rows for item 7 with 100 and 50 give 150.
                        if (ctrlBudgetAmt == null) {
                            budgetItemAmtMap.put(ctrlBudgetItemId, currentAmt);
                        } else {
                            budgetItemAmtMap.put(ctrlBudgetItemId, ctrlBudgetAmt.add(currentAmt));
                        }
                        //  关联支出预算项名称金额
                        String ctrlOutItemName = controlInfoEntry.getString("ctrlbudgetitemname");
                        // The same summing is keyed by the linked outgoing item name; these name
                        // totals are later compared with the root rows of the budget tree.
                        BigDecimal ctrlOutItemAmt = budgetItemNameAmtMap.get(ctrlOutItemName);
                        if (ctrlOutItemAmt == null) {
                            budgetItemNameAmtMap.put(ctrlOutItemName, currentAmt);
                        } else {
                            budgetItemNameAmtMap.put(ctrlOutItemName, ctrlOutItemAmt.add(currentAmt));
                        }
                    }
                    // 校验维度是否重复
                    Collection<List<Integer>> listCollection = dimensionsLineMap.values();
                    // Reports one error per duplicated dimension key rather than stopping at the
                    // first, so the user sees every clashing group of rows.
                    for (List list : listCollection) {
                        if (list.size() > 1) {
                            String tip = ResManager.loadKDString("第%s行预算分摊信息的维度重复，请修改。", "OutBudgetSubmitOp_48", "pmgt-pmas-opplugin",
                                    new Object[0]);
                            String tipStringBuilder = String.format(tip, list.toString());
                            this.addErrorMessage(dataEntity, tipStringBuilder);
                        }
                    }
                    // 校验立项年度金额是否等于分摊金额合计，总额分摊除外
                    if (totalAmount.compareTo(totalEntryCurrentAmt) != 0 && !StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                        // compareTo ignores scale, so 100.00 and 100 count as equal. A mismatch is
                        // blocking and skips the tree checks for this bill.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("预算分摊金额与立项年度金额不相等，请修正。", "OutBudgetSubmitOp_39", "pmgt-pmas-opplugin", new Object[0]));
                        continue;
                    }
                    // Only sum split and budget-amount split tie allocation rows to root rows of
                    // the budget tree; other split types skip these three checks.
                    if (StringUtils.equals(SplitTypeEnum.SUMSPLIT.getValue(), splitType)
                            || StringUtils.equals(SplitTypeEnum.BUDGETAMTSPLIT.getValue(), splitType)) {
                        // Root rows of the tree (pid 0) are the outgoing budget items each
                        // allocation must cover.
                        DynamicObjectCollection budgetOutCol = outBudgetObj.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject budgetOut : budgetOutCol) {
                            long pid = budgetOut.getLong("pid");
                            // The first root item with a non-blank name and no allocation rows
                            // under that name raises an error and skips the rest of this bill.
                            if (pid == 0) {
                                String outItemName = budgetOut.getString("budgetitemname");
                                if (StringUtils.isNotBlank(outItemName)) {
                                    BigDecimal ctrlOutItemAmt = budgetItemNameAmtMap.get(outItemName);
                                    if (ctrlOutItemAmt == null) {
                                        String tip = "预算明细分录的%s尚未进行分摊，请修改。";
                                        tip = ResManager.loadKDString(tip, "OutBudgetSubmitOp_0", "pmgt-pmas-opplugin",
                                                new Object[0]);
                                        this.addErrorMessage(dataEntity, String.format(tip, outItemName));
                                        continue submitLoop;
                                    }
                                }
                            }
                        }
                        // 校验预算分摊明细是否都有对应的支出预算项
                        Map<String, Object> itemMap = getBudgetOutRootByName(budgetOutCol);
                        // Each allocation row must point to the same item id that the root row
                        // with its name holds. A missing item, an unknown name, or an id mismatch
                        // each add an error, and the checks continue for the remaining rows.
                        for (DynamicObject entry : controlinfoentryCol) {
                            String ctrlBudgetItemName = entry.getString("ctrlbudgetitemname");
                            DynamicObject ctrlBudgetItem = entry.getDynamicObject("ctrlbudgetitem");
                            // getPkValue is compared with equals on the stored object, so both
                            // sides must come back as the same key type to count as a match.
                            if (ctrlBudgetItem == null || itemMap.get(ctrlBudgetItemName) == null
                                    || !itemMap.get(ctrlBudgetItemName).equals(ctrlBudgetItem.getPkValue())) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊明细“%s”没有对应的支出预算项，请修改。", "OutBudgetSubmitOp_40", "pmgt-pmas-opplugin",
                                        new Object[0]), ctrlBudgetItemName));
                            }
                        }
                        // Compares each named root item's yearly amount with the sum allocated
                        // under its name; only a root amount larger than the allocation is
                        // rejected.
                        for (DynamicObject budgetOut : budgetOutCol) {
                            long pid = budgetOut.getLong("pid");
                            if (pid == 0) {
                                String outItemName = budgetOut.getString("budgetitemname");
                                BigDecimal outItemAmt = budgetOut.getBigDecimal("budgetamount");
                                if (StringUtils.isNotBlank(outItemName)) {
                                    BigDecimal ctrlOutItemAmt = budgetItemNameAmtMap.get(outItemName);
                                    if (ctrlOutItemAmt != null) {
                                        // Example: root item amount 120 against allocations of 100
                                        // under the same name gives an error quoting both values,
                                        // and stops the checks for this bill.
                                        if (outItemAmt.compareTo(ctrlOutItemAmt) > 0) {
                                            // Both amounts are rounded half-up to the bill
                                            // currency's amount precision, but only for the
                                            // message; the comparison above used the unrounded
                                            // values.
                                            int amountAccuracy =
                                                    CurrencyHelper.getAmountAccuracy((DynamicObject) dataEntity.getValue("currency"));
                                            // 支出预算项的金额大于 预算分摊金额
                                            String tip = "支出预算中“%1$s预算项”年度预算金额%2$s，大于预算分摊金额%3$s，请修正。";
                                            tip = ResManager.loadKDString(tip, "OutBudgetSubmitOp_41", "pmgt-pmas-opplugin", new Object[0]);
                                            this.addErrorMessage(dataEntity, String.format(tip, outItemName,
                                                    outItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP),
                                                    ctrlOutItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP)));
                                            continue submitLoop;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Control-and-adjust mode additionally rejects equal dimension combinations
                    // that the string key above cannot catch, such as two dates within the same
                    // month.
                    if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetControlMode)) {
                        for (DynamicObject entry : controlinfoentryCol) {
                            DynamicObject underTakeOrg = entry.getDynamicObject("undertakeorg");
                            // A row without an undertaking org ends the checks for this bill
                            // without a message, which also keeps the org lookups in the pair loop
                            // below from reading a missing org.
                            if (underTakeOrg == null) {
                                continue submitLoop;
                            }
                        }
                        // The i and j loops compare row i with every later row j+1, so each
                        // unordered pair is visited once. With three rows the pairs are (0,1),
                        // (0,2) and (1,2).
                        for (int i = 0; i < controlinfoentryCol.size() - 1; i++) {
                            for (int j = i; j < controlinfoentryCol.size() - 1; j++) {
                                String ctrloutitemname = controlinfoentryCol.get(i).getString("ctrlbudgetitemname");
                                DynamicObject ctrloutitem = controlinfoentryCol.get(i).getDynamicObject("ctrlbudgetitem");
                                DynamicObject org = controlinfoentryCol.get(i).getDynamicObject("undertakeorg");
                                Date period = controlinfoentryCol.get(i).getDate("undertakeperiod");
                                long proId = controlinfoentryCol.get(i).getLong("entryproid");
                                String proName = controlinfoentryCol.get(i).getString("entryproname");

                                String ctrloutitemnameNext = controlinfoentryCol.get(j + 1).getString("ctrlbudgetitemname");
                                DynamicObject ctrloutitemNext = controlinfoentryCol.get(j + 1).getDynamicObject("ctrlbudgetitem");
                                DynamicObject orgNext = controlinfoentryCol.get(j + 1).getDynamicObject("undertakeorg");
                                Date periodNext = controlinfoentryCol.get(j + 1).getDate("undertakeperiod");
                                long proIdNext = controlinfoentryCol.get(j + 1).getLong("entryproid");
                                // Budget-amount split matches rows by item name. Rows whose org
                                // id, month of the period and project id also match are reported
                                // once per clashing pair.
                                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(dataEntity.getValue("splittype"))) {
                                    if (ctrloutitemname.equals(ctrloutitemnameNext) && Objects.equals(org.getPkValue(), orgNext.getPkValue())
                                            && TimeUtils.isSameMonth(period, periodNext) && proId == proIdNext) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。", "OutBudgetSubmitOp_10", "pmgt-pmas-opplugin", new Object[0]),
                                                ctrloutitemname, org.getString("name"), DateUtil.formatDate2(period), proName));
                                    }
                                }
                                // Sum split matches rows by item id rather than name; both item
                                // references must be present, otherwise the pair is not treated as
                                // a duplicate.
                                if (SplitTypeEnum.SUMSPLIT.getValue().equals(dataEntity.getValue("splittype"))) {
                                    if (ctrloutitem != null && ctrloutitemNext != null
                                            && Objects.equals(ctrloutitem.getPkValue(), ctrloutitemNext.getPkValue()) && Objects.equals(org.getPkValue(), orgNext.getPkValue())
                                            && TimeUtils.isSameMonth(period, periodNext) && proId == proIdNext) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("预算分摊存在重复的维度组合：%1$s预算项，%2$s组织，%3$s期间，%4$s项目。", "OutBudgetSubmitOp_10", "pmgt-pmas-opplugin", new Object[0]),
                                                ctrloutitem.getString("name"), org.getString("name"), DateUtil.formatDate2(period), proName));
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (StringUtils.equals(key, OperationEnum.AUDIT.getValue())) {
                // Audit reruns only the accumulated-amount check, because occupied amounts can
                // change between submit and audit.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkBudgetItem(dataEntity);
                }
            }
        }

        /**
         * 按项目审批信息中的总预算控制、年度预算控制校验预算金额
         *
         * @param dataEntity    当前数据
         * @param paramsCtrl    校验类型：overallCtrlYear 或 projectCtrlBudget
         * @param ctrlType      控制方式：严格控制、提醒控制
         */
        private void checkBudgetAmt(ExtendedDataEntity dataEntity, String paramsCtrl, String ctrlType) {
            DynamicObject outBudgetObj = dataEntity.getDataEntity();
            DynamicObject project = outBudgetObj.getDynamicObject("project");
            // Without a project, neither control check runs, and no message is added for this bill
            // here.
            if (project != null) {
                // 由项目已有支出预算累计额换算本单据提交后的累计额
                BigDecimal newSumOutBudgetAmt = outBudgetObj.getBigDecimal("totalamount");
                BigDecimal budgetSumAmt = new BudgetBillHelper().getAllAssertBudgetSumAmt(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.OUT.getValue());
                // The projected accumulated amount starts as this bill's total. When the project
                // already has outgoing budget, the amount this bill replaces is taken out and this
                // bill's total is added.
                if (budgetSumAmt.compareTo(BigDecimal.ZERO) != 0) {
                    String type = outBudgetObj.getString("type");
                    if ("NEW".equals(type)) {
                        // 预算新增时
                        BigDecimal presAmount = outBudgetObj.getBigDecimal("presamount");
                        // New bill example: existing sum 500, previous-stage amount 200, this bill
                        // 300 gives 500 − 200 + 300 = 600. An adjustment subtracts prevamount
                        // instead, and any other type keeps just the bill total.
                        newSumOutBudgetAmt = budgetSumAmt.subtract(presAmount).add(newSumOutBudgetAmt);
                    } else if ("ADJUST".equals(type)) {
                        // 预算调整时
                        newSumOutBudgetAmt = budgetSumAmt.subtract(outBudgetObj.getBigDecimal("prevamount")).add(newSumOutBudgetAmt);
                    }
                }

                DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
                // The total-budget comparison only makes sense once a total-budget bill exists for
                // the project, so isExist guards it.
                boolean isExist = new BudgetBillHelper().checkIsExistBudgetBill(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.TOTAL.getValue());
                // Applies only to the overall-control call and when the approval's overall setting
                // is not un-controlled; the projected sum is then compared with the project's
                // accumulated total budget.
                if ("overallCtrlYear".equals(paramsCtrl) && approval != null && isExist
                        && !StringUtils.equals(OverallCtrlYearEnums.UN_CTRL.getValue(), approval.getString("overallctrlyear"))) {
                    // 本次预算新增或调整后的年度预算金额累计值,与总预算进行比较
                    BigDecimal compareAmt = new BudgetBillHelper().getAllAssertBudgetSumAmt(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.TOTAL.getValue());
                    if (newSumOutBudgetAmt.compareTo(compareAmt) > 0) {
                        // Strict control adds a blocking error and reminder control adds a
                        // warning. A ctrlType matching neither adds nothing.
                        if (OverallCtrlYearEnums.STRICT_CTRL.getValue().equals(ctrlType)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("年度预算累计额超预算总金额，系统不允许提交。", "OutBudgetSubmitOp_43", "pmgt-pmas-opplugin", new Object[0]));
                        } else if (OverallCtrlYearEnums.REMIND_CTRL.getValue().equals(ctrlType)) {
                            this.addWarningMessage(dataEntity, ResManager.loadKDString("年度预算累计额超预算总金额。", "OutBudgetSubmitOp_44", "pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                }

                // Yearly control runs two independent checks: the bill total against the yearly
                // amount, and the projected accumulated sum against the approved project amount.
                if ("projectCtrlBudget".equals(paramsCtrl) && approval != null
                        && !StringUtils.equals(ProjectCtrlBudgetEnums.UN_CTRL.getValue(), approval.getString("projectctrlbudget"))) {
                    // 预算总金额
                    BigDecimal budgetTotalAmt = outBudgetObj.getBigDecimal("totalamount");
                    // 年度预算总金额
                    BigDecimal totalYearAmt = outBudgetObj.getBigDecimal("totalyearamt");
                    // 预算总金额不得超过立项年度金额
                    if (totalYearAmt.compareTo(BigDecimal.ZERO) > 0 && budgetTotalAmt.compareTo(totalYearAmt) > 0) {
                        // This check is skipped when the yearly amount is zero or negative.
                        // Example: total 300 against a yearly amount of 250 breaches it.
                        if (ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(ctrlType)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("项目年度支出预算总金额不允许超过项目立项年度金额，系统不允许提交。", "OutBudgetSubmitOp_45", "pmgt-pmas-opplugin", new Object[0]));
                        } else if (ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(ctrlType)) {
                            this.addWarningMessage(dataEntity, ResManager.loadKDString("项目年度支出预算总金额不得超过项目立项年度金额。", "OutBudgetSubmitOp_49", "pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                    // 年度预算累计额不得超过项目立项金额
                    BigDecimal compareAmt = approval.getBigDecimal("projcetbugamt");
                    // The approved amount is read from the approval's projcetbugamt field. Both
                    // checks can fire for the same bill, giving two messages.
                    if (newSumOutBudgetAmt.compareTo(compareAmt) > 0) {
                        if (ProjectCtrlBudgetEnums.STRICT_CTRL.getValue().equals(ctrlType)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("项目年度支出预算总金额不允许超过项目立项年度金额，年度预算累计额超项目立项金额，系统不允许提交。", "OutBudgetSubmitOp_46", "pmgt-pmas-opplugin", new Object[0]));
                        } else if (ProjectCtrlBudgetEnums.REMIND_CTRL.getValue().equals(ctrlType)) {
                            this.addWarningMessage(dataEntity, ResManager.loadKDString("项目年度支出预算总金额不允许超过项目立项年度金额，年度预算累计额超项目立项金额。", "OutBudgetSubmitOp_47", "pmgt-pmas-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }

        /**
         * 校验系统参数控制本阶段预算总金额不可超上一阶段预算总金额
         *
         * @param dataEntity
         * @return true中断校验，false校验通过
         */
        private boolean checkBudgetStageAmt(ExtendedDataEntity dataEntity) {
            // Returns true only after adding the stage error. submit then skips every other check
            // for the bill, so the user sees this message alone.
            DynamicObject outBudgetObj = dataEntity.getDataEntity();
            DynamicObject project = outBudgetObj.getDynamicObject("project");
            if (project != null) {
                // 获取单据所属组织的系统参数
                DynamicObject org = outBudgetObj.getDynamicObject("org");
                // The org-level setting is read with the bill org's id and converted with
                // toString, so the parameter lookup must return a value for that org.
                String paramValue =
                        SystemParamHelper.getSystemParameter("multicheckamttype", "pmco", Long.parseLong(org.getPkValue().toString()))
                                .toString();
                // 参数配置为不允许时，本阶段预算总金额不得超出上一阶段预算总金额,否则无法提交
                if (StringUtils.equals(paramValue, SysCheckBudgetAmtParamEnums.UNALLOW.getValue())) {
                    BigDecimal totalAmount = outBudgetObj.getBigDecimal("totalamount");
                    BigDecimal presAmount = outBudgetObj.getBigDecimal("presamount");
                    // The check applies only once a positive previous-stage total exists. Example:
                    // previous 200, current 250 blocks the bill, while previous 0 never blocks.
                    if (presAmount.compareTo(BigDecimal.ZERO) > 0 && totalAmount.compareTo(presAmount) > 0) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("本阶段预算总金额超出上阶段预算总金额，不允许提交。", "OutBudgetSubmitOp_27", "pmgt-pmas-opplugin",
                                        new Object[0]));
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * 校验预算项对应的支出预算项中，所有预算项的预算累计值不得小于已占用金额，提交和审核时均校验
         * 报错提示：  预算项“**”的预算累计值“**”，不得小于已占用金额“**”。
         *
         * @return true存在校验错误
         */
        private boolean checkBudgetItem(ExtendedDataEntity dataEntity) {

            // Holds the last formatted error; a non-blank value at the end makes the method report
            // failure to its caller.
            String errorTip = "";
            DynamicObject outBudgetObj = dataEntity.getDataEntity();
            //币种计算精度
            DynamicObject currency = outBudgetObj.getDynamicObject("currency");
            // The currency's amount precision is used only to round amounts in the message;
            // without a currency, 4 decimal places are used.
            int precision = (null == currency) ? 4 : currency.getInt("amtprecision");
            // 获取单据的项目字段
            DynamicObject project = outBudgetObj.getDynamicObject("project");
            if (project == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择项目。", "OutBudgetSubmitOp_50", "pmgt-pmas-opplugin", new Object[0]));
                return true;
            }
            // Compared only when the project already has outgoing budget and project cost control
            // is on.
            boolean exists = new BudgetBillHelper().checkIsExistBudgetBill(Long.parseLong(project.getPkValue().toString()), BudgetSourceTypeEnum.OUT.getValue());
            // 获取本单据的立项年度金额对应的年份
            int curYear = outBudgetObj.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            // The check below needs cost control enabled, existing outgoing budget, and approval
            // info set to year-budget summation; otherwise it passes without messages.
            boolean projectCostControl = outBudgetObj.getBoolean("projectcostcontrol");
            // 获取审批信息
            DynamicObject approval = new BudgetBillHelper().getProApprovalInfo(Long.parseLong(project.getPkValue().toString()));
            // 审批信息中的年度预算汇总时：
            if (projectCostControl && exists && approval != null && ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue().equals(approval.getString("probudgetctrl"))) {
                // 校验：预算项对应的支出预算项中，所有预算项的年度预算金额小于已占用预算
                DynamicObjectCollection treeEntryEntity = outBudgetObj.getDynamicObjectCollection("treeentryentity");
                // Each tree row linked to a project budget item is checked against that item's
                // performance record, loaded fresh by the item id.
                if (treeEntryEntity != null && treeEntryEntity.size() > 0) {
                    for (DynamicObject entity : treeEntryEntity) {
                        // 获取支出预算项的预算金额（现状）
                        BigDecimal budgetAmount = entity.getBigDecimal("budgetamount");
                        // 获取支出预算项的项目预算项
                        DynamicObject budgetItem = entity.getDynamicObject("projectbudgetitem");
                        if (budgetItem != null) {
                            // 获取项目预算项的预算金额（累计值）
                            budgetItem =
                                    BusinessDataServiceHelper.loadSingle(Long.parseLong(budgetItem.getPkValue().toString()), "pmas_projectbudgetperform");
                            // budgetAmt is the item's accumulated budget. The row's budgetamount
                            // is this bill's amount and is turned into the projected accumulated
                            // value below.
                            BigDecimal budgetAmt = budgetItem.getBigDecimal("budgetamount");
                            String type = outBudgetObj.getString("type");
                            // New bill example: accumulated 200 plus this bill's 50 gives 250, so
                            // an occupied amount of 260 raises an error.
                            if ("NEW".equals(type)) {
                                // 预算新增时,在累计金额上加上本期预算金额
                                budgetAmount = budgetAmount.add(budgetAmt);
                            } else if ("ADJUST".equals(type)) {
                                // 预算调整时，找到预算累计里与当前时间一致的年份
                                // “年度预算金额”需将该年份的年度预算金额减掉，加上“本期预算金额”
                                DynamicObjectCollection yearBudgetRecords = budgetItem.getDynamicObjectCollection("yearbudgetrecord");
                                // Adjustment replaces the item's record for the bill's year.
                                // Without a record for that year, the row amount is compared
                                // unchanged.
                                if (yearBudgetRecords.size() > 0) {
                                    // Records are matched by calendar year in the system default
                                    // time zone, the same conversion used for the bill's own year.
                                    Optional<DynamicObject> firstObject =
                                            yearBudgetRecords.stream().filter(o -> o.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear() == curYear)
                                                    .findFirst();
                                    if (firstObject.isPresent()) {
                                        DynamicObject record = firstObject.get();
                                        BigDecimal curYearAmt = record.getBigDecimal("curyearamt");
                                        // Example: accumulated 200, this year's recorded 80 and
                                        // this bill's 50 give 200 − 80 + 50 = 170.
                                        budgetAmount = budgetAmt.subtract(curYearAmt).add(budgetAmount);
                                    }
                                }
                            }
                            // 获取支出预算项的项目预算项的已占用金额
                            BigDecimal occupyAmt = budgetItem.getBigDecimal("occupyamt");
                            // Every row with a projected value below its occupied amount adds its
                            // own message. Equal values pass.
                            if (budgetAmount.compareTo(occupyAmt) < 0) {
                                errorTip = ResManager.loadKDString("预算项“%1$s”的预算累计值“%2$s”，不得小于已占用金额“%3$s”。", "OutBudgetSubmitOp_51", "pmgt-pmas-opplugin",
                                        new Object[0]);
                                errorTip = String.format(errorTip, entity.getString("budgetitemname"),
                                        budgetAmount.setScale(precision, RoundingMode.HALF_UP), occupyAmt.setScale(precision, RoundingMode.HALF_UP));
                                this.addErrorMessage(dataEntity, errorTip);
                            }
                        }
                    }
                }
            }
            // Only the presence of an error message decides the result, so one failing row is
            // enough to return true.
            if (StringUtils.isNotBlank(errorTip)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Builds a name-to-item-id lookup from the root rows of the budget tree (pid "0") that have a
     * non-blank name and a linked item. A later root row with the same name overwrites the earlier
     * one, and an empty tree gives an empty map.
     */
    private static Map<String, Object> getBudgetOutRootByName(DynamicObjectCollection treeEntryEntitys) {
        Map<String, Object> map = new HashMap<>(16);
        for (DynamicObject entry : treeEntryEntitys) {
            String parentId = entry.getString("pid");
            String budgetItemName = entry.getString("budgetitemname");
            DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
            if (StringUtils.equals("0", parentId) && budgetItemName != null && !budgetItemName.trim().isEmpty()
                    && budgetItem != null) {
                map.put(budgetItemName, budgetItem.getPkValue());
            }
        }
        return map;
    }

}

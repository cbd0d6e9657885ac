/*
 * Runs checks on a project approval bill when it is submitted, and blocks the submit with an error
 * message when the budget allocation rows do not match the bill. The operation plugin names the
 * fields to load and registers one validator that does all the work. The validator checks each
 * bill on its own. It reads the bill's budget control mode, split type, control-info rows and
 * budget-out rows. It first checks that the allocated items and the budget items match by name,
 * then checks for overspending, the ratio total, the amount total and duplicate dimensions, in
 * that order.
 */
package kd.pmgt.pmas.opplugin.team;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * 提交插件
 */
public class ProjectApproveSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * These operation keys, together with plain "submit", switch the validator on; under any other
     * key validate adds no errors.
     */
    private static final String OPERATION_APPROVAL_SUBMIT = "approvalsubmit";
    private static final String OPERATION_REPORT_SUBMIT = "reportsubmit";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("undertakeorg");
        fieldKeys.add("undertakeperiod");
        fieldKeys.add("entryproname");
        fieldKeys.add("undertakeratio");
        fieldKeys.add("undertakeamt");
        fieldKeys.add("outamount");
        fieldKeys.add("budgetcontrolmode");
        fieldKeys.add("ctrloutitem");
        fieldKeys.add("ctrloutitemname");
        fieldKeys.add("realprobudgetname");
        fieldKeys.add("realbudgetitem");
        fieldKeys.add("realundertakeorg");
        fieldKeys.add("realundertakeperiod");
        fieldKeys.add("realproname");
        fieldKeys.add("realpronumber");
        fieldKeys.add("realproid");
        fieldKeys.add("realundertakeamt");
        fieldKeys.add("needapproval");
        fieldKeys.add("currencyfield");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new ProjectApproveSubmitValidator());
    }

    /**
     * Each failed check ends the work on that bill through continue or continue bills, so each
     * bill gets at most one error. The exception is the final duplicate-dimension check, which can
     * add several.
     */
    static class ProjectApproveSubmitValidator extends AbstractValidator {
        @Override
        public void validate() {
            String operateKey = this.getOperateKey();
            if (StringUtils.equals("submit", operateKey)
                    || OPERATION_APPROVAL_SUBMIT.equals(operateKey)
                    || OPERATION_REPORT_SUBMIT.equals(operateKey)) {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                bills:
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject approveObj = dataEntity.getDataEntity();
                    boolean needApproval = approveObj.getBoolean("needapproval");
                    // A bill flagged as needing approval is checked only under approvalsubmit;
                    // under submit or reportsubmit it passes with no checks.
                    if (needApproval && !StringUtils.equals("approvalsubmit", operateKey)) {
                        continue;
                    }
                    /**
                     * 预算分摊
                     */
                    DynamicObjectCollection controlinfoentryCol = approveObj
                            .getDynamicObjectCollection("controlinfoentry");
                    String budgetControlMode = approveObj.getString("budgetcontrolmode");
                    // 不控制或控制并调整时不做校验
                    if (StringUtils.equals(BudgetCtlModeEnum.NOTCONTROL.getValue(), budgetControlMode)
                            || StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetControlMode)) {
                        continue;
                    }
                    // Any mode other than the two skipped above needs at least one control-info
                    // row before the other checks can run.
                    if (controlinfoentryCol.isEmpty()) {
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("预算控制信息分录至少需要一行。", "ProjectApproveSubmitOp_11",
                                        "pmgt-pmas-opplugin"));
                        continue;
                    }
                    //同承担组织、同期间、同项目、同预算项必须唯一
                    Map<String, List<Integer>> dimensionsLineMap = new HashMap<>(16);
                    //立项年度金额
                    BigDecimal outAmount = approveObj.getBigDecimal("proyearbudgetamt");
                    // 分摊金额
                    BigDecimal totalEntryAmt = BigDecimal.ZERO;
                    // 比例合计数
                    BigDecimal totalRatio = BigDecimal.ZERO;
                    // 控制预算项信息分录每行预算项和对应金额集合
                    Map<String, BigDecimal> budgetItemAmtMap = new HashMap<>(16);
                    //支出预算项
                    Map<String, String> budgetItemIdNameMap = new HashMap<>(16);
                    Map<String, BigDecimal> budgetItemNameAmtMap = new HashMap<>(16);
                    // One pass over the control rows builds the shared data for the checks below:
                    // dimension key to 1-based row numbers, the running ratio and amount totals,
                    // and the allocated amount per budget item id and per item name.
                    for (int i = 0; i < controlinfoentryCol.size(); i++) {
                        DynamicObject controlInfoEntry = controlinfoentryCol.get(i);
                        String ctrlBudgetItemId = controlInfoEntry.getString("ctrloutitem_id");
                        String undertakeOrgId = controlInfoEntry.getString("undertakeorg_id");
                        Date undertakePeriodDate = controlInfoEntry.getDate("undertakeperiod");
                        String entryProName = controlInfoEntry.getString("entryproname");
                        BigDecimal undertakeRatio = controlInfoEntry.getBigDecimal("undertakeratio");
                        BigDecimal undertakeAmt = controlInfoEntry.getBigDecimal("undertakeamt");
                        String ctrlOutItemName = controlInfoEntry.getString("ctrloutitemname");

                        StringBuilder dimensionsKey = new StringBuilder();
                        // The key joins org id, the date's string form, project name and item id
                        // with no separator. Rows with equal values get the same key, so rows 2
                        // and 5 with equal values collect the list [2, 5].
                        dimensionsKey.append(undertakeOrgId).append(undertakePeriodDate).append(entryProName).append(ctrlBudgetItemId);

                        List<Integer> lineList = dimensionsLineMap.get(dimensionsKey.toString());
                        if (lineList == null) {
                            lineList = new ArrayList<>(10);
                        }
                        // Stores i + 1 so that row numbers in error messages count from 1.
                        lineList.add(i + 1);
                        dimensionsLineMap.put(dimensionsKey.toString(), lineList);
                        totalRatio = totalRatio.add(undertakeRatio);
                        totalEntryAmt = totalEntryAmt.add(undertakeAmt);
                        // Rows that share an item are summed, so rows of 300 and 500 for one item
                        // give 800 under that item.
                        budgetItemAmtMap.merge(ctrlBudgetItemId, undertakeAmt, BigDecimal::add);
                        budgetItemNameAmtMap.merge(ctrlOutItemName, undertakeAmt, BigDecimal::add);
                    }

                    Map<String, BigDecimal> outBudgetItemAmtMap = new HashMap<>(16);
                    String splitType = approveObj.getString("splittype");
                    // In this split type the overspend check matches budget items to allocations
                    // by item id.
                    if (StringUtils.equals(SplitTypeEnum.SUMSPLIT.getValue(), splitType)) {
                        DynamicObjectCollection budgetOutCol = approveObj.getDynamicObjectCollection("budgetout");
                        for (DynamicObject budgetOut : budgetOutCol) {
                            // 父节点
                            long pid = budgetOut.getLong("pid");
                            // Only top-level budget-out rows, with pid 0, go into the per-item
                            // budget totals; child rows are left out.
                            if (pid == 0) {
                                DynamicObject outItem = budgetOut.getDynamicObject("outitem");
                                if (outItem != null) {
                                    String outItemId = outItem.getString("id");
                                    BigDecimal outItemAmt = budgetOut.getBigDecimal("bdoutamount");
                                    budgetItemIdNameMap.put(outItemId, outItem.getString("name"));
                                    // When the same item sits on several top-level rows, their
                                    // amounts are summed under one id.
                                    outBudgetItemAmtMap.merge(outItemId, outItemAmt, BigDecimal::add);
                                }
                            }
                        }

                        // 档案未分摊
                        for (DynamicObject out : budgetOutCol) {
                            String outItemName = out.getString("outitemname");
                            Optional<DynamicObject> optional = controlinfoentryCol.stream().filter(dyn -> dyn.getString("ctrloutitemname").equals(outItemName)).findFirst();
                            if (!optional.isPresent()) {
                                String tip = String.format(ResManager.loadKDString("预算明细分录的%s尚未进行分摊，请修改。", "ProjectApproveSubmitOp_6",
                                        "pmgt-pmas-opplugin"), outItemName);
                                addErrorMessage(dataEntity, tip);
                                continue bills;
                            }
                        }
                        // 分摊存在多余
                        for (DynamicObject ctl : controlinfoentryCol) {
                            String ctlOutItemName = ctl.getString("ctrloutitemname");
                            Optional<DynamicObject> optional = budgetOutCol.stream().filter(dyn -> dyn.getString("outitemname").equals(ctlOutItemName)).findFirst();
                            if (!optional.isPresent()) {
                                String tip = String.format(ResManager.loadKDString("预算分摊明细“%s”没有对应的支出预算项，请修改。",
                                        "ProjectApproveSubmitOp_7", "pmgt-pmas-opplugin"), ctlOutItemName);
                                addErrorMessage(dataEntity, tip);
                                continue bills;
                            }
                        }
                        //分摊金额超支
                        for (Map.Entry<String, BigDecimal> entry : outBudgetItemAmtMap.entrySet()) {
                            BigDecimal budgetItemAmt = budgetItemAmtMap.get(entry.getKey());
                            if (budgetItemAmt != null && budgetItemAmt.compareTo(entry.getValue()) < 0) {
                                // 币别的金额精度
                                int amountAccuracy = CurrencyHelper.getAmountAccuracy((DynamicObject) dataEntity.getValue("currencyfield"));
                                String tip = String.format(ResManager.loadKDString("支出预算中“%1$s预算项”年度预算金额%2$s，大于预算分摊金额%3$s。",
                                        "ProjectApproveSubmitOp_8", "pmgt-pmas-opplugin"),
                                        budgetItemIdNameMap.get(entry.getKey()), entry.getValue().setScale(amountAccuracy, RoundingMode.HALF_UP),
                                        budgetItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP));
                                addErrorMessage(dataEntity, tip);
                                continue bills;
                            }
                        }
                    } else if (StringUtils.equals(SplitTypeEnum.BUDGETAMTSPLIT.getValue(), splitType)) {
                        // 支出预算分摊
                        DynamicObjectCollection budgetOutCol = approveObj.getDynamicObjectCollection("budgetout");
                        // 档案未分摊
                        for (DynamicObject out : budgetOutCol) {
                            String outItemName = out.getString("outitemname");
                            Optional<DynamicObject> optional = controlinfoentryCol.stream().filter(dyn -> dyn.getString("ctrloutitemname").equals(outItemName)).findFirst();
                            if (!optional.isPresent()) {
                                String tip = String.format(ResManager.loadKDString("预算明细分录的%s尚未进行分摊，请修改。", "ProjectApproveSubmitOp_6",
                                        "pmgt-pmas-opplugin"), outItemName);
                                addErrorMessage(dataEntity, tip);
                                continue bills;
                            }
                        }
                        // 分摊存在多余
                        for (DynamicObject ctl : controlinfoentryCol) {
                            String ctlOutItemName = ctl.getString("ctrloutitemname");
                            Optional<DynamicObject> optional = budgetOutCol.stream().filter(dyn -> dyn.getString("outitemname").equals(ctlOutItemName)).findFirst();
                            if (!optional.isPresent()) {
                                String tip = String.format(ResManager.loadKDString("预算分摊明细“%s”没有对应的支出预算项，请修改。", "ProjectApproveSubmitOp_7",
                                        "pmgt-pmas-opplugin"), ctlOutItemName);
                                addErrorMessage(dataEntity, tip);
                                continue bills;
                            }

                        }
                        //分摊超支集合
                        for (DynamicObject budgetOut : budgetOutCol) {
                            // 父节点
                            long pid = budgetOut.getLong("pid");
                            if (pid == 0) {
                                String outItemName = budgetOut.getString("outitemname");
                                // 支出预算项金额
                                BigDecimal outItemAmt = budgetOut.getBigDecimal("bdoutamount");
                                // Rows with a blank item name are skipped. An error is added when
                                // a row's amount is larger than the total allocated under its
                                // name, for example 1200 against 1000.
                                if (StringUtils.isNotBlank(outItemName)) {
                                    BigDecimal ctrlOutItemAmt = budgetItemNameAmtMap.get(outItemName);
                                    if (ctrlOutItemAmt != null && outItemAmt.compareTo(ctrlOutItemAmt) > 0) {
                                        // 币别的金额精度
                                        int amountAccuracy = CurrencyHelper.getAmountAccuracy((DynamicObject) dataEntity.getValue("currencyfield"));
                                        String tip = String.format(ResManager.loadKDString("支出预算中“%1$s预算项”年度预算金额%2$s，大于预算分摊金额%3$s，请修正。",
                                                "ProjectApproveSubmitOp_9", "pmgt-pmas-opplugin"),
                                                outItemName, outItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP), ctrlOutItemAmt.setScale(amountAccuracy, RoundingMode.HALF_UP));
                                        addErrorMessage(dataEntity, tip);
                                        continue bills;
                                    }
                                }
                            }
                        }

                    } else if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                        // compareTo ignores scale, so 100.00 passes. For example, ratios of 60 and
                        // 40 pass, while 60 and 30, totalling 90, fail.
                        if (totalRatio.compareTo(BigDecimal.valueOf(100)) != 0) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("当前比例累计值应为100%。", "ProjectApproveSubmitOp_12",
                                    "pmgt-pmas-opplugin"));
                            continue;
                        }
                    }
                    // Runs for every split type that got this far, including ones not matched
                    // above. The bill's annual project amount must equal the sum of row amounts
                    // exactly, so 1000 against 999.99 fails.
                    if (outAmount.compareTo(totalEntryAmt) != 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("预算分摊金额与立项年度金额不相等，请修正。",
                                "ProjectApproveSubmitOp_10", "pmgt-pmas-opplugin"));
                        continue;
                    }
                    //同承担组织、同期间、同项目、同预算项必须唯一
                    Collection<List<Integer>> listCol = dimensionsLineMap.values();
                    for (List<Integer> list : listCol) {
                        if (list.size() > 1) {
                            String tipStringBuilder = String.format(ResManager.loadKDString("第%s行预算控制信息的维度重复，请修改。", "ProjectApproveSubmitOp_13",
                                    "pmgt-pmas-opplugin"), list.toString());
                            addErrorMessage(dataEntity, tipStringBuilder);
                        }
                    }
                }
            }
        }
    }
}

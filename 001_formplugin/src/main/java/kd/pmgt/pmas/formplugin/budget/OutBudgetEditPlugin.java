/*
 * Edit-form logic for an out-budget bill that keeps three entries in step: the control-info entry
 * (budget item, undertaking org, period, amounts and ratios), the budget tree entry and the
 * real-occupation entry. A new bill can be seeded from a previous version passed as the adjustId
 * parameter, and choosing a budget stage reloads control rows from the project's existing budget.
 * Editing amounts recomputes percentage ratios. The summarybudget operation folds control rows per
 * budget item into the tree entry. Save or submit in the two control modes rebuilds the
 * real-occupation entry, merging rows that share item, org, period and project. Visibility and
 * required flags follow the split type and control mode, and two button fields and one F7 field
 * open pickers whose results come back through closedCallBack.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DimShareType;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.TimeUtils;

/**
 * Implements BeforeF7SelectListener so registerListener can attach this instance to the
 * ctrlbudgetitem field, while button clicks on the two text fields arrive through click.
 */
public class OutBudgetEditPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener {

    /**
     * Used only by click to record the parameters handed to the dimension picker.
     */
    private static final Log logger = LogFactory.getLog(OutBudgetEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        //根据上一版本引入基础信息
        Object adjustId = getView().getFormShowParameter().getCustomParam("adjustId");
        // Without adjustId the new bill stays blank; with it, the referenced pmas_outbudget is
        // loaded and its split type, control mode, cost control and apply date are copied, so the
        // flags read from those fields match the previous version.
        if (adjustId != null) {
            DynamicObject oldObj = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_outbudget");
            getModel().setValue("splittype", oldObj.getString("splittype"));
            getModel().setValue("budgetcontrolmode", oldObj.get("budgetcontrolmode"));
            getModel().setValue("projectcostcontrol", oldObj.get("projectcostcontrol"));
            getModel().setValue("projectapplydate", oldObj.get("projectapplydate"));
            //获取上一版本承担情况
            DynamicObjectCollection oldControlInfoEntry = oldObj.getDynamicObjectCollection("controlinfoentry");
            DynamicObjectCollection controlInfoEntry = this.getModel().getEntryEntity("controlinfoentry");
            DynamicObjectType dynamicObjectType = controlInfoEntry.getDynamicObjectType();
            // Each previous row becomes a new row whose current amount and ratio serve as both the
            // before and current values. Example: a previous row with currentamt 500 and
            // currentratio 25 gives beforeamt 500, currentamt 500, beforeratio 25 and currentratio
            // 25.
            for (DynamicObject oldControlInfo : oldControlInfoEntry) {
                DynamicObject controlInfo = new DynamicObject(dynamicObjectType);
                controlInfo.set("ctrlbudgetitem", oldControlInfo.get("ctrlbudgetitem"));
                controlInfo.set("ctrlbudgetitemname", oldControlInfo.get("ctrlbudgetitemname"));
                controlInfo.set("ctrlprobudgetitem", oldControlInfo.get("ctrlprobudgetitem"));
                controlInfo.set("undertakeorg", oldControlInfo.get("undertakeorg"));
                controlInfo.set("undertakeperiod", oldControlInfo.get("undertakeperiod"));
                controlInfo.set("beforeratio", oldControlInfo.get("currentratio"));
                controlInfo.set("beforeamt", oldControlInfo.get("currentamt"));
                controlInfo.set("currentratio", oldControlInfo.get("currentratio"));
                controlInfo.set("currentamt", oldControlInfo.get("currentamt"));
                controlInfo.set("entryproname", oldControlInfo.get("entryproname"));
                controlInfo.set("entrypronumber", oldControlInfo.get("entrypronumber"));
                controlInfo.set("entryproid", oldControlInfo.get("entryproid"));
                controlInfo.set("controlinfocommon", oldControlInfo.get("controlinfocommon"));
                // Marks copied rows as not added in this version; beforeDoOperation reads thisnew
                // to refuse deleting such rows.
                controlInfo.set("thisnew", "0");
                controlInfoEntry.add(controlInfo);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after data is bound so the sum row reads the loaded header totals and the flags
        // read the loaded split type and control mode.
        this.setOutBudgetEntrySumRow();
        this.controlBudgetItemMustInput();
        //控制某些字段/分录可见性
        this.setControlinfoentryVisible();
    }

    /**
     * Resets the three entry fields to optional, then makes one of them required per split type,
     * and entryproname required in control-and-adjust mode; the null checks let it run when
     * getControl returns null for a field.
     */
    protected void controlBudgetItemMustInput() {
        String splitType = this.getModel().getDataEntity().getString("splittype");
        String budgetcontrolmode = this.getModel().getDataEntity().getString("budgetcontrolmode");
        BasedataEdit ctrlbudgetitem = (BasedataEdit) this.getControl("ctrlbudgetitem");
        TextEdit ctrlbudgetitemname = (TextEdit) this.getControl("ctrlbudgetitemname");
        TextEdit entryproname = (TextEdit) this.getControl("entryproname");
        //默认不必录
        if (ctrlbudgetitem != null) {
            ctrlbudgetitem.setMustInput(false);
        }
        if (ctrlbudgetitemname != null) {
            ctrlbudgetitemname.setMustInput(false);
        }
        if (entryproname != null) {
            entryproname.setMustInput(false);
        }
        // Budget-amount split picks the project budget item by name, so the name is required,
        // while sum split picks the budget item itself; any other split type leaves both optional.
        if (StringUtils.equals(SplitTypeEnum.BUDGETAMTSPLIT.getValue(), splitType) && ctrlbudgetitemname != null) {
            ctrlbudgetitemname.setMustInput(true);
        }
        if (StringUtils.equals(SplitTypeEnum.SUMSPLIT.getValue(), splitType) && ctrlbudgetitem != null) {
            ctrlbudgetitem.setMustInput(true);
        }
        //控制且调整
        if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetcontrolmode) && entryproname != null) {
            entryproname.setMustInput(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        // Only rows added in this session may be deleted; a single protected row among the
        // selection cancels the whole delete, so no row at all is removed.
        if (StringUtils.equals("deletecontrolinfoentry", operateKey)) {
            EntryGrid controlInfoEntryGrid = (EntryGrid) this.getControl("controlinfoentry");
            int[] selectRows = controlInfoEntryGrid.getSelectRows();
            for (int i : selectRows) {
                Boolean thisnew = (Boolean) this.getModel().getValue("thisnew", i);
                if (!thisnew) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法删除非本次新增的预算控制信息。", "OutBudgetEditPlugin_4", "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals("summarybudget", operateKey)) {
            // With existing tree rows the merge waits for the user's answer in confirmCallBack,
            // which first drops rows not flagged as carried values; with an empty tree the merge
            // runs straight away.
            int budgetRowCount = model.getEntryRowCount("treeentryentity");
            if (budgetRowCount > 0) {
                this.getView().showConfirm(ResManager.loadKDString("汇总预算将重新计算“预算明细金额”，是否继续？", "OutBudgetEditPlugin_5",
                        "pmgt-pmas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("summarybudget"));
            } else {
                DynamicObjectCollection controlInfoEntry = model.getEntryEntity("controlinfoentry");
                this.mergeToBudgetEntry(controlInfoEntry);
            }
        } else if (StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey)) {
            DynamicObject dataEntity = model.getDataEntity();
            String budgetControlMode = dataEntity.getString("budgetcontrolmode");
            // 如果是控制且占用，需要在保存前计算实际占用 实际占用预算科目，占用组织，占用期间，占用金额，占用前金额
            if (StringUtils.equals(BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue(), budgetControlMode) ||
                    StringUtils.equals(BudgetCtlModeEnum.CONTROLANDADJUST.getValue(), budgetControlMode)) {
                this.setRealBudgetEntry(model, dataEntity, args);
            }
        }
    }

    /**
     * Rebuilds realbudgetentry from controlinfoentry. Clearing first means repeated saves never
     * add amounts on top of an earlier build; under total-amount split the method returns with the
     * entry left empty.
     */
    private void setRealBudgetEntry(IDataModel model, DynamicObject dataEntity, BeforeDoOperationEventArgs args) {
        //先清空实际占用分录，再重新生成
        model.deleteEntryData("realbudgetentry");
        String splitType = dataEntity.getString("splittype");
        if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
            return;
        }
        DynamicObjectCollection controlInfoEntryCol = model.getEntryEntity("controlinfoentry");

        // Rows that match an existing real row on budget item, org, period and project are folded
        // into it by checkIsRepeat instead of getting a row of their own.
        for (DynamicObject controlInfo : controlInfoEntryCol) {

            DynamicObject budgetitem = controlInfo.getDynamicObject("ctrlbudgetitem");
            String ctrloutItemName = controlInfo.getString("ctrlbudgetitemname");
            DynamicObject undertakeOrg = controlInfo.getDynamicObject("undertakeorg");
            Date undertakePeriod = controlInfo.getDate("undertakeperiod");
            long entryproid = controlInfo.getLong("entryproid");
            BigDecimal realundertakeamt = controlInfo.getBigDecimal("currentamt");
            BigDecimal realbeforeamt = controlInfo.getBigDecimal("beforeamt");
            //是否有重复的数据
            if (checkIsRepeat(controlInfo, budgetitem, realbeforeamt, realundertakeamt)) {
                continue;
            }
            // createNewEntryRow returns the new row's index, which every following setValue
            // targets.
            int rowIndex = model.createNewEntryRow("realbudgetentry");
            model.setValue("realbudgetitem", budgetitem, rowIndex);
            model.setValue("realprobudgetname", ctrloutItemName, rowIndex);
            model.setValue("realundertakeorg", undertakeOrg, rowIndex);
            model.setValue("realundertakeperiod", undertakePeriod, rowIndex);
            model.setValue("realproname", controlInfo.get("entryproname"), rowIndex);
            model.setValue("realpronumber", controlInfo.get("entrypronumber"), rowIndex);
            model.setValue("realproid", entryproid, rowIndex);
            model.setValue("realundertakeamt", realundertakeamt, rowIndex);
            model.setValue("realbeforeamt", realbeforeamt, rowIndex);
        }
        this.getView().updateView("realbudgetentry");
    }

    //判断实际占用分录是否有重复  预算科目+占用组织+占用期
    private boolean checkIsRepeat(DynamicObject controlInfo, DynamicObject budgetitem, BigDecimal realBeforeAmt, BigDecimal realUnderTakeAmt) {

        // Walks every real row; where all four keys match, this control row's before and current
        // amounts are added to that row and true is returned so the caller skips creating a row. A
        // missing budget item or org compares as 0 on both sides, so two rows both lacking an item
        // can match. Periods match when TimeUtils.isSameMonth accepts them. Example: control rows
        // with currentamt 40 and 60 and beforeamt 10 and 20, with the same keys, yield one real
        // row holding 100 and 30.
        boolean isContinue = false;

        int rowCount = this.getModel().getEntryRowCount("realbudgetentry");
        for (int i = 0; i < rowCount; i++) {
            Object budgetitemPK = budgetitem == null ? 0 : budgetitem.getPkValue();
            Object undertakeOrgPK = controlInfo.getDynamicObject("undertakeorg") == null ? 0 : controlInfo.getDynamicObject("undertakeorg").getPkValue();
            Date ndertakePeriod = controlInfo.getDate("undertakeperiod");
            Long entryproid = controlInfo.getLong("entryproid");

            Object realbudgetitemPK = getModel().getValue("realbudgetitem", i) == null ? 0 : ((DynamicObject) getModel().getValue("realbudgetitem", i)).getPkValue();
            Object realundertakeorgPK = getModel().getValue("realundertakeorg", i) == null ? 0 : ((DynamicObject) getModel().getValue("realundertakeorg", i)).getPkValue();

            if (Objects.equals(budgetitemPK, realbudgetitemPK) && Objects.equals(undertakeOrgPK, realundertakeorgPK) && TimeUtils.isSameMonth(ndertakePeriod,
                    (Date) getModel().getValue("realundertakeperiod", i)) && entryproid.equals(getModel().getValue("realproid", i))) {
                getModel().setValue("realbeforeamt", ((BigDecimal) getModel().getValue("realbeforeamt", i)).add(realBeforeAmt), i);
                getModel().setValue("realundertakeamt", ((BigDecimal) getModel().getValue("realundertakeamt", i)).add(realUnderTakeAmt), i);
                isContinue = true;
            }
        }
        return isContinue;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer continues; any other answer leaves the tree entry untouched.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String key = messageBoxClosedEvent.getCallBackId();
            if (StringUtils.equals("summarybudget", key)) {
                DynamicObjectCollection budgetEntryCol = this.getModel().getEntryEntity("treeentryentity");
                List<Integer> needDelSelRows = new ArrayList<Integer>();
                // Indexes are gathered first and deleted in one call, so a deletion never shifts
                // rows still to be examined. Rows flagged ispres or isprev are kept, which keeps
                // their siamount and viamount baselines for the merge.
                for (int i = 0; i < budgetEntryCol.size(); i++) {
                    DynamicObject budgetEntry = budgetEntryCol.get(i);
                    boolean isPres = budgetEntry.getBoolean("ispres");
                    boolean isPrev = budgetEntry.getBoolean("isprev");
                    if (!isPres && !isPrev) {
                        needDelSelRows.add(i);
                    }
                }
                int[] delRowArr = needDelSelRows.stream().mapToInt(Integer::intValue).toArray();
                this.getModel().deleteEntryRows("treeentryentity", delRowArr);
                // Refreshes the model cache after the deletion, before mergeToBudgetEntry reads
                // treeentryentity again.
                this.getModel().updateCache();
                DynamicObjectCollection controlInfoEntry = this.getModel().getEntryEntity("controlinfoentry");
                this.mergeToBudgetEntry(controlInfoEntry);
            }
        }
    }

    /**
     * Shows or hides control-info columns and the summarybudget button per split type. Only
     * budget-amount split and sum split change anything; any other value leaves the previous
     * visibility in place.
     */
    private void setControlinfoentryVisible() {
        String splittype = (String) this.getModel().getValue("splittype");
        if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splittype)) {
            this.getView().setVisible(true, "ctrlbudgetitem");
            this.getView().setVisible(true, "ctrlbudgetitemname");
            this.getView().setVisible(true, "undertakeorg");
            this.getView().setVisible(true, "undertakeperiod");
            this.getView().setVisible(true, "beforeamt");
            this.getView().setVisible(true, "beforeratio");
            this.getView().setVisible(true, "currentamt");
            this.getView().setVisible(true, "currentratio");
            this.getView().setVisible(true, "differenceamt");
            //根据款项拆分方式 显隐 项目外控制信息
            this.getView().setVisible(true, "controlinfocommon");
            this.getView().setVisible(false, "summarybudget");
        } else if (SplitTypeEnum.SUMSPLIT.getValue().equals(splittype)) {
            this.getView().setVisible(true, "ctrlbudgetitem");
            this.getView().setVisible(false, "ctrlbudgetitemname");
            this.getView().setVisible(true, "undertakeorg");
            this.getView().setVisible(true, "undertakeperiod");
            this.getView().setVisible(true, "beforeamt");
            this.getView().setVisible(false, "beforeratio");
            this.getView().setVisible(true, "currentamt");
            this.getView().setVisible(true, "currentratio");
            this.getView().setVisible(true, "differenceamt");
            //根据款项拆分方式 显隐 项目外控制信息
            this.getView().setVisible(true, "controlinfocommon");
            this.getView().setVisible(true, "summarybudget");
        }
        String budgetcontrolmode = (String) this.getModel().getValue("budgetcontrolmode");
        // Project columns appear only in control-and-adjust mode, matching the required flag set
        // in controlBudgetItemMustInput.
        if (BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(budgetcontrolmode)) {
            this.getView().setVisible(true, "entryproname");
        } else if (BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue().equals(budgetcontrolmode)) {
            this.getView().setVisible(false, "entryproname");
        }
    }

    /**
     * Sums currentamt per budget item id over the control rows, skipping rows without an item,
     * writes each sum into the matching tree rows or a new row, and sets totalamount to the grand
     * total. Example: rows A 100, A 50 and B 30 give A 150, B 30 and totalamount 180.
     */
    private void mergeToBudgetEntry(DynamicObjectCollection controlInfoEntryCol) {
        DynamicObjectCollection budgetEntryCol = this.getModel().getEntryEntity("treeentryentity");
        DynamicObjectType budgetEntryType = budgetEntryCol.getDynamicObjectType();
        BigDecimal totalAllAmt = BigDecimal.ZERO;
        Map<String, BigDecimal> budgetAmtMap = new HashMap<String, BigDecimal>();
        for (int i = 0; i < controlInfoEntryCol.size(); i++) {
            DynamicObject controlInfoEntry = controlInfoEntryCol.get(i);
            DynamicObject ctrlBudgetItem = controlInfoEntry.getDynamicObject("ctrlbudgetitem");
            if (ctrlBudgetItem != null) {
                if (!budgetAmtMap.containsKey(ctrlBudgetItem.getString("id"))) {
                    BigDecimal ctrlCurrentAmt = controlInfoEntry.getBigDecimal("currentamt");
                    budgetAmtMap.put(ctrlBudgetItem.getString("id"), ctrlCurrentAmt);
                } else {
                    BigDecimal ctrlCurrentAmt = budgetAmtMap.get(ctrlBudgetItem.getString("id"));
                    ctrlCurrentAmt = ctrlCurrentAmt.add(controlInfoEntry.getBigDecimal("currentamt"));
                    budgetAmtMap.put(ctrlBudgetItem.getString("id"), ctrlCurrentAmt);
                }
            }
        }
        // New rows are appended in HashMap iteration order, so their order need not follow the
        // control entry.
        for (Map.Entry<String, BigDecimal> entry : budgetAmtMap.entrySet()) {
            BigDecimal totalAmt = entry.getValue();
            totalAllAmt = totalAllAmt.add(totalAmt);
            boolean isExist = false;
            for (int i = 0; i < budgetEntryCol.size(); i++) {
                DynamicObject budgetEntryObj = budgetEntryCol.get(i);
                DynamicObject budgetItem = budgetEntryObj.getDynamicObject("budgetitem");
                // Every tree row for the item is updated, not only the first. A row with ispres
                // gets sichangeamount = sum − siamount, and one with isprev gets vichangeamount =
                // sum − viamount; for example, a sum of 150 against siamount 120 gives 30.
                if (budgetItem != null && StringUtils.equals(budgetItem.getString("id"), entry.getKey())) {
                    isExist = true;
                    budgetEntryObj.set("budgetamount", totalAmt);
                    boolean isPres = budgetEntryObj.getBoolean("ispres");
                    boolean isPrev = budgetEntryObj.getBoolean("isprev");
                    if (isPres) {
                        BigDecimal siAmount = budgetEntryObj.getBigDecimal("siamount");
                        budgetEntryObj.set("sichangeamount", totalAmt.subtract(siAmount));
                    }
                    if (isPrev) {
                        BigDecimal viAmount = budgetEntryObj.getBigDecimal("viamount");
                        budgetEntryObj.set("vichangeamount", totalAmt.subtract(viAmount));
                    }
                }
            }
            // An item with no tree row gets a new row with a freshly generated id and the item
            // loaded from pmbs_budgetitem; with no earlier value, vichangeamount equals the whole
            // sum.
            if (!isExist) {
                DynamicObject newBudgetEntry = new DynamicObject(budgetEntryType);
                ORM orm = ORM.create();
                long entryId = orm.genLongId(budgetEntryType);
                newBudgetEntry.set("id", entryId);
                DynamicObject budgetItem = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmbs_budgetitem");
                newBudgetEntry.set("budgetitem", budgetItem);
                newBudgetEntry.set("budgetamount", totalAmt);
                newBudgetEntry.set("budgetitemname", budgetItem.getString("name"));
                newBudgetEntry.set("vichangeamount", totalAmt);
                budgetEntryCol.add(newBudgetEntry);
            }
        }
        // The collection was changed directly, so the entry cache and grid are refreshed before
        // totalamount is set; propertyChanged handles a totalamount change by redrawing the sum
        // row.
        this.getModel().updateEntryCache(budgetEntryCol);
        this.getView().updateView("treeentryentity");
        this.getModel().setValue("totalamount", totalAllAmt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        changeSet[0].getRowIndex();
        // A currentamt edit recomputes the ratio of every row, not just the edited one, because
        // all ratios share the column total.
        if (StringUtils.equals("currentamt", propName)) {
            this.calCurrentratio();
        } else if (StringUtils.equals("totalamount", propName)) {
            this.setOutBudgetEntrySumRow();
        } else if (StringUtils.equals("budgetamount", propName)) {
            this.setOutBudgetEntrySumRow();
        } else if (StringUtils.equals("project", propName)) {
            DynamicObject proApproval = this.getProApproval();
            if (proApproval == null) {
                return;
            }
            this.getModel().setValue("projectapplydate", proApproval.get("projectapplydate"));
            this.getModel().setValue("splittype", proApproval.get("splittype"));
            this.getModel().setValue("budgetcontrolmode", proApproval.get("budgetcontrolmode"));
            this.getModel().setValue("projectcostcontrol", proApproval.get("projectcostcontrol"));
        } else if (StringUtils.equals("budgetstage", propName)) {
            // Only the first change in the set is read.
            Object newValue = changeSet[0].getNewValue();
            if (newValue != null) {
                DynamicObject pro = this.getModel().getDataEntity().getDynamicObject("project");
                // Applies only when the project already has a valid out-budget: the first one by
                // budgetstage.seqno is reloaded in full and its control rows replace the current
                // ones.
                DynamicObject[] existedProBudgets = this.isExistBudgetCurProject(pro);
                if (existedProBudgets != null && existedProBudgets.length > 0) {
                    DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(existedProBudgets[0].getPkValue(), "pmas_outbudget");
                    //判断是否隔年
                    Date preBudgetDate = preBudget.getDate("year");//上一版本年度
                    Date budgetDate = (Date) this.getModel().getValue("year");//当前
                    // If either year is missing, the control entry is not replaced at all.
                    if (preBudgetDate == null || budgetDate == null) {
                        return;
                    }
                    // Years are taken in the JVM's default time zone. Amounts are carried over
                    // only within the same year, so in a new year the rows keep their ratios but
                    // start without amounts.
                    int curYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                    //获取上一版本承担情况
                    DynamicObjectCollection oldControlInfoEntry = preBudget.getDynamicObjectCollection("controlinfoentry");
                    this.getModel().deleteEntryData("controlinfoentry");
                    DynamicObjectCollection controlInfoEntry = this.getModel().getEntryEntity("controlinfoentry");
                    DynamicObjectType dynamicObjectType = controlInfoEntry.getDynamicObjectType();
                    for (DynamicObject oldControlInfo : oldControlInfoEntry) {
                        DynamicObject controlInfo = new DynamicObject(dynamicObjectType);
                        controlInfo.set("ctrlbudgetitem", oldControlInfo.get("ctrlbudgetitem"));
                        controlInfo.set("ctrlbudgetitemname", oldControlInfo.get("ctrlbudgetitemname"));
                        controlInfo.set("ctrlprobudgetitem", oldControlInfo.get("ctrlprobudgetitem"));
                        controlInfo.set("undertakeorg", oldControlInfo.get("undertakeorg"));
                        controlInfo.set("undertakeperiod", oldControlInfo.get("undertakeperiod"));
                        if (curYear == preYear) {
                            controlInfo.set("beforeamt", oldControlInfo.get("currentamt"));
                            controlInfo.set("currentamt", oldControlInfo.get("currentamt"));
                        }
                        controlInfo.set("beforeratio", oldControlInfo.get("currentratio"));
                        controlInfo.set("currentratio", oldControlInfo.get("currentratio"));
                        controlInfo.set("entryproname", oldControlInfo.get("entryproname"));
                        controlInfo.set("entrypronumber", oldControlInfo.get("entrypronumber"));
                        controlInfo.set("entryproid", oldControlInfo.get("entryproid"));
                        controlInfo.set("controlinfocommon", oldControlInfo.get("controlinfocommon"));
                        // Reloaded rows are likewise protected from deletion.
                        controlInfo.set("thisnew", "0");
                        controlInfoEntry.add(controlInfo);
                    }
                    this.getModel().updateEntryCache(controlInfoEntry);
                    this.getView().updateView("controlinfoentry");
                    this.setOutBudgetEntrySumRow();
                }
            } else {
                // Clearing the stage empties both the control entry and the real-occupation entry.
                this.getModel().deleteEntryData("controlinfoentry");
                this.getModel().deleteEntryData("realbudgetentry");
            }
        }
    }

    /**
     * Sets each row's currentratio to its share of the column total in percent, dividing to 10
     * decimals before multiplying by 100, then adds any rounding remainder to the last row so the
     * ratios total exactly 100. Example: three rows of 1 give 33.3333333300 each, a total of
     * 99.9999999900, and the last row becomes 33.3333333400.
     */
    private void calCurrentratio() {
        DynamicObjectCollection controlInfoEntry = this.getModel().getEntryEntity("controlinfoentry");
        BigDecimal sum = controlInfoEntry.stream().map(dyn -> {
            return dyn.getBigDecimal("currentamt");
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // The writes happen in the model's init mode, and the grid is refreshed explicitly once at
        // the end.
        this.getModel().beginInit();
        for (int i = 0; i < controlInfoEntry.size(); i++) {
            BigDecimal underTakeAmt = (BigDecimal) this.getModel().getValue("currentamt", i);
            // A zero total gives every row a ratio of 0 and skips the remainder step, so there is
            // never a division by zero.
            if (sum.compareTo(BigDecimal.ZERO) == 0) {
                this.getModel().setValue("currentratio", BigDecimal.ZERO, i);
            } else {
                this.getModel().setValue("currentratio", underTakeAmt.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)), i);
            }
        }
        BigDecimal ratioSum = controlInfoEntry.stream().map(dyn -> {
            return dyn.getBigDecimal("currentratio");
        }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal oneHundred = new BigDecimal("100");
        // The remainder goes to the last row only, so that row absorbs the whole rounding
        // difference.
        if (ratioSum.compareTo(oneHundred) != 0 && sum.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal balance = oneHundred.subtract(ratioSum);
            BigDecimal underTakeRatio = (BigDecimal) this.getModel().getValue("currentratio", controlInfoEntry.size() - 1);
            underTakeRatio = underTakeRatio.add(balance);
            this.getModel().setValue("currentratio", underTakeRatio, controlInfoEntry.size() - 1);
        }
        this.getModel().endInit();
        this.getView().updateView("controlinfoentry");
    }

    /**
     * Maps each top-level tree row (pid "0") with a non-blank name to its budgetamount; a later
     * row with the same name overwrites an earlier one.
     */
    public static Map<String, BigDecimal> getTreeEntryEntityRoot(DynamicObjectCollection entrys) {
        Map<String, BigDecimal> rootMap = new HashMap<String, BigDecimal>(16);
        Iterator iterator = entrys.iterator();

        while (iterator.hasNext()) {
            DynamicObject entry = (DynamicObject) iterator.next();
            String parentId = entry.getString("pid");
            String budgetitemname = entry.getString("budgetitemname");
            if (StringUtils.equals("0", parentId) && budgetitemname != null && !budgetitemname.trim().isEmpty()) {
                BigDecimal budgetamount = entry.getBigDecimal("budgetamount");
                rootMap.put(budgetitemname, budgetamount);
            }
        }

        return rootMap;
    }


    /**
     * Returns at most one pmas_budget, holding only its id, that matches the project, the out
     * source type and isvalid "1", ordered by budgetstage.seqno; the caller reloads it as
     * pmas_outbudget to get the full rows.
     */
    private DynamicObject[] isExistBudgetCurProject(DynamicObject project) {
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        QFilter validFilter = new QFilter("isvalid", "=", "1");
        DynamicObject[] existedProBudgets = BusinessDataServiceHelper.load("pmas_budget", "id",
                new QFilter[]{proFilter, typeFilter, validFilter}, "budgetstage.seqno",
                1);
        return existedProBudgets;
    }

    /**
     * A project_id of 0 returns null without a query; otherwise the approval is looked up by its
     * pro field, fetching only the four fields that propertyChanged copies.
     */
    protected DynamicObject getProApproval() {
        Long projectId = (Long) this.getModel().getValue("project_id");
        if (projectId.longValue() == 0) {
            return null;
        }
        QFilter projectIdFilter = new QFilter("pro", "=", projectId);
        DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                "budgetcontrolmode,projectcostcontrol,splittype,projectapplydate",
                new QFilter[]{projectIdFilter});
        return proApproval;
    }

    @Override
    public void registerListener(EventObject e) {
        // Both text fields act as buttons whose clicks land in click; ctrlbudgetitem gets the F7
        // listener so beforeF7Select can narrow its list.
        super.registerListener(e);
        TextEdit ctrlBudgetItemName = (TextEdit) this.getView().getControl("ctrlbudgetitemname");
        ctrlBudgetItemName.addButtonClickListener(this);
        TextEdit entryproname = (TextEdit) this.getView().getControl("entryproname");
        entryproname.addButtonClickListener(this);
        BasedataEdit ctrlBudgetItem = (BasedataEdit) this.getControl("ctrlbudgetitem");
        ctrlBudgetItem.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        // The current control-info row is read up front because the project picker below takes its
        // undertaking org from that row.
        int selectRow = c.getModel().getEntryCurrentRowIndex("controlinfoentry");
        if (StringUtils.equals("ctrlbudgetitemname", key)) {
            // Opens a modal picker for a project budget item; its result comes back to
            // closedCallBack under the action id ctrlbudgetitemname and fills the current row.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmas_selectbudgetentry");
            showParameter.setCustomParam("key_formId", "pmas_outbudget");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "ctrlbudgetitemname"));
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("entryproname", key)) {
            // The project picker filters by the undertaking org, so without one on the row nothing
            // opens.
            DynamicObject undertakeOrg = (DynamicObject) this.getModel().getValue("undertakeorg", selectRow);
            if (undertakeOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择承担组织。",
                        "OutBudgetEditPlugin_6", "pmgt-pmas-formplugin"));
                return;
            }
            HashMap<String, Object> map = new HashMap<>(16);
            map.put("formId", "eb_sharedimensiontreef7");
            DynamicObject obj = this.getModel().getDataEntity(true);
            String formId = obj.getDynamicObjectType().getName();
            // Serializes the whole bill to JSON, including non-database properties and full
            // multilingual values, and hands it to the picker as the dynamicObject parameter.
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(obj.getDynamicObjectType());
            DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(binder);
            dcJsonSerializer.setIsLocaleValueFull(true);
            binder.setOnlyDbProperty(false);
            String serializeObjStr = dcJsonSerializer.serializeToString(obj, null);
            map.put("dynamicObject", serializeObjStr);
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.setCustomParam("billNumber", formId);
            showParameter.setCustomParam("fieldNumber", "controlinfoentry.entryproname");
            showParameter.setCustomParam("ischeckData", Boolean.TRUE);
            showParameter.setCustomParam("isMul", Boolean.FALSE);
            logger.info("支出预算调用企业绩效云选择预算项目接口参数billNumber：{}，dynamicObject：{}，serializeObjStr：{}", formId, obj, serializeObjStr);
            List<Map<String, String>> budgetMapList = new ArrayList<Map<String, String>>(10);
            // budgetfilter is a JSON list with one entry that binds controlinfoentry.undertakeorg
            // to the org's number as a budget dimension.
            Map<String, String> budgetFilterMap = new HashMap<String, String>(16);
            budgetFilterMap.put("key", "controlinfoentry.undertakeorg");
            budgetFilterMap.put("value", undertakeOrg.getString("number"));
            budgetFilterMap.put("type", DimShareType.BASEDATA.getIndex());
            budgetFilterMap.put("dimtype", DimShareType.BUDGETDIM.getIndex());
            budgetMapList.add(budgetFilterMap);
            String budgetFilterJson = SerializationUtils.toJsonString(budgetMapList);
            showParameter.setCustomParam("budgetfilter", budgetFilterJson);
            logger.info("支出预算调用企业绩效云选择预算项目接口预算数过滤：{}，serializeObjStr：{}", budgetMapList, budgetFilterJson);
            List<Map<String, String>> powerMapList = new ArrayList<Map<String, String>>(16);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org", selectRow);
            // The relation filter is added only when an org value exists; otherwise the picker
            // gets no relation parameter.
            if (org != null) {
                Map<String, String> powerFilterMap = new HashMap<String, String>(16);
                powerFilterMap.put("key", "org");
                powerFilterMap.put("value", org.getString("number"));
                powerFilterMap.put("type", DimShareType.BASEDATA.getIndex());
                powerFilterMap.put("dimtype", DimShareType.BUDGETDIM.getIndex());
                powerMapList.add(powerFilterMap);
            }
            if (powerMapList.size() > 0) {
                String powerFilterJson = SerializationUtils.toJsonString(powerMapList);
                showParameter.setCustomParam("relation", powerFilterJson);
                logger.info("支出预算调用企业绩效云选择预算项目接口业务组织过滤：{}，serializeObjStr：{}", powerMapList, powerFilterJson);
            }
            // The picker allows a single selection, and the chosen row returns to closedCallBack
            // under selectProject.
            CloseCallBack ccb = new CloseCallBack(this, "selectProject");
            showParameter.setCloseCallBack(ccb);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals("ctrlbudgetitemname", actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null result changes nothing.
            if (returnData != null) {
                // Values go to whichever control row is current when the picker closes.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("controlinfoentry");
                DynamicObject entryEntity = (DynamicObject) returnData;
                this.getModel().setValue("ctrlbudgetitem", entryEntity.get("budgetitem"), entryCurrentRowIndex);
                this.getModel().setValue("ctrlprobudgetitem", entryEntity.get("probudgetitem"), entryCurrentRowIndex);
                this.getModel().setValue("ctrlbudgetitemname", entryEntity.get("probudgetitemname"), entryCurrentRowIndex);
            }
        } else if (StringUtils.equals("selectProject", actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("controlinfoentry");
            // Only the first selected row is used; its number, name and primary key fill the
            // project fields that setRealBudgetEntry and checkIsRepeat read.
            ListSelectedRow row = returnData.get(0);
            this.getModel().setValue("entrypronumber", row.getNumber(), entryCurrentRowIndex);
            this.getModel().setValue("entryproname", row.getName(), entryCurrentRowIndex);
            this.getModel().setValue("entryproid", row.getPrimaryKeyValue(), entryCurrentRowIndex);
        }
    }

    /**
     * Writes the header totals into the tree grid's floating bottom row, formatted with the bill
     * currency: totalamount under budgetamount, vchangeamount under vichangeamount, prevamount
     * under viamount and presamount under siamount. It only displays values and sums no rows.
     */
    protected void setOutBudgetEntrySumRow() {
        EntryGrid budgetOutEntry = (EntryGrid) this.getControl("treeentryentity");
        BigDecimal totalAmount = this.getModel().getDataEntity().getBigDecimal("totalamount");
        BigDecimal vChangeAmount = this.getModel().getDataEntity().getBigDecimal("vchangeamount");
        BigDecimal preVAmount = this.getModel().getDataEntity().getBigDecimal("prevamount");
        BigDecimal presAmount = this.getModel().getDataEntity().getBigDecimal("presamount");
        Map<String, String> floatBottomData = new HashMap<String, String>();
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        floatBottomData.put("budgetamount", CurrencyFormatUtil.getAfterFormatString(currency, totalAmount));
        floatBottomData.put("vichangeamount", CurrencyFormatUtil.getAfterFormatString(currency, vChangeAmount));
        floatBottomData.put("viamount", CurrencyFormatUtil.getAfterFormatString(currency, preVAmount));
        floatBottomData.put("siamount", CurrencyFormatUtil.getAfterFormatString(currency, presAmount));
        budgetOutEntry.setFloatButtomData(floatBottomData);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        // 过滤项目类型预算科目维护的支出预算科目
        if (StringUtils.equals("ctrlbudgetitem", name)) {
            // With no project, no setting for the project's group, or an empty outbound list, the
            // F7 shows the unfiltered list.
            if (project != null) {
                DynamicObject[] settings = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting",
                        "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem",
                        new QFilter[]{new QFilter("projectkind", "=", project.getDynamicObject("group").getPkValue())});
                if (settings.length > 0) {
                    // Only the first matching setting is used; the F7 is limited to the ids of the
                    // outbudgetitem values in its outtreeentryentity.
                    DynamicObjectCollection treeentryentity = settings[0].getDynamicObjectCollection("outtreeentryentity");
                    List<Object> entryIds = treeentryentity.stream()
                            .map(o -> o.getDynamicObject("outbudgetitem").getPkValue())
                            .collect(Collectors.toList());
                    if (entryIds.size() > 0) {
                        param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
                    }
                }
            }
        }
    }
}

/*
 * Drives the edit form for project budget bills of three kinds (income, expense and total), whose
 * detail is a tree entry named treeentryentity. When a new bill is created, the form either starts
 * a fresh version or, given an adjustId parameter, builds the next version from an earlier bill by
 * copying its amounts, rows and attachments. Changes to project, stage, year and row amounts
 * reload rows from earlier budgets, total budgets or templates and keep header totals, change
 * columns and footer sums in step. Changes that would clear rows first ask for confirmation and
 * park the old and new keys in the page cache, and confirmCallBack later applies or reverts them.
 * The pre-operation and close callbacks guard row editing and fill rows from Excel, templates or
 * picked budget items.
 */
package kd.pmgt.pmas.formplugin.budget;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.EnableEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.BudgetBillHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.param.BudgetExportParam;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;

/**
 * Registers itself as the F7 pre-select listener for the stage, project and budget-item fields in
 * registerListener, so beforeF7Select narrows each of those pick lists.
 */
public class BudgetBillPlugin extends AbstractPmasBillPlugin implements UploadListener, BeforeF7SelectListener {

    /**
     * Origin codes returned by isCurrentRowFromPre. Counting starts at -1, an isprev flag adds 2
     * and an ispres flag adds 1. The result is -1 for neither flag, 0 for stage only, 1 for
     * version only and 2 for both.
     */
    private static final int NOTPREVANDPRES = -1;
    private static final int ISFROMPRESTAGE = 0;
    private static final int ISFROMPREVERSION = 1;
    private static final int ISFROMPRESANDPREV = 2;

    /**
     * Operation keys and callback ids compared against in beforeDoOperation, afterDoOperation,
     * confirmCallBack and closedCallBack. Several of them double as the callback id passed to a
     * dialog, so the handler and the opener must use the same text.
     */
    private static final String ADDROW = "addrow";
    private static final String ADDSUBORDINATE = "addsubordinate";
    private static final String DELETEROW = "deleterow";
    private static final String ADDBUDGET = "addbudget";
    private static final String MOVEENTRYUP = "moveentryup";
    private static final String MOVEENTRYDOWN = "moveentrydown";
    private static final String IMPORTEXCEL = "importexcel";
    private static final String EXPORTEXCEL = "exportexcel";
    private static final String IMPORTBUDGETITEM = "importbudgetitem";
    private static final String IMPORTFROMTPL = "importfromtpl";
    /**
     * The two values stored in the "type" field. A missing adjustId writes NEW and a present one
     * writes ADJUST, and most branches below switch on this field.
     */
    private static final String NEW = "NEW";
    private static final String ADJUST = "ADJUST";
    private static final String UPGRADE = "upgrade";
    private static final String DOWNGRADE = "downgrade";
    private static final String SAVE = "save";
    private static final String NAME = "name";
    /**
     * Callback id of the confirm shown when only part of a selection may be deleted. It is kept
     * apart from DELETEROW so confirmCallBack can filter out the carried-over rows before
     * deleting.
     */
    private static final String DELETEROWCALLBACKID = "deleterowcallbackid";
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";

    /**
     * Localized column titles shared by every instance. The Excel import passes them to build its
     * template and checkTitle compares an uploaded sheet's titles against them, so changing this
     * array changes what an import accepts.
     */
    private static String[] header = null;
    /**
     * Column keys for the Excel export. They are reassigned on each export operation and not read
     * anywhere else here.
     */
    private String[] columnKeys = null;

    static {
        // Filled once in the static initializer. Each entry is looked up by resource key in the
        // pmgt-pmas-formplugin project.
        header = new String[]{ResManager.loadKDString("预算项名称", "BudgetBillPlugin_34", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("上级名称", "BudgetBillPlugin_1", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("本阶段金额", "BudgetBillPlugin_53", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("标准预算项", "BudgetBillPlugin_38", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("备注", "BudgetBillPlugin_4", "pmgt-pmas-formplugin", new Object[0])};
    }

    /**
     * The same panel key is used on both the source and the target bill when attachments are
     * copied into an adjustment.
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    /**
     * Sets up a new bill. Without adjustId it gets version naming and a normalized year. With
     * adjustId it becomes the next version of that bill, taking a fresh id, the earlier header
     * amounts, rows and attachments. Both paths then refresh amount editability and currency.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both values come from whoever opened the form. adjustId names the bill being adjusted,
        // and projectId preselects the project.
        Object adjustId = getView().getFormShowParameter().getCustomParam("adjustId");
        Object projectId = getView().getFormShowParameter().getCustomParam("projectId");
        getModel().setValue("project", projectId);
        DynamicObject projectObj = (DynamicObject) this.getModel().getValue("project");
        String projectName = "";

        if (projectObj != null) {
            // The project name is multilingual, so the text for the current locale is taken from
            // the OrmLocaleValue.
            projectName = ((OrmLocaleValue) projectObj.get(NAME)).getLocaleValue();
            // The project's group is copied into the bill so later lookups (templates, control
            // settings) can use the project kind.
            getModel().setValue("group", projectObj.get("group"));
        }

        Object sourceType = getModel().getValue("sourcetype");
        String formName;
        // The form name in the bill title follows sourcetype. Any value other than OUT or IN falls
        // back to the total-budget title.
        if (BudgetSourceTypeEnum.OUT.getValue().equals(sourceType)) {
            formName = ResManager.loadKDString("支出预算", "BudgetBillPlugin_5", "pmgt-pmas-formplugin", new Object[0]);
        } else if (BudgetSourceTypeEnum.IN.getValue().equals(sourceType)) {
            formName = ResManager.loadKDString("收入预算", "BudgetBillPlugin_6", "pmgt-pmas-formplugin", new Object[0]);
        } else {
            formName = ResManager.loadKDString("总体预算", "BudgetBillPlugin_54", "pmgt-pmas-formplugin", new Object[0]);
        }
        if (adjustId == null) {
            getModel().setValue("type", NEW);
            // setScale(1) gives the version one decimal in the title, so a version value of 2
            // prints as "2.0" and the name reads "<project>-<form name>2.0".
            BigDecimal version = ((BigDecimal) getModel().getValue("version")).setScale(1);
            getModel().setValue(NAME, String.format("%s-%s%s", projectName, formName, version.toPlainString()));
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                // Total budgets have no year. For the other kinds, any preset year is moved to
                // January 1 of the same year in the system time zone, so later year comparisons
                // and the YEAR(year) filter work on whole years.
                Date curBillDate = (Date) getModel().getValue("year");
                if (curBillDate != null) {
                    LocalDate localDate = curBillDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        getModel().setValue("year", sdf.parse(localDate.getYear() + "-01-01"));
                    } catch (ParseException parseException) {
                        // parse only fails on malformed text. The string is built from a year
                        // number, so this branch only shows an error notification and keeps the
                        // earlier year.
                        getView().showErrorNotification(ResManager.loadKDStringExt("日期转换错误，请联系管理员处理。", "BudgetBillPlugin_44", "pmgt-pmas-formplugin", new Object[0]));
                    }
                }
            }
        } else {
            // A primary key is assigned up front because the attachment copy below needs the
            // target bill's id before it has ever been saved.
            getModel().setValue("id", ORM.create().genLongId(getModel().getDataEntityType()));
            getModel().setValue("type", ADJUST);
            DynamicObject adjust;
            if (BudgetSourceTypeEnum.OUT.getValue().equals(sourceType)) {
                // The source bill is loaded through the entity that matches the current kind, so
                // the full header and entry of that form are available.
                adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_outbudget");
            } else if (BudgetSourceTypeEnum.IN.getValue().equals(sourceType)) {
                adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_inbudget");
            } else {
                adjust = BusinessDataServiceHelper.loadSingle(adjustId, "pmas_totalbudget");
            }

            // The new version is one more than the source, kept at one decimal: 1.0 becomes 2.0.
            BigDecimal newversion = adjust.getBigDecimal("version").add(BigDecimal.ONE).setScale(1);
            BigDecimal amount = adjust.getBigDecimal("totalamount");
            BigDecimal presamount = adjust.getBigDecimal("presamount");
            // The source total becomes both the previous-version amount and the starting total.
            // The stage change is total minus the stage reference amount, so total 500 with
            // presamount 300 gives schangeamount 200.
            getModel().setValue("prevamount", amount);
            getModel().setValue("presamount", presamount);

            getModel().setValue("totalamount", amount);
            getModel().setValue("schangeamount", amount.subtract(presamount));
            getModel().setValue("budgetstage", adjust.get("budgetstage"));
            getModel().setValue("version", newversion);

            getModel().setValue(NAME, String.format("%s-%s%s", projectName, formName, newversion.toPlainString()));

            // 总体预算多一个立项金额，并且没有年度
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                // beginInit/endInit keep the year handler in propertyChanged from running. Its
                // duplicate check for a valid budget of the same project, year and stage could
                // otherwise clear the year copied from the very bill being adjusted.
                getModel().beginInit();
                getModel().setValue("year", adjust.get("year"));
                getModel().endInit();
                getModel().setValue("totalyearamt", adjust.getBigDecimal("totalyearamt"));
            } else {
                getModel().setValue("proapprovalamt", adjust.getBigDecimal("proapprovalamt"));
            }
            // The entry is emptied before the source rows are copied in, so no default or leftover
            // rows stay mixed with the adjusted ones.
            DynamicObjectCollection entries = adjust.getDynamicObjectCollection("treeentryentity");
            getModel().deleteEntryData("treeentryentity");
            if (entries != null && entries.size() > 0) {
                BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(entries,
                        false, true, getView(), "treeentryentity",
                        "budgetitemname", "descriptionentry", "budgetitem");
            }
            //复制附件
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            Object sourceBillId = adjust.getPkValue();
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL,
                    destinationFormId, destinationBillId, ATTACHMENTPANEL);
        }
        // Runs on both the new and the adjust path, after rows and header amounts are in place, so
        // editability and currency match the final state.
        setAmountEnable();
        setCurrency(projectObj);
    }

    /**
     * Asks the helper to recompute which budgetamount cells can be edited and whether the header
     * total can be edited. Every method that rebuilds or reshapes the tree calls this afterwards.
     */
    private void setAmountEnable() {
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", getView());
        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "treeentryentity", "totalamount");
    }

    /**
     * Expands the tree grid before binding and refreshes the model cache, so the grid shows every
     * level of the loaded rows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TreeEntryGrid grid = getControl("treeentryentity");
        grid.setCollapse(false);
        this.getModel().updateCache();
    }

    /**
     * Adjusts visibility, labels and approval amounts when data is bound. For any status other
     * than add-new it also recomputes amount editability. In edit status it stores the bill's own
     * project id under defaultProjectid, which isExistNoCheckedBudgets uses to let the user switch
     * back to that project.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object sourceType = getModel().getValue("sourcetype");
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (!OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus())) {
            if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
                if (project != null) {
                    getPageCache().put("defaultProjectid", project.getPkValue().toString());
                }
            }
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", getView());
            BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "treeentryentity", "totalamount");
        }

        // The type value is read with toString, so this handler expects "type" to be set, as
        // afterCreateNewData always does for new bills.
        Object value = getModel().getValue("type");
        // Adjustments lock stage, project and the version comparison fields and hide the
        // stage-change column and both import buttons. New bills instead hide every
        // version-related column.
        if (ADJUST.equals(value.toString())) {
            getView().setEnable(false, "budgetstage", "project", "vchangeamount", "prevamount",
                    "viamount", "vichangeamount");
            getView().setVisible(false, "sichangeamount", "fromtpl", "importexcel");
        } else {
            getView().setVisible(false,
                    "vchangeamount", "prevamount", "sichangeamount", "viamount", "vichangeamount");
        }
        if (project != null) {
            DynamicObject budgetStage = (DynamicObject) getModel().getValue("budgetstage");
            // A checked budget at an earlier stage means this bill has a reference stage. Its name
            // relabels the comparison columns, and importing from template or Excel is hidden
            // because rows come from that stage. With no earlier stage the stage comparison fields
            // are hidden.
            DynamicObject preBudgetStage = getPreBudgetStage(project, budgetStage);
            if (preBudgetStage == null) {
                getView().setVisible(false, "presamount", "schangeamount", "siamount");
            } else {
                setPreBudgetName(preBudgetStage, null);
                getView().setVisible(false, "fromtpl", "importexcel");
                getView().setVisible(true, "sichangeamount");
            }

            // Any type other than ADJUST is treated as NEW when asking for approved investment
            // amounts.
            String budgetType = StringUtils.equals(ADJUST, (String) getModel().getValue("type")) ? ADJUST : NEW;

            // 总体预算多一个立项金额，并且没有年度
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                Object year = getModel().getValue("year");
                BigDecimal totalYearAmt;
                BigDecimal yearBudgetAppAmt;
                // 年度
                if (null != year) {
                    // The helper returns a map with yearBudgetAppAmt for the chosen year, and
                    // proBudgetAppAmt for the whole project in the total branch below.
                    Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt((Date) year,
                        Long.parseLong(project.getPkValue().toString()), budgetType);
                    yearBudgetAppAmt = proInvestBudgetAmtMap.get("yearBudgetAppAmt");
                    // In an adjustment a tip appears only when the approved amount is positive and
                    // differs from the stored one. A stored 100 against a current approval of 120
                    // shows the tip and updates to 120, while an approval of 0 shows nothing and
                    // keeps 100.
                    if (StringUtils.equals(ADJUST, budgetType)) {
                        totalYearAmt = (BigDecimal) getModel().getValue("totalyearamt");
                        // 避免为0不应该出现调整提示
                        if (yearBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0 && yearBudgetAppAmt.compareTo(totalYearAmt) != 0) {
                            getView().showTipNotification(ResManager.loadKDString("项目年度立项金额已发生调整，系统已自动更新。", "BudgetBillPlugin_70",
                                "pmgt-pmas-formplugin", new Object[0]));
                        }
                    }
                    if (yearBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0) {
                        getModel().setValue("totalyearamt", yearBudgetAppAmt);
                    }
                    // The field is re-read after the possible overwrite. It stays editable only
                    // while it holds zero, meaning no approved figure was available to fill it.
                    yearBudgetAppAmt = (BigDecimal) getModel().getValue("totalyearamt");
                    getView().setEnable(yearBudgetAppAmt.compareTo(BigDecimal.ZERO) == 0, "totalyearamt");
                }
            } else {
                // Total budgets have no year, so the current date is passed and only the
                // project-wide approved amount is used.
                Map<String, BigDecimal> proInvestBudgetAmtMap =
                    new BudgetBillHelper().getProInvestBudgetAmt(new Date(), Long.parseLong(project.getPkValue().toString()), budgetType);
                BigDecimal proBudgetAppAmt = proInvestBudgetAmtMap.get("proBudgetAppAmt");
                if (StringUtils.equals(ADJUST, budgetType)) {
                    BigDecimal proApprovalAmt = (BigDecimal) getModel().getValue("proapprovalamt");
                    // 避免为0不应该出现调整提示
                    if (proBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0 && proBudgetAppAmt.compareTo(proApprovalAmt) != 0) {
                        getView().showTipNotification(ResManager.loadKDString("项目立项金额已发生调整，系统已自动更新。", "BudgetBillPlugin_71",
                            "pmgt-pmas-formplugin", new Object[0]));
                    }
                }
                if (proBudgetAppAmt.compareTo(BigDecimal.ZERO) > 0) {
                    getModel().setValue("proapprovalamt", proBudgetAppAmt);
                }
                proBudgetAppAmt = (BigDecimal) getModel().getValue("proapprovalamt");
                getView().setEnable(proBudgetAppAmt.compareTo(BigDecimal.ZERO) == 0, "proapprovalamt");
            }
        }
    }

    /**
     * Takes the currency from the first project-approval record of the project. If there is no
     * project or no approval record, the currency field is left as it is.
     */
    private void setCurrency(DynamicObject project) {
        if (project != null) {
            DynamicObject[] pros = BusinessDataServiceHelper.load("pmas_pro_approval", "id,currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});

            if (pros != null && pros.length > 0) {
                getModel().setValue("currency", pros[0].get("currencyfield"));
            }
        }
    }

    /**
     * Reacts to field edits. Only the first entry of the change set is read, so the row index and
     * the values describe that one change. Project and stage changes may defer their work to a
     * confirm dialog, and the return inside those branches skips any later code.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // The stage is read once before the switch and used by the year branch to check duplicates
        // and reload rows.
        DynamicObject budgetStage = (DynamicObject) getModel().getValue("budgetstage");
        switch (name) {
            case "budgetitem":
                DynamicObject budgetItem = (DynamicObject) getModel().getValue("budgetitem", rowIndex);
                String budgetItemName = (String) getModel().getValue("budgetitemname", rowIndex);
                // The row's name is filled from the chosen budget item only while the name is
                // empty, so a name the user typed is kept.
                if (StringUtils.isEmpty(budgetItemName) && budgetItem != null) {
                    getModel().setValue("budgetitemname", budgetItem.getString(NAME), rowIndex);
                }
                break;
            case "budgetitemname":
                // The helper reports a name already used in the tree, and the cell is then set
                // back to its previous value.
                boolean isRepeat = BudgetEntryOperateHelper.checkNameIsRepeat(rowIndex, "treeentryentity",
                        "budgetitemname", getView());
                if (isRepeat) {
                    getModel().setValue("budgetitemname", changeData.getOldValue(), rowIndex);
                }
                break;
            case "budgetamount":
                BigDecimal amount = (BigDecimal) newValue;
                // A row amount change recomputes the column roll-up through the helper and writes
                // the resulting sum to the header total, which in turn fires the totalamount
                // branch.
                BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(getView(),
                        "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, getView(), "totalamount");

                BigDecimal siamount = (BigDecimal) getModel().getValue("siamount", rowIndex);
                BigDecimal viamount = (BigDecimal) getModel().getValue("viamount", rowIndex);

                // Decides which change column to maintain from where the row, or its nearest
                // flagged ancestor, came from.
                int isFromPre = isCurrentRowFromPre(rowIndex);
                Object value = getModel().getValue("type");
                if (NEW.equals(value.toString())) {
                    // A row on a new bill with no carried-over ancestor gets a stage change only
                    // when the project already has a valid budget of this kind. For example,
                    // amount 80 with siamount 50 gives sichangeamount 30.
                    if (isFromPre == NOTPREVANDPRES) {
                        // 项目下已有预算时才计算阶段变化金额
                        if (null == getModel().getValue("project")) {
                            break;
                        }
                        DynamicObject project = (DynamicObject) getModel().getValue("project");
                        DynamicObject[] existedProBudgets = isExistBudgetCurProject(project);
                        if (existedProBudgets != null && existedProBudgets.length > 0) {
                            getModel().setValue("sichangeamount", amount.subtract(siamount), rowIndex);
                            // The roll-up of sichangeamount runs inside beginInit/endInit so the
                            // parent values it writes do not fire further propertyChanged calls.
                            getModel().beginInit();
                            BudgetEntryOperateHelper.setAmountColumnValue(getView(),
                                    "treeentryentity", "sichangeamount");
                            getModel().endInit();
                        }
                    }
                    // Rows carried from the previous stage (codes 0 and 2) always get the stage
                    // change, amount minus siamount.
                    if (isFromPre == ISFROMPRESTAGE || isFromPre == ISFROMPRESANDPREV) {
                        getModel().setValue("sichangeamount", amount.subtract(siamount), rowIndex);
                        getModel().beginInit();
                        BudgetEntryOperateHelper.setAmountColumnValue(getView(), "treeentryentity", "sichangeamount");
                        getModel().endInit();
                    }
                }
                // In an adjustment the version change column is amount minus the previous
                // version's amount, for example 120 minus 100 gives 20, and it is rolled up
                // quietly in the same way.
                if (ADJUST.equals(value.toString())) {
                    getModel().setValue("vichangeamount", amount.subtract(viamount), rowIndex);
                    getModel().beginInit();
                    BudgetEntryOperateHelper.setAmountColumnValue(getView(), "treeentryentity", "vichangeamount");
                    getModel().endInit();
                }
                // Refreshes the grid footer from the header fields after the totals moved.
                setBudgetEntrySumRow();
                break;
            // The header total drives both header change fields. With total 900, prevamount 700
            // and presamount 600, vchangeamount becomes 200 and schangeamount 300.
            case "totalamount":
                BigDecimal total = (BigDecimal) newValue;
                BigDecimal prev = (BigDecimal) getModel().getValue("prevamount");
                BigDecimal pres = (BigDecimal) getModel().getValue("presamount");
                getModel().setValue("schangeamount", total.subtract(pres));
                getModel().setValue("vchangeamount", total.subtract(prev));
                break;
            case "project":
                int rowCount = getModel().getEntryRowCount("treeentryentity");
                // Changing project with rows present asks first. The old and new project ids are
                // parked as strings in the page cache because the answer arrives in a later
                // confirmCallBack. Until then the model keeps the new project, and the callback
                // either applies it or puts the old one back.
                if (rowCount > 0) {
                    getView().showConfirm(ResManager.loadKDString("切换项目将清空所有明细数据，且无法恢复，是否确定切换？",
                            "BudgetBillPlugin_72", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("project", this));
                    String newProject = null;
                    String oldProject = null;
                    if (newValue != null){
                        DynamicObject pro = (DynamicObject) newValue;
                        newProject =  pro.getPkValue().toString();
                    }
                    if (oldValue != null){
                        DynamicObject pro = (DynamicObject) oldValue;
                        oldProject =  pro.getPkValue().toString();
                    }
                    getPageCache().put("newproject", newProject);
                    getPageCache().put("oldproject", oldProject);
                    return;
                }
                // With no rows there is nothing to lose, so the change is applied at once.
                changeProject(newValue);
                break;
            case "budgetstage":
                int entryRowCount = getModel().getEntryRowCount("treeentryentity");
                // Stage changes follow the same confirm-and-cache pattern as project changes,
                // under the cache keys oldstage and newstage.
                if (entryRowCount > 0) {
                    getView().showConfirm(ResManager.loadKDString("切换预算阶段将清空预算明细中现有数据且不可恢复，是否确定切换？",
                            "BudgetBillPlugin_73", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("budgetstage", this));
                    String oldStage = null;
                    String newStage = null;
                    if (oldValue != null){
                        DynamicObject stage = (DynamicObject) oldValue;
                        oldStage =  stage.getPkValue().toString();
                    }
                    if (newValue != null){
                        DynamicObject stage = (DynamicObject) newValue;
                        newStage =  stage.getPkValue().toString();
                    }
                    getPageCache().put("oldstage", oldStage);
                    getPageCache().put("newstage", newStage);
                    return;
                }
                changeBudgetStage(newValue);
                break;
            case "year":
                // Choosing a year runs three checks in order. The first rejects a year that
                // already has a valid budget of the same project, stage and kind. The second
                // rejects a year earlier than the latest budget's year. The third fills the year's
                // approved amount and, once a stage is set, reloads rows for the stage.
                if (null != newValue) {
                    Date budgetYear = (Date) changeData.getNewValue();
                    if (null == budgetYear) {
                        return;
                    }
                    DynamicObject projectObj = (DynamicObject) getModel().getValue("project");
                    if (projectObj != null) {
                        DynamicObject validProBudget = gainIsValidProBudget(projectObj, budgetYear, budgetStage);
                        if (validProBudget != null) {
                            getView().showErrorNotification(ResManager.loadKDStringExt("当前项目和项目阶段下，已存在该年度的预算编制，请重新选择年度。", "BudgetBillPlugin_39", "pmgt-pmas-formplugin", new Object[0]));
                            // Clearing the year re-enters this handler with a null new value,
                            // which the outer null check skips.
                            getModel().setValue("year", null);
                            return;
                        }
                        // 校验年份
                        String errorMsg = checkHisBudget(projectObj, budgetYear, "changeYear");
                        if (StringUtils.isNotBlank(errorMsg)) {
                            getView().showErrorNotification(errorMsg);
                            getModel().setValue("year", null);
                            return;
                        }
                        Map<String, BigDecimal> proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(budgetYear, Long.parseLong(projectObj.getPkValue().toString()), NEW);
                        getModel().setValue("totalyearamt", proInvestBudgetAmtMap.get("yearBudgetAppAmt"));
                        // The year's approved amount is only editable when it is zero, the same
                        // rule afterBindData applies.
                        getView().setEnable(proInvestBudgetAmtMap.get("yearBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0, "totalyearamt");
                        if (budgetStage == null) {
                            return;
                        }
                        // May throw a business exception when the stage is not beyond the
                        // reference stage for this year. The exception stops before
                        // setAmountEnable runs.
                        checkProIsFirstBudget(budgetStage);
                        setAmountEnable();
                    }
                }
                break;
            default:
        }
    }

    /**
     * A non-null stage reloads rows through checkProIsFirstBudget. A cleared stage zeroes the
     * three header amounts, empties the tree and resets the reference label to the generic text.
     * Editability is refreshed either way.
     */
    private void changeBudgetStage(Object newValue) {
        if (newValue != null) {
            DynamicObject budgetStage = (DynamicObject) newValue;
            checkProIsFirstBudget(budgetStage);
        } else {
            getModel().setValue("prevamount", BigDecimal.ZERO);
            getModel().setValue("presamount", BigDecimal.ZERO);
            getModel().setValue("totalamount", BigDecimal.ZERO);
            getModel().deleteEntryData("treeentryentity");
            setPreBudgetName(null, null);
        }
        setAmountEnable();
    }

    /**
     * Applies a project choice. A non-null project gets its year check (non-total), its approved
     * amount, an unchecked-budget guard, a default stage with rows, currency and kind. A null
     * project falls back to the organization's currency and clears the stage, group, rows and
     * amounts.
     */
    private void changeProject(Object newValue) {
        Object sourceType = getModel().getValue("sourcetype");
        if (newValue != null) {
            // 项目变化重新获取对应年度的项目立项金额，总体预算获取总的项目立项金额
            DynamicObject projectObj = (DynamicObject) newValue;
            // 总体预算多一个立项金额，并且没有年度
            Map<String, BigDecimal> proInvestBudgetAmtMap;
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                Date budgetYear = (Date) getModel().getValue("year");
                // 年度
                if (null != budgetYear) {
                    // 校验年份
                    String errorMsg = checkHisBudget(projectObj, budgetYear, "changeProject");
                    if (StringUtils.isNotBlank(errorMsg)) {
                        getView().showErrorNotification(errorMsg);
                        // Clearing the project re-enters propertyChanged under "project" with a
                        // null value, which runs the null branch below when there are no rows.
                        getModel().setValue("project", null);
                        return;
                    }
                }
                if (null != budgetYear) {
                    proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(budgetYear, Long.parseLong(projectObj.getPkValue().toString()), NEW);
                    getModel().setValue("totalyearamt", proInvestBudgetAmtMap.get("yearBudgetAppAmt"));
                    getView().setEnable(proInvestBudgetAmtMap.get("yearBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0, "totalyearamt");
                }
            } else {
                proInvestBudgetAmtMap = new BudgetBillHelper().getProInvestBudgetAmt(new Date(), Long.parseLong(projectObj.getPkValue().toString()), NEW);
                getModel().setValue("proapprovalamt", proInvestBudgetAmtMap.get("proBudgetAppAmt"));
                getView().setEnable(proInvestBudgetAmtMap.get("proBudgetAppAmt").compareTo(BigDecimal.ZERO) == 0, "proapprovalamt");
            }

            // Throws when the project has a budget of this kind that is not yet checked. Because
            // it throws, the stage, currency and group updates below never run for such a project.
            isExistNoCheckedBudgets(projectObj, getView().getFormShowParameter().getStatus());
            // Picks the stage and, through changeBudgetStage, loads the rows for that stage.
            setDefaultBudgetStage(projectObj);
            setCurrency(projectObj);

            // The group is overwritten with the kind from the first project-approval record, when
            // one exists.
            DynamicObject[] pros = BusinessDataServiceHelper.load("pmas_pro_approval", "id,kind",
                    new QFilter[]{new QFilter("pro", "=", projectObj.getPkValue())});

            if (pros != null && pros.length > 0) {
                getModel().setValue("group", pros[0].get("kind"));
            }

        } else {
            // A cleared project takes the default currency of the bill's organization. The
            // organization is cast from its pk as a Long, so the org field must be set.
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            getModel().setValue("currency", CurrencyHelper.getCurrency((Long) org.getPkValue()));
            // The stage is cleared inside beginInit/endInit so its handler does not ask for
            // confirmation. The view is then refreshed by hand.
            getModel().beginInit();
            getModel().setValue("budgetstage", null);
            getModel().endInit();
            getView().updateView("budgetstage");
            getModel().setValue("group", null);
            getModel().deleteEntryData("treeentryentity");
            getModel().setValue("totalyearamt", BigDecimal.ZERO);
            if (BudgetSourceTypeEnum.TOTAL.getValue().equals(sourceType)) {
                getModel().setValue("proapprovalamt", BigDecimal.ZERO);
            }
            getModel().setValue("prevamount", BigDecimal.ZERO);
            getModel().setValue("presamount", BigDecimal.ZERO);
            getModel().setValue("totalamount", BigDecimal.ZERO);
        }
        setAmountEnable();
    }

    /**
     * Returns an error message when the project's latest valid budget of this kind has a later
     * year than the one chosen, otherwise null. With a latest year of Y, choosing Y-1 fails and
     * choosing Y or later passes. The compared bill is the first by stage sequence descending and
     * then year descending. The message wording depends on whether the year or the project was
     * being changed.
     */
    private String checkHisBudget(DynamicObject projectObj, Date budgetYear, String changeProperty) {
        String errorMsg = null;
        DynamicObject[] existBudgets = isExistBudgetCurProject(projectObj);
        // isExistBudgetCurProject is asked for at most one row, so only that single bill is
        // compared.
        if (existBudgets.length > 0) {
            DynamicObject existBudget = existBudgets[0];
            Date validDate = existBudget.getDate("year");
            if (validDate != null) {
                LocalDate localDate = validDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate budgeDate = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                int validYear = localDate.getYear();
                int selectYear = budgeDate.getYear();
                if (validYear > selectYear) {
                    if ("changeYear".equals(changeProperty)) {
                        errorMsg = String.format(ResManager.loadKDStringExt("当前项目下，已存在“%1$s”年的预算编制，不允许编制小于该年度的预算，请重新选择年度。", "BudgetBillPlugin_58", "pmgt-pmas-formplugin", new Object[0]), localDate.getYear());
                    } else {
                        errorMsg = String.format(ResManager.loadKDStringExt("所选项目，已存在“%1$s”年的预算编制，不允许编制小于该年度的预算，请重新选择项目或年度。", "BudgetBillPlugin_59", "pmgt-pmas-formplugin", new Object[0]), localDate.getYear());
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * Finds a valid budget of this kind for the same project, calendar year and stage and returns
     * it fully loaded, or null. It also returns null when the year or stage is missing, since no
     * filter can be built then.
     */
    private DynamicObject gainIsValidProBudget(DynamicObject projectObj, Date budgetYear, DynamicObject budgetStage) {
        DynamicObject budget = null;
        if (null != budgetYear && budgetStage != null) {
            QFilter filter = new QFilter("project", "=", Long.parseLong(projectObj.getPkValue().toString()));
            LocalDate localDate = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // YEAR(year) compares only the year part, so any date in the same year matches.
            filter.and("YEAR(year)", "=", localDate.getYear());
            filter.and("budgetstage", "=", Long.parseLong(budgetStage.getPkValue().toString()));
            filter.and("isvalid", "=", true);
            filter.and("sourcetype", "=", getBudgetSourceType());
            DynamicObject[] budgetBills = BusinessDataServiceHelper.load("pmas_budget", "id", new QFilter[]{filter});
            if (budgetBills.length > 0) {
                budget = BusinessDataServiceHelper.loadSingle(budgetBills[0].getPkValue(), "pmas_budget");
            }
        }
        return budget;
    }

    /**
     * Refuses a project that has budgets of this kind which are not yet checked, by throwing with
     * the project name. The only case that passes is the edit form whose chosen project equals the
     * defaultProjectid cached in afterBindData, which lets a bill being edited keep its own
     * project.
     */
    private void isExistNoCheckedBudgets(DynamicObject projectObj, OperationStatus operationStatus) {
        QFilter proFilter = new QFilter("project",
                "=", projectObj.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=",
                getBudgetSourceType());
        QFilter statusFilter = new QFilter("billstatus",
                "!=", StatusEnum.CHECKED.getValue());
        DynamicObject[] noCheckedProBudgets = BusinessDataServiceHelper.load("pmas_budget", "id",
                new QFilter[]{proFilter, typeFilter, statusFilter});
        if (noCheckedProBudgets != null && noCheckedProBudgets.length > 0) {
            if (!OperationStatus.EDIT.equals(operationStatus)
                    || !StringUtils.equals(getPageCache().get("defaultProjectid"), projectObj.getString("id"))) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("项目“%1$s”存在未审核的预算数据，请重新选择。",
                                "BudgetBillPlugin_60", "pmgt-pmas-formplugin", new Object[0]), projectObj.getString(NAME)));
            } else {
                // 编辑状态下切换回默认带出的项目时直接返回
                String defaultProjectid = getPageCache().get("defaultProjectid");
                if (StringUtils.equals(defaultProjectid, projectObj.getString("id"))) {
                    return;
                }
            }
        }
    }

    /**
     * Fills the tree for a new bill when the stage or year changes; adjustments return at once.
     * When the project already has a valid budget of this kind, the new stage must be beyond that
     * budget's stage, and rows plus reference labels are then taken from it. Otherwise rows come
     * from a total budget or a template.
     */
    private void checkProIsFirstBudget(DynamicObject budgetStage) {
        Object value = getModel().getValue("type");
        if (ADJUST.equals(value.toString())) {
            // 调整不用执行
            return;
        }
        DynamicObject pro = (DynamicObject) getModel().getValue("project");
        // 获取最后一次保存的项目预算
        DynamicObject[] existedProBudgets = isExistBudgetCurProject(pro);
        if (existedProBudgets != null && existedProBudgets.length > 0) {
            // 项目中含有的是最大阶段、最大年度数据
            getView().setVisible(false, "fromtpl", "importexcel");
            // 否则就是含有预算数据了，需要按照最上一个预算的项目阶段+预算年度的逻辑去控制，跨年就不需要校验阶段了
            DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(existedProBudgets[0].getPkValue(), "pmas_budget");
            DynamicObject preBudgetStage = preBudget.getDynamicObject("budgetstage");
            if (preBudgetStage != null) {
                long preBudgetStageNo = preBudgetStage.getLong("seqno");
                long budgetStageBo = budgetStage.getLong("seqno");
                // Total budgets have no year, so the stage sequence must simply be higher: a
                // reference stage with seqno 2 rejects 1 and 2 and accepts 3.
                if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
                    if (budgetStageBo <= preBudgetStageNo) {
                        throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                "BudgetBillPlugin_74", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                    }
                } else {
                    Date budgetYear = (Date) getModel().getValue("year");
                    Date validDate = preBudget.getDate("year");
                    if (validDate != null && budgetYear != null) {
                        int selectYear = budgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        int validYear = validDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
                        // In the same year the stage must be strictly higher. For a later year an
                        // equal stage is allowed but a lower one is not, so reference seqno 2
                        // accepts 2 and rejects 1. An earlier year is not checked here because
                        // checkHisBudget already rejects it.
                        if (selectYear == validYear) {
                            if (budgetStageBo <= preBudgetStageNo) {
                                throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                        "BudgetBillPlugin_74", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                            }
                        } else {
                            if (selectYear > validYear) {
                                // 之前是选择完阶段填写年度，所以当后选年度大于之前，不允许后选阶段小于之前
                                if (budgetStageBo < preBudgetStageNo) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("选择的预算阶段应大于参照阶段“%1$s”。",
                                            "BudgetBillPlugin_74", "pmgt-pmas-formplugin", new Object[0]), preBudgetStage.getString("name")));
                                }
                            }
                        }
                    }
                }
                // 可能出现选择了阶段，又填写了年度，这时是同年带出同阶段，不控制阶段
                setBudgetEntryByPreStage(preBudget);
                if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
                    // Only non-total kinds pass a year, so setPreBudgetName can hide the reference
                    // amounts when the reference year differs.
                    setPreBudgetName(preBudgetStage, null);
                } else {
                    setPreBudgetName(preBudgetStage, preBudget.getDate("year"));
                }
            }
        } else {
            // 首次编制预算
            setFirstBudgetEntry(pro);
        }

    }

    /**
     * Returns at most one id of a valid budget of this kind for the project: the highest stage
     * sequence, and for non-total kinds the latest year within that stage. An empty array means no
     * valid budget exists. The project must be non-null.
     */
    private DynamicObject[] isExistBudgetCurProject(DynamicObject project) {
        QFilter proFilter = new QFilter("project",
                "=", project.getPkValue());
        QFilter typeFilter = new QFilter("sourcetype", "=",
                getBudgetSourceType());
        // Validity is filtered with the text "1" here, while other queries use true or
        // DefaultEnum.YES.
        QFilter validFilter = new QFilter("isvalid",
                "=", "1");
        DynamicObject[] existedProBudgets;
        // 取最新一条有效预算：按阶段降序，非总体预算再按年度降序
        if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
            existedProBudgets = BusinessDataServiceHelper.load("pmas_budget", "id",
                    new QFilter[]{proFilter, typeFilter, validFilter}, "budgetstage.seqno desc", 1);
        } else {
            existedProBudgets = BusinessDataServiceHelper.load("pmas_budget", "id,year",
                    new QFilter[]{proFilter, typeFilter, validFilter}, "budgetstage.seqno desc,year desc", 1);
        }
        return existedProBudgets;
    }

    /**
     * Used when the project has no valid budget of this kind. The stage comparison columns are
     * hidden and the tree cleared. Expense budgets then try to start from the project's total
     * budget, while income and total budgets start from the project-kind template.
     */
    private void setFirstBudgetEntry(DynamicObject project) {
        getView().setVisible(false, "presamount", "schangeamount", "siamount");
        getView().setVisible(false, "sichangeamount");
        getModel().deleteEntryData("treeentryentity");
        if (BudgetSourceTypeEnum.OUT.getValue().equals(getBudgetSourceType())) {
            fillEntryByTotalBudget(project);
        } else {
            fillEntryByProTemplate(project);
        }
    }

    /**
     * 从总体预算生成支出预算明细，没有总体预算时按模板生成
     */
    private void fillEntryByTotalBudget(DynamicObject projectObj) {
        if (projectObj != null) {
            QFilter qFilter = new QFilter("project",
                    "=", Long.parseLong(projectObj.getPkValue().toString()));
            qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
            QFilter statusQFilter =
                    new QFilter("isvalid",
                            "=", DefaultEnum.YES.getValue());
            DynamicObject[] totalBudgets =
                    BusinessDataServiceHelper.load("pmas_totalbudget", "id",
                            new QFilter[]{qFilter, statusQFilter});
            if (totalBudgets.length == 0) {
                statusQFilter =
                        new QFilter("billstatus",
                                "=", StatusEnum.UNCHECKED.getValue());
                totalBudgets = BusinessDataServiceHelper.load("pmas_totalbudget",
                        "id", new QFilter[]{qFilter, statusQFilter});
            }
            if (totalBudgets.length == 0) {
                statusQFilter =
                        new QFilter("billstatus",
                                "=", StatusEnum.TEMPSAVE.getValue());
                totalBudgets = BusinessDataServiceHelper.load("pmas_totalbudget",
                        "id", new QFilter[]{qFilter, statusQFilter});
            }
            if (totalBudgets.length > 0) {
                DynamicObject totalBudget =
                        BusinessDataServiceHelper.loadSingle(totalBudgets[0].getPkValue(),
                                "pmas_totalbudget");
                DynamicObjectCollection budgetEntry =
                        totalBudget.getDynamicObjectCollection("treeentryentity");
                BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(budgetEntry, false, false, getView(),
                        "treeentryentity",
                        "budgetitemname", "descriptionentry", "budgetitem");
                DynamicObjectCollection entryEntity =
                        getView().getModel().getEntryEntity("treeentryentity");
                if (entryEntity.size() > 0) {
                    for (final DynamicObject entry : entryEntity) {
                        // Rows copied from a total budget are not marked as carried from a stage
                        // or version, so they stay free to delete, upgrade and downgrade.
                        entry.set("ispres", null);
                        entry.set("isprev", null);
                    }
                }
                // The flags were set on the entry objects directly, so the cache and the grid are
                // refreshed by hand.
                getModel().updateEntryCache(entryEntity);
                getView().updateView("treeentryentity");
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                        "budgetamount", getView());
                // The header total takes the total budget's total rather than a sum of the copied
                // rows.
                BudgetEntryOperateHelper.setTotalAmount(totalBudget.getBigDecimal("totalamount"), getView(), "totalamount");
                BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "treeentryentity",
                        "totalamount");
                setBudgetEntrySumRow();
            } else {
                fillEntryByProTemplate(projectObj);
            }
        }
    }

    /**
     * Copies the reference budget's rows and reference amount into the current bill. For non-total
     * kinds, a different year starts all copied amounts and the reference total at zero, while the
     * same year carries them over. The stage change starts at zero and the comparison columns are
     * shown.
     */
    private void setBudgetEntryByPreStage(DynamicObject existedProBudget) {
        // The copy is loaded again by id, so the amounts zeroed below are changed only on this
        // in-memory copy before it fills the tree.
        DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(existedProBudget.getPkValue(), "pmas_outbudget");
        DynamicObjectCollection preEntries = preBudget.getDynamicObjectCollection("treeentryentity");
        if (BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
            getModel().setValue("presamount", preBudget.getBigDecimal("totalamount"));
            getModel().setValue("totalamount", preBudget.getBigDecimal("totalamount"));
        } else {
            Date preBudgetDate = preBudget.getDate("year");
            Date budgetDate = (Date) getModel().getValue("year");
            // Both dates are reduced to calendar years in the system time zone. The bill's year is
            // expected to be set here, as the year and stage paths require it before reaching this
            // call.
            int selectYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            if (selectYear != preYear) {
                getModel().setValue("presamount", BigDecimal.ZERO);
                getModel().setValue("totalamount", BigDecimal.ZERO);
                if (preEntries.size() > 0) {
                    preEntries.forEach(preEntry -> {
                        preEntry.set("budgetamount", BigDecimal.ZERO);
                        preEntry.set("siamount", BigDecimal.ZERO);
                    });
                }
            } else {
                getModel().setValue("presamount", preBudget.getBigDecimal("totalamount"));
                getModel().setValue("totalamount", preBudget.getBigDecimal("totalamount"));
            }
        }
        getModel().setValue("schangeamount", BigDecimal.ZERO);
        getView().setVisible(Boolean.TRUE, "presamount", "schangeamount", "siamount");
        getView().setVisible(Boolean.TRUE, "sichangeamount");
        // The tree is emptied before the copied rows are inserted, so only the reference rows
        // remain.
        getModel().deleteEntryData("treeentryentity");
        BudgetEntryOperateHelper.fillTreeEntryByEntryEntity(preEntries, false, false,
                getView(), "treeentryentity",
                "budgetitemname", "descriptionentry", "budgetitem");
    }

    /**
     * Labels the reference column and the presamount field with the reference stage name. When a
     * reference year is given and differs from the bill's year, presamount and siamount are hidden
     * instead and the labels stay as they were. A null stage falls back to a generic label.
     */
    private void setPreBudgetName(DynamicObject preBud, Date preBudgetYear) {
        // 上阶段和本阶段年度不一致时，隐藏上阶段金额
        if (preBudgetYear != null && preBud != null) {
            Date budgetDate = (Date) getModel().getValue("year");
            int selectYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            int preYear = preBudgetYear.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
            if (selectYear != preYear) {
                // 设置不可见
                getView().setVisible(false, "presamount");
                getView().setVisible(false, "siamount");
                return;
            }
        }

        String budgetStageName = ResManager.loadKDString("参照", "BudgetBillPlugin_9", "pmgt-pmas-formplugin", new Object[0]);
        if (preBud != null) {
            budgetStageName = preBud.getString("name");
        }
        // The grid column renamed is whichever field edit sits second in the grid, so reordering
        // the grid's columns changes which header gets the label.
        AmountEdit presAmount = (AmountEdit) this.getControl("presamount");
        TreeEntryGrid treeGrid = this.getControl("treeentryentity");
        List<FieldEdit> fieldEdits = treeGrid.getFieldEdits();
        // The label is set only for the zh_CN locale of the LocaleString.
        LocaleString stageName = new LocaleString("zh_CN",
                String.format(ResManager.loadKDString("%1$s阶段金额", "BudgetBillPlugin_63",
                        "pmgt-pmas-formplugin", new Object[0]), budgetStageName));
        treeGrid.setColumnProperty(fieldEdits.get(1).getFieldKey(), "header", stageName);
        LocaleString stageName1 = new LocaleString("zh_CN",
                String.format(ResManager.loadKDString("%1$s阶段总金额", "BudgetBillPlugin_64",
                        "pmgt-pmas-formplugin", new Object[0]), budgetStageName));
        presAmount.setCaption(stageName1);
    }

    /**
     * Returns the indexes of selected rows carried from the previous version (adjustments, isprev)
     * or from the previous stage (new bills, ispres). A missing flag counts as false, and indexes
     * keep the order of the selection.
     */
    private List<Integer> isPresOrIsPrev(int[] selectRows) {
        Object value = getModel().getValue("type");
        boolean isAdjust = false;
        if (ADJUST.equals(value)) {
            isAdjust = true;
        }
        List<Integer> presPrevIndexs = new ArrayList<>();
        for (int i = 0; i < selectRows.length; i++) {
            Boolean isPres = (Boolean) getModel().getValue("ispres", selectRows[i]);
            Boolean isPrev = (Boolean) getModel().getValue("isprev", selectRows[i]);
            if (isPres == null) {
                isPres = Boolean.FALSE;
            }
            if (isPrev == null) {
                isPrev = Boolean.FALSE;
            }
            if (isAdjust) {
                if (isPrev) {
                    presPrevIndexs.add(selectRows[i]);
                }
            } else {
                if (isPres) {
                    presPrevIndexs.add(selectRows[i]);
                }
            }
        }
        return presPrevIndexs;
    }

    /**
     * Picks the phrase used in the blocking messages: previous stage for new bills, previous
     * version for adjustments.
     */
    private String getIsPrevOrIsPrevTip() {
        String tip =
                ResManager.loadKDString("上个阶段", "BudgetBillPlugin_12", "pmgt-pmas-formplugin", new Object[0]);
        Object value = getModel().getValue("type");
        if (ADJUST.equals(value.toString())) {
            tip =
                    ResManager.loadKDString("上个版本", "BudgetBillPlugin_13", "pmgt-pmas-formplugin", new Object[0]);
        }
        return tip;
    }


    /**
     * Runs checks before grid and bill operations and performs some of them directly. Cancelling
     * args stops the platform's own handling. Entry-adding and import operations need a project,
     * and the carried-over rows in the selection are worked out once and passed to the delete,
     * upgrade and downgrade checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        Object sourceType = getModel().getValue("sourcetype");
        Object number = getModel().getValue("billno");
        Object templateName = getModel().getValue(NAME);
        String name = "";
        if (templateName != null) {
            name = templateName.toString();
        }

        DynamicObject project = (DynamicObject) getModel().getValue("project");
        // Importing or adding rows without a project is cancelled, since templates, control
        // settings and approval amounts all depend on it.
        if (project == null && (StringUtils.equals(operateKey, IMPORTFROMTPL)
                || StringUtils.equals(operateKey, IMPORTEXCEL)
                || StringUtils.equals(operateKey, ADDBUDGET)
                || StringUtils.equals(operateKey, ADDROW))) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择项目。", "BudgetBillPlugin_31", "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        List<Integer> presOrIsPrevIndex = isPresOrIsPrev(selectRows);
        switch (operateKey) {
            case SAVE:
                beforeDoSave(args, number);
                break;
            case "submit":
                beforeDoSubmit(args);
                break;
            // Adds a top-level row through the helper and then recomputes whether the header total
            // is editable.
            case ADDROW:
                BudgetEntryOperateHelper.addRow(getView(), "treeentryentity",
                        "budgetamount", true, ADDROW);
                BudgetEntryOperateHelper.setTotalAmountEnable(getView(),
                        "treeentryentity", "totalamount");
                break;
            case ADDSUBORDINATE:
                addRow(selectRows);
                break;
            case DELETEROW:
                deleteRow(args,selectRows,presOrIsPrevIndex);
                break;
            case ADDBUDGET:
                // Adding budget items under several selected rows asks first, and the ADDBUDGET
                // confirm path then opens the picker.
                if (selectRows.length > 1) {
                    getView().showConfirm(ResManager.loadKDString("将同时为多个预算项添加子级，请确认是否继续？",
                            "BudgetBillPlugin_20", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("addbudget", this));
                } else {
                    importBudgetItem();
                }
                break;
            case MOVEENTRYUP:
                // Moving supports one row only. Multi-selection is cancelled, and afterDoOperation
                // refreshes editability after a single move.
                if (selectRows.length > 1) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("上移操作仅支持单选。",
                                    "BudgetBillPlugin_75", "pmgt-pmas-formplugin",
                                    new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case MOVEENTRYDOWN:
                if (selectRows.length > 1) {
                    getView()
                            .showTipNotification(ResManager.loadKDString("下移操作仅支持单选。",
                                    "BudgetBillPlugin_76", "pmgt-pmas-formplugin",
                                    new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case IMPORTEXCEL:
                // The sheet is named after the bill, or a default text when the name is blank, and
                // the helper opens the import with the shared header titles.
                String tplSheetName = name;
                if ("".equals(name.trim())) {
                    tplSheetName =
                            ResManager.loadKDString("预算导入模板", "BudgetBillPlugin_26",
                                    "pmgt-pmas-formplugin", new Object[0]);
                }
                BudgetEntryOperateHelper.importExcel(this, tplSheetName, header, "importexcel");

                break;
            case EXPORTEXCEL:
                String sheetName = name;
                if ("".equals(name.trim())) {
                    sheetName =
                            ResManager.loadKDString("预算", "BudgetBillPlugin_27", "pmgt-pmas-formplugin", new Object[0]);
                }
                // The export writes these entry fields in the bill's currency, using the shared
                // header titles.
                columnKeys = new String[]{
                        "budgetitemname", "budgetamount", "budgetitem",
                        "descriptionentry"
                };
                BudgetExportParam budgetExportParam = new BudgetExportParam(getView(), "treeentryentity",
                        "budgetitemname", false);
                budgetExportParam.setCurrency((DynamicObject) getModel().getValue("currency"));
                BudgetEntryOperateHelper.exportExcel(budgetExportParam, sheetName, columnKeys, header);

                break;
            case UPGRADE:
                // Rows carried from the previous stage or version cannot change level. Their
                // 1-based numbers are listed in the message, so selected indexes 0 and 3 show as
                // "1,4".
                if (!presOrIsPrevIndex.isEmpty()) {
                    String indexs =
                            presOrIsPrevIndex.stream().map(i -> String.valueOf(i + 1))
                                    .collect(Collectors.joining(","));
                    String tip = String.format(
                            ResManager.loadKDString("第%1$s行明细来自“%2$s”，不允许升级降级。",
                                    "BudgetBillPlugin_77", "pmgt-pmas-formplugin", new Object[0]),
                            indexs, getIsPrevOrIsPrevTip());
                    getView().showTipNotification(tip);
                    args.setCancel(true);
                    return;
                } else {
                    if (selectRows.length > 0) {
                        DynamicObjectCollection treeEntryEntity =
                                getModel().getEntryEntity("treeentryentity");
                        for (int i = 0; i < selectRows.length; i++) {
                            int selectRowIndex = selectRows[i];
                            DynamicObject selectDyn =
                                    treeEntryEntity.get(selectRowIndex);
                            // A row whose budget item already has records in the performentry
                            // collection of pmas_projectbudgetperform counts as used and cannot be
                            // upgraded.
                            DynamicObject budgetItem = selectDyn.getDynamicObject("projectbudgetitem");
                            if (budgetItem != null) {
                                budgetItem = BusinessDataServiceHelper.loadSingle(
                                        Long.parseLong(budgetItem.getPkValue().toString()),
                                        "pmas_projectbudgetperform");
                                DynamicObjectCollection performEntry =
                                        budgetItem.getDynamicObjectCollection("performentry");
                                if (performEntry != null && performEntry.size() > 0) {
                                    String tip = String.format(
                                            ResManager.loadKDString("第%1$s行预算项已被使用，不允许升级。",
                                                    "BudgetBillPlugin_78",
                                                    "pmgt-pmas-formplugin", new Object[0]),
                                            selectRowIndex + 1);
                                    getView().showTipNotification(tip);
                                    args.setCancel(true);
                                    return;
                                }
                            }
                        }

                    }
                }
                BudgetEntryOperateHelper.upgrade(getView(), "treeentryentity", "budgetitem", "budgetitemname", "budgetamount",
                        "totalamount", "descriptionentry", true);
                break;
            case DOWNGRADE:
                if (!presOrIsPrevIndex.isEmpty()) {
                    String indexs =
                            presOrIsPrevIndex.stream().map(i -> String.valueOf(i + 1))
                                    .collect(Collectors.joining(","));
                    String tip = String.format(
                            ResManager.loadKDString("第%1$s行明细来自“%2$s”，不允许升级降级。",
                                    "BudgetBillPlugin_77", "pmgt-pmas-formplugin", new Object[0]),
                            indexs, getIsPrevOrIsPrevTip());
                    getView().showTipNotification(tip);
                    args.setCancel(true);
                    return;
                } else {
                    // Downgrading makes the row a child of its nearest earlier sibling, so
                    // checkParent first rejects a sibling whose budget item is already used.
                    String errorTip = checkParent(getView());
                    if (StringUtils.isNotBlank(errorTip)) {
                        getView().showTipNotification(errorTip);
                        args.setCancel(true);
                        return;
                    }
                }
                BudgetEntryOperateHelper.downgrade(getView(), "treeentryentity", "budgetitem", "budgetitemname", "budgetamount",
                        "totalamount", "descriptionentry", true);
                break;
            case IMPORTFROMTPL:
                int rowCount = getModel().getEntryRowCount("treeentryentity");
                // When rows exist, importing a template needs a Yes in the confirm dialog first.
                // Otherwise the template picker opens directly.
                if (rowCount > 0) {
                    getView().showConfirm(ResManager.loadKDString("引入模板将覆盖当前预算明细内容，是否继续？",
                                    "BudgetBillPlugin_79", "pmgt-pmas-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("importfromtpl", this));
                } else {
                    BudgetEntryOperateHelper.importTemplate(this, sourceType, "importfromtpl");
                }
                break;
            default:
        }
    }

    /**
     * 检查降级后的上级预算项是否已被使用，返回错误提示，无错误时为空串
     */
    private String checkParent(IFormView formView) {
        String errorTip = "";
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) formView.getControl("treeentryentity");
        int[] index = treeEntryGrid.getSelectRows();
        if (index.length != 1) {
            errorTip = ResManager.loadKDString("请选择一行数据。", "BudgetBillPlugin_51", "pmgt-pmas-formplugin", new Object[0]);
            return errorTip;
        }
        int selectIndex = formView.getModel().getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectRow = formView.getModel().getEntryRowEntity("treeentryentity", selectIndex);
        final DynamicObject brother = getBrother(selectRow, formView.getModel().getEntryEntity("treeentryentity"));
        // With no earlier sibling the id "0" is searched for. If no row has that id, no parent is
        // checked and no error is returned.
        String parentId = brother != null ? brother.getString("id") : "0";
        final DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("treeentryentity");
        final Optional<DynamicObject> findFirst = entryEntity.stream().filter(entity -> entity.getPkValue().toString().equals(parentId)).findFirst();
        if (findFirst.isPresent()) {
            DynamicObject parent = findFirst.get();
            DynamicObject budgetItem = parent.getDynamicObject("projectbudgetitem");
            if (budgetItem != null) {
                budgetItem = BusinessDataServiceHelper.loadSingle(
                        Long.parseLong(budgetItem.getPkValue().toString()),
                        "pmas_projectbudgetperform");
                DynamicObjectCollection performEntry =
                        budgetItem.getDynamicObjectCollection("performentry");
                if (performEntry != null && performEntry.size() > 0) {
                    errorTip = ResManager.loadKDString("该预算项无法添加为已使用预算项的下级。", "BudgetBillPlugin_80", "pmgt-pmas-formplugin", new Object[0]);
                }
            }
        }
        return errorTip;
    }

    /**
     * Walks back from the row just above the current node to find the nearest row with the same
     * parent id. Because seq is 1-based, seq 4 starts at index 2. The collection order is expected
     * to follow seq.
     */
    public static DynamicObject getBrother(DynamicObject currentNode, DynamicObjectCollection collection) {
        DynamicObject brother = null;
        for (int i = currentNode.getInt("seq") - 2; i >= 0; i--) {
            // 向前查找与当前节点上级相同的最近一个兄弟节点
            if (StringUtils.equals(currentNode.getString("pid"), collection.get(i).getString("pid"))) {
                brother = collection.get(i);
                break;
            }
        }
        return brother;
    }

    /**
     * Deletes the selected rows unless some were carried over. When every selected row is carried
     * over, only a tip appears. When some are, a confirm lists them and asks whether to delete the
     * rest under DELETEROWCALLBACKID. Both cases cancel the operation.
     */
    private void deleteRow(BeforeDoOperationEventArgs args, int[] selectRows, List<Integer> presOrIsPrevIndex) {
        if (selectRows.length > 0 && presOrIsPrevIndex.size() > 0) {
            if (presOrIsPrevIndex.size() == selectRows.length) {
                getView().showTipNotification(String.format(
                        ResManager.loadKDString("选中的行均为%1$s带入的明细，不可删除，请将金额设为0。",
                                "BudgetBillPlugin_81", "pmgt-pmas-formplugin",
                                new Object[0]),
                        getIsPrevOrIsPrevTip()));
            } else {
                String indexs =
                        presOrIsPrevIndex.stream().map(i -> String.valueOf(i + 1))
                                .collect(Collectors.joining(","));
                String tip = String.format(
                        ResManager.loadKDString("第%1$s行明细来自“%2$s”，不可删除，请将金额设为0。系统将删除其他明细，是否继续？",
                                "BudgetBillPlugin_82", "pmgt-pmas-formplugin", new Object[0]),
                        indexs, getIsPrevOrIsPrevTip());
                ConfirmCallBackListener delectCallback =
                        new ConfirmCallBackListener("deleterowcallbackid", this);
                getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                        delectCallback);
            }
            args.setCancel(true);
            return;
        } else {
            // No carried-over rows are selected, so deletion goes straight to the helper with the
            // DELETEROW key.
            BudgetEntryOperateHelper.deleteRow(this, "treeentryentity", "budgetamount", "totalamount",
                    DELETEROW, true);
        }
    }

    /**
     * Adds a child row. With exactly one selected row whose budget item is already used, a
     * business exception stops the addition. Other selections go straight to the helper.
     */
    private void addRow(int[] selectRows) {
        int selectRowIndex;
        DynamicObject budgetItem;
        if (selectRows.length == 1) {
            selectRowIndex = selectRows[0];
            DynamicObjectCollection treeEntryEntity =
                    getModel().getEntryEntity("treeentryentity");
            DynamicObject entry =
                    treeEntryEntity.get(selectRowIndex);
            budgetItem = entry.getDynamicObject("projectbudgetitem");
            if (budgetItem != null) {
                budgetItem = BusinessDataServiceHelper.loadSingle(
                        Long.parseLong(budgetItem.getPkValue().toString()),
                        "pmas_projectbudgetperform");
                DynamicObjectCollection performEntry =
                        budgetItem.getDynamicObjectCollection("performentry");
                if (performEntry != null && performEntry.size() > 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("该预算项已被使用，无法添加下级预算项。",
                                    "BudgetBillPlugin_83",
                                    "pmgt-pmas-formplugin", new Object[0]));
                }
            }
        }
        BudgetEntryOperateHelper.addRow(getView(), "treeentryentity", "budgetamount",
                true, "addsubordinate");
        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "treeentryentity", "totalamount");
    }

    /**
     * Submission needs a stage and a version that no other bill of this project, year, stage and
     * kind uses. Either failure shows a tip and cancels.
     */
    private void beforeDoSubmit(BeforeDoOperationEventArgs args) {
        Object budgetStage = getModel().getValue("budgetstage");
        if (budgetStage == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择“预算阶段”。",
                    "BudgetBillPlugin_55", "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        BigDecimal version1 = (BigDecimal) getModel().getValue("version");
        if (isProjectAndVersionRepeat(version1)) {
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("当前项目已存在%1$s版本的单据。",
                            "BudgetBillPlugin_84", "pmgt-pmas-formplugin", new Object[0]), version1.setScale(1).toString()));
            args.setCancel(true);
            return;
        }
    }

    /**
     * Save needs a bill number and a stage, and it rejects a version already used by another bill
     * of the same project, year, stage and kind.
     */
    private void beforeDoSave(BeforeDoOperationEventArgs args, Object number) {
        if (number == null || "".equals(number.toString().trim())) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请填写“单据编号”。",
                            "BudgetBillPlugin_33", "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        } else {
            Object budgetStage = getModel().getValue("budgetstage");
            if (budgetStage == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择“预算阶段”。",
                        "BudgetBillPlugin_55", "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            BigDecimal version = (BigDecimal) getModel().getValue("version");
            if (isProjectAndVersionRepeat(version)) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("保存失败。当前项目已存在%1$s版本的单据。",
                                "BudgetBillPlugin_85", "pmgt-pmas-formplugin", new Object[0]), version.setScale(1).toString()));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 当前行的数据是否来自于上阶段或者上版本（本行不是时按上级逐级查找）
     *
     * @param selectRowIndex 当前行的位置
     * @return -1-均不来自 0-来自于上阶段 1-来自于上版本 2-同时来自于上版本和上阶段
     */
    private int isCurrentRowFromPre(int selectRowIndex) {
        int isFromPre = NOTPREVANDPRES;
        // Boolean.TRUE.equals turns a null flag into false.
        Boolean isPrev = Boolean.TRUE.equals(getModel().getValue("isprev", selectRowIndex));
        Boolean isPres = Boolean.TRUE.equals(getModel().getValue("ispres", selectRowIndex));
        if (isPrev) {
            isFromPre = isFromPre + 2;
        }
        if (isPres) {
            isFromPre++;
        }
        if ((!isPres) && (!isPrev)) {
            String pid =
                    getModel().getEntryRowEntity("treeentryentity",
                            selectRowIndex).getString("pid");
            while (true) {
                if ("0".equals(pid) || pid == null) {
                    return isFromPre;
                }
                DynamicObject entry = getEntryById(pid);
                if (entry != null) {
                    isPres = entry.getBoolean("ispres");
                }
                if (entry != null) {
                    isPrev = entry.getBoolean("isprev");
                }
                if (isPrev) {
                    isFromPre = isFromPre + 2;
                }
                if (isPres) {
                    isFromPre++;
                }
                if (isPrev || isPres) {
                    return isFromPre;
                }
                if (entry != null) {
                    pid = entry.getString("pid");
                }
            }
        }
        return isFromPre;
    }

    /**
     * Finds an entry row by its id as a string, or returns null for a null id or no match. It
     * scans linearly on each call.
     */
    private DynamicObject getEntryById(String id) {
        DynamicObject parent = null;
        if (id == null) {
            return parent;
        }
        DynamicObjectCollection entries =
                getModel().getEntryEntity("treeentryentity");
        for (DynamicObject ob : entries) {
            if (id.equals(ob.getString("id"))) {
                parent = ob;
                break;
            }
        }
        return parent;
    }

    /**
     * After a move, amount editability is refreshed. After adding a row, the footer is rebuilt
     * from the rows themselves. Only top-level rows (pid "0") are summed so children are not
     * counted twice: roots of 100 and 40 give 140 even if the first has a child of 60. Adjustments
     * also sum the previous-version amount and change columns.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case MOVEENTRYUP:
            case MOVEENTRYDOWN:
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                        "budgetamount", getView());
                break;
            case ADDROW:
            case ADDSUBORDINATE:
                BigDecimal totalAmount = BigDecimal.ZERO;
                BigDecimal viAmount = BigDecimal.ZERO;
                BigDecimal vitaAmount = BigDecimal.ZERO;
                DynamicObjectCollection entryEntity =
                        getModel().getEntryEntity("treeentryentity");
                Map<String, String> floatButTomData = new HashMap<>(16);
                Object value = getModel().getValue("type");
                DynamicObject currency = (DynamicObject) getModel().getValue("currency");
                for (DynamicObject entry : entryEntity) {
                    String parentId = entry.getString("pid");
                    if (StringUtils.equals("0", parentId)) {
                        totalAmount = totalAmount.add(entry.getBigDecimal("budgetamount"));
                        if (ADJUST.equals(value.toString())) {
                            viAmount = viAmount.add(entry.getBigDecimal("viamount"));
                            vitaAmount = vitaAmount.add(entry.getBigDecimal("vichangeamount"));
                        }
                    }
                }
                // Amounts are formatted in the bill's currency before they are placed in the
                // grid's floating footer.
                floatButTomData.put("budgetamount", CurrencyFormatUtil.getAfterFormatString(currency, totalAmount));
                if (ADJUST.equals(value.toString())) {
                    floatButTomData.put("viamount", CurrencyFormatUtil.getAfterFormatString(currency, viAmount));
                    floatButTomData.put("vichangeamount", CurrencyFormatUtil.getAfterFormatString(currency, vitaAmount));
                }
                EntryGrid grid = (EntryGrid) this.getView().getControl("treeentryentity");
                grid.setFloatButtomData(floatButTomData);
                break;
            default:
        }
    }

    /**
     * Registers the F7 pre-select listener on stage, project and budget item. It also replaces the
     * default detail view of the project field with the project detail form from ProjectHelper.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit budgetStage = (BasedataEdit) this.getControl("budgetstage");
        budgetStage.addBeforeF7SelectListener(this);
        BasedataEdit parentPro = (BasedataEdit) this.getControl("project");
        parentPro.addBeforeF7SelectListener(this);
        parentPro.addBeforeF7ViewDetailListener((final BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) -> {
            // 取消默认详情，改为显示项目详情
            beforeF7ViewDetailEvent.setCancel(true);
            getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
        BasedataEdit budgetitem =
                (BasedataEdit) this.getControl("budgetitem");
        budgetitem.addBeforeF7SelectListener(this);
    }

    /**
     * Handles the answers to every confirm dialog this plugin opens, keyed by callback id. Project
     * and stage choices use the ids cached by propertyChanged. Yes loads the new record and
     * applies it, and any other answer quietly puts the old value back and refreshes that field.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case IMPORTFROMTPL:
                if (MessageBoxResult.Yes.equals(result)) {
                    Object sourceType = getModel().getValue("sourcetype");
                    BudgetEntryOperateHelper.importTemplate(this, sourceType, "importfromtpl");
                }
                break;
            case DELETEROW:
                deleteRowConfirm(result);
                break;
            // The selection is read again when the answer comes. Carried-over rows are removed
            // from it, the grid is re-selected to the remaining rows only, and the helper then
            // deletes the current selection.
            case DELETEROWCALLBACKID:
                if (MessageBoxResult.Yes.equals(result)) {
                    final TreeEntryGrid treeEntryGrid =
                            (TreeEntryGrid) getControl("treeentryentity");
                    final int[] selectRows = treeEntryGrid.getSelectRows();
                    final List<Integer> presOrIsPrev = isPresOrIsPrev(selectRows);
                    final ArrayList<Integer> deletes = new ArrayList<>();
                    for (int i = 0; i < selectRows.length; i++) {
                        if (!presOrIsPrev.contains(selectRows[i])) {
                            deletes.add(selectRows[i]);
                        }
                    }
                    if (deletes.size() < 1) {
                        return;
                    }
                    final int[] dels = deletes.stream().mapToInt(Integer::valueOf).toArray();
                    // Clearing the entry state before selecting makes the helper see only the
                    // filtered rows.
                    treeEntryGrid.clearEntryState();
                    treeEntryGrid.selectRows(dels, 0);
                    BudgetEntryOperateHelper.deleteRow(this, "treeentryentity", "budgetamount", "totalamount",
                            DELETEROW, true);
                }
                break;
            case ADDBUDGET:
                if (MessageBoxResult.Yes.equals(result)) {
                    importBudgetItem();
                }
                break;
            case "project":

                final String newProject = getPageCache().get("newproject");
                final String oldProject = getPageCache().get("oldproject");
                if (MessageBoxResult.Yes.equals(result)) {
                    // The confirm stored only the new project's id, so it is reloaded from
                    // bd_project before changeProject applies it.
                    DynamicObject project = StringUtils.isBlank(newProject) ? null : BusinessDataServiceHelper.loadSingle(newProject, "bd_project");
                    changeProject(project);
                } else {
                    // Declining restores the old project inside beginInit/endInit, so the project
                    // handler does not fire again and prompt a second time.
                    getModel().beginInit();
                    DynamicObject project = StringUtils.isBlank(oldProject) ? null : BusinessDataServiceHelper.loadSingle(oldProject, "bd_project");
                    getModel().setValue("project", project);
                    getModel().endInit();
                    getView().updateView("project");
                }
                break;
            case "budgetstage":
                final String oldStage = getPageCache().get("oldstage");
                final String newStage = getPageCache().get("newstage");
                if (MessageBoxResult.Yes.equals(result)) {
                    // Stages are reloaded from pmbs_budgetstage by the cached id, and a blank id
                    // means no stage.
                    DynamicObject stage = StringUtils.isBlank(newStage) ? null : BusinessDataServiceHelper.loadSingle(newStage, "pmbs_budgetstage");
                    changeBudgetStage(stage);
                } else {
                    getModel().beginInit();
                    DynamicObject stage = StringUtils.isBlank(oldStage) ? null : BusinessDataServiceHelper.loadSingle(oldStage, "pmbs_budgetstage");
                    getModel().setValue("budgetstage", stage);
                    getModel().endInit();
                    getView().updateView("budgetstage");
                }
                break;
            default:
                break;
        }
    }

    /**
     * On Yes, deletes each selected row and all of its descendants. The parents of the selected
     * rows are collected before the deletion, because the rows they are read from are gone
     * afterwards. The parents' amounts, amount editability and the header total are then
     * recomputed.
     */
    private void deleteRowConfirm(MessageBoxResult result) {
        if (MessageBoxResult.Yes.equals(result)) {
            TreeEntryGrid treeEntryGrid =
                    (TreeEntryGrid) this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows,
                    getModel().getEntryEntity("treeentryentity"));
            IDataModel model = getModel();
            int i = 0;
            // The Set of indexes is copied into an int array in the set's iteration order for
            // deleteEntryRows.
            int[] deleteRows = new int[allChildRowIndex.size()];
            for (Integer rowIndex : allChildRowIndex) {
                deleteRows[i] = rowIndex;
                i++;
            }
            // 在删除前记录选中行的父级，便于重算汇总金额
            Set<Object> parentIdSet = BudgetEntryOperateHelper.getSelectRowParents(getView().getModel(),
                    selectRows, "treeentryentity");
            ((IEntryOperate) model).deleteEntryRows("treeentryentity", deleteRows);
            // The cache is refreshed after the deletion so the parent recalculation reads the
            // shortened entry.
            getModel().updateCache();
            BudgetEntryOperateHelper.resetParentAmountValue(getView().getModel(),
                    parentIdSet, "treeentryentity", "budgetamount");
            BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                    "budgetamount", getView());
            BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(getView(),
                    "treeentryentity", "budgetamount");
            BudgetEntryOperateHelper.setTotalAmount(totalAmount, getView(), "totalamount");
            BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "treeentryentity",
                    "totalamount");
        }
    }

    /**
     * Routes picker and upload closes by action id. After an Excel import the footer is also
     * refreshed.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case IMPORTBUDGETITEM:
                importBudgetItemCloseCallBack(e);
                break;
            case IMPORTFROMTPL:
                importFromTplCloseCallBack(e);
                break;
            case IMPORTEXCEL:
                importExcelCloseCallBack(e);
                setBudgetEntrySumRow();
                break;
            default:
        }

    }

    /**
     * Fills the grid footer from header fields, not from the rows: budgetamount shows totalamount,
     * vichangeamount shows vchangeamount, viamount shows prevamount and siamount shows presamount.
     * The values are read from the data entity directly and formatted in the bill's currency.
     */
    protected void setBudgetEntrySumRow() {
        EntryGrid budgetOutEntry = (EntryGrid) this.getControl("treeentryentity");
        BigDecimal totalAmount =
                getModel().getDataEntity().getBigDecimal("totalamount");
        BigDecimal vChangeAmount =
                getModel().getDataEntity().getBigDecimal("vchangeamount");
        BigDecimal preVAmount =
                getModel().getDataEntity().getBigDecimal("prevamount");
        BigDecimal presAmount =
                getModel().getDataEntity().getBigDecimal("presamount");
        Map<String, String> floatBottomData = new HashMap<>();
        DynamicObject currency = getModel().getDataEntity().getDynamicObject("currency");

        floatBottomData.put("budgetamount", CurrencyFormatUtil.getAfterFormatString(currency, totalAmount));
        floatBottomData.put("vichangeamount", CurrencyFormatUtil.getAfterFormatString(currency, vChangeAmount));
        floatBottomData.put("viamount", CurrencyFormatUtil.getAfterFormatString(currency, preVAmount));
        floatBottomData.put("siamount", CurrencyFormatUtil.getAfterFormatString(currency, presAmount));
        budgetOutEntry.setFloatButtomData(floatBottomData);
    }

    /**
     * The upload returns a file URL, and a blank one means the dialog was closed. The first sheet
     * row must match the shared header titles before the tree is built from the file and written
     * into the entry. After that, editability and the header total are recomputed.
     */
    private void importExcelCloseCallBack(ClosedCallBackEvent e) {
        String url = (String) e.getReturnData();
        if (url == null || "".equals(url.trim())) {
            return;
        }
        List<String> title = BudgetEntryOperateHelper.getHeadByExcel(url);
        boolean flag = BudgetEntryOperateHelper.checkTitle(title, header);
        if (flag) {
            Tree tree = BudgetEntryOperateHelper.buildTreeFromExcel(url, getView(), "budget");
            if (tree != null) {
                BudgetEntryOperateHelper.fillEntryData(getView(),
                        "treeentryentity", "budgetitemname",
                        tree, "budget");
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                        "budgetamount", getView());
                BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(getView(),
                        "treeentryentity", "budgetamount");
                BudgetEntryOperateHelper.setTotalAmount(totalAmount, getView(), "totalamount");
                BudgetEntryOperateHelper.setTotalAmountEnable(getView(),
                        "treeentryentity", "totalamount");
            }

        } else {
            getView().showTipNotification(ResManager.loadKDString("请检查导入的Excel文件，确保其格式与模板一致。",
                    "BudgetBillPlugin_86", "pmgt-pmas-formplugin", new Object[0]));
        }
    }

    /**
     * Only the first selected template is used. Its items fill the tree and the header total
     * resets to zero.
     */
    private void importFromTplCloseCallBack(ClosedCallBackEvent e) {
        ListSelectedRowCollection tplRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (tplRowCollection == null || tplRowCollection.size() == 0) {
            return;
        }
        Object tplId = tplRowCollection.get(0).getPrimaryKeyValue();
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pmbs_budgettpl");
        BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, "treeentryentity", getView(), "budgetitemname",
                "descriptionentry", "budgetitem");
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", getView());
        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, getView(), "totalamount");
        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "treeentryentity", "totalamount");
    }

    /**
     * Inserts the picked budget items. The primary keys of the selected rows are recorded before
     * any insertion, because inserting shifts row indexes. Each target row is then found again by
     * id. With nothing selected, each root of the picked-item tree is added at top level.
     */
    private void importBudgetItemCloseCallBack(ClosedCallBackEvent e) {
        final TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        final int[] selectRows = treeEntryGrid.getSelectRows();
        ArrayList<Object> selectRowIds = new ArrayList<>(16);
        for (final int index : selectRows) {
            selectRowIds.add(getModel().getEntryRowEntity("treeentryentity", index).getPkValue());
        }
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (listSelectedRowCollection == null) {
            return;
        }
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        Tree budgetItemTree = BudgetEntryOperateHelper.buildBudgetItemTree(primaryKeyValues);
        if (selectRows.length == 0) {
            List<TreeNode> allRootNode = budgetItemTree.getAllRootNode();
            if (allRootNode != null) {
                for (TreeNode rootNode : budgetItemTree.getAllRootNode()) {
                    BudgetEntryOperateHelper.fillRootNode(getView(), "treeentryentity", "budgetitem",
                            "budgetitemname", "descriptionentry", rootNode);
                }
            }
        } else {
            for (Object rowId : selectRowIds) {
                int row = BudgetEntryOperateHelper.findRowIndexById(rowId, getModel().getEntryEntity("treeentryentity"));
                // A row that can no longer be found returns -1 and is skipped. Each target row is
                // expanded so the inserted children show.
                if (row != -1) {
                    BudgetEntryOperateHelper.insertBudgetItemTree(
                            getView(), "treeentryentity", "budgetitem", "budgetitemname",
                            "descriptionentry", budgetItemTree, row);
                    treeEntryGrid.expand(row);
                }
            }
        }
        BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity",
                "budgetamount", getView());
        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "treeentryentity",
                "totalamount");
    }

    /**
     * 通过模板加载预算明细
     * @param projectObj 项目
     */
    private void fillEntryByProTemplate(DynamicObject projectObj) {
        if (projectObj.getDynamicObject("group") != null) {
            Object projectKindId = projectObj.getDynamicObject("group").getPkValue();
            Object sourceType = getModel().getValue("sourcetype");
            DynamicObject tpl = BudgetEntryOperateHelper.getBudgetTemplateByKindId(sourceType, projectKindId);
            if (tpl != null) {
                BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, "treeentryentity", getView(),
                        "budgetitemname", "descriptionentry", "budgetitem");
                BudgetEntryOperateHelper.setAmountColumnEnable("treeentryentity", "budgetamount", getView());
                BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, getView(), "totalamount");
                BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "treeentryentity", "totalamount");
            }
        }
    }

    /**
     * Suggests a default stage only when the project has no valid budget of this kind yet.
     * Otherwise the stage is cleared. It is set quietly, and changeBudgetStage then loads rows or
     * clears them.
     */
    private void setDefaultBudgetStage(DynamicObject project) {
        DynamicObject[] existedProBudgets = isExistBudgetCurProject(project);
        DynamicObject defaultBudgetStage = null;
        if (existedProBudgets == null || existedProBudgets.length == 0) {
            defaultBudgetStage = getDefaultBudgetStage(project);
        }
        getModel().beginInit();
        getModel().setValue("budgetstage", defaultBudgetStage);
        getModel().endInit();
        getView().updateView("budgetstage");
        changeBudgetStage(defaultBudgetStage);
    }

    /**
     * 获取默认阶段
     * 优先获取立项信息中的第一阶段，没有则获取启用且已审核的第一个预算阶段
     */
    private DynamicObject getDefaultBudgetStage(DynamicObject project) {
        DynamicObject defualtBudgetStage = null;
        if (project != null) {
            QFilter filter = new QFilter("pro", "in", project.getPkValue());
            DynamicObject[] projectApproval = BusinessDataServiceHelper.load("pmas_pro_approval",
                    "id,budgetentry,budgetentry.budgetstages,budgetentry.budgetstages.seqno,pro,pro.id",
                    new QFilter[]{filter});
            if (projectApproval != null && projectApproval.length > 0) {
                DynamicObjectCollection entries = projectApproval[0].getDynamicObjectCollection("budgetentry");
                if (entries != null && entries.size() > 0) {
                    defualtBudgetStage = (DynamicObject) entries.get(0).get("budgetstages");
                } else {
                    QFilter filter1 = new QFilter("enable", "=", EnableEnum.Enable);
                    QFilter filter2 = new QFilter("status", "=", kd.bos.org.model.StatusEnum.Checked);
                    DynamicObject[] budgetstages = BusinessDataServiceHelper.load("pmbs_budgetstage", "id,seqno",
                            new QFilter[]{filter1, filter2}, "seqno");
                    defualtBudgetStage = budgetstages[0];
                }
            }
        }
        return defualtBudgetStage;
    }

    /**
     * Returns the stage of the checked budget of this kind for the project that has the highest
     * stage sequence below the given stage, or null. With current seqno 3 and checked budgets at 1
     * and 2, it returns the stage with seqno 2.
     */
    private DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage) {
        DynamicObject preBudgetStage = null;
        if (budgetStage == null) {
            return null;
        }
        if (project != null) {
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            QFilter typeFilter = new QFilter("sourcetype", "=", getBudgetSourceType());
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter seqnoFilter = new QFilter("budgetstage.seqno", "<", budgetStage.get("seqno"));
            DynamicObject[] query = BusinessDataServiceHelper.load("pmas_budget", "id", new QFilter[]{
                    proFilter, typeFilter, statusFilter, seqnoFilter}, "budgetstage.seqno desc", 1);
            if (query != null && query.length > 0) {
                DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(query[0].getPkValue(), "pmas_budget");
                preBudgetStage = (DynamicObject) preBudget.get("budgetstage");
            }
        }
        return preBudgetStage;
    }

    /**
     * Returns true when another budget of this kind exists for the same project and version and,
     * where set, the same year and stage. The bill itself is excluded once it has a non-zero id.
     * Without a project the answer is false.
     */
    private boolean isProjectAndVersionRepeat(BigDecimal version) {
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (project != null) {
            QFilter qFilter = new QFilter("project", "=", project.getPkValue());
            qFilter.and(new QFilter("version", "=", version));
            if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
                Date curYear = (Date) getModel().getValue("year");
                qFilter.and(new QFilter("year", "=", curYear));
            }
            DynamicObject budgetstage = (DynamicObject) getModel().getValue("budgetstage");
            if (budgetstage != null) {
                qFilter.and("budgetstage", "=", budgetstage.getPkValue());
            }
            Object pkValue = getModel().getDataEntity().getPkValue();
            if (pkValue != null && !"0".equals(pkValue.toString())) {
                qFilter.and(new QFilter("id", "!=", pkValue));
            }
            qFilter.and(new QFilter("sourcetype", "=", getBudgetSourceType()));
            return QueryServiceHelper.exists("pmas_budget", new QFilter[]{qFilter});
        }
        return false;
    }

    /**
     * Maps the form id to the source-type value that the queries filter on. Any other form id
     * gives an empty string.
     */
    private String getBudgetSourceType() {
        String type = "";
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (formId) {
            case "pmas_inbudget":
                type = BudgetSourceTypeEnum.IN.getValue();
                break;
            case "pmas_outbudget":
                type = BudgetSourceTypeEnum.OUT.getValue();
                break;
            case "pmas_totalbudget":
                type = BudgetSourceTypeEnum.TOTAL.getValue();
                break;
            default:
        }
        return type;
    }

    /**
     * Narrows the F7 lists. Stages are limited to those in the project's approval record, and the
     * pick is cancelled without a project or, for non-total kinds, without a year. Budget items
     * are limited by the project kind's control settings, using the expense list on the expense
     * form and the income list otherwise.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        switch (name) {
            case "budgetstage":
                if (project != null) {
                    final DynamicObject projectApplroval =
                            BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                                    "id,budgetentry,budgetentry.budgetstages,budgetentry.budgetstages.seqno,pro",
                                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    if (projectApplroval != null) {
                        final DynamicObjectCollection entries =
                                projectApplroval.getDynamicObjectCollection("budgetentry");
                        final Set<Object> ids = entries.stream()
                                .filter(o -> o.getDynamicObject("budgetstages") != null)
                                .map(o -> o.getDynamicObject("budgetstages").getPkValue())
                                .collect(Collectors.toSet());
                        // The stage filter is added only when an approval record exists. Without
                        // one, every stage stays selectable.
                        param.getListFilterParameter().getQFilters().add(
                                new QFilter("id", "in", ids));
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先选择项目。",
                            "BudgetBillPlugin_31", "pmgt-pmas-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                if (!BudgetSourceTypeEnum.TOTAL.getValue().equals(getBudgetSourceType())) {
                    Date budgetYear = (Date) getModel().getValue("year");
                    if (budgetYear == null) {
                        getView().showTipNotification(ResManager.loadKDString("请选择年度。", "BudgetBillPlugin_87", "pmgt-pmas-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            case "budgetitem":
                DynamicObject[] settings = null;
                if (project != null) {
                    DynamicObject projectKind = project.getDynamicObject("group");
                    if (projectKind != null) {

                        settings = BusinessDataServiceHelper.load(
                                "pmbs_prokindctrlsetting",
                                "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem",
                                new QFilter[]{new QFilter("projectkind", "=",
                                        projectKind.getPkValue())});
                    }
                }
                if (settings != null && settings.length > 0) {
                    List<Object> entryIds;
                    if (StringUtils.equals(getView().getEntityId(), "pmas_outbudget")) {
                        final DynamicObjectCollection treeentryentity =
                                settings[0].getDynamicObjectCollection("outtreeentryentity");
                        entryIds = treeentryentity.stream()
                                .map(o -> o.getDynamicObject("outbudgetitem").getPkValue())
                                .collect(Collectors.toList());
                    } else {
                        final DynamicObjectCollection treeentryentity =
                                settings[0].getDynamicObjectCollection("intreeentryentity");
                        entryIds = treeentryentity.stream()
                                .map(o -> o.getDynamicObject("inbudgetitem").getPkValue())
                                .collect(Collectors.toList());
                    }
                    // An empty id list adds no filter, so every budget item stays selectable.
                    if (entryIds.size() > 0) {
                        param.getListFilterParameter().getQFilters().add(
                                new QFilter("id", "in", entryIds));
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the budget-item list for multiple selection, with close action importbudgetitem. When
     * the project kind has control settings, the list is limited to the configured items that are
     * enabled. Without settings, all items are offered.
     */
    private void importBudgetItem() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
                "pmbs_budgetitem", true, 3, true);
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        DynamicObject[] settings = null;
        if (project != null) {
            DynamicObject projectKind = project.getDynamicObject("group");
            if (projectKind != null) {

                settings = BusinessDataServiceHelper.load(
                        "pmbs_prokindctrlsetting",
                        "outtreeentryentity.outbudgetitem,intreeentryentity.inbudgetitem",
                        new QFilter[]{new QFilter("projectkind", "=",
                                projectKind.getPkValue())});
            }
        }
        if (settings != null && settings.length > 0) {
            List<Object> entryIds;
            if (StringUtils.equals(getView().getEntityId(), "pmas_outbudget")) {
                final DynamicObjectCollection treeentryentity =
                        settings[0].getDynamicObjectCollection("outtreeentryentity");
                entryIds = treeentryentity.stream()
                        .map(o -> o.getDynamicObject("outbudgetitem").getPkValue())
                        .collect(Collectors.toList());
            } else {
                final DynamicObjectCollection treeentryentity =
                        settings[0].getDynamicObjectCollection("intreeentryentity");
                entryIds = treeentryentity.stream()
                        .map(o -> o.getDynamicObject("inbudgetitem").getPkValue())
                        .collect(Collectors.toList());
            }

            CloseCallBack closeCallBack = new CloseCallBack(
                    this, "importbudgetitem");
            listShowParameter.setCloseCallBack(closeCallBack);
            if (entryIds.size() > 0) {
                listShowParameter.getListFilterParameter().getQFilters().add(
                        new QFilter("id", "in", entryIds));
            }
            // The enable filter applies only on the settings path. The other branch shows the list
            // unfiltered.
            listShowParameter.getListFilterParameter().getQFilters().add(
                    new QFilter("enable", "=", "1"));

            this.getView().showForm(listShowParameter);
        } else {
            // 预算项设置不存在时，带出全部
            CloseCallBack closeCallBack = new CloseCallBack(this, "importbudgetitem");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }
}

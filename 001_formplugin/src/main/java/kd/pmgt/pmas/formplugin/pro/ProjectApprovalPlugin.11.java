/*
 * Reacts to operations on a project approval bill: it moves the project status, shows or hides the
 * project detail tabs, and reapplies editability and floating totals on the expenditure and income
 * budget entries. Operation handling, tab switching and closing share state through the page cache
 * ("isinit", "isInitOutBudgetEntry", "isInitInBudgetEntry") and the model flags "isapprovalstatus"
 * and "isrejectmodifystatus". The expenditure and income budget trees are filled from the project
 * kind's templates the first time each budget tab is opened on a new bill. Other helpers refresh
 * the consideration indexes from the cached kind control setting, fill team organisations, resolve
 * the report organisation, filter budget item pickers, open attachment templates and handle
 * imported rows.
 */
package kd.pmgt.pmas.formplugin.pro;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;

/**
 * The form plugin that also serves as the click, F7-selection, upload, tab-select and hyperlink
 * listener for the bill.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
        UploadListener, TabSelectListener, HyperLinkClickListener {

    /**
     * Dispatches on the key of the operation that just ran. Most branches act only when the
     * operation result is non-null and successful, so a failed submit or audit leaves status and
     * layout as they were.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The base handler runs first, so its post-operation work is done before the status and
        // layout changes below.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            // The expenditure and income move branches differ only in entry and field keys, so
            // keep the two in step when changing either.
            case "moveentryup_budget_out":
            case "moveentrydown_budget_out":
                //上移 下移时，重设字段可编辑 + 设置悬浮数据
                BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", getView());
                //总金额字段可编辑
                BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount", getView());
                setFloatButTomData("budgetout");
                break;
            case "moveentryup_budget_in":
            case "moveentrydown_budget_in":
                //上移 下移时，重设字段可编辑 + 设置悬浮数据
                BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", getView());
                //总金额字段可编辑
                BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount", getView());
                setFloatButTomData("budgetin");
                break;
            // Submit and unsubmit mirror each other: submit disables the dynamic field container
            // and redraws the index entry, while unsubmit shows the detail tabs again and
            // re-enables the container.
            case "submit":
                if (operationResult != null && operationResult.isSuccess()) {
                    getPageCache().put("isinit", "false");
                    updateDynamicEnable();
                    this.getView().setEnable(false, "dynamicfieldoutcontainer");
                    getView().updateView("indexentry");
                }
                break;
            case "unsubmit":
                if (operationResult != null && operationResult.isSuccess()) {
                    getPageCache().put("isinit", "false");
                    //撤销提交后重新显示tab页
                    setProjectDetailTabApVisible(true);
                    updateDynamicEnable();
                    this.getView().setEnable(true, "dynamicfieldoutcontainer");
                }
                break;
            case "audit":
                if (operationResult != null && operationResult.isSuccess()) {
                    getPageCache().put("isinit", "false");
                    // Loads only the id of the project status whose number is APPROVAL_SUCC and
                    // writes the first match into prostatus. Unaudit does the same with
                    // APPROVAL_IN, and audit refusal does it with APPROVAL_FAIL.
                    DynamicObject[] proStatuses = BusinessDataServiceHelper.load("bd_projectstatus", "id", new QFilter[]{
                            new QFilter("number", "=", ProjectStatusEnum.APPROVAL_SUCC.getValue())});
                    DynamicObject appSucStatus = proStatuses[0];
                    getModel().setValue("prostatus", appSucStatus);
                    //审批通过后隐藏
                    setProjectDetailTabApVisible(false);
                    updateDynamicEnable();
                }
                break;
            case "unaudit":
                if (operationResult != null && operationResult.isSuccess()) {
                    getPageCache().put("isinit", "false");
                    DynamicObject[] proStatusesUnaudit = BusinessDataServiceHelper.load("bd_projectstatus", "id", new QFilter[]{
                            new QFilter("number", "=", ProjectStatusEnum.APPROVAL_IN.getValue())});
                    DynamicObject appStatusUnaudit = proStatusesUnaudit[0];
                    getModel().setValue("prostatus", appStatusUnaudit);
                    // After unaudit, the name, number and parent project fields are editable
                    // again, because the bill is back in approval.
                    this.getView().setEnable(true, "billname");
                    this.getView().setEnable(true, "billno");
                    this.getView().setEnable(true, "parentpro");
                    //反审批后重新显示
                    setProjectDetailTabApVisible(true);
                    updateDynamicEnable();
                }
                break;
            case "auditrefuse":
                if (operationResult != null && operationResult.isSuccess()) {
                    getPageCache().put("isinit", "false");
                    DynamicObject[] proStatusesRefuse = BusinessDataServiceHelper.load("bd_projectstatus", "id", new QFilter[]{
                            new QFilter("number", "=", ProjectStatusEnum.APPROVAL_FAIL.getValue())});
                    DynamicObject appStatusRefuse = proStatusesRefuse[0];
                    getModel().setValue("prostatus", appStatusRefuse);
                    updateDynamicEnable();

                }
                break;
            // When the team entry holds exactly one row after the new row is added, that row is
            // marked as the person in charge. Rows added later are left unmarked.
            case "newteamentry":
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("proappteamentity");
                if (entryEntity.size() == 1) {
                    int index = 0;
                    getModel().setValue("ischarge", true, index);
                }
                break;
            case "updateindexsetting":
                if (operationResult != null && operationResult.isSuccess()) {
                    operateUpdateIndexSetting();
                }
                break;
            case "report":
                if (operationResult != null && operationResult.isSuccess()) {
                    // The refresh and the success notice are skipped when the report audit status
                    // equals REJECT.
                    String repaudStatus = (String) getModel().getValue("repaudstatus");
                    if (!StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue())) {
                        updateDynamicEnable();
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                                "ProjectApprovalPlugin_65",
                                "pmgt-pmas-formplugin", new Object[]{}));
                    }
                }
                break;
            // Opens eb_bgavailbalance as a modal form and passes the current bill's primary key as
            // the string "pkId". This branch does not check the operation result.
            case "viewbudgetbalance":
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", "eb_bgavailbalance");
                paramMap.put("pkId", pkValue.toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            // A failed validation returns from the whole method. Otherwise the bill enters
            // approval status and the detail tabs are shown. The data-changed flag is then
            // cleared, so beforeClosed does not ask for confirmation on a form the user has not
            // yet edited, even though setValue just marked it changed.
            case "approval":
                if (!afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess()) {
                    return;
                }
                //立项前设置为审批状态
                getModel().setValue("isapprovalstatus", true);
                //调用子表显示
                setProjectDetailTabApVisible(true);
                getModel().setDataChanged(false);
                break;
            // Save is invoked while isapprovalstatus is still true, and the save branch hides its
            // message while that flag is true. The flag is then cleared, the tabs are hidden and
            // the whole view is redrawn.
            case "approvalsubmit":
                if (!afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess()) {
                    return;
                }
                //立项后调用保存
                getView().invokeOperation("save");
                getModel().setValue("isapprovalstatus", false);
                //提交后立项成功后隐藏tab页
                setProjectDetailTabApVisible(false);
                getView().updateView();
                //提交之后锁定tab页
                setProjectDetailTabApVisible(false);
                // Floating totals for both budget entries are recomputed after the full view
                // update, so they reflect the redrawn rows.
                setFloatButTomData("budgetout");
                setFloatButTomData("budgetin");
                break;
            case "save":
                if (!afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess()) {
                    return;
                }
                // While the bill is in approval status, the save result message is hidden.
                if ((boolean) getModel().getValue("isapprovalstatus")) {
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                }
                break;
            // isrejectmodifystatus ends up true exactly when the report submit failed or returned
            // no result, and tab visibility follows the same outcome.
            case "reportsubmit":
                if (operationResult != null && operationResult.isSuccess()) {
                    getModel().setValue("isrejectmodifystatus", false);
                    //提交成功后要锁住立项上报
                    setProjectDetailTabApVisible(false);
                } else {
                    getModel().setValue("isrejectmodifystatus", true);
                    setProjectDetailTabApVisible(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares the form's consideration index rows with those of the cached project kind control
     * setting, and copies the setting's rows in only when they differ. With no cached setting it
     * returns silently; a disabled setting or one with no index rows only shows a tip.
     */
    private void operateUpdateIndexSetting() {
        DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
        if (projectKindControlSetting == null){
            return;
        }
        DynamicObjectCollection indexEntries = getModel().getEntryEntity("indexentry");
        if (!projectKindControlSetting.getBoolean("enable")) {
            //如果该项目分类未启用，无法获取项目分类的考量指标！
            this.getView().showTipNotification(ResManager.loadKDString("该项目分类已被禁用，无法获取考量指标信息。",
                    "ProjectApprovalPlugin_63",
                    "pmgt-pmas-formplugin", new Object[]{}));
            return;
        }
        DynamicObjectCollection settingIndexEntries = projectKindControlSetting.getDynamicObjectCollection("indexentry");
        if (settingIndexEntries == null || settingIndexEntries.isEmpty()) {
            //该项目分类未维护“考量指标信息”，无数据更新！
            this.getView().showTipNotification(ResManager.loadKDString("该项目分类未维护“考量指标信息”，无数据更新。",
                    "ProjectApprovalPlugin_144",
                    "pmgt-pmas-formplugin", new Object[]{}));
            return;
        } else {
            //判断考量指标信息是否发生变化
            int sameCount = 0;
            for (DynamicObject indexEntry : indexEntries) {
                for (DynamicObject settingIndexEntry : settingIndexEntries) {
                    Object settingIndexNamePk = (settingIndexEntry.getDynamicObject("indexname")).getPkValue();
                    BigDecimal settingStandardIndex = settingIndexEntry.getBigDecimal("standardindex");
                    BigDecimal settingExcellentIndex = settingIndexEntry.getBigDecimal("excellentindex");
                    Object indexNamePk = (indexEntry.getDynamicObject("indexname")).getPkValue();
                    BigDecimal standardIndex = indexEntry.getBigDecimal("standardindex");
                    BigDecimal excellentIndex = indexEntry.getBigDecimal("excellentindex");
                    if (settingIndexNamePk.equals(indexNamePk)
                            && settingStandardIndex.compareTo(standardIndex) == 0
                            && settingExcellentIndex.compareTo(excellentIndex) == 0) {
                        sameCount++;
                        break;
                    }
                }
            }
            // Only the setting's row count is compared, so extra form rows alongside all matching
            // rows still count as up to date.
            if (sameCount == settingIndexEntries.size()) {
                //已是最新的考量指标信息！
                this.getView().showTipNotification(ResManager.loadKDString("已是最新考量指标信息。",
                        "ProjectApprovalPlugin_56",
                        "pmgt-pmas-formplugin", new Object[]{}));
                return;
            }
            setIndexEntryFromProjectKindControlSetting();
        }
    }



    /**
     * The status branches call this after changing status, so the form is redrawn through the
     * refresh operation.
     */
    private void updateDynamicEnable() {
        getView().invokeOperation("refresh");
    }

    /**
     * Fills a budget tree lazily: the first time the expenditure or income tab is opened on a new
     * bill, the tree is built from the template of the bill's project kind.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // fromDatabase is true for bills that have already been saved. Those keep their stored
        // budget rows and are never filled from a template here.
        boolean fromDatabase = (boolean) getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (StringUtils.equals(tabKey, "tabpageap_3")) {
            String billStatus = (String) getModel().getValue("billstatus");
            String isInitOutBudgetEntry = this.getPageCache().get("isInitOutBudgetEntry");
            // Three conditions apply: the bill is new, its status is "A", and the tab has not been
            // initialised on this page. The flag is set before the kind and template checks, so a
            // bill with no kind or no template is not retried on later tab switches, even if a
            // kind is chosen afterwards.
            if (!fromDatabase && StringUtils.equals(billStatus, "A") && !StringUtils.equals(isInitOutBudgetEntry, "true")) {
                getPageCache().put("isInitOutBudgetEntry", "true");
                DynamicObject projectKind = (DynamicObject) getModel().getValue("kind");
                if (projectKind != null) {
                    Object projectKindId = projectKind.getPkValue();
                    DynamicObject outTpl = BudgetEntryOperateHelper.
                            getBudgetTemplateByKindId(BudgetSourceTypeEnum.OUT.getValue(), projectKindId);
                    if (outTpl != null) {
                        BudgetEntryOperateHelper.
                                fillTreeEntryByTemplate(outTpl, "budgetout",
                                        this.getView(), "outitemname", "outdescription", "outitem");
                        //支出预算金额字段可编辑
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", getView());

                        //总金额字段可编辑
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount", getView());
                        // The total starts at zero after the template rows are filled. The next
                        // call makes per-row amounts and the total amount mutually exclusive for
                        // editing.
                        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, getView(), "outamount");
                        //预算金额和总金额互斥
                        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetout", "outamount");
                    }
                }
            }
        } else if (StringUtils.equals(tabKey, "tabpageap_4")) {
            String billStatus = (String) getModel().getValue("billstatus");
            String isInitInBudgetEntry = this.getPageCache().get("isInitInBudgetEntry");
            if (!fromDatabase && StringUtils.equals(billStatus, "A") && !StringUtils.equals(isInitInBudgetEntry, "true")) {
                getPageCache().put("isInitInBudgetEntry", "true");
                DynamicObject projectKind = (DynamicObject) getModel().getValue("kind");
                if (projectKind != null) {
                    Object projectKindId = projectKind.getPkValue();
                    DynamicObject inTpl = BudgetEntryOperateHelper.
                            getBudgetTemplateByKindId(BudgetSourceTypeEnum.IN.getValue(), projectKindId);
                    if (inTpl != null) {
                        BudgetEntryOperateHelper.
                                fillTreeEntryByTemplate(inTpl, "budgetin",
                                        this.getView(), "initemname", "indescription", "initem");
                        // 收入预算金额字段可编辑
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", getView());

                        //总金额字段可编辑
                        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount", getView());
                        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, getView(), "inamount");
                        //预算金额和总金额互斥
                        BudgetEntryOperateHelper.setTotalAmountEnable(getView(), "budgetin", "inamount");
                    }
                }
            }
        }
    }

    /**
     * Opens the pmbs_budgetitem list for picking items, limited to items present in the cached
     * kind control setting. The callBackId selects the out or in tree of the setting and is passed
     * to the CloseCallBack, so the close handler can tell which entry the picked items are for.
     * Nothing opens when no setting is cached.
     */
    private void importBudgetItemByKind(String callBackId, DynamicObject kind) {
        DynamicObject projectKindControlSettingCache = getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            //只允许选择项目分类控制设置中已有的预算项
            List<Object> entryIds;
            if (StringUtils.equals(callBackId, "close_callback_importbudgetitem_out")) {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("outtreeentryentity");
                entryIds = (List<Object>) treeEntryEntity.stream().map(o ->
                        o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("intreeentryentity");
                entryIds = (List<Object>) treeEntryEntity.stream().map(o ->
                        o.getDynamicObject("inbudgetitem").getPkValue()).collect(Collectors.toList());
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pmbs_budgetitem", true, 3, true);
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            listShowParameter.setCloseCallBack(closeCallBack);
            // If the setting lists no items, no id filter is added, so every enabled budget item
            // is offered.
            if (entryIds.size() > 0) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
            }
            // Only budget items whose enable value equals DefaultEnum.YES are listed, whatever the
            // id filter.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", DefaultEnum.YES.getValue()));
            getView().showForm(listShowParameter);
        }
    }
    /**
     * While the bill is in approval status and has unsaved changes, closing is cancelled and the
     * user is asked to confirm. The answer comes back under the callback id
     * "close_callback_bill_exit". In every other case the data-changed flag is cleared before
     * closing continues.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //获取页面是否修改
        boolean dataChanged = getModel().getDataChanged();
        boolean isApprovalStatus = (boolean) getModel().getValue("isapprovalstatus");
        if (isApprovalStatus && dataChanged) {
            getView().showConfirm(ResManager.loadKDString("退出时不保存任何信息，确认退出？",
                    "ProjectApprovalPlugin_145",
                    "pmgt-pmas-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("close_callback_bill_exit", this));
            e.setCancel(true);
            return;
        }
        getModel().setDataChanged(false);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only two hyperlink fields are handled: keypropconfig opens the supervision config form,
        // and attachtem opens the attachment template. Clicks on any other field do nothing.
        String fieldName = event.getFieldName();
        if (StringUtils.equals("keypropconfig", fieldName)) {
            showSpvConfigForm(false);
        } else if (StringUtils.equals("attachtem", fieldName)) {
            showAttachment();
        }
    }

    /**
     * Reads the current row of attachtypeentry and takes the first file in its attachment field.
     * The preview URL lookup serves only as an existence check for that id. When it finds an
     * entry, the full URL built from the attachment's own url is opened.
     */
    private void showAttachment() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("attachtypeentry");
        DynamicObject currentEntry = this.getModel().getEntryRowEntity("attachtypeentry", currentRowIndex);
        DynamicObjectCollection attachments = (DynamicObjectCollection) currentEntry.
                getDynamicObjectCollection("attachmentfield");
        // The batch lookup takes an array of ids, so the single attachment id goes into a
        // one-element array.
        long[] ids = new long[1];
        DynamicObject attachment = (DynamicObject) attachments.get(0);
        DynamicObject attachmentOb = (DynamicObject) attachment.getDynamicObject("fbasedataid");
        if (attachmentOb == null){
            this.getView().showTipNotification(ResManager.loadKDString("模版文件不存在。",
                    "ProjectApprovalPlugin_146",
                    "pmgt-pmas-formplugin", new Object[]{}));
            return;
        }
        // The primary key is converted through its string form to a long to fill the id array.
        ids[0] = Long.parseLong(attachmentOb.getPkValue().toString());
        Map<String, Object> batchAttPreUrl = AttachmentFieldServiceHelper.getBatchAttPreUrlByIds(ids);
        if (batchAttPreUrl != null) {
            // The batch result is keyed by the id as a string, so the same long is turned back
            // into a string for the lookup.
            Map<String, Object> attPreUrls = (Map<String, Object>) batchAttPreUrl.get(String.valueOf(ids[0]));
            if (attPreUrls != null) {
                String downloadUrl = UrlService.getAttachmentFullUrl(attachmentOb.getString("url"));
                this.getView().openUrl(downloadUrl);
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // Imported rows that already carry a work entry are left as imported. For the others, the
        // project kind is looked up by number and the supervise entry is filled from it.
        Object projectKind = e.getSourceData().get("kind");
        Object workEntry = e.getSourceData().get("workentity");
        //导入数据中已有工作分录时不处理
        if (workEntry != null) {
            return;
        }
        if (projectKind != null) {
            // The kind in the import source is a JSON object, and only its "number" is used.
            // Example: a source kind of {"number":"K01"} loads bd_projectkind rows numbered K01,
            // and the first one feeds setSuperviseEntry.
            String projectKindNumber = ((JSONObject) projectKind).getString("number");
            DynamicObject[] projectKinds = BusinessDataServiceHelper
                    .load("bd_projectkind", "id", new QFilter[]{new QFilter("number", "=", projectKindNumber)});
            if (projectKinds != null && projectKinds.length > 0) {
                setSuperviseEntry(projectKinds[0]);
            }
        }
    }

    /**
     * 初始化团队成员的所属组织和所属公司
     **/
    protected void initTeamOrg() {
        // For each team row with a user, the user's admin organisation goes into teamorg and its
        // superior company into teamcompany. Rows without a user, or whose user has no admin
        // organisation, keep their old values.
        DynamicObjectCollection teamEntries = this.getView().getModel().getEntryEntity("proappteamentity");
        for (DynamicObject teamEntry : teamEntries) {
            DynamicObject member = teamEntry.getDynamicObject("teamuser");
            if (member != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    teamEntry.set("teamorg", mainOrg);
                    teamEntry.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                }
            }
        }
        // The values were set directly on the row objects rather than through setValue, so the
        // entry cache is updated and the team entry redrawn afterwards.
        getModel().updateEntryCache(teamEntries);
        this.getView().updateView((String) "proappteamentity");
    }

    /**
     * 获取上报组织
     */
    protected void replenishReportOrg() {
        // The lookup runs only when the bill needs approval. Kind and organisation ids are passed
        // as strings, or as null when unset, and reportorg keeps its current value when no report
        // organisation is found.
        boolean needApproval = (boolean) this.getModel().getValue("needapproval");
        if (needApproval) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
            String orgId = org != null ? org.getPkValue().toString() : null;
            String kindId = kind != null ? kind.getPkValue().toString() : null;
            DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
            if (reportOrg != null) {
                this.getModel().setValue("reportorg", reportOrg);
            }
        }

    }

    private void setDateMask(String mask) {
        // Sets the "mask" property of the undertakeperiod column editor in controlinfoentry
        // through the client view proxy. The entry is then redrawn so the new mask shows.
        IClientViewProxy view = getView().getService(IClientViewProxy.class);
        view.invokeControlMethod("controlinfoentry", "setColEditorProp", new Object[]{"undertakeperiod", "mask", mask});
        getView().updateView("controlinfoentry");
    }

    private void resetBudgetSplitItem() {
        // For the BUDGETAMTSPLIT and SUMSPLIT split types, any control row whose expenditure item
        // name no longer appears in the budgetout entry has its item name and item cleared.
        // Example: a control row naming "Labour", when budgetout only holds "Materials", is
        // cleared.
        DynamicObject dataEntity = getModel().getDataEntity();
        String splitType = dataEntity.getString("splittype");
        if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType) || SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)) {
            DynamicObjectCollection outBudgetEntry = getModel().getEntryEntity("budgetout");
            DynamicObjectCollection controlInfoEntry = getModel().getEntryEntity("controlinfoentry");
            for (DynamicObject ctl : controlInfoEntry) {
                String outItemName = ctl.getString("ctrloutitemname");
                // Matching is by exact item name string, not by item id, so a renamed budget row
                // no longer matches its control rows.
                Optional<DynamicObject> optional = outBudgetEntry.stream().filter(dyn -> dyn.getString("outitemname").equals(outItemName)).findFirst();
                if (!optional.isPresent()) {
                    // 清空
                    getModel().beginInit();
                    ctl.set("ctrloutitemname", null);
                    ctl.set("ctrloutitem", null);
                    getModel().endInit();
                }
            }
        }
        // The cache update and redraw run for every split type, including those where no row was
        // touched.
        getModel().updateCache();
        getView().updateView("controlinfoentry");
    }
}

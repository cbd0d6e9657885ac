/*
 * Fills a new project approval bill with defaults taken from the control setting of its project
 * kind: budget control mode, cost-control flag, three budget control options, a control-info row,
 * attachment-type rows, supervision work items and index rows. The setting is loaded at most once
 * per page while a kind is set, then kept serialized in the page cache, so later reads avoid the
 * database. afterCreateNewData drives the whole sequence, adding the current user as team lead
 * first unless the bill was created through the web API. The constants hold the operation keys,
 * callback ids, cache keys and sheet column keys the plugin works with.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.OverallCtrlYearEnums;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;

/**
 * Project approval form plugin.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin
        implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(ProjectApprovalPlugin.class);// 获取日志

    public static final String PRO_KIND = "pro_kind_id";
    private static final String DYNAMIC_FIELD_OUT_CONTAINER = "dynamicfieldoutcontainer";
    private static final String GROUPID_SUBFIX_KEY = "_groupId";
    private static final String PROSTATUS_FORM_KEY = "bd_projectstatus";
    // 【节点】保存动作
    private static final String OPERATE_SAVE = "save";
    // 【节点】提交动作
    private static final String OPERATE_SUBMIT = "submit";
    // 【节点】撤销动作
    private static final String OPERATE_UNSUBMIT = "unsubmit";
    // 【节点】审核动作
    private static final String OPERATE_AUDIT = "audit";
    // 【节点】反审核动作
    private static final String OPERATE_UNAUDIT = "unaudit";
    // 【节点】驳回动作
    private static final String OPERATE_AUDITREFUSE = "auditrefuse";
    // 【节点】更新指标设置动作
    private static final String OPERATE_UPDATE_INDEX_SETTING = "updateindexsetting";
    // 【属性】名称
    private static final String NAME = "name";
    // 【节点】查看预算余额
    private static final String OPERATE_VIEW_BUDGET_BALANCE = "viewbudgetbalance";
    // 【节点】立项项目看板
    private static final String OPERATE_PROJECT_KANBAN = "prokanban";
    // 【节点】新增【来源】行
    private static final String OPERATE_NEW_SOURCE_ENTRY = "newsourcetypeentry";
    /**
     * Key for deleting a row of the source-type entry, the counterpart of
     * OPERATE_NEW_SOURCE_ENTRY.
     */
    private static final String OPERATE_DELETE_SOURCE_ENTRY = "deletesourcetypeentry";
    // 【节点】新增【支出预算】行
    private static final String OPERATE_NEW_BUDGETOUT_ENTRY = "newbudgetoutentry";
    /**
     * Keys for the expense budget entry: add and delete rows, add budget items, move rows, Excel
     * import and export, change a row's level and fill from a template.
     */
    public static final String OPERATE_OUTADDSUBORDINATE = "outaddsubordinate";
    public static final String OPERATE_INADDSUBORDINATE = "inaddsubordinate";
    private static final String OPERATE_DELETE_BUDGETOUT_ENTRY = "deletebudgetoutentry";
    private static final String OPERATE_ADDBUDGET_BUDGET_OUT = "addbudget_budget_out";
    private static final String OPERATE_MOVEUP_BUDGET_OUT = "moveentryup_budget_out";
    private static final String OPERATE_MOVEDOWN_BUDGET_OUT = "moveentrydown_budget_out";
    private static final String OPERATE_IMPORTEXCEL_BUDGET_OUT = "importexcel_budget_out";
    private static final String OPERATE_EXPORTEXCEL_BUDGET_OUT = "exportexcel_budget_out";
    private static final String OPERATE_UPGRADE_BUDGET_OUT = "upgrade_budget_out";
    private static final String OPERATE_DOWNGRADE_BUDGET_OUT = "downgrade_budget_out";
    private static final String OPERATE_FROMTPL_BUDGET_OUT = "fromtpl_budget_out";
    // 【节点】新增【收入预算】行
    private static final String OPERATE_NEW_BUDGETIN_ENTRY = "newbudgetinentry";
    /**
     * Same set of operation keys as the expense block, with the _budget_in suffix for the income
     * budget entry.
     */
    private static final String OPERATE_DELETE_BUDGETIN_ENTRY = "deletebudgetinentry";
    private static final String OPERATE_ADDBUDGET_BUDGET_IN = "addbudget_budget_in";
    private static final String OPERATE_MOVEUP_BUDGET_IN = "moveentryup_budget_in";
    private static final String OPERATE_MOVEDOWN_BUDGET_IN = "moveentrydown_budget_in";
    private static final String OPERATE_IMPORTEXCEL_BUDGET_IN = "importexcel_budget_in";
    private static final String OPERATE_EXPORTEXCEL_BUDGET_IN = "exportexcel_budget_in";
    private static final String OPERATE_UPGRADE_BUDGET_IN = "upgrade_budget_in";
    private static final String OPERATE_DOWNGRADE_BUDGET_IN = "downgrade_budget_in";
    private static final String OPERATE_FROMTPL_BUDGET_IN = "fromtpl_budget_in";


    // 【节点】提交确认动作
    private static final String OPERATE_APPROVAL = "approval";
    // 【节点】提交确认提交动作
    private static final String OPERATE_APPROVAL_SUBMIT = "approvalsubmit";
    // 【节点】上报动作
    private static final String OPERATE_REPORT_SUBMIT = "reportsubmit";
    // 【悬浮】删除【支出】预算明细行确认回调
    private static final String CALLBACK_DELETE_BUDGET_OUT_ROW = "callback_delete_budget_out_row";
    // 【悬浮】删除【收入】预算明细行确认回调
    private static final String CALLBACK_DELETE_BUDGET_IN_ROW = "callback_delete_budget_in_row";
    // 【悬浮】新增【支出】预算项发生确认新增回调
    private static final String CALLBACK_ADDBUDGET_OUT = "callback_addbudget_out";
    // 【悬浮】新增【收入】预算项发生确认新增回调
    private static final String CALLBACK_ADDBUDGET_IN = "callback_addbudget_in";
    // 【悬浮】【支出】预算项从模板导入确认回调
    private static final String CALLBACK_FROM_TPL_OUT = "callback_importfromtpl_out";
    // 【悬浮】【收入】预算项从模板导入确认回调
    private static final String CALLBACK_FROM_TPL_IN = "callback_importfromtpl_in";
    // 【悬浮】选择项目负责人回调
    private static final String CALLBACK_PROLEADER = "callback_proleader";
    // 【悬浮】【支出】预算项导入发生回调
    private static final String CLOSE_CALLBACK_IMPORTBUDGETITEM_OUT = "close_callback_importbudgetitem_out";
    // 【悬浮】【收入】预算项导入发生回调
    private static final String CLOSE_CALLBACK_IMPORTBUDGETITEM_IN = "close_callback_importbudgetitem_in";
    // 【悬浮】【支出】预算项从模板导入发生回调
    private static final String CLOSE_CALLBACK_FROM_TPL_OUT = "close_callback_from_tpl_out";
    // 【悬浮】【收入】预算项从模板导入发生回调
    private static final String CLOSE_CALLBACK_FROM_TPL_IN = "close_callback_from_tpl_in";
    // 【悬浮】【表单】退出回调
    private static final String CLOSE_CALLBACK_BILL_EXIT = "close_callback_bill_exit";
    // 【悬浮】【表单】附件同步回调动作
    private static final String CALLBACK_SYNC_APPLY_ATTACHMENT = "syncApplyAttachment";
    // 【悬浮】【表单】立项变更
    private static final String CALLBACK_CHANGE_APPLY = "changeApply";
    // 【悬浮】【表单】上传【支出预算】
    private static final String BUTTON_UPLOAD_BUDGET_OUT = "uploadbudgetout";
    // 【悬浮】【表单】上传【收入预算】
    private static final String BUTTON_UPLOAD_BUDGET_IN = "uploadbudgetin";
    // 【缓存】缓存动态字段额外信息
    private static final String CACHE_DYNAMIC_FIELD_INFO = "cache_dynamic_field_info";
    /**
     * Field keys on both the bill and the project kind control setting, which afterCreateNewData
     * reads with the same literal names.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";
    public static final String PROJECT_COST_CONTROL = "projectcostcontrol";
    private static final String OPERATE_NEW_SUPERVISIONENTRY = "newsupentry";
    private static final String OPERATE_DOINSERTSPVENTRY = "doinsertspventry";
    private static final String OPERATE_DOMOVEENTRYUP = "domoveentryup";
    private static final String OPERATE_DOMOVEENTRYDOWN = "domoveentrydown";
    private static final String PROJECTSTAGEBACKID = "projectstageback";
    public static final String REPORT = "report";
    public static final String UNREPORT = "unreport";
    public static final String ISREPORT = "isreport";
    public static final String Isnotreferenced = "isnotreferenced";
    public static final String REFBYPROAPP = "refbyproapp";
    private static final String CALLBACK_SUPERVISIONCONFIG = "supervisionconfig";
    /**
     * Team-member sheet column keys, in the same order as the titles from getTeamHeader: name,
     * role, phone, employee number, staff type, note.
     */
    private static final String[] COLUMNKEY =
            new String[] {"member", "role", "telno", "empnum", "stafftype", "note"};
    /**
     * Same columns as COLUMNKEY plus failmsg, matching the seventh title of getFailHeader for rows
     * that fail to import.
     */
    private static final String[] FAIL_COLUMNKEY =
            new String[] {"member", "role", "telno", "empnum", "stafftype", "note", "failmsg"};
    private static final String BACK_USERF7 = "back_userf7";
    private static final String SELECTED_MEMBER_CUREENT_ROW_INDEX = "rowindex";
    /**
     * Page-cache style flags marking whether the expense or income budget entry has been
     * initialised.
     */
    private static final String IS_INIT_OUT_BUDGET_ENTRY = "isInitOutBudgetEntry";
    public static final String IS_INIT_IN_BUDGET_ENTRY = "isInitInBudgetEntry";

    public static final String ATTACH_CALL_BACK = "attachCallBack";
    private static final String BACK_SYSBILLF7 = "back_sysbillf7";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";
    private static final String OLD_APPROVAL_APPLY_CACHE = "oldApprovalApplyCache";// 原立项申请单缓存
    // 立项分类控制设置缓存
    private static final String PROJECT_KIND_CONTROL_SETTING_CACHE = "projectKindControlSettingCache";

    /**
     * Returns a new array of localized titles on each call, so callers may change it; the order
     * must stay aligned with FAIL_COLUMNKEY.
     */
    protected String[] getFailHeader() {
        return new String[] {ResManager.loadKDString("姓名", "ProjectApprovalPlugin_30", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("角色", "ProjectApprovalPlugin_31", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("联系电话", "ProjectApprovalPlugin_32", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("工号", "ProjectApprovalPlugin_33", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("人员类型", "ProjectApprovalPlugin_34", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("备注", "ProjectApprovalPlugin_4", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("导入失败提示", "ProjectApprovalPlugin_36", "pmgt-pmas-formplugin")};
    }

    /**
     * Six localized titles for the team sheet, index for index with COLUMNKEY; the last title
     * reuses resource ProjectApprovalPlugin_4, shared with the other header lists.
     */
    protected String[] getTeamHeader() {
        return new String[] {ResManager.loadKDString("姓名", "ProjectApprovalPlugin_30", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("角色", "ProjectApprovalPlugin_31", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("联系电话", "ProjectApprovalPlugin_32", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("工号", "ProjectApprovalPlugin_33", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("人员类型", "ProjectApprovalPlugin_34", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("备注", "ProjectApprovalPlugin_4", "pmgt-pmas-formplugin")};
    }

    /**
     * Six localized titles for the budget-item sheet: item name, parent name, total amount, annual
     * amount, standard item and note.
     */
    private String[] getHeader() {
        return new String[] {ResManager.loadKDString("预算项名称", "ProjectApprovalPlugin_0", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("上级名称", "ProjectApprovalPlugin_1", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("总金额", "ProjectApprovalPlugin_70", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("年度金额", "ProjectApprovalPlugin_71", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("标准预算项", "ProjectApprovalPlugin_59", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("备注", "ProjectApprovalPlugin_4", "pmgt-pmas-formplugin")};
    }

    // 获取立项分类控制设置单据对象(先取页面缓存，没有再查数据库，查到后放入缓存)
    private DynamicObject getProjectKindControlSettingCache() {
        // Stays null when no kind is selected or no setting matches; the caller then skips every
        // default that depends on it.
        DynamicObject projectKindControlSetting = null;

        // 缓存中获取
        String projectKindCacheString = getPageCache().get("projectKindControlSettingCache");

        // An empty object is built only to obtain the entity type, which both deserialize and
        // serialize need so that cached and loaded copies have the same shape.
        DynamicObjectType dt = new DynamicObject(EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"))
            .getDynamicObjectType();

        if (StringUtils.isNotEmpty(projectKindCacheString)) {// 当前缓存有值
            // The cache holds a one-element array, so element 0 is the setting.
            projectKindControlSetting =
                (DynamicObject)DynamicObjectSerializeUtil.deserialize(projectKindCacheString, dt)[0];
        } else {// 当前缓存无值，从数据库获取
            // Without a kind nothing is loaded or cached, so the next call tries the database
            // again.
            DynamicObject kindId = (DynamicObject)getModel().getValue("kind");
            if (kindId != null) {
                // Finds settings whose projectkind equals the selected kind's primary key,
                // converted to Long through its string form.
                DynamicObject[] kindSettings =
                    BusinessDataServiceHelper.load("pmbs_prokindctrlsetting", "", new QFilter[] {
                        new QFilter("projectkind", "=", Long.valueOf(kindId.getPkValue().toString()))});
                if (null != kindSettings && kindSettings.length > 0) {
                    // If several settings match the same kind, only the first is used; it is
                    // loaded again by its primary key as a single object.
                    projectKindControlSetting =
                        BusinessDataServiceHelper.loadSingle(kindSettings[0].getPkValue(), "pmbs_prokindctrlsetting");
                }
            }
        }

        // 数据不为空放入缓存
        if (null != projectKindControlSetting) {
            DynamicObject[] dys = new DynamicObject[] {projectKindControlSetting};
            getPageCache().put("projectKindControlSettingCache", DynamicObjectSerializeUtil.serialize(dys, dt));
        }

        return projectKindControlSetting;
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // The base class runs first, so its defaults are in place before the kind-based values
        // below.
        super.afterCreateNewData(e);
        // 判断当前数据是否由 Web API 创建
        BillModel source = (BillModel)e.getSource();
        // Bills created through the web API are left without the default team lead; all other new
        // bills get the current user.
        boolean initByApi = source.isFromWebApi();
        if (!initByApi) {
            setDefaultProManager();
        }
        IDataModel model = this.getModel();
        // On a new bill this is normally the first read, so it hits the database when a kind is
        // already set and fills the cache.
        DynamicObject projectKind = getProjectKindControlSettingCache();

        if (projectKind != null) {
            String budgetControlMode = projectKind.getString("budgetcontrolmode");
            Boolean proCostControl = projectKind.getBoolean("projectcostcontrol");

            // Copies the control mode and cost-control flag unchanged from the setting.
            model.setValue("budgetcontrolmode", budgetControlMode);
            model.setValue("projectcostcontrol", proCostControl);

            // 构造预算控制单据字段
            String proBudgetCtrl = projectKind.getString("probudgetctrl");
            String overallCtrlYear = projectKind.getString("overallctrlyear");
            String projectCtrlBudget = projectKind.getString("projectctrlbudget");
            // A blank option falls back to a fixed enum value: for example, a setting with an
            // empty probudgetctrl makes the bill use CTRL_SUMYEARBUDGET, and the other two fall
            // back to STRICT_CTRL of their enums.
            proBudgetCtrl =
                StringUtils.isBlank(proBudgetCtrl) ? ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue() : proBudgetCtrl;
            overallCtrlYear =
                StringUtils.isBlank(overallCtrlYear) ? OverallCtrlYearEnums.STRICT_CTRL.getValue() : overallCtrlYear;
            projectCtrlBudget = StringUtils.isBlank(projectCtrlBudget) ? ProjectCtrlBudgetEnums.STRICT_CTRL.getValue()
                    : projectCtrlBudget;
            model.setValue("probudgetctrl", proBudgetCtrl);
            model.setValue("overallctrlyear", overallCtrlYear);
            model.setValue("projectctrlbudget", projectCtrlBudget);

            // Adds a row only for the two control modes checked in createControlInfoEntryRow.
            createControlInfoEntryRow(budgetControlMode);

            // Adds one attachment-type row for each row of the setting, keeping the setting's
            // order.
            DynamicObjectCollection fileCtrlColl = projectKind.getDynamicObjectCollection("attachtypeentry");

            for (DynamicObject fileCtrl : fileCtrlColl) {
                int row = getModel().createNewEntryRow("attachtypeentry");
                getModel().setValue("attachtype", fileCtrl.getDynamicObject("attachtype"), row);
                DynamicObject currentEntry = getModel().getEntryRowEntity("attachtypeentry", row);
                // The type is read back from the model row rather than from fileCtrl, and
                // handleAttachment is called only when that value is not null.
                DynamicObject attachType = (DynamicObject)getModel().getValue("attachtype", row);
                if (attachType != null) {
                    handleAttachment(attachType.getPkValue().toString(), currentEntry);
                }
            }
            DynamicObjectCollection superviseCollection = projectKind.getDynamicObjectCollection("spventryentity");

            // The same mapping as setSuperviseEntry: supervision rows become work items, and
            // spvprojectstage maps to projectstage and keypropconfigid to keypropertyid.
            if (superviseCollection != null && !superviseCollection.isEmpty()) {

                // 按督办配置写入工作项分录
                DynamicObjectCollection workCollection =
                    getModel().getDataEntity(true).getDynamicObjectCollection("workentity");
                // New work items are built from the entry's own type and added straight to the
                // data entity's collection, not through createNewEntryRow.
                DynamicObjectType DT = workCollection.getDynamicObjectType();
                for (DynamicObject dy : superviseCollection) {
                    DynamicObject workObject = new DynamicObject(DT);
                    workObject.set("projectstage", dy.getDynamicObject("spvprojectstage"));
                    workObject.set("workitem", dy.getString("workitem"));
                    workObject.set("keyitem", dy.getBoolean("keyitem"));
                    workObject.set("sysbill", dy.getDynamicObject("sysbill"));
                    workObject.set("keypropertyid", dy.getString("keypropconfigid"));
                    // Every copied work item starts with hiddendata false.
                    workObject.set("hiddendata", Boolean.FALSE);
                    workCollection.add(workObject);
                }
            }

        }

        // 设置指标信息
        DynamicObject kind = (DynamicObject)getModel().getValue("kind");
        // Index rows are copied only when a kind is set; by this point the setting is normally in
        // the page cache, so no second query is made.
        if (kind != null) {
            // 从立项分类控制设置拷贝指标数据
            setIndexEntryFromProjectKindControlSetting();
        }
    }

    /**
     * 从立项分类控制设置拷贝指标数据
     */
    private void setIndexEntryFromProjectKindControlSetting() {
        // The index entry is cleared before any early return, so an existing entry ends up empty
        // when there is no setting or no index rows, and repeated calls do not duplicate rows.
        getModel().deleteEntryData("indexentry");
        DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
        if (projectKindControlSetting == null) {
            return;
        }
        DynamicObjectCollection settingIndexEntries =
            projectKindControlSetting.getDynamicObjectCollection("indexentry");
        if (settingIndexEntries == null || settingIndexEntries.isEmpty()) {
            return;
        }
        for (DynamicObject settingIndexEntry : settingIndexEntries) {
            int row = getModel().createNewEntryRow("indexentry");
            // Each row's three values are set between beginInit and endInit, the model's
            // initialisation mode.
            getModel().beginInit();
            getModel().setValue("indexname", settingIndexEntry.get("indexname"), row);
            // standardindex is read as a BigDecimal, while indexname and excellentindex are passed
            // through as they are stored.
            getModel().setValue("standardindex", settingIndexEntry.getBigDecimal("standardindex"), row);
            getModel().setValue("excellentindex", settingIndexEntry.get("excellentindex"), row);
            getModel().endInit();
        }
        // The view is refreshed once for the whole entry after all rows are filled, not once per
        // row.
        this.getView().updateView("indexentry");
    }

    private void setSuperviseEntry(final DynamicObject projectKind) {
        // 传入的参数不使用，始终取缓存中的立项分类控制设置
        DynamicObject projectKind2 = getProjectKindControlSettingCache();
        if (projectKind2 == null) {
            return;
        }
        // Work items are appended without clearing workentity, so each call adds the full set of
        // supervision rows again.
        DynamicObjectCollection superviseCollection = projectKind2.getDynamicObjectCollection("spventryentity");

        if (superviseCollection != null && !superviseCollection.isEmpty()) {

            // 按督办配置写入工作项分录
            DynamicObjectCollection workCollection =
                getModel().getDataEntity(true).getDynamicObjectCollection("workentity");
            DynamicObjectType dt = workCollection.getDynamicObjectType();
            for (DynamicObject dy : superviseCollection) {
                DynamicObject workObject = new DynamicObject(dt);
                workObject.set("projectstage", dy.getDynamicObject("spvprojectstage"));
                workObject.set("workitem", dy.getString("workitem"));
                workObject.set("keyitem", dy.getBoolean("keyitem"));
                workObject.set("sysbill", dy.getDynamicObject("sysbill"));
                workObject.set("keypropertyid", dy.getString("keypropconfigid"));
                workObject.set("hiddendata", Boolean.FALSE);
                workCollection.add(workObject);
            }
        }
    }

    private void createControlInfoEntryRow(final String budgetControlMode) {
        // Example: with mode CONTROLANDADJUST or CONTROLANDOCCUPY, one row is added with
        // undertakeorg set to the bill's org and undertakeratio set to 100; any other mode adds
        // nothing.
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())
                || StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            int controlInfoEntryRowIndex = getModel().createNewEntryRow("controlinfoentry");
            getModel().setValue("undertakeorg", getModel().getValue("org"), controlInfoEntryRowIndex);
            // A single row covers the whole amount, which is why the ratio is the fixed value 100.
            getModel().setValue("undertakeratio", 100, controlInfoEntryRowIndex);
        }
    }

    private void setDefaultProManager() {
        // 默认值设置为当前用户
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("proappteamentity");
        // The new row is built from the entry's own type and filled directly, not through
        // createNewEntryRow.
        DynamicObjectType proAppTeamDT = entryEntity.getDynamicObjectType();
        DynamicObject proAppTeam = new DynamicObject(proAppTeamDT);
        // The context holds the user id as a string; it is parsed to Long to load the bos_user
        // record.
        String userId = RequestContext.get().getUserId();
        // 设置用户数据
        DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.valueOf(userId), "bos_user");
        proAppTeam.set("teamuser", user);
        // The row's phone is taken from the user's phone field at the time the bill is created.
        proAppTeam.set("teamtelno", user.get("phone"));
        // 设置为负责人
        proAppTeam.set("ischarge", Boolean.TRUE);
        // If the user has no admin org, teamorg and teamcompany stay empty; otherwise the company
        // is the higher company org found for that org.
        DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long)user.getPkValue());
        if (mainOrg != null) {
            proAppTeam.set("teamorg", mainOrg);
            proAppTeam.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long)mainOrg.getPkValue()));
        }
        entryEntity.add(proAppTeam);
        // The role is written to row 0, which is the row just added only when the team entry was
        // empty before, as on a new bill.
        getModel().setValue("teamrole", "05KG88CICWSH", 0);
        // The row was added to the collection itself, so the changed collection is handed to
        // updateEntryCache.
        getModel().updateEntryCache(entryEntity);
    }

}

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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.url.UrlService;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.SupervisionEntryHelper;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ConclusionEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.OverallCtrlYearEnums;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.ProjectCtrlBudgetEnums;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.DateUtil;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.OrgUtil;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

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
        // The kind passed as custom param "pro_kind_id" is put in before the setting is read
        // (beforeBindData, which also sets it, runs only after this event).
        Object kindParam = this.getView().getFormShowParameter().getCustomParam("pro_kind_id");
        if (kindParam != null && model.getValue("kind") == null) {
            model.setValue("kind", kindParam);
        }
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


    // ---- ProjectApprovalPlugin, part 2 ----
    /*
     * Drives the project approval bill form. Before binding, it adjusts the layout for the audit entry
     * point, pins the project kind, embeds a dynamic-field sub-form and filters hidden work rows.
     * After binding, it fills attachment template names, sets and recomputes the needs-approval flag
     * from the kind's control setting, and on a new bill defaults organisations, accounting org and
     * budget stage rows. The page cache key "isinit" links the two binds: afterBindData writes "true"
     * at its end, and every later bind skips the one-time steps. The "budgetin" and "budgetout"
     * entries are summed into header totals, and whichever of a header amount or its entry column is
     * derived gets locked.
     */
    /**
     * 项目立项
     */

    /**
     * Rebuilds "budgetentry" from the project kind's control setting and keeps the header
     * "budgetstage" consistent with the rebuilt rows. A null kind returns before anything, so
     * existing rows survive. Rows are deleted first, so the default read from row 0 below always
     * comes from the new rows.
     */
    private void setDefaultBudgetStage(DynamicObject projectKind) {
        if (projectKind == null) {
            return;
        }
        // 清除分录，便于重新添加预算阶段
        this.getModel().deleteEntryData("budgetentry");

        DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
        List<DynamicObject> defaultBudgets = new ArrayList<>();
        // 项目分类管控设置中未设置预算阶段时，使用所有已启用且已审核的预算阶段
        if (projectKindControlSetting == null
                || projectKindControlSetting.getDynamicObjectCollection("budgetstageentry") == null
                || projectKindControlSetting.getDynamicObjectCollection("budgetstageentry").isEmpty()) {
            // With no setting, or a null or empty "budgetstageentry", every pmbs_budgetstage
            // record that is both enabled and checked is loaded, ordered by seqno, and each
            // becomes one entry row.
            QFilter filter1 = new QFilter("enable", "=", EnableEnum.Enable);
            // 状态
            QFilter filter = new QFilter("status", "=", StatusEnum.Checked);
            DynamicObject[] budGetStages = BusinessDataServiceHelper.load("pmbs_budgetstage",
                    "id,seqno", new QFilter[] {filter1, filter}, "seqno");
            for (DynamicObject stage : budGetStages) {
                // 新增预算分录行，设置预算阶段
                int row = this.getModel().createNewEntryRow("budgetentry");
                this.getModel().setValue("budgetstages", stage.getPkValue(), row);
            }
            // defaultBudgets holds exactly the stages written into rows, so the membership check
            // below compares the header against the new entry contents.
            defaultBudgets.addAll(Arrays.asList(budGetStages));
        } else {
            // 使用【项目分类管控设置】中的预算阶段，按序号排序
            DynamicObjectCollection budGetStageEntry = projectKindControlSetting
                    .getDynamicObjectCollection("budgetstageentry");
            // Setting lines with no budgetstage are dropped, then stages sort ascending by their
            // BigDecimal seqno; for example, seqno values 3, 1, 2 produce rows in the order 1, 2,
            // 3.
            List<DynamicObject> stages = budGetStageEntry.stream()
                    .filter(o -> o.getDynamicObject("budgetstage") != null)
                    .map(o -> o.getDynamicObject("budgetstage"))
                    .sorted((o1, o2) -> o1.getBigDecimal("seqno")
                            .compareTo(o2.getBigDecimal("seqno")))
                    .collect(Collectors.toList());
            for (DynamicObject stage : stages) {
                // 新增预算分录行，设置预算阶段
                int row = this.getModel().createNewEntryRow("budgetentry");
                this.getModel().setValue("budgetstages", stage.getPkValue(), row);
            }
            defaultBudgets.addAll(stages);
        }

        // 预算阶段默认值取第一行分录的预算阶段
        DynamicObject defaultBudgetStage = (DynamicObject)this.getModel()
                .getValue("budgetstages", 0);

        // 自动填充预算阶段
        DynamicObject curBudgetStage = (DynamicObject)this.getModel().getValue("budgetstage");
        // The default is row 0, the lowest seqno. Three outcomes follow. If the header is empty,
        // it takes the default with no message. If the header stage is found among the new stages,
        // it stays. Otherwise it is replaced and a message names both stages.
        boolean isOldValueRemoved = true;
        if (curBudgetStage != null) {
            for (DynamicObject stage : defaultBudgets) {
                // Matching compares primary key values with equals, so a header stage and a loaded
                // stage with the same id count as the same stage.
                if (curBudgetStage.getPkValue().equals(stage.getPkValue())) {
                    isOldValueRemoved = false;
                    break;
                }
            }
        } else {
            isOldValueRemoved = false;
            // 当前无预算阶段时，直接设置为默认值
            this.getModel().setValue("budgetstage", defaultBudgetStage);
        }

        // 之前设置的预算阶段已不存在，自动填充为默认值，并提示用户
        if (defaultBudgetStage != null && isOldValueRemoved) {
            // Reached only when the header held a stage absent from the rebuilt list, so
            // curBudgetStage is non-null for the message text.
            this.getModel().setValue("budgetstage", defaultBudgetStage);
            this.getView().showMessage(String
                    .format(ResManager.loadKDStringExt("项目分类管控设置已发生变化。“%1$s”阶段已移除，预算阶段已设置为“%2$s”。",
                            "ProjectApprovalPlugin_117", "pmgt-pmas-formplugin", new Object[] {}), curBudgetStage.getString("name"),
                            defaultBudgetStage.getString("name")));
        }
    }

    /**
     * Runs on every bind. The "patternId" page cache entry is written for the request's current
     * org each time, and the audit layout changes below also repeat on every bind, ahead of the
     * isinit shortcut.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.getPageCache().put("patternId", ProjectPermissionHelper
                .getPatternIdByParam(Long.valueOf(RequestContext.get().getOrgId()), "orgseparate"));
        String openSource = (String)this.getView().getFormShowParameter().getCustomParam("openSource");
        // 由项目审核打开时
        if ("proAudit".equals(openSource)) {
            // With openSource "proAudit", the title panel is removed and the report and approval
            // status fields are hidden.
            Container container = (Container)this.getView().getControl("titlepanelflex");
            // 删除标题面板
            container.deleteControls(new String[] {"titlepanelflex"});

            this.getView().setVisible(Boolean.FALSE, new String[] {"isreport", "reportorg",
                "repaudstatus", "needapproval", "approvalstatus"});
        }
        // Once afterBindData has stored "isinit", later binds only re-filter work rows and skip
        // the dynamic-field, kind and auto-operation steps.
        String isInit = this.getPageCache().get("isinit");
        if (StringUtils.equals(isInit, "true")) {

            hideData();
            return;
        }
        // The dynamic-field panel appears only when the page cache holds text under
        // "cache_dynamic_field_info". It is disabled unless billStatus is "A" and the form is not
        // in view status; for example, a bill in status "A" opened for edit stays enabled, but the
        // same bill opened in VIEW is disabled. The field list is cached here from the bill's
        // entryentity_dynamic rows.
        this.putAllFieldToCache(this.getAllField());
        String info = this.getPageCache().get("cache_dynamic_field_info");
        if (StringUtils.isNotEmpty(info)) {
            this.createSpecPanel(info);
            String status = (String)this.getView().getModel().getDataEntity().get("billStatus");
            int operateStatus = this.getView().getFormShowParameter().getStatusValue();
            if (!StringUtils.equals(status, "A") || operateStatus == OperationStatus.VIEW.getValue()) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"dynamicfieldoutcontainer"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"dynamicfieldoutcontainer"});
        }
        // The custom parameter "pro_kind_id" takes precedence over the kind already on the bill.
        // If neither exists, a tip asks for a kind and the rest of the method, including hideData
        // and the approval operation, is skipped.
        Object kindId = this.getView().getFormShowParameter().getCustomParam("pro_kind_id");
        if (kindId == null) {
            kindId = this.getModel().getValue("kind");
        }

        if (kindId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目分类。",
                    "ProjectApprovalPlugin_94", "pmgt-pmas-formplugin", new Object[] {}));
            return;
        }
        // The chosen kind is written back and locked, and parentpro is locked as soon as pro holds
        // a value.
        this.getModel().setValue("kind", kindId);
        this.getView().setEnable(Boolean.FALSE, new String[] {"kind"});
        Object pro = this.getModel().getValue("pro");
        if (pro != null) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"parentpro"});
        }

        hideData();

        // A custom parameter "operation" equal to "approval" triggers that operation right after
        // the data is bound.
        String operation = (String)this.getView().getFormShowParameter().getCustomParam("operation");
        if (StringUtils.equals(operation, "approval")) {
            getView().invokeOperation(operation);
        }
    }

    /**
     * Removes every "workentity" row whose hiddendata flag is set, by clearing the collection and
     * re-adding the kept rows in their original order. For each kept row with a non-blank,
     * non-zero keypropertyid, keypropconfig is filled with the description of the supervision
     * property loaded by that id. Both the initial path and the isinit shortcut of beforeBindData
     * call it.
     */
    public void hideData() {
        DynamicObjectCollection workCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("workentity");
        if (workCollection != null && workCollection.size() > 0) {
            ArrayList<DynamicObject> workObjects = new ArrayList<>(10);
            for (DynamicObject workObject : workCollection) {
                boolean flag = workObject.getBoolean("hiddendata");
                if (!flag) {
                    String keyPropId = workObject.getString("keypropertyid");
                    if (StringUtils.isNotBlank(keyPropId) && Long.parseLong(keyPropId) != 0) {
                        SupervisePropModel spvPropModel = SupervisionPropDBHelper.getById(Long.valueOf(keyPropId));
                        workObject.set("keypropconfig", spvPropModel.getPropDesc());
                    }
                    workObjects.add(workObject);
                }
            }
            workCollection.clear();
            workCollection.addAll(workObjects);
        }
    }

    /**
     * Runs after every bind. Attachment names, needapproval enablement and its value repeat each
     * time; everything after the isinit check runs only on the first bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject bill = this.getModel().getDataEntity();
        // 附件模板另存附件id，并通过附件id查询到附件
        DynamicObjectCollection attachTypeEntry = bill.getDynamicObjectCollection("attachtypeentry");
        if (attachTypeEntry != null && attachTypeEntry.size() > 0) {
            attachTypeEntry.forEach(attachType -> {
                DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
                if (attachments.size() > 0 && attachments.get(0).getDynamicObject("fbasedataid") != null) {
                    AttachmentDto dto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(
                            attachments.get(0).getDynamicObject("fbasedataid").getLong("id"));
                    attachType.set("attachtem", dto.getFilename());
                }
            });
            getView().updateView("attachtypeentry");
        }
        // 是否需要审批
        this.getView().setEnable(getNeedApprovalEnable(), new String[] {"needapproval"});
        // 已审核单据不再重算是否需要审批
        String billStatus = (String)this.getModel().getValue("billstatus");
        if (!StringUtils.equals(StatusEnum.Checked.toString(), billStatus)) {
            setNeedApprovalValue();
        }

        // 初始化后的绑定不用再处理
        String isInit = this.getPageCache().get("isinit");
        if (StringUtils.equals(isInit, "true")) {
            return;
        }

        // 设置控制情况信息分录显隐
        setControlInfoEntryVisible();
        // 设置(投资)资金来源分录汇总信息值和可编辑性
        setSummaryValueAndPermission();

        // 非审批中状态
        boolean isApprovalStatus = (boolean)this.getModel().getValue("isapprovalstatus");
        // The entry-editing controls are hidden for any status other than StatusEnum.TempSave
        // unless isapprovalstatus is true. This method only ever hides them, never shows them
        // again.
        if (!StringUtils.equals(StatusEnum.TempSave.toString(), billStatus) && isApprovalStatus == false) {
            setProjectDetailTabApVisible(false);
        }

        // The status comes from the event source cast to BillView, so the defaults below apply
        // only to a form opened in ADDNEW status.
        BillView source = (BillView)e.getSource();
        OperationStatus status = source.getFormShowParameter().getStatus();

        // 新增时，填充组织、创建组织及部门默认值
        if (OperationStatus.ADDNEW == status) {
            setOrgCuAndDepartmentOrg();
            // 未设置核算组织时，按组织带出核算组织
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
            // accountorg is filled from CurrencyHelper.getAccountOrg for the chosen org only when
            // it is empty, and only when the returned map carries an "id".
            if (accountOrg == null) {
                Map<String, Object> orgMap = CurrencyHelper.getAccountOrg(Long.valueOf(org.getPkValue().toString()));
                if (orgMap != null && orgMap.get("id") != null) {
                    this.getModel().setValue("accountorg", orgMap.get("id"));
                }
            }

            // 预算阶段默认设置
            DynamicObject projectKind = (DynamicObject)this.getModel().getValue("kind");
            // The kind fixed in beforeBindData drives the default budget stage rows of a new bill.
            this.setDefaultBudgetStage(projectKind);

        }

        setFloatButTomData("budgetout");
        setFloatButTomData("budgetin");

        String budgetControlMode = (String)this.getModel().getValue("budgetcontrolmode");
        // setRelatedMustInput receives budgetcontrolmode as it stands after the new-bill defaults.
        this.setRelatedMustInput(budgetControlMode);
        // Storing "isinit" is what makes later binds skip their one-time steps.
        // setDataChanged(false) then clears the change mark left by the values set
        // programmatically above, so opening a bill does not count as an edit.
        this.getPageCache().put("isinit", "true");
        this.getModel().setDataChanged(false);
        String proBudgetCtrl = (String)this.getModel().getValue("probudgetctrl");
        // When probudgetctrl equals CTRL_SUMYEARBUDGET, proyearbudgetamt becomes mandatory; no
        // other case resets it to optional here.
        if (StringUtils.equals(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue(), proBudgetCtrl)) {
            AmountEdit proYearBudgetAmt_ctrl = (AmountEdit)this.getControl("proyearbudgetamt");
            proYearBudgetAmt_ctrl.setMustInput(true);
        }
        initTeamOrg();
    }

    /**
     * Returns whether needapproval may be edited. With no kind, or no control setting, it is
     * editable. Any of absolutectrl true, projectbugamtctrl non-zero or proyearbudgetamtctrl
     * non-zero makes it read-only; these are the same three settings setNeedApprovalValue reads.
     * For example, thresholds of 0 and 0 with absolutectrl false return true.
     */
    private boolean getNeedApprovalEnable() {
        DynamicObject kind = (DynamicObject)this.getModel().getValue("kind");
        if (kind != null) {
            DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
            if (projectKindControlSetting == null) {
                return true;
            }
            boolean absoluteCtrl = projectKindControlSetting.getBoolean("absolutectrl");
            BigDecimal projectBugAmtCtrl = projectKindControlSetting
                    .getBigDecimal("projectbugamtctrl");
            BigDecimal proYearBudgetAmtCtrl = projectKindControlSetting
                    .getBigDecimal("proyearbudgetamtctrl");
            // 存在任一管控条件时，“需要审批”字段不可编辑
            if (absoluteCtrl || projectBugAmtCtrl.compareTo(BigDecimal.ZERO) != 0
                    || proYearBudgetAmtCtrl.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets needapproval from the kind's control setting; with no kind or no setting, the field is
     * left unchanged. Because && binds tighter than ||, the flag is true when absolutectrl is set,
     * or when projcetbugamt exceeds a non-zero projectbugamtctrl, or when proyearbudgetamt exceeds
     * a non-zero proyearbudgetamtctrl. For example, a threshold of 100 with an amount of 150 gives
     * true, an amount of exactly 100 gives false because the comparison is strict, and a threshold
     * of 0 is ignored whatever the amount.
     */
    private void setNeedApprovalValue() {
        DynamicObject kind = (DynamicObject)this.getModel().getValue("kind");
        if (kind != null) {
            DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
            if (projectKindControlSetting == null) {
                return;
            }
            boolean absoluteCtrl = projectKindControlSetting.getBoolean("absolutectrl");
            BigDecimal projectBugAmtCtrl = projectKindControlSetting.getBigDecimal("projectbugamtctrl");
            BigDecimal proYearBudgetAmtCtrl = projectKindControlSetting.getBigDecimal("proyearbudgetamtctrl");
            BigDecimal projectBugAmt = (BigDecimal)this.getModel().getValue("projcetbugamt");
            BigDecimal proYearBudgetAmt = (BigDecimal)this.getModel().getValue("proyearbudgetamt");
            if (absoluteCtrl
                    || projectBugAmtCtrl.compareTo(BigDecimal.ZERO) != 0 && projectBugAmt.compareTo(projectBugAmtCtrl) > 0
                    || proYearBudgetAmtCtrl.compareTo(BigDecimal.ZERO) != 0
                            && proYearBudgetAmt.compareTo(proYearBudgetAmtCtrl) > 0) {
                this.getModel().setValue("needapproval", true);
            } else {
                this.getModel().setValue("needapproval", false);
            }
        }
    }

    /**
     * 项目立项审批项目详情tab页
     */
    private void setProjectDetailTabApVisible(boolean show) {
        // Every listed key receives the same visibility; afterBindData passes only false, for
        // bills outside temp-save that are not in approval status.
        this.getView().setVisible(show, new String[] {"newsourcetypeentry", "deletesourcetypeentry",
            "newupfileentry", "deleteupfileentry", "importentry", "templateexport", "newteamentry",
            "deleteteamentry", "fromtpl_budget_out", "addbudget_budget_out", "addrow_budget_out",
            "outaddsubordinate", "inaddsubordinate", "deleterow_budget_out", "upgrade_budget_out",
            "downgrade_budget_out", "moveentryup_budget_out", "moveentrydown_budget_out",
            "importexcel_budget_out", "exportexcel_budget_out", "fromtpl_budget_in", "addbudget_budget_in",
            "addrow_budget_in", "deleterow_budget_in", "upgrade_budget_in", "downgrade_budget_in",
            "moveentryup_budget_in", "moveentrydown_budget_in", "importexcel_budget_in",
            "exportexcel_budget_in", "updateindexsetting", "indexnewentry", "indexdeleteentry"});

    }

    /**
     * Makes "dynamicfieldoutcontainer" visible and opens form pmas_dynamicfield inside it, passing
     * the cached field info and field_enable "true". beforeBindData disables the container
     * afterwards when the bill is not editable.
     */
    private void createSpecPanel(String info) {
        getView().setVisible(Boolean.TRUE, new String[] {"dynamicfieldoutcontainer"});
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmas_dynamicfield");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getCustomParams().put("cache_dynamic_field_info", info);
        parameter.getCustomParams().put("field_enable", "true");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("dynamicfieldoutcontainer");
        getView().showForm(parameter);
    }

    /**
     * Fills org, syscreateorg and department for a new bill, with org falling back to the
     * request's current org. Only the first control view from OrgUtil.getProCtrlView is used to
     * find the org's controlling unit. An empty list, a missing ctrlview or a null unit shows an
     * error and leaves syscreateorg untouched, and an existing syscreateorg is never overwritten.
     */
    private void setOrgCuAndDepartmentOrg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
            org = (DynamicObject)this.getModel().getValue("org");
        }

        DynamicObject[] proCtrlView = OrgUtil.getProCtrlView();
        if (proCtrlView.length <= 0) {
            getView().showErrorNotification(ResManager.loadKDStringExt("请联系管理员配置基础数据控制策略和控制视图。",
                    "ProjectApprovalPlugin_95", "pmgt-pmas-formplugin", new Object[] {}));
        } else {
            Long orgCUByCtrlViewIdAndOrgId;
            if (proCtrlView[0].getDynamicObject("ctrlview") == null) {
                orgCUByCtrlViewIdAndOrgId = null;
            } else {
                long ctrlView = (long)proCtrlView[0].getDynamicObject("ctrlview").getPkValue();
                orgCUByCtrlViewIdAndOrgId = OrgUtil.getOrgCUByCtrlViewIdAndOrgId(ctrlView, (Long)org.getPkValue());
            }

            if (orgCUByCtrlViewIdAndOrgId == null) {
                getView()
                        .showErrorNotification(
                                String.format(ResManager.loadKDStringExt(
                                        "%s组织不在项目的控制视图范围内。请联系管理员配置基础数据控制策略和控制视图。",
                                        "ProjectApprovalPlugin_118",
                                        "pmgt-pmas-formplugin",
                                        new Object[] {}), org.getString("name")));
            } else {
                Object sysCreateOrg = this.getModel().getValue("syscreateorg");
                if (sysCreateOrg == null) {
                    this.getModel().setValue("syscreateorg", orgCUByCtrlViewIdAndOrgId);
                }
            }
        }

        // Runs even after the errors above. department defaults to the org itself, only when it is
        // empty and bos_org_structure has a row for that org in the filtered view.
        Object department = this.getModel().getValue("department");
        if (department == null) {
            QFilter qFilter = new QFilter("view", "=", Long.valueOf("01"));
            QFilter qFilter2 = new QFilter("org", "=", org.getPkValue());
            DynamicObject[] bosOrgStructures =
                    BusinessDataServiceHelper.load("bos_org_structure",
                            "id,org,parent,view,isctrlunit", new QFilter[] {qFilter, qFilter2});
            if (bosOrgStructures.length > 0) {
                this.getModel().setValue("department", org.getPkValue());
            }
        }

    }

    /**
     * Refreshes totals and editability of the funding and budget entries. The budgetin or
     * budgetout totals are recomputed only when the header amount is non-zero and the entry has
     * rows. Then one side of each entry is locked: with no rows, the row column bdinamount or
     * bdoutamount is disabled; with rows, the header inamount or outamount is disabled. For
     * example, inamount 0 with two budgetin rows skips the recompute but still locks inamount.
     */
    private void setSummaryValueAndPermission() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fundsourceentry");
        if (!entryEntity.isEmpty()) {
            setSourceValueAndPermission();
        }
        DynamicObjectCollection entryEntity_in = this.getModel().getEntryEntity("budgetin");
        Object inAmount = this.getModel().getValue("inamount");
        // 预算金额为0或null,不用设置
        if (!(inAmount == null || ((BigDecimal)inAmount).compareTo(BigDecimal.ZERO) == 0)) {
            if (!entryEntity_in.isEmpty()) {
                setBudGetInValueAndPermission();
            }
        }
        Object outAmount = this.getModel().getValue("outamount");
        DynamicObjectCollection entryEntity_out = this.getModel().getEntryEntity("budgetout");
        if (!(outAmount == null || ((BigDecimal)outAmount).compareTo(BigDecimal.ZERO) == 0)) {
            if (!entryEntity_out.isEmpty()) {
                setBudGetOutValueAndPermission();
            }
        }

        if (entryEntity_in.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"bdinamount"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"inamount"});
        }

        if (entryEntity_out.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"bdoutamount"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"outamount"});
        }
    }

    /**
     * Sums bdoutamount over budgetout into outamount, and outbudsumamount into prooutbudgetsumamt,
     * setting column and total enablement through BudgetEntryOperateHelper. calSummarySum is
     * called last, after both totals are written.
     */
    private void setBudGetOutValueAndPermission() {
        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount",
                this.getView());
        // 设置合计值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("budgetout");
        BigDecimal TotalAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "bdoutamount");
        BudgetEntryOperateHelper.setTotalAmount(TotalAmount, this.getView(), "outamount");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "outamount");
        // 项目创建预算合计金额
        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount",
                this.getView());
        BigDecimal SumAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "outbudsumamount");
        BudgetEntryOperateHelper.setTotalAmount(SumAmount, this.getView(), "prooutbudgetsumamt");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "prooutbudgetsumamt");
        calSummarySum();
    }

    /**
     * Mirrors the budgetout steps for budgetin: bdinamount is summed into inamount, inbudsumamount
     * into proinbudgetsumamt, and calSummarySum runs after both.
     */
    private void setBudGetInValueAndPermission() {
        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", this.getView());
        // 设置合计值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("budgetin");
        BigDecimal TotalAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "bdinamount");
        BudgetEntryOperateHelper.setTotalAmount(TotalAmount, this.getView(), "inamount");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetin", "inamount");
        // 项目创建预算合计金额
        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount",
                this.getView());
        BigDecimal SumAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "inbudsumamount");
        BudgetEntryOperateHelper.setTotalAmount(SumAmount, this.getView(), "proinbudgetsumamt");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetin", "proinbudgetsumamt");
        calSummarySum();
    }

    // ---- ProjectApprovalPlugin, part 3 ----
    /*
     * Keeps a project approval bill's funding and yield totals in sync and opens the key-property
     * setup dialog for work items. setSourceValueAndPermission sums the funding source rows into four
     * header amounts, converting each row into the header currency when it can. It then locks or
     * unlocks those amounts and calls calSummarySum, which derives income and yield from the budget in
     * and out amounts. A click on the key-property button goes through showSpvConfigForm.
     * checkWorkItem reports duplicate work item names within a project stage, and
     * beforePropertyChanged mirrors cleared dynamic fields into their config row.
     */
    /**
     * Form plugin for the bill; it receives click, F7, upload, tab and hyperlink events.
     */

    /**
     * 设置资金来源合计
     */
    private void setSourceValueAndPermission() {
        // Each fundsourceentry row carries its own currency, a yearly amount (amount) and a total
        // amount (sumamount).
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("fundsourceentry");
        boolean hasEntryData = false;// entry数据
        if (!entryEntity.isEmpty()) {//Entry 有值
            BigDecimal sourceSum = BigDecimal.ZERO; //本币申请合计
            BigDecimal sourceYearSum = BigDecimal.ZERO; //本币年度合计

            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject Currency = (DynamicObject) getModel().getValue("currencyfield");
            DynamicObject ExRateTable = null;
            if (org != null) {
                ExRateTable = CurrencyHelper.getExRateTable((Long) org.getPkValue());//汇率表
            }
            // Without an org, a header currency or an exchange rate table, the raw grid column
            // sums are used unconverted. This path returns early, so the enable toggling and
            // calSummarySum below do not run.
            if (org == null || Currency == null || ExRateTable == null) {
                // 组织、币别、汇率表任何一个为空时，不进行汇率换算，直接取分录合计
                EntryGrid grid = (EntryGrid) getControl("fundsourceentry");
                BigDecimal sumOfYearAmt = grid.getSum("amount");
                BigDecimal sumOfAmt = grid.getSum("sumamount");
                this.getModel().setValue("sourceamount", sumOfYearAmt);
                this.getModel().setValue("sourcesumamount", sumOfAmt);
                this.getModel().setValue("projcetbugamt", sumOfAmt);
                this.getModel().setValue("proyearbudgetamt", sumOfYearAmt);
                this.getView().updateView("sourcesumamount");
                this.getView().updateView("sourceamount");
                return;
            }
            // The header currency is the conversion target for every row.
            Long tarCurId = (Long) Currency.getPkValue();
            Long exRateTableId = (Long) ExRateTable.getPkValue();
            for (DynamicObject row : entryEntity) {
                DynamicObject currentCur = row.getDynamicObject("currency");
                BigDecimal yearAmount = row.getBigDecimal("amount"); //年度金额
                // Rows with no currency, or a null or zero yearly amount, add nothing to the
                // yearly sum.
                if (currentCur != null && yearAmount != null && yearAmount.compareTo(BigDecimal.ZERO) != 0) {
                    Long srcCurId = (Long) currentCur.getPkValue();
                    // The rate is looked up for the current date, so saved totals can shift if
                    // rates change between edits.
                    BigDecimal exchangeRate = CurrencyHelper.getExChangeRate(srcCurId, tarCurId, exRateTableId, new Date());// 汇率
                    // A missing or zero rate falls back to 1, so the amount is added unconverted.
                    // Example: a row of 100 at rate 7.1 adds 710, but with no rate it adds 100.
                    if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                        exchangeRate = BigDecimal.ONE;
                    }
                    yearAmount = yearAmount.multiply(exchangeRate);// 本币年度金额
                    sourceYearSum = sourceYearSum.add(yearAmount);// 本币年度合计

                }
                // The total amount is converted the same way as the yearly amount, with a second
                // rate lookup.
                BigDecimal sumAmount = row.getBigDecimal("sumamount");
                if (currentCur != null && sumAmount != null
                        && sumAmount.compareTo(BigDecimal.ZERO) != 0) {
                    Long srcCurId = (Long) currentCur.getPkValue();
                    BigDecimal exchangeRate = CurrencyHelper.getExChangeRate(srcCurId,
                            tarCurId, exRateTableId, new Date());
                    if (exchangeRate == null
                            || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                        // 汇率没维护，默认为1
                        exchangeRate = BigDecimal.ONE;
                    }
                    sumAmount = sumAmount.multiply(exchangeRate);
                    sourceSum = sourceSum.add(sumAmount);
                }
                // Any row at all, even one skipped in both sums, counts as entry data and locks
                // the header fields.
                hasEntryData = true;
            }
            // The same sums fill both the source totals and the project budget fields, so each
            // pair always holds equal values.
            this.getModel().setValue("sourcesumamount", sourceSum);
            this.getModel().setValue("sourceamount", sourceYearSum);
            this.getModel().setValue("projcetbugamt", sourceSum);
            this.getModel().setValue("proyearbudgetamt", sourceYearSum);
        }
        // hasEntryData is true only when the entry is not empty, so an empty entry resets all four
        // amounts to zero and lets the user type them in.
        if (hasEntryData) {
            this.getView().setEnable(false, new String[]{"sourcesumamount", "projcetbugamt"});// 立项申请合计，项目预算金额不可手工维护，自动带出，and资金来源有数据
            this.getView().setEnable(false, new String[]{"sourceamount", "proyearbudgetamt"});// 年度合计，项目预算年度金额不可手工维护，自动带出，and资金来源有数据
        } else {
            this.getModel().setValue("sourcesumamount", BigDecimal.ZERO);
            this.getModel().setValue("sourceamount", BigDecimal.ZERO);
            this.getModel().setValue("projcetbugamt", BigDecimal.ZERO);
            this.getModel().setValue("proyearbudgetamt", BigDecimal.ZERO);
            this.getView().setEnable(true, new String[]{"sourcesumamount", "projcetbugamt"});// 立项申请合计，项目预算金额可手工维护 and 资金来源没有数据
            this.getView().setEnable(true, new String[]{"sourceamount", "proyearbudgetamt"});// 年度合计，项目预算年度金额可手工维护 and 资金来源没有数据
        }
        this.getView().updateView("sourcesumamount");
        this.getView().updateView("sourceamount");
        //配置信息栏合计
        calSummarySum();
    }

    /**
     * 配置信息计算
     */
    private void calSummarySum() {
        //项目收益
        Object in = this.getModel().getValue("proinbudgetsumamt");
        Object out = this.getModel().getValue("prooutbudgetsumamt");
        // A null in or out amount is treated as zero. Income is in minus out.
        BigDecimal proInComeAmt = (in == null ? BigDecimal.valueOf(0.0) : (BigDecimal) in).subtract((out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out));
        this.getModel().setValue("proincome", proInComeAmt);
        BigDecimal proOut = (out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out);
        if (proOut.compareTo(BigDecimal.ZERO) != 0) {
            // Yield is income divided by out, rounded half-up to 4 decimals and scaled to a
            // percentage. Example: in 150 and out 100 give income 50, then 0.5000 times 100 gives
            // 50. If out is zero, the yield is set to 0 so the division is never attempted.
            BigDecimal projectYield = proInComeAmt.divide(proOut, 4, 4).multiply(new BigDecimal(100));
            this.getModel().setValue("projectyield", projectYield);
        } else {
            this.getModel().setValue("projectyield", BigDecimal.ZERO);
        }

        Map<String, Object> propMap = new HashMap<String, Object>();
        // The font colour is set to red when income is negative and black otherwise, and it is
        // applied to both the income and yield controls.
        propMap.put("fc", (proInComeAmt.compareTo(BigDecimal.ZERO) < 0) ? "#FF0000" : "#000000");// 小于0，红色字体
        this.getView().updateControlMetadata("proincome", propMap);
        this.getView().updateControlMetadata("projectyield", propMap);

        //本币年度本年收益
        in = this.getModel().getValue("inamount");
        out = this.getModel().getValue("outamount");
        // The same income, yield and colouring rules are repeated for the current-year in and out
        // amounts.
        BigDecimal proInComeAmount = (in == null ? BigDecimal.valueOf(0.0) : (BigDecimal) in).subtract((out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out));
        this.getModel().setValue("expincomeamount", proInComeAmount);

        BigDecimal yearOut = (out == null ? BigDecimal.valueOf(0.0) : (BigDecimal) out);
        if (yearOut.compareTo(BigDecimal.ZERO) != 0) {

            BigDecimal yearProYield = proInComeAmount.divide(yearOut, 4, 4).multiply(new BigDecimal(100));
            this.getModel().setValue("yearproyield", yearProYield);
        } else {
            this.getModel().setValue("yearproyield", BigDecimal.ZERO);
        }

        propMap = new HashMap<String, Object>();
        propMap.put("fc", (proInComeAmount.compareTo(BigDecimal.ZERO) < 0) ? "#FF0000" : "#000000");
        this.getView().updateControlMetadata("expincomeamount", propMap);
        this.getView().updateControlMetadata("yearproyield", propMap);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the keypropconfig button is handled here; every click first goes to the base class.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "keypropconfig")) {
            this.showSpvConfigForm(true);
        }
    }

    /**
     * Opens the key-property condition dialog for the current workentity row. enableUpdate is
     * passed to the dialog as a string.
     */
    private void showSpvConfigForm(boolean enableUpdate) {
        DynamicObject sysBill = (DynamicObject) getModel().getValue("sysbill");
        // A selected system bill is required. Without one, a business exception stops the action
        // before any dialog opens.
        if (sysBill == null) {
            throw new KDBizException(ResManager.loadKDString("请选择系统单据。", "ProjectApprovalPlugin_119", "pmgt-pmas-formplugin", new Object[0]));
        }
        // The supervision property record is loaded with the system bill's key. Its configurable
        // flag decides whether setup is allowed, and if not, a tip names the bill and nothing
        // opens.
        DynamicObject superViableProp = BusinessDataServiceHelper.loadSingle(sysBill.getPkValue(), "pmbs_spvprop");
        boolean configurable = superViableProp.getBoolean("configurable");
        if (!configurable) {
            String msg = String.format(ResManager.loadKDString("%s单据暂不支持设置关键属性。", "ProjectApprovalPlugin_97", "pmgt-pmas-formplugin", new Object[0]), superViableProp.getDynamicObject("sysbill").getString("name"));
            this.getView().showTipNotification(msg);
            return;
        }
        // The row's stored property id and JSON are passed in so the dialog can show the existing
        // setup.
        int currentRowIndex = getModel().getEntryCurrentRowIndex("workentity");
        DynamicObject currentEntry = getModel().getEntryRowEntity("workentity", currentRowIndex);
        String spvPk = currentEntry.getString("keypropertyid");
        String spvJson = currentEntry.getString("keypropconfigjson");
        // With no project chosen, an empty project id is sent.
        DynamicObject project = getModel().getDataEntity(true).getDynamicObject("pro");
        String projectId = "";
        if (project != null) {
            projectId = project.getPkValue().toString();
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pmbs_supervisepropcond");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("spv_prop_bill_pk", sysBill.getPkValue());
        formShowParameter.setCustomParam("spv_prop_pk", spvPk);
        formShowParameter.setCustomParam("spv_prop_json", spvJson);
        formShowParameter.setCustomParam("spv_project_id", projectId);
        formShowParameter.setCustomParam("spv_enable_update", String.valueOf(enableUpdate));
        // The dialog is modal, and its close result comes back to this plugin under the action id
        // supervisionconfig.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "supervisionconfig"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns false if any project stage has two work items with the same name in the current
     * language. Rows with a blank name or no stage are ignored, and stages are grouped by name.
     */
    private boolean checkWorkItem(DynamicObjectCollection spvEntryEntities) {
        // A one-element array is used so the lambda below can clear the flag.
        boolean[] workItemOk = {true};
        spvEntryEntities.stream()
                .filter(spvEntry -> StringUtils.isNotBlank(getLocaleStringByLang(spvEntry)))
                .filter(spvEntry -> spvEntry.getDynamicObject("projectstage") != null)
                .collect(Collectors.groupingBy(spvEntry -> spvEntry.getDynamicObject("projectstage").getString("name")))
                .forEach((projectStageName, spvEntities) -> {
                    // Group size is compared with the distinct name count. Example: items A, A and
                    // B give 3 against 2, which triggers a tip shown for 3000 ms. Every stage with
                    // duplicates gets its own tip.
                    int originalSize = spvEntities.size();
                    long distinctCount = spvEntities.stream()
                            .map(this::getLocaleStringByLang)
                            .filter(Objects::nonNull)
                            .distinct()
                            .count();
                    if (originalSize != distinctCount) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("项目阶段“%s”存在同名工作项，请重新输入。", "ProjectApprovalPlugin_52", "pmgt-pmas-formplugin", new Object[0]), projectStageName), 3000);
                        workItemOk[0] = false;
                    }
                });
        return workItemOk[0];
    }

    /**
     * Picks the work item text for the request language: Simplified Chinese, Traditional Chinese,
     * or English for every other language.
     */
    private String getLocaleStringByLang(DynamicObject spvEntry) {
        ILocaleString workItemLocale = spvEntry.getLocaleString("workitem");
        Lang lang = RequestContext.get().getLang();
        String workItem;
        if ("zh_CN".equals(lang.name())) {
            workItem = workItemLocale.getLocaleValue_zh_CN();
        } else if ("zh_TW".equals(lang.name())) {
            workItem = workItemLocale.getLocaleValue_zh_TW();
        } else {
            workItem = workItemLocale.getLocaleValue_en();
        }

        return workItem;
    }

    /**
     * Handles the case where a dynamic field (key prefixed dynamickey_) is cleared to null, before
     * the change is applied.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is looked at.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (name.startsWith("dynamickey_") && newValue == null) {
            DynamicObjectCollection entryEntityCollects = getModel().getEntryEntity("entryentity_dynamic");
            if (!entryEntityCollects.isEmpty()) {
                int row = 0;
                String fieldType = "";
                // Finds the entryentity_dynamic row whose fieldkey matches the changed property.
                // If none matches, the field type stays empty and nothing is written.
                for (int i = 0; i < entryEntityCollects.size(); i++) {
                    DynamicObject object = entryEntityCollects.get(i);
                    if (object.get("fieldkey").equals(name)) {
                        row = i;
                        fieldType = (String) object.get("fieldtype");
                        break;
                    }
                }
                // Only assistant-data fields have their value written to the matching row's
                // fieldvalue, after conversion by convertDynamicFieldToString.
                if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
                    String targetValue = convertDynamicFieldToString(newValue, fieldType);
                    getModel().setValue("fieldvalue", targetValue, row);
                }
                return;
            }
        }
    }

    // ---- ProjectApprovalPlugin, part 4 ----
    /*
     * Keeps a project approval bill's dependent fields, entry rows and totals in step as the user
     * edits it. propertyChanged reads the first change in the change set and dispatches on the field
     * key to handlers. Some handlers recompute undertaking amounts and ratios, fund-source scales and
     * budget totals with grid footers. Others fill team-member details and drive prompts about the
     * linked approval application. All handlers share the one form model, so a setValue made inside a
     * handler can fire propertyChanged again for the field it writes. The confirm prompts are answered
     * through the plugin's confirm callback under the ids "changeApply" and "syncApplyAttachment".
     */
    /**
     * Form plugin built on the module's bill plugin base and registered as a click, F7-selection,
     * upload, tab-select and hyperlink listener.
     */


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so newValue, oldValue and rowIndex all
        // describe that single change; the attachtype branch guards against a rowIndex of -1.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        // Fields whose keys start with "dynamickey_" are ignored before any dispatch.
        if (name.startsWith("dynamickey_")) {
            return;
        }
        switch (name) {
            case "indexname":
                indexNameChange(newValue, oldValue, rowIndex);
                break;
            case "approvalapply":
                approvalApplyChange(newValue, oldValue);
                break;
            case "proleader":
                // 修改项目负责人时，同步负责人联系方式
                changeProLeader((DynamicObject) newValue);
                break;
            case "projcetbugamt":
            case "proyearbudgetamt":

                // After the approval flag is updated, every control-info row is recomputed from
                // the new year budget. Under TOTALAMTSPLIT, each row's amount becomes year budget
                // × ratio / 100; under other split types the grid is only refreshed.
                setNeedApprovalValue();
                // 重新计算承建控制信息按比例拆分情况
                int rowCount = this.getModel().getEntryEntity("controlinfoentry").getRowCount();
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        calUnderTakeAmt(i);
                    }
                }
                break;
            case "proproposal":
                // 项目方案变更
                Object applyDate = this.getModel().getValue("projectapplydate");
                if (applyDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“项目申请日期”。",
                            "ProjectApprovalPlugin_120", "pmgt-pmas-formplugin", new Object[0]));
                    // The old scheme is written straight into the data entity rather than through
                    // setValue, so this branch is not entered again for the reverted value;
                    // updateView then shows the restored scheme.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    dataEntity.set("proproposal", oldValue);
                    this.getView().updateView("proproposal");
                } else {
                    changeProProposal((DynamicObject) newValue);
                    DynamicObjectCollection fundSourceEntry = this.getModel().getEntryEntity("fundsourceentry");
                    // 资金来源分录为空时金额字段可编辑
                    boolean isEnableAmount = (fundSourceEntry.size() <= 0);
                    this.getView().setEnable(isEnableAmount, "projcetbugamt", "proyearbudgetamt",
                            "sourcesumamount", "sourceamount");
                    this.getView().updateView("sourcesumamount");
                    this.getView().updateView("sourceamount");
                    this.getView().updateView("projcetbugamt");
                    this.getView().updateView("proyearbudgetamt");
                }
                break;
            case "outteampartner":
                // 对外项目组织变更时带入对应的商务伙伴
                DynamicObject partner = (DynamicObject) newValue;
                if (partner != null) {
                    // Looks up the business partner by the organisation's primary key for the same
                    // row; a cleared organisation leaves outbizpartner as it was.
                    this.getModel().setValue("outbizpartner",
                            ProjectTeamHelper.getBizPartner(partner.getPkValue()), rowIndex);
                }
                break;
            case "pro":
                handleProChangeEvent(newValue);
                break;
            case "teamuser":
                // The role is cleared before anything else, so a role chosen for the previous user
                // does not stay on the row. If the user has no admin org, teamorg and teamcompany
                // keep their previous values.
                this.getModel().setValue("teamrole", null, rowIndex);
                if (newValue == null) {
                    this.getModel().setValue("teamtelno", null, rowIndex);
                    this.getModel().setValue("teamorg", null, rowIndex);
                    this.getModel().setValue("teamcompany", null, rowIndex);
                } else {
                    DynamicObject member = (DynamicObject) newValue;
                    this.getModel().setValue("teamtelno", member.getString("phone"), rowIndex);
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                    if (mainOrg != null) {
                        this.getModel().setValue("teamorg", mainOrg, rowIndex);
                        this.getModel().setValue("teamcompany", OrgTreeUtils.getSuperCompanyOrg(((Long) mainOrg.getPkValue()).longValue()), rowIndex);
                    }
                }
                break;
            case "teamrole":
                Map<String, String> paraMap = new HashMap<>();
                paraMap.put("member", "teamuser");
                paraMap.put("role", "teamrole");
                paraMap.put("entry", "proappteamentity");
                // The helper is given the field keys through paraMap. On a duplicate user and role
                // pair, the old role is written back, which fires this case again with the old
                // value.
                boolean isUnique = ImportProjTeamUtils.isUserRoleUnique(this, rowIndex, paraMap);
                if (!isUnique) {
                    this.getModel().setValue("teamrole", changeData.getOldValue(), rowIndex);
                }
                break;
            case "ischarge":
                Boolean isCharge = (Boolean) newValue;
                // Ticking the charge flag fills the fixed role id only when no role is set yet, so
                // an existing role is never overwritten here.
                if (isCharge && (this.getModel().getValue("teamrole") == null)) {
                    this.getModel().setValue("teamrole", "05KG88CICWSH", rowIndex);
                }
                break;
            case "splittype":
                // 承建控制方式切换
                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(newValue)) {
                    DynamicObjectCollection budgetOut = this.getModel().getEntryEntity("budgetout");
                    if (budgetOut.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("此控制方式下要求必须编制支出预算，请先编制支出预算。", "ProjectApprovalPlugin_116", "pmgt-pmas-formplugin", new Object[0]));
                        this.getModel().setValue("splittype", oldValue);
                    }
                }
                setControlInfoEntryVisible();
                break;
            case "undertakeamt":
                // 承建金额修改时重新计算承建比例
                calUnderTakeRatio(rowIndex);
                break;
            case "undertakeratio":
                // 承建比例修改时重新计算承建金额
                calUnderTakeAmt(rowIndex);
                break;
            case "currency":
            case "amount":
                setSourceValueAndPermission();
                break;
            case "sumamount":
            	// A fund-source total edit also changes every row's share, so the scale
            	// percentages are recomputed after the source values.
            	setSourceValueAndPermission();
				setFundSourceEntryScale();
                break;
            case "bdinamount":
                // Each budget column edit follows one pattern: the helper sums the column, the sum
                // goes into the matching header total, and the grid footer is rebuilt from the
                // header totals.
                BigDecimal totalInAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "bdinamount");
                BudgetEntryOperateHelper.setTotalAmount(totalInAmount, this.getView(), "inamount");
                setFloatButTomData("budgetin");
                break;
            case "inbudsumamount":
                totalInAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "inbudsumamount");
                BudgetEntryOperateHelper.setTotalAmount(totalInAmount, this.getView(), "proinbudgetsumamt");
                setFloatButTomData("budgetin");
                break;
            case "bdoutamount":
                BigDecimal totalOutAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "bdoutamount");
                BudgetEntryOperateHelper.setTotalAmount(totalOutAmount, this.getView(), "outamount");
                setFloatButTomData("budgetout");
                break;
            case "outbudsumamount":
                totalOutAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "outbudsumamount");
                BudgetEntryOperateHelper.setTotalAmount(totalOutAmount, this.getView(), "prooutbudgetsumamt");
                setFloatButTomData("budgetout");
                break;
            case "accountorg":
                DynamicObject accountOrg = (DynamicObject) newValue;
                DynamicObject currency = null;
                if (accountOrg != null) {
                    // The account org's currency is copied into currencyfield, which the footers
                    // format with; clearing the org clears the currency.
                    currency = CurrencyHelper.getCurrency(Long.valueOf(accountOrg.getPkValue().toString()));
                }
                this.getModel().setValue("currencyfield", currency);
                break;
            case "outitem":
                DynamicObject budgetItemOut = (DynamicObject) this.getModel().getValue("outitem", rowIndex);
                String budgetOutItemName = (String) this.getModel().getValue("outitemname", rowIndex);
                // The item's name is filled in only when the name cell is empty, so a name the
                // user typed is kept when the item changes.
                if (StringUtils.isEmpty(budgetOutItemName)) {
                    if (budgetItemOut != null) {
                        this.getModel().setValue("outitemname", budgetItemOut.getString("name"), rowIndex);
                    }
                }
                break;
            case "initem":
                DynamicObject budgetItemIn = (DynamicObject) this.getModel().getValue("initem", rowIndex);
                String budgetItemInName = (String) this.getModel().getValue("initemname", rowIndex);
                if (StringUtils.isEmpty(budgetItemInName)) {
                    if (budgetItemIn != null) {
                        this.getModel().setValue("initemname", budgetItemIn.getString("name"), rowIndex);
                    }
                }
                break;
            case "outitemname":
                handleBudgetItemNameChangeEvent(e, BudgetSourceTypeEnum.OUT);
                break;
            case "initemname":
                handleBudgetItemNameChangeEvent(e, BudgetSourceTypeEnum.IN);
                break;
            case "inamount":
            case "outamount":
                calSummarySum();
                setMustInputBudgetStage();
                break;
            case "prooutbudgetsumamt":
            case "proinbudgetsumamt":
                calSummarySum();
                setMustInputBudgetStage();
                break;
            case "isreport":
            case "needapproval":
                isReportPropertyChange(newValue, name);
                break;
            case "keypropconfig":
                // When the key-property config is blanked, the hidden key property id and its JSON
                // on that workentity row are cleared directly on the data entity and the entry is
                // redrawn.
                if (!StringUtils.isNotBlank(newValue)) {
                    DynamicObjectCollection supervisionEntry = getModel().getDataEntity(true).getDynamicObjectCollection("workentity");
                    DynamicObject supObject = supervisionEntry.get(rowIndex);
                    supObject.set("keypropertyid", null);
                    supObject.set("keypropconfigjson", null);
                    getView().updateView("workentity");
                }
                break;
            case "sysbill":
                DynamicObject projectStage = (DynamicObject) getModel().getValue("projectstage", rowIndex);
                if (projectStage == null) {
                    // 单据阶段为空时，带入上一行单据阶段
                    projectStage = (DynamicObject) getModel().getValue("projectstage", rowIndex - 1);
                    getModel().setValue("projectstage", projectStage, rowIndex);
                }
                // 重置关键属性配置和关键属性
                getModel().setValue("keypropconfig", null, rowIndex);
                getModel().setValue("keypropertyid", null, rowIndex);
                getModel().setValue("keypropconfigjson", null, rowIndex);
                break;
            case "workitem":
                DynamicObjectCollection spvEntryEntities = getModel().getEntryEntity("workentity");
                checkWorkItem(spvEntryEntities);
                break;
            case "attachtype":
                DynamicObjectCollection attachTypeEntry = this.getModel().getEntryEntity("attachtypeentry");
                // Nothing happens for an empty entry or a row index of -1. A cleared type empties
                // the template and attachment cells; otherwise handleAttachment receives the
                // type's primary key as a string. Only the changed row is redrawn.
                if (attachTypeEntry != null && attachTypeEntry.size() > 0 && rowIndex != -1) {
                    DynamicObject attachTypeRow = attachTypeEntry.get(rowIndex);
                    if (newValue == null) {
                        attachTypeRow.set("attachtem", null);
                        attachTypeRow.set("attachmentfield", null);
                    } else {
                        DynamicObject attachType = attachTypeRow.getDynamicObject("attachtype");
                        String attachTypeId = attachType.getPkValue().toString();
                        handleAttachment(attachTypeId, attachTypeRow);
                    }
                    this.getView().updateView("attachtypeentry", rowIndex);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Sets each fund-source row's scale to its share of the column total as a percentage, divided
	 * to 10 decimal places. For example, sumamount values 300 and 700 give a total of 1000 and
	 * scales 30 and 70. When the total is zero or negative, every scale is 0.
	 */
	protected void setFundSourceEntryScale() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("fundsourceentry");
		if (entryEntity.size() > 0) {
			BigDecimal sum = entryEntity.stream().map(obj-> obj.getBigDecimal("sumamount")).reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
			// Rows are changed on the entry objects themselves, so updateEntryCache and updateView
			// below push the new scales into the model cache and the grid; both run even when the
			// entry is empty.
			for (DynamicObject entry : entryEntity) {
				BigDecimal totalAmount = entry.getBigDecimal("sumamount");
				if(sum.compareTo(BigDecimal.ZERO)>0) {
					entry.set("scale", (totalAmount.divide(sum, 10, RoundingMode.HALF_UP))
							.multiply(new BigDecimal(100)));
				}else {
					entry.set("scale", BigDecimal.ZERO);
				}
					
			}
		}
		getModel().updateEntryCache(entryEntity);
		getView().updateView("fundsourceentry");
	}

    /**
     * Handles a newly selected approval application. Replacing an existing one keeps the old
     * application's key in the page cache under "oldApprovalApplyCache" for the confirm callback,
     * then asks before anything is cleared. A first selection syncs at once and then offers the
     * attachments. Clearing the application clears the proposal and unlocks the budget amounts.
     */
    private void approvalApplyChange(Object newValue, Object oldValue) {
        // 关联项目立项申请
        if (newValue != null) {
            if (oldValue != null) {
                getPageCache().put("oldApprovalApplyCache", ((DynamicObject) oldValue).getPkValue().toString());
                this.getView().showConfirm(ResManager.loadKDString("更换立项申请单，将清除所有带入信息。是否确认变更立项申请单？", "ProjectApprovalPlugin_121", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeApply", this));
            } else {
                syncApplyToApproval();
                showSyncApplyAttachmentTips();
            }
        } else {
            getModel().setValue("proproposal", null);
            this.getView().setEnable(true, new String[]{"projcetbugamt", "proyearbudgetamt"});
            this.getView().updateView("projcetbugamt");
            this.getView().updateView("proyearbudgetamt");
        }
    }

    private void showSyncApplyAttachmentTips() {
        DynamicObject approvalApply = (DynamicObject) getModel().getValue("approvalapply");
        // Setting proproposal from the application fires the proproposal case, which needs
        // projectapplydate to be filled.
        getModel().setValue("proproposal", approvalApply.getDynamicObject("proproposal"));
        // Attachments are read from the application's "attachmentpanel" on pmas_approval_apply;
        // the prompt appears only when at least one exists.
        List<Map<String, Object>> approvalApplyAttachment = AttachmentServiceHelper.getAttachments("pmas_approval_apply", approvalApply.getPkValue(), "attachmentpanel");
        if (approvalApplyAttachment != null && !approvalApplyAttachment.isEmpty()) {
            this.getView().showConfirm(ResManager.loadKDString("立项申请单存在附件，是否同步带入？", "ProjectApprovalPlugin_122", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("syncApplyAttachment", this));
        }
    }

    /**
     * Builds the footer row of a budget grid. Any entryId other than "budgetout" is treated as
     * budgetin. The year total is placed under the amount column and the project total under the
     * cumulative column, each formatted with the currency in currencyfield.
     */
    private void setFloatButTomData(String entryId) {
        EntryGrid grid = this.getView().getControl(entryId);
        DynamicObject currency = (DynamicObject) getModel().getValue("currencyfield");
        Map<String,String> floatButTomData = new HashMap<>(16);
        String amountId = "budgetout".equals(entryId) ? "bdoutamount" : "bdinamount";
        String sumAmountId = "budgetout".equals(entryId) ? "outbudsumamount" : "inbudsumamount";
        String yearSumAmtId = "budgetout".equals(entryId) ? "outamount" : "inamount";
        String proSumAmtId = "budgetout".equals(entryId) ? "prooutbudgetsumamt" : "proinbudgetsumamt";
        floatButTomData.put(amountId, CurrencyFormatUtil.getAfterFormatString(currency, getModel().getValue(yearSumAmtId)));
        floatButTomData.put(sumAmountId, CurrencyFormatUtil.getAfterFormatString(currency, getModel().getValue(proSumAmtId)));
        grid.setFloatButtomData(floatButTomData);
    }

    /**
     * 考量指标名称变更事件，作用：
     * 1、校验是否存在同名考量指标
     * 2、若可从考量属性设置中获取到考量指标填报参考值，则自动带入；
     * 未获取到（空值）时，当前考量指标的填报参考值需要填写。
     *
     * @param newValue 新值
     * @param oldValue 旧值
     * @param rowIndex 行索引
     */

    private void indexNameChange(Object newValue, Object oldValue, int rowIndex) {
        // Every other row is checked for the same indicator by primary key, skipping the edited
        // row. For example, if row 2 picks the indicator already on row 0, a tip is shown, row 2
        // reverts to its old value, and the early return leaves its reference values untouched.
        if (null != newValue) {
            Object newPK = ((DynamicObject) newValue).getPkValue();
            DynamicObjectCollection indexEntries = getModel().getEntryEntity("indexentry");
            for (int index = 0;index < indexEntries.size();index++) {
                DynamicObject indexName = indexEntries.get(index).getDynamicObject("indexname");
                if (index != rowIndex && indexName != null && indexName.getPkValue().equals(newPK)) {
                    getView().showTipNotification(ResManager.loadKDString("已存在同名的考量指标，请重新输入。", "ProjectApprovalPlugin_54", "pmgt-pmas-formplugin", new Object[0]));
                    getModel().setValue("indexname", oldValue, rowIndex);
                    return;
                }
            }

            // With a project-kind control setting, the standard and excellent values are copied
            // from the setting row with the same indicator and declarevalue is cleared. If no
            // setting row matches, the row keeps its previous reference values. Without a setting,
            // all three are cleared.
            DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
            if (projectKindControlSetting != null) {
                for (DynamicObject settingIndexEntry : projectKindControlSetting.getDynamicObjectCollection("indexentry")) {
                    if (settingIndexEntry.getDynamicObject("indexname").getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                        // 带入标准指标及优秀指标
                        getModel().setValue("standardindex", settingIndexEntry.get("standardindex"), rowIndex);
                        getModel().setValue("excellentindex", settingIndexEntry.get("excellentindex"), rowIndex);
                        // 清空填报标准,需单独填写
                        getModel().setValue("declarevalue", null, rowIndex);
                    }
                }
            } else {
                getModel().setValue("standardindex", null, rowIndex);
                getModel().setValue("excellentindex", null, rowIndex);
                getModel().setValue("declarevalue", null, rowIndex);
            }

        } else {
            getModel().setValue("standardindex", null, rowIndex);
            getModel().setValue("excellentindex", null, rowIndex);
            getModel().setValue("declarevalue", null, rowIndex);
        }
    }

    /**
     * Derives undertaking ratios from amounts, in a way that depends on splittype.
     */
    private void calUnderTakeRatio(int rowIndex) {
        String splitType = (String) this.getModel().getValue("splittype");
        // Under TOTALAMTSPLIT, the ratio is computed only for the edited row and is skipped when
        // the year budget is empty or zero. For example, 250 against 1000 gives 25. This setValue
        // is not inside beginInit, so it can fire the undertakeratio case, which recomputes 1000 ×
        // 25 / 100 = 250.
        if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
            // 按项目总金额拆分，承建比例=承建金额/项目年度预算金额

            BigDecimal yearBudgetAmt = (BigDecimal) this.getModel().getValue("proyearbudgetamt");
            if (yearBudgetAmt == null || yearBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            BigDecimal underTakeAmt = (BigDecimal) this.getModel().getValue("undertakeamt", rowIndex);
            this.getModel().setValue("undertakeratio", (underTakeAmt.divide(yearBudgetAmt, 10, RoundingMode.HALF_UP)).multiply(new BigDecimal(100)), rowIndex);
        } else {
            // 按承建预算支出拆分
            DynamicObjectCollection controlInfoEntry = this.getModel().getEntryEntity("controlinfoentry");
            // Other split types give each row its percentage share of the summed amounts across
            // all rows. The writes are bracketed by beginInit and endInit, and the whole grid is
            // redrawn once afterwards.
            BigDecimal sum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            this.getModel().beginInit();
            for (int i = 0; i < controlInfoEntry.size(); i++) {
                BigDecimal underTakeAmt = (BigDecimal) this.getModel().getValue("undertakeamt", i);
                if (sum.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("undertakeratio", BigDecimal.ZERO, i);
                } else {
                    this.getModel().setValue("undertakeratio", (underTakeAmt.divide(sum, 10, RoundingMode.HALF_UP)).multiply(new BigDecimal(100)), i);
                }

            }
            // 汇总承建比例，如果总比例不等于100，则将差额加到最后一行
            BigDecimal ratioSum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeratio")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal oneHundred = new BigDecimal("100");
            // The rounding remainder goes to the last row so the ratios add up to exactly 100. For
            // example, amounts 1, 1 and 1 each give 0.3333333333 × 100 = 33.3333333300, which
            // totals 99.9999999900. The last row is therefore raised by 0.0000000100 to
            // 33.3333333400. When every amount is zero, all ratios stay 0 and no remainder is
            // added.
            if (ratioSum.compareTo(oneHundred) != 0 && sum.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal balance = oneHundred.subtract(ratioSum);
                BigDecimal underTakeRatio = (BigDecimal) this.getModel().getValue("undertakeratio", controlInfoEntry.size() - 1);
                underTakeRatio = underTakeRatio.add(balance);
                this.getModel().setValue("undertakeratio", underTakeRatio, controlInfoEntry.size() - 1);
            }
            this.getModel().endInit();
            this.getView().updateView("controlinfoentry");
        }
    }

    /**
     * Derives one row's amount from its ratio, and only under TOTALAMTSPLIT. The amount is year
     * budget × ratio / 100, rounded half-up to 2 places; for example, 1000 and 33.3333333333 give
     * 333.33. Other split types only redraw the grid. This runs per row after a budget change and
     * when a ratio is edited.
     */
    private void calUnderTakeAmt(int rowIndex) {
        String splitType = (String) this.getModel().getValue("splittype");
        if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
            // 按项目总金额拆分，承建金额=项目年度预算金额*承建比例/100
            BigDecimal yearBudgetAmt = (BigDecimal) this.getModel().getValue("proyearbudgetamt");
            BigDecimal underTakeRatio = (BigDecimal) this.getModel().getValue("undertakeratio", rowIndex);
            this.getModel().beginInit();
            this.getModel().setValue("undertakeamt", yearBudgetAmt.multiply(underTakeRatio).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP), rowIndex);
            this.getModel().endInit();
        }
        this.getView().updateView("controlinfoentry");

    }

    /**
     * A cleared leader does nothing, so the existing contact details stay on the bill. Otherwise
     * the reloaded user is passed with the bill's data entity to setProLeaderContact.
     */
    private void changeProLeader(DynamicObject user) {
        if (user != null) {
            // 加载完整的负责人用户数据
            user =  BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
            setProLeaderContact(user, this.getModel().getDataEntity());
        }
    }

    // ---- ProjectApprovalPlugin, part 5 ----
    /*
     * Form plugin for a project approval bill. It fills in and clears dependent fields when the report
     * flags, the project or the budget names change, and it sets which fields must be filled. Its main
     * job is narrowing every F7 lookup before it opens. beforeF7Select picks a helper by field key.
     * Those helpers build QFilter lists from the bill's kind and org, the project kind control
     * setting, or the current user's org and permission ranges. The page cache holds state shared
     * across events: the team row index for the user callback, a pattern id used for org expansion,
     * and serialized dynamic field info.
     */
    /**
     * Registers as click, F7, upload, tab and hyperlink listener, but the F7 hook is the only handler
     * here; close callbacks are tagged "back_userf7", "attachtype" and "callback_proleader" so the
     * returned selection can be told apart.
     */

    /**
     * 上报标识变更：勾选时带出上报组织，上报和需审批都未勾选时清空上报组织
     *
     * @param newValue 新值
     * @param name     变更的字段标识
     */
    private void isReportPropertyChange(Object newValue, String name) {
        // The new value must be a Boolean; checking either flag always triggers the report org
        // lookup.
        boolean isReport = (Boolean) newValue;
        if (isReport) {
            this.setReportOrg(name);
        } else {
            // The model already holds the new value, so reportorg is cleared only when both flags
            // are now false. For example, unchecking isreport while needapproval is still true
            // keeps reportorg.
            boolean needReport = (Boolean) this.getModel().getValue("isreport");
            boolean needApproval = (Boolean) this.getModel().getValue("needapproval");
            if (!needReport && !needApproval) {
                this.getModel().setValue("reportorg", null);
            }
        }
    }

    /**
     * 根据组织和项目分类获取上报组织并赋值，获取不到时给出提示
     *
     * @param name 触发的字段标识
     */
    private void setReportOrg(String name) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        String orgId = org != null ? org.getPkValue().toString() : null;
        String kindId = kind != null ? kind.getPkValue().toString() : null;
        // The lookup is keyed by kind id, org id and the bill entity; either id is null when its
        // field is empty.
        DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId, orgId, "pmas_pro_approval");
        if (reportOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。",
                    "ProjectApprovalPlugin_123", "pmgt-pmas-formplugin", new Object[0]));
            // Only an enabled needapproval is unchecked when no report org exists. Setting it
            // inside beginInit/endInit keeps the reset from raising another change event, so
            // updateView is needed to show it.
            if (StringUtils.equals(name, "needapproval") && this.getNeedApprovalEnable()) {
                this.getModel().beginInit();
                this.getModel().setValue(name, Boolean.FALSE);
                this.getModel().endInit();
                this.getView().updateView(name);
            }
            // Clearing reportorg runs even when nothing was reset, so a stale org from an earlier
            // kind or org never remains.
            this.getModel().setValue("reportorg", null);
        } else {
            // A found report org becomes mandatory; that flag is never set back to false here.
            this.getModel().setValue("reportorg", reportOrg);
            ((BasedataEdit) this.getControl("reportorg")).setMustInput(true);
        }
    }

    /**
     * 在上报组织设置分录中查找与项目分类、申报组织匹配的上报组织
     *
     * @param org         申报组织
     * @param kind        项目分类
     * @param entryEntity 上报组织设置分录
     * @return 上报组织，未匹配时为null
     */
    private DynamicObject getReportOrg(DynamicObject org, DynamicObject kind, DynamicObjectCollection entryEntity) {
        // Rows are scanned in order and the first match wins. A set kind matches only rows with
        // the same kind id, compared as strings. An empty kind matches only rows that have no
        // kind.
        for (DynamicObject entryRow : entryEntity) {
            DynamicObject projectKind = entryRow.getDynamicObject("projectkind");
            // 项目分类不一致的行跳过
            if (kind != null
                    ? projectKind == null
                    || !StringUtils.equals(projectKind.getPkValue().toString(), kind.getPkValue().toString())
                    : projectKind != null) {
                continue;
            }
            DynamicObjectCollection declareOrgList = entryRow.getDynamicObjectCollection("declarateorg");
            for (DynamicObject declareOrg : declareOrgList) {
                // org must be non-null, because its key is compared with each declaring org in the
                // row's multi-select "declarateorg".
                if (declareOrg.getDynamicObject("fbasedataid").getPkValue().equals(org.getPkValue())) {
                    return entryRow.getDynamicObject("reportorg");
                }
            }
        }
        return null;
    }

    /**
     * 设置是否必填
     *
     * @param name 预算控制方式
     */
    private void setRelatedMustInput(String name) {
        // Only the two modes named here make outitem mandatory; other modes leave the current
        // setting unchanged.
        if (StringUtils.equals(name, BudgetCtlModeEnum.CONTROLANDADJUST.getValue()) ||
                StringUtils.equals(name, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            BasedataEdit outItem = (BasedataEdit) this.getControl("outitem");
            outItem.setMustInput(true);
        }
    }

    /**
     * 根据入帐金额和出账金额做判断 ，设置预算阶段是否必填
     */
    private void setMustInputBudgetStage() {
        BigDecimal inAmount = (BigDecimal) this.getModel().getValue("inamount");
        BigDecimal outAmount = (BigDecimal) this.getModel().getValue("outamount");
        BasedataEdit budGetStage = (BasedataEdit) this.getControl("budgetstage");
        // 入账资金和出账资金都为0时，预算阶段不必填
        if (!(inAmount != null && BigDecimal.ZERO.compareTo(inAmount) != 0) &&
                !(outAmount != null && BigDecimal.ZERO.compareTo(outAmount) != 0)) {
            budGetStage.setMustInput(false);
        } else {
            budGetStage.setMustInput(true);
        }
    }

    /**
     * 预算项目名称变更时校验重复，重复则恢复为原值
     *
     * @param e
     * @param sourceTypeEnum 预算来源类型
     */
    private void handleBudgetItemNameChangeEvent(PropertyChangedArgs e, BudgetSourceTypeEnum sourceTypeEnum) {
        // The source type decides whether the out or the in budget entry and its name field are
        // checked.
        String budgetEntryEntry = this.isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetItemNameId = this.isBudgetOutOperate(sourceTypeEnum) ? "outitemname" : "initemname";
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is examined, so this assumes a single-row edit.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        // 校验名称是否重复
        boolean isRepeat = BudgetEntryOperateHelper.checkNameIsRepeat(rowIndex, budgetEntryEntry, budgetItemNameId, getView());
        if (isRepeat) {
            // Restoring the old value on the same row raises another change event carrying a name
            // already accepted.
            this.getModel().setValue(budgetItemNameId, changeData.getOldValue(), rowIndex);
        }
    }

    /**
     * 如果项目不为空，则单据编号、单据名称为空时取项目的编号、名称，并带出上级项目、计划日期和项目地址
     *
     * @param newValue
     */
    private void handleProChangeEvent(Object newValue) {
        // An existing bill name or number is kept only if it is non-empty. Parent project, plan
        // dates and address are always overwritten from the chosen project.
        if (newValue != null) {
            if (this.getModel().getValue("billname") == null || StringUtils.isEmpty(this.getModel().getValue("billname").toString())) {
                this.getModel().setValue("billname", ((DynamicObject) newValue).get("name"));
            }
            if (this.getModel().getValue("billno") == null || StringUtils.isEmpty(this.getModel().getValue("billno").toString())) {
                this.getModel().setValue("billno", ((DynamicObject) newValue).get("number"));
            }

            this.getModel().setValue("parentpro", ((DynamicObject) newValue).get("parent"));
            this.getModel().setValue("planbegindate", ((DynamicObject) newValue).get("planbegindate"));
            this.getModel().setValue("planenddate", ((DynamicObject) newValue).get("planenddate"));
            this.getModel().setValue("proaddress", ((DynamicObject) newValue).get("proaddress"));

            // The parent project is locked while a project is chosen, because it is taken from
            // that project.
            this.getView().setEnable(Boolean.FALSE, new String[]{"parentpro"});
        } else {
            // Clearing the project also wipes a name or number the user typed by hand.
            this.getModel().setValue("billname", null);
            this.getModel().setValue("billno", null);
            this.getModel().setValue("parentpro", null);
            this.getModel().setValue("planbegindate", null);
            this.getModel().setValue("planenddate", null);
            this.getModel().setValue("proaddress", null);

            this.getView().setEnable(Boolean.TRUE, new String[]{"parentpro"});
        }
    }

    /**
     * 获取单据所有动态字段信息
     */
    private List<HashMap<String, Object>> getAllField() {
        List<HashMap<String, Object>> result = new ArrayList<>();
        List<DynamicObject> proFieldObjects = new ArrayList<>(this.getModel().getEntryEntity("entryentity_dynamic"));
        // 长文本类型排在后面
        proFieldObjects.sort(Comparator.comparing(proField -> FieldTypeEnum.LONGTEXTTYPE.getValue().equals(proField.getString("fieldtype"))));
        for (DynamicObject proField : proFieldObjects) {
            HashMap<String, Object> map = new HashMap<>(16);
            String fieldKey = proField.getString("fieldkey");
            map.put("fieldkey", fieldKey);
            map.put("showname", proField.get("fieldname"));
            map.put("fieldtype", proField.get("fieldtype"));
            map.put("fieldvalue", proField.get("fieldvalue"));
            map.put("ismustinput", Boolean.toString(proField.getBoolean("ismustinput")));
            if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(proField.get("fieldtype"))) {
                map.put(fieldKey + GROUPID_SUBFIX_KEY, proField.get("group"));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * 保存、提交时，将动态字段面板编辑的值（优先取表单参数，其次取页面缓存）同步到专业字段分录
     */
    private void fillDynamicEntryEntry() {
        String info = (String) this.getView().getFormShowParameter().getCustomParam(CACHE_DYNAMIC_FIELD_INFO);
        if (StringUtils.isEmpty(info)) {
            info = this.getPageCache().get(CACHE_DYNAMIC_FIELD_INFO);
        }
        if (StringUtils.isEmpty(info)) {
            return;
        }
        Map<String, Object> values = new HashMap<>(16);
        for (Object field : JSONArray.parseArray(info)) {
            values.put(((JSONObject) field).getString("fieldkey"), ((JSONObject) field).get("fieldvalue"));
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity_dynamic");
        for (int i = 0; i < rows.size(); i++) {
            String fieldKey = rows.get(i).getString("fieldkey");
            if (values.containsKey(fieldKey)) {
                this.getModel().setValue("fieldvalue", values.get(fieldKey), i);
            }
        }
    }

    /**
     * 将所有动态字段信息放入页面缓存
     *
     * @param info
     */
    private void putAllFieldToCache(List<HashMap<String, Object>> info) {
        // The list is stored as one JSON string; a null or empty list leaves any earlier cached
        // value in place.
        if (getPageCache() != null) {
            if (info != null && !info.isEmpty()) {
                String fieldInfo = JSONObject.toJSONString(info);
                getPageCache().put("cache_dynamic_field_info", fieldInfo);
                return;
            }
        }
    }

    /**
     * 将动态字段转化为表中的字符串值
     *
     * @param fieldValue 字段当前值
     * @param fieldType  字段类型
     * @return 字符串值
     */
    private String convertDynamicFieldToString(Object fieldValue, String fieldType) {
        // The result stays empty when the value is null or the type matches none of the branches
        // below. Each cast requires the value's Java type to match the declared field type.
        String result = "";
        if (fieldValue != null) {
            if (fieldType.equals(FieldTypeEnum.DATETYPE.getValue())) {
                // Date fields use the short date format, while time fields use formatDate.
                result = DateUtil.formatShortDate((Date) fieldValue);
            } else if (fieldType.equals(FieldTypeEnum.NUMBERTYPE.getValue())) {
                result = fieldValue.toString();
            } else if (fieldType.equals(FieldTypeEnum.TEXTTYPE.getValue())) {
                result = (String) fieldValue;
            } else if (fieldType.equals(FieldTypeEnum.BOOLEANTYPE.getValue())) {
                result = fieldValue.toString();
            } else if (fieldType.equals(FieldTypeEnum.TIMETYPE.getValue())) {
                result = DateUtil.formatDate((Date) fieldValue);
            } else if (fieldType.equals(FieldTypeEnum.LONGTEXTTYPE.getValue())) {
                result = (String) fieldValue;
            } else if (fieldType.equals(FieldTypeEnum.ASSISTDATATYPE.getValue())) {
                // Assistant data is stored by its primary key as a string, not by its display
                // name.
                result = ((DynamicObject) fieldValue).getPkValue() + "";
            }
        }
        return result;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        DynamicObject obj = this.getModel().getDataEntity();
        // The current team row is read once up front; only the teamuser and teamrole cases use it.
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("proappteamentity");
        // The root org id marks a range that covers the whole tree, in which case no org filter is
        // added.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        switch (key) {
            case "teamuser": {
                param.setF7Style(3);
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                long currUserId = RequestContext.get().getCurrUserId();
                List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
                // Users are limited to departments in the current user's org ranges; an empty
                // range adds no limit at all.
                if (userOrgRanges.size() > 0) {
                    qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
                }
                // The row index is cached because the "back_userf7" callback runs later and must
                // know which team row to fill.
                getPageCache().put("rowindex", String.valueOf(curRowIndex));
                e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "back_userf7"));
                break;
            }
            case "teamrole": {
                // A role can be picked only after a user is set on the same team row; otherwise
                // the F7 is cancelled.
                Object value = this.getModel().getValue("teamuser", curRowIndex);
                if (value == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择人员。",
                            "ProjectApprovalPlugin_124", "pmgt-pmas-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            }
            case "pro":
                this.addProF7QueryFilter(param);
                break;
            case "parentpro":
                this.addParentProF7QueryFilter(param);
                break;
            case "syscreateorg":
                this.addSysCreateOrgQueryFilter(e);
                break;
            case "budgetstage": {
                DynamicObject proKind = (DynamicObject) this.getModel().getValue("kind");
                if (proKind != null) {
                    // 只能选择预算分录中已有的预算阶段
                    DynamicObjectCollection entries = this.getModel().getEntryEntity("budgetentry");
                    // The allowed stages are the ones already present in budgetentry, collected as
                    // a set so duplicates collapse.
                    Set<Object> ids = entries.stream()
                            .map(entry -> entry.getDynamicObject("budgetstages").getPkValue()).collect(Collectors.toSet());
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("项目分类为空。无法选择预算阶段。",
                            "ProjectApprovalPlugin_125", "pmgt-pmas-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            }
            case "proproposal":
                this.addProposalF7QueryFilterAndCallBack(param, obj);
                break;
            case "bugproname":
                this.addBugProNameF7QueryFilter(param);
                break;
            case "proleader":
                this.addProLeaderF7CallBack(param);
                break;
            case "outitem":
                this.addBudgetFilter(param, "out");
                break;
            case "initem":
                this.addBudgetFilter(param, "in");
                break;
            case "attachtype":
                this.addAttachTypeFilter(param);
                break;
            case "projectstage":
                this.addProjectStageFilter(param);
                break;
            case "department": {
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                List<Long> userOrgRange = UserOrgRangeHelper.getUserOrgRanges(RequestContext.get().getCurrUserId());
                List<Long> departments = new ArrayList<>(16);
                // For a partial range, the user's orgs are expanded to sub units with the cached
                // pattern id and the "01" code.
                if (userOrgRange.size() > 0 && !userOrgRange.contains(rootOrgId)) {
                    departments = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(getPageCache().get("patternId"),
                            userOrgRange, "01");
                }
                // With no range at all the list is narrowed to id 0.
                if (userOrgRange.size() == 0) {
                    qFilterList.add(new QFilter("id", "=", 0L));
                }
                // The expanded units, passed through OrgTreeUtils.getParentByOrgIds, become the
                // allowed ids. This applies only when they do not include the root.
                if (departments.size() > 0 && !departments.contains(rootOrgId)) {
                    departments = OrgTreeUtils.getParentByOrgIds(departments, "01");
                    qFilterList.add(new QFilter("id", "in", departments));
                }
                param.setF7ClickByFilter(true);
                break;
            }
            case "accountorg": {
                List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
                // The orgs come from ProjectPermissionHelper for the current user, this app and
                // bill, with the fixed arguments shown.
                List<Long> hashPermOrgUnits = ProjectPermissionHelper.getAllPermOrgsByPermItem("15",
                        RequestContext.get().getUserId(), this.getView().getFormShowParameter().getAppId(),
                        "pmas_pro_approval", "47150e89000000ac");
                // With no permitted org the list is narrowed to id 0, and the break skips
                // setF7ClickByFilter.
                if (hashPermOrgUnits.size() == 0) {
                    qFilterList.add(new QFilter("id", "=", 0L));
                    break;
                }
                // A permission that includes the root org adds no filter. Otherwise the permitted
                // orgs are expanded with the "10" code, and an empty result again narrows to id 0.
                if (!hashPermOrgUnits.contains(rootOrgId)) {
                    List<Long> accountOrgs = ProjectPermissionHelper.getAllSubOrgUnitsByPattern(getPageCache()
                            .get("patternId"), hashPermOrgUnits, "10");
                    if (accountOrgs.size() == 0) {
                        qFilterList.add(new QFilter("id", "=", 0L));
                        break;
                    }
                    if (!accountOrgs.contains(rootOrgId)) {
                        List<Long> allOrgIds = OrgTreeUtils.getParentByOrgIds(accountOrgs, "10");
                        // The id filter is added only when the derived list is non-empty.
                        if (allOrgIds.size() > 0) {
                            qFilterList.add(new QFilter("id", "in", allOrgIds));
                        }
                    }
                }
                param.setF7ClickByFilter(true);
                break;
            }
            case "approvalapply":
                this.beforeApprovalApplyF7Select(param);
                break;
            case "outteampartner":
                ProjectTeamHelper.beforeF7OutPartner(e.getFormShowParameter());
                break;
            default:
                break;
        }
    }

    /**
     * 立项申请F7：只显示未立项的申请，并按项目分类过滤
     *
     * @param param
     */
    private void beforeApprovalApplyF7Select(ListShowParameter param) {
        List<QFilter> filterList = new ArrayList<>(2);
        // Applies two filters: only applications not yet approved are listed, and a chosen kind
        // also filters on the application's group.
        QFilter approvalFilter = new QFilter("isapproval", "=", Boolean.FALSE);
        filterList.add(approvalFilter);
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        if (kind != null) {
            QFilter kindFilter = new QFilter("group", "=", kind.getPkValue());
            filterList.add(kindFilter);
        }
        param.getListFilterParameter().getQFilters().addAll(filterList);
        // Forces the generic list F7 form after the filters are set.
        param.setFormId("bos_listf7");
    }

    /**
     * 项目阶段F7：只显示项目分类控制设置中的项目阶段
     *
     * @param param
     */
    public void addProjectStageFilter(ListShowParameter param) {
        // The kind control setting comes from the cache, so the kind field itself is not checked
        // here.
        DynamicObject kind = this.getProjectKindControlSettingCache();
        if (kind == null) {
            return;
        }
        DynamicObjectCollection projectStageEntry = kind.getDynamicObjectCollection("projectstageentry");
        List<Object> objects = new ArrayList<>(10);
        if (projectStageEntry != null && projectStageEntry.size() > 0) {
            for (DynamicObject stageRow : projectStageEntry) {
                DynamicObject projectStage = stageRow.getDynamicObject("projectstage");
                objects.add(projectStage.getPkValue());
            }
        }
        // The filter is added even when no stages were collected, with an empty array as its
        // value.
        QFilter filter = new QFilter("id", "in", objects.toArray());
        param.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 附件类型F7：只显示项目分类控制设置中的附件类型
     *
     * @param param
     */
    private void addAttachTypeFilter(ListShowParameter param) {
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        if (kind == null) {
            return;
        }
        // Nothing is filtered when the kind is empty or the cached setting is missing.
        DynamicObject projectKindControlSettingCache = this.getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            List<Object> attachTypePKs = new ArrayList<>();
            DynamicObjectCollection attachSettings = projectKindControlSettingCache.getDynamicObjectCollection("attachtypeentry");
            for (DynamicObject attachSetting : attachSettings) {
                Object attachTypePK = attachSetting.getDynamicObject("attachtype").getPkValue();
                attachTypePKs.add(attachTypePK);
            }
            // Attach types are filtered only if the setting lists some, but the "attachtype"
            // callback is attached whenever the setting exists.
            if (!attachTypePKs.isEmpty()) {
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", attachTypePKs));
            }
            param.setCloseCallBack(new CloseCallBack(this, "attachtype"));
        }
    }

    /**
     * 预算项F7：只显示项目分类控制设置中的出账/入账预算项
     *
     * @param param
     * @param type  out为出账，其他为入账
     */
    private void addBudgetFilter(ListShowParameter param, String type) {
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        if (kind == null) {
            return;
        }
        DynamicObject projectKindControlSettingCache = this.getProjectKindControlSettingCache();
        if (projectKindControlSettingCache != null) {
            List<Object> entryIds;
            // "out" reads the out tree entry and out budget item; any other type reads the in
            // pair.
            if (StringUtils.equals(type, "out")) {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("outtreeentryentity");
                entryIds = treeEntryEntity.stream().map(entry -> entry.getDynamicObject("outbudgetitem").getPkValue())
                        .collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("intreeentryentity");
                entryIds = treeEntryEntity.stream().map(entry -> entry.getDynamicObject("inbudgetitem").getPkValue())
                        .collect(Collectors.toList());
            }
            // An empty list of budget items adds no filter, so the full list stays selectable.
            if (entryIds.size() > 0) {
                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", entryIds));
            }
        }
    }

    /**
     * 预算项目名称F7：只显示当前项目分类和上报组织下已启用且未关联项目的预算
     *
     * @param param
     */
    private void addBugProNameF7QueryFilter(ListShowParameter param) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Both kind and org are needed; otherwise the F7 opens with no extra filter or custom
        // params.
        if (kind != null && org != null) {
            map.put("source", "pmas_pro_approval");
            map.put("kind", kind.getPkValue());
            map.put("org", org.getPkValue());
            // The bill's org is matched against the budget's reportorg, and only enabled budgets
            // are loaded; ids are converted to long for the query.
            QFilter qFilter = new QFilter("projectkind", "=", Long.parseLong(kind.getPkValue().toString()));
            qFilter.and("reportorg", "=", Long.parseLong(org.getPkValue().toString()));
            qFilter.and("enable", "=", "1");
            DynamicObject[] budgetBaseArr = BusinessDataServiceHelper.load("pmim_budgetbase",
                    "number, name, status, creator, modifier, enable, createtime, modifytime, masterid, year, yearbugamt, yearfiamt, arrearsamt, lastyearbugamt, lastyearfiamt, proproposal, reportorg, replyorg, projectname, investbudgetplan,Projectkind",
                    new QFilter[]{qFilter});
            List<Object> budgetIdList = new ArrayList<>();
            for (DynamicObject budgetBase : budgetBaseArr) {
                // Only budgets whose projectname collection is empty are kept, so budgets already
                // linked to a project are excluded.
                if (budgetBase.getDynamicObjectCollection("projectname").isEmpty()) {
                    budgetIdList.add(budgetBase.getPkValue());
                }
            }
            QFilter budgetQFilter = new QFilter("id", "in", budgetIdList);
            // The source, kind and org map goes to the list form as custom params next to the id
            // filter.
            param.setCustomParams(map);
            param.getListFilterParameter().getQFilters().add(budgetQFilter);
        }
    }

    /**
     * 项目负责人F7：按用户组织范围过滤并设置回调
     *
     * @param param
     */
    private void addProLeaderF7CallBack(ListShowParameter param) {
        // Uses the same org range rule as the teamuser case. With no range, leaders are not
        // restricted; the "callback_proleader" callback handles the selection.
        param.setF7Style(3);
        List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(currUserId);
        if (userOrgRanges.size() > 0) {
            qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_proleader");
        param.setCloseCallBack(closeCallBack);
    }

    // ---- ProjectApprovalPlugin, part 6 ----
    /*
     * Project approval bill form plugin that narrows the selection lists of its basedata fields and
     * opens referenced bills read-only in place of the standard detail view. registerListener attaches
     * this instance as the before-selection listener for many controls, and as a tab, click and
     * hyperlink listener. The private helpers read the bill's kind and org, add QFilter conditions to
     * the ListShowParameter that the list will open with, and some load related records to build id
     * sets. These are annual investment plans, project stage status records and current team records.
     */

	/**
	 * 立项申请单F7过滤
	 */
	private void addProposalF7QueryFilterAndCallBack(ListShowParameter listShowParameter, DynamicObject billObj) {
		// Without a kind this method adds no filter and no custom parameters, so the proposal list
		// opens unrestricted by it.
		DynamicObject kind = billObj.getDynamicObject("kind");
		if (kind != null) {
			QFilter qFilter = new QFilter("projectkind.id", "=", kind.getPkValue());
			List<String> bisStatus = new ArrayList<>();
			bisStatus.add("cancel");
			bisStatus.add("approval");
			// Proposals whose bizstatus is cancel or approval are excluded, and only audited
			// proposals remain.
			QFilter bisQFilter = new QFilter("bizstatus", "not in", bisStatus);
			bisQFilter.and("status", "=", StatusEnum.Checked);
			DynamicObject orgObj = billObj.getDynamicObject("org");
			Object pkOrg = null;
			// Org is optional: when it is empty, neither the org condition nor the org custom
			// parameter is added.
			if (orgObj != null) {
				pkOrg = orgObj.getPkValue();
				QFilter orgQFilter = new QFilter("org", "=", pkOrg);
				listShowParameter.setCustomParam("org", pkOrg);
				qFilter.and(orgQFilter);
			}
			QFilter qFilterNew = new QFilter("reportbudget", "=", true);
			qFilter.and(qFilterNew);
			qFilter.and(bisQFilter);
			//将年度投资计划中的被拒绝的立项申请报表过滤掉
			QFilter filter = new QFilter("inventry.inventry_approvalcon", "=", "unpass");
			filter.and("inventry.projecttype","=","pmim_proposalbill_f7");
			DynamicObject[] unPassDeclares = BusinessDataServiceHelper.load("pmim_aunualinvestplan"
					, String.join(",","inventry","inventry_approvalcon", "projectno", "projecttype")
					, new QFilter[] {filter});
			//取不通过的立项申请Id
			Set<Long> unPassProposals = new HashSet<>(16);
			if (unPassDeclares.length > 0) {
				for (DynamicObject unPassDeclare : unPassDeclares) {
					DynamicObjectCollection invEntry = unPassDeclare.getDynamicObjectCollection("inventry");
					//拒绝并且过滤类型为立项申报
					Set<Long> unPassIds = invEntry.stream()
							.filter(e -> StringUtils.equals(e.getString("projecttype"), "pmim_proposalbill_f7"))
							.filter(e -> StringUtils.equals(e.getString("inventry_approvalcon"), "unpass"))
							.map(e -> Long.parseLong(e.getDynamicObject("projectno").getPkValue().toString()))
							.collect(Collectors.toSet());
					if (unPassIds.size() > 0) {
						unPassProposals.addAll(unPassIds);
					}
			    }
				// The not-in condition is added only when at least one rejected proposal was
				// found.
				if (unPassProposals.size() > 0) {
					qFilter.and(new QFilter("id","not in",unPassProposals));
				}
			}

			// All conditions were chained onto qFilter with and(), so a single filter goes into
			// the list.
			listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
			Map<String, Object> custom = new HashMap<>(16);
			custom.put("kind", kind.getPkValue());
			custom.put("showproject", Boolean.FALSE);
			listShowParameter.setCustomParams(custom);

		}
	}

	/**
	 * 系统创建组织F7过滤条件
	 */
	private void addSysCreateOrgQueryFilter(BeforeF7SelectEvent evt) {

		// The cast assumes the selection opens a list form.
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		//项目控制视图
		DynamicObject[] proCtrlView = OrgUtil.getProCtrlView();

		// With no project control view configured, the user is warned and the selection is
		// cancelled.
		if (proCtrlView.length <= 0) {
			//未配置项目控制视图时提示并取消选择
			getView().showTipNotification(ResManager.loadKDString("请配置系统云项目控制视图。",
					"ProjectApprovalPlugin_100", "pmgt-pmas-formplugin"));
			evt.setCancel(true);
		} else {
			// Only the first control view record is used. If its ctrlview is empty, the user is
			// told which org needs to be configured.
			if (proCtrlView[0].getDynamicObject("ctrlview") == null) {

				DynamicObject organization = (DynamicObject) this.getModel().getValue("org");
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请在系统云项目控制视图中配置组织：%s。",
						"ProjectApprovalPlugin_126", "pmgt-pmas-formplugin"),organization.getString("name")));
				evt.setCancel(true);
				return;
			}
			long ctrlView = (long) proCtrlView[0].getDynamicObject("ctrlview").getPkValue();
			DynamicObject organization = (DynamicObject) this.getModel().getValue("org");
			// The bill's org is mapped to its unit within the control view. Null means the org is
			// not part of that view, so the selection is cancelled.
			Long orgCUByCtrlViewIdAndOrgId = OrgUtil.getOrgCUByCtrlViewIdAndOrgId(ctrlView, (Long) organization.getPkValue());
			if (orgCUByCtrlViewIdAndOrgId == null) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请在系统云项目控制视图中配置组织：%s。",
						"ProjectApprovalPlugin_126", "pmgt-pmas-formplugin"),organization.getString("name")));
				evt.setCancel(true);
				return;
			}
			// The org list is limited to the ids returned for this view and unit.
			List<Long> allCU = OrgUtil.getAllOrgCU(ctrlView, orgCUByCtrlViewIdAndOrgId);
			List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
			qFilters.add(new QFilter("id","in",allCU));
		}
	}

	/**
	 * Adds conditions for the parent project selection. Projects must be enabled and audited, not
	 * business- or finance-closed, and in the proposal stage with approval succeeded. They must
	 * also belong to the current user's team or have been created by the bill's org.
	 */
	private void addParentProF7QueryFilter(ListShowParameter listShowParameter) {
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter("enable", "=",EnableEnum.Enable));
		qFilters.add(new QFilter("status", "=",StatusEnum.Checked));
		List<String> notAuditStatus = new ArrayList<String>();
		// 过滤业务关闭和财务关闭
		notAuditStatus.add(ProjectStatusEnum.BUSSINESS_CLOSE.getValue());
		notAuditStatus.add(ProjectStatusEnum.FINANCIAL_CLOSE.getValue());
		qFilters.add(new QFilter("prostatus.number", "not in", notAuditStatus));

		//项目阶段为立项阶段、立项已审批的数据
		QFilter filter = new QFilter("projectstage", "=", Long.valueOf(ProjectStageEnum.PROPOSALSTAGE_S.getId()));
		QFilter filter1 = new QFilter("projectstatus", "=", Long.valueOf(ProjectStatusEnum.APPROVAL_SUCC.getId()));
		// Stage status records give the ids of projects whose proposal stage was approved.
		DynamicObject[] stagePros = BusinessDataServiceHelper.load("pmas_prostatus"
				, "project, projectstage, projectstatus, remarks, stagename, proapproval"
				, new QFilter[] {filter, filter1});
		List<Long> approvePassProIds = new ArrayList<>();
		for (DynamicObject stage : stagePros) {
			//没有关联项目的记录不显示
			if (stage.getDynamicObject("project") != null) {
				approvePassProIds.add(Long.valueOf(stage.getDynamicObject("project").getPkValue().toString()));
			}
		}
		qFilters.add(new QFilter("id", "in", approvePassProIds));

		//当前登录人所在项目团队中的项目
		String userId = RequestContext.get().getUserId();

		// The context user id is a string, and the team member field is compared as a Long.
		QFilter filterTeam = new QFilter("member", "=", Long.valueOf(userId));

		DynamicObject[] nowProTeams = BusinessDataServiceHelper.load("pmas_nowteam"
				, "project"
				, new QFilter[]{
						filterTeam});


		Set<Long> proIds = new HashSet<>();

		// A set gathers the projects from every team record where the current user is a member, so
		// a project on several records appears once.
		for (DynamicObject nowProTeam : nowProTeams) {
			DynamicObject project = nowProTeam.getDynamicObject("project");
			if (project != null) {
				proIds.add(Long.valueOf(project.getPkValue().toString()));
			}
		}

		// The bill's org is read directly from the model and assumed to be filled.
		QFilter filterPro = new QFilter("id", "in", proIds);

		DynamicObject org = (DynamicObject) getModel().getValue("org");
		QFilter or = new QFilter("pmascreateorg", "=", org.getPkValue());
		// The team and creator-org conditions are ORed and then ANDed with the other filters. For
		// example, a project the user is not a team member of still appears if pmascreateorg
		// equals the bill's org.
		qFilters.add(filterPro.or(or));
	}

	private void addProF7QueryFilter(ListShowParameter listShowParameter) {
		Object kind = getModel().getValue("kind");
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		qFilters.add(new QFilter("enable", "=",EnableEnum.Enable));
		qFilters.add(new QFilter("status", "=",StatusEnum.Checked));

		// Only projects whose prostatus equals 0 are offered.
		qFilters.add(new QFilter("prostatus","=", Integer.valueOf(0)));

		//组别不为空时控制过滤条件
		if (null != kind) {
			// Projects whose group matches the bill's kind, and projects with group 0, are both
			// shown. When kind is empty, no group condition is added.
			qFilters.add(new QFilter("group", "=", ((DynamicObject) kind).get("id")).or(new QFilter("group", "=", 0)));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// The base class registers its listeners first.
		super.registerListener(e);
		BasedataEdit teamRoleEdit = (BasedataEdit) this.getControl("teamrole");
		teamRoleEdit.addBeforeF7SelectListener(this);

		BasedataEdit systemOrgEdit = (BasedataEdit) this.getControl("syscreateorg");
		systemOrgEdit.addBeforeF7SelectListener(this);

		BasedataEdit proEdit = (BasedataEdit) this.getControl("pro");
		proEdit.addBeforeF7SelectListener(this);

		BasedataEdit parentProEdit = (BasedataEdit) this.getControl("parentpro");
		parentProEdit.addBeforeF7SelectListener(this);
		//重写查看按钮事件，增加查看视图的操作
		parentProEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(viewParentPro(beforeF7ViewDetailEvent.getPkId()));
		});

		BasedataEdit bduagetStageEdit = (BasedataEdit) this.getControl("budgetstage");
		bduagetStageEdit.addBeforeF7SelectListener(this);

		// Tab switches on tabap are delivered to this plugin.
		Tab tabAp = this.getControl("tabap");
		tabAp.addTabSelectListener(this);

		BasedataEdit proProposalEdit = this.getControl("proproposal");
		proProposalEdit.addBeforeF7SelectListener(this);
		// The default detail view is cancelled, and the selected proposal opens read-only in a new
		// main tab.
		proProposalEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(buildShowProProposal(beforeF7ViewDetailEvent.getPkId()));
		});

		BasedataEdit bugProNameEdit = (BasedataEdit) this.getControl("bugproname");
		bugProNameEdit.addBeforeF7SelectListener(this);

		BasedataEdit proLeaderEdit = (BasedataEdit) this.getControl("proleader");
		proLeaderEdit.addBeforeF7SelectListener(this);

		BasedataEdit attachTypeEdit = (BasedataEdit) this.getControl("attachtype");
		attachTypeEdit.addBeforeF7SelectListener(this);

		BasedataEdit outItemEdit = (BasedataEdit) this.getControl("outitem");
		outItemEdit.addBeforeF7SelectListener(this);

		BasedataEdit inItemEdit = (BasedataEdit) this.getControl("initem");
		inItemEdit.addBeforeF7SelectListener(this);

		BasedataEdit teamUserEdit = (BasedataEdit) this.getControl("teamuser");
		teamUserEdit.addBeforeF7SelectListener(this);

		BasedataEdit projectStatusEdit = (BasedataEdit) this.getControl("projectstage");
		projectStatusEdit.addBeforeF7SelectListener(this);


		// keypropconfig clicks are delivered to this plugin's click handling.
		this.addClickListeners("keypropconfig");

		// Hyperlink cells in workentity and attachtypeentry raise hyperlink events on this plugin.
		EntryGrid workEntity = this.getControl("workentity");
		workEntity.addHyperClickListener(this);

		EntryGrid attachEntity = this.getControl("attachtypeentry");
		attachEntity.addHyperClickListener(this);

		BasedataEdit departmentEdit = this.getControl("department");
		departmentEdit.addBeforeF7SelectListener(this);

		BasedataEdit accountOrgEdit = this.getControl("accountorg");
		accountOrgEdit.addBeforeF7SelectListener(this);

		//重写查看按钮事件，增加查看视图的操作
		BasedataEdit approvalApplyEdit = this.getControl("approvalapply");
		approvalApplyEdit.addBeforeF7SelectListener(this);
		// The default detail view is cancelled, and the selected approval application opens
		// read-only in a new main tab.
		approvalApplyEdit.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
			beforeF7ViewDetailEvent.setCancel(true);
			this.getView().showForm(buildShowApprovalApply(beforeF7ViewDetailEvent.getPkId()));
		});

		BasedataEdit partnerEdit = this.getControl("outteampartner");
		partnerEdit.addBeforeF7SelectListener(this);

	}

	/**
	 * Builds the show parameter that opens an existing pmas_approval_apply bill by primary key. It
	 * uses a new main tab page and view status, so the bill cannot be edited.
	 */
	private FormShowParameter buildShowApprovalApply(Object pkId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(pkId);
		showParameter.setFormId("pmas_approval_apply");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		return showParameter;
	}

	/**
	 * Builds the show parameter that opens an existing pmim_projectproposal bill by primary key.
	 * It uses a new main tab page and view status, like buildShowApprovalApply.
	 */
	private FormShowParameter buildShowProProposal(Object pkId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setPkId(pkId);
		showParameter.setFormId("pmim_projectproposal");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		return showParameter;
	}

    // ---- ProjectApprovalPlugin, part 7 ----
    /*
     * Handles the toolbar and entry operations of the project approval bill before the platform runs
     * them, branching on the operation key. It covers importing the project member sheet and exporting
     * its template. On save and submit it fills the project manager field, persists each work item's
     * key property configuration, and validates the supervision work items; a first submit also
     * assigns fresh supervision ids. Fund source and budget entry edits are each followed by a refresh
     * of values and field permissions and, where rows or levels change, by recomputing ratios. Other
     * operations handle stage-bounded moves and inserts of work items, a feasibility check before
     * approval, and the reject-modify flag. All branches read and write the same form data model.
     */
    /**
     * Besides the bill plugin base, it implements the click, F7 selection, upload, tab select and
     * hyperlink listener interfaces so the form can route those events to this plugin.
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class checks run before any key-specific handling.
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate, so this method assumes every operation it
        // receives comes from a form operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        if (OPERATE_SAVE.equals(operateKey) || OPERATE_SUBMIT.equals(operateKey)) {
            fillDynamicEntryEntry();
        }
        switch (operateKey) {
            // Opens the member import page; the rows it yields are handled later, when the page
            // closes under the callback key importPageClosed.
            case "importentry":
                // 导入excel
                Map<String, Object> params = new HashMap<>();
                // The same localized text serves as both the workbook name and the sheet name.
                params.put("fileName", ResManager.loadKDString("项目成员模板", "ProjectApprovalPlugin_37", "pmgt-pmas-formplugin", new Object[0]));
                params.put("sheetName", ResManager.loadKDString("项目成员模板", "ProjectApprovalPlugin_37", "pmgt-pmas-formplugin", new Object[0]));
                // 打开导入页面
                ImportProjTeamUtils.openImportExcelPage(this, "pmbs_projteamimportexcel", params, "importPageClosed");
                break;
            case "templateexport":
                String fileName = ResManager.loadKDString("申请项目成员模板", "ProjectApprovalPlugin_38", "pmgt-pmas-formplugin", new Object[0]);
                String sheetName = ResManager.loadKDString("申请项目成员模板", "ProjectApprovalPlugin_38", "pmgt-pmas-formplugin", new Object[0]);
                // The data array is empty, so the exported workbook holds only the header row,
                // with required columns marked from getMustFillColumn.
                JSONArray data = new JSONArray();
                String url = POIHelper.exportExcel(fileName, sheetName, getTeamHeader(), COLUMNKEY, ImportProjTeamUtils.getMustFillColumn(), data);
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("模板导出成功。", "ProjectApprovalPlugin_102", "pmgt-pmas-formplugin", new Object[0]), 3000);
                break;
            case "save":
                // beforeDoSave may cancel the save, but validateAttachment still runs afterwards
                // in either case.
                beforeDoSave(args);
                validateAttachment();
                break;
            case "submit":
                DynamicObject obj = model.getDataEntity();
                // When reporting is enabled but no report organization is set, the method returns
                // at once and skips all submit preparation and work item validation; it does not
                // cancel the event here.
                if (obj.getDynamicObject("reportorg") == null && obj.getBoolean("isreport")) {
                    return;
                }
                // Fills in the report organization before the attachment check and the later steps
                // that depend on it.
                this.replenishReportOrg();
                validateAttachment();
                // 项目类型设置
                DynamicObject projectKind = (DynamicObject) model.getValue("kind");
                // The budget stage default is derived from the chosen project kind.
                setDefaultBudgetStage(projectKind);
                // 在校验监管任务前,先更新项目管理员字段
                setProManagerField();
                // Loads only the id of a stored approval bill with the current primary key; a null
                // result means this bill is not yet in the database.
                DynamicObject projectA = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("id", "=", obj.getPkValue())});
                // 提交时，若无当前交易数据，则表示为新增提交
                if (projectA == null) {
                    // Passing true makes the data entity include its entry rows, which the id
                    // assignment below needs.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection workEntry = dataEntity.getDynamicObjectCollection("workentity");
                    // 监管任务list
                    ArrayList<DynamicObject> works = new ArrayList<>();
                    if (workEntry != null && workEntry.size() > 0) {
                        // The ids are generated against the pmbs_workexecution entity type.
                        MainEntityType DT = EntityMetadataCache.getDataEntityType("pmbs_workexecution");
                        ORM orm = ORM.create();
                        // 得到很多个监管任务要求值，确保不重复
                        long[] ids = orm.genLongIds(DT, workEntry.size());
                        int i = 0;
                        for (DynamicObject work : workEntry) {
                            work.set("supervisionid", ids[i++]);
                            works.add(work);
                        }
                        // The same row objects are cleared and re-added, then the grid is
                        // refreshed so it shows the new supervision ids.
                        workEntry.clear();
                        workEntry.addAll(works);
                        this.getView().updateView("workentity");
                    }
                }
                // 校验监管任务
                DynamicObjectCollection workEntry = model.getEntryEntity("workentity");
                boolean checkWorkItem = this.checkWorkItem(workEntry);
                if (!checkWorkItem) {
                    args.setCancel(true);
                } else {
                    // 保存基础属性配置
                    setKeyPropConfigId();
                }
                break;
            case "newsourcetypeentry":
                // A new fund source row is added, then the values and field permissions of the
                // entry are refreshed.
                model.createNewEntryRow("fundsourceentry");
                setSourceValueAndPermission();
                break;
            case "deletesourcetypeentry":
                EntryGrid entryGrid = (EntryGrid) this.getControl("fundsourceentry");
                int[] selectRows = entryGrid.getSelectRows();
                // Without a selection the tip is shown and break skips both the permission refresh
                // and the total recalculation.
                if (selectRows.length > 0) {
                    model.deleteEntryRows("fundsourceentry", selectRows);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择资金来源数据。", "ProjectApprovalPlugin_127", "pmgt-pmas-formplugin", new Object[0]));
                    break;
                }
                setSourceValueAndPermission();
                // 修改了分录之后设置分录总计的值
                setFundSourceEntryScale();
                break;
            case "newbudgetoutentry": // 预算分配
                // Each budget branch pairs a row operation for one direction with the value and
                // permission refresh for that entry.
                this.addBudgetRow(BudgetSourceTypeEnum.OUT, "newbudgetoutentry");
                setBudGetOutValueAndPermission();
                break;
            case "outaddsubordinate":  //预算支出页签添加下属
                this.addBudgetRow(BudgetSourceTypeEnum.OUT, "outaddsubordinate");
                setBudGetOutValueAndPermission();
                break;
            case "newbudgetinentry":
                this.addBudgetRow(BudgetSourceTypeEnum.IN, "newbudgetinentry");
                setBudGetInValueAndPermission();
                break;
            case "inaddsubordinate":  //预算收入页签添加下属
                this.addBudgetRow(BudgetSourceTypeEnum.IN, "inaddsubordinate");
                setBudGetInValueAndPermission();
                break;
            case "deletebudgetoutentry":// 删除预算分配
                // The rows go in confirmCallBack, which also resets the budget split items and the footer.
                this.deleteBudgetRow(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                // 删除行后重新计算占比
                setFloatButTomData("budgetout");
                break;
            case "deletebudgetinentry":
                this.deleteBudgetRow(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                this.setFloatButTomData("budgetin");
                break;
            case "addbudget_budget_out": // 附属明细的添加
                this.addBudget(BudgetSourceTypeEnum.OUT);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetOut = dataEntity.getDynamicObjectCollection("budgetout");
                // The refresh and ratio calculation run only when the outlay entry holds at least
                // one row after the add.
                if (budgetOut.size() > 0) {
                    setBudGetOutValueAndPermission();
                    setFloatButTomData("budgetout");
                }
                break;
            case "addbudget_budget_in": // 附属明细的添加
                this.addBudget(BudgetSourceTypeEnum.IN);
                DynamicObject dataEntity1 = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetIn = dataEntity1.getDynamicObjectCollection("budgetin");
                if (budgetIn.size() > 0) {
                    setBudGetInValueAndPermission();
                    this.setFloatButTomData("budgetin");
                }
                break;
            case "moveentryup_budget_out": // 上移
                // The move helpers receive the event arguments as well as the budget direction.
                moveUp(args, BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                break;
            case "moveentryup_budget_in": // 上移
                moveUp(args, BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                break;
            case "moveentrydown_budget_out": // 下移
                moveDown(args, BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                break;
            case "moveentrydown_budget_in": // 下移
                moveDown(args, BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                break;
            case "importexcel_budget_out": // 导入
                this.importBudgetExcel(BudgetSourceTypeEnum.OUT);
                dataEntity = this.getModel().getDataEntity(true);
                budgetOut = dataEntity.getDynamicObjectCollection("budgetout");
                // After an import only values and permissions are refreshed, and only when the
                // entry is not empty; ratios are not recalculated in this branch.
                if (budgetOut.size() > 0) {
                    setBudGetOutValueAndPermission();
                }
                break;
            case "importexcel_budget_in": // 导入
                this.importBudgetExcel(BudgetSourceTypeEnum.IN);
                dataEntity = this.getModel().getDataEntity(true);
                budgetIn = dataEntity.getDynamicObjectCollection("budgetin");
                if (budgetIn.size() > 0) {
                    setBudGetInValueAndPermission();
                }
                break;
            case "exportexcel_budget_out":
                // Both export branches pass false as the first argument and differ only in the
                // budget direction.
                exportExcel(false, BudgetSourceTypeEnum.OUT);
                break;
            case "exportexcel_budget_in":
                exportExcel(false, BudgetSourceTypeEnum.IN);
                break;
            case "upgrade_budget_out": //升级
                // Changing a row's level alters the hierarchy, so ratios are recomputed after the
                // refresh.
                this.upGrate(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                // 重新计算占比
                setFloatButTomData("budgetout");
                break;
            case "upgrade_budget_in": //升级
                this.upGrate(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                // 重新计算占比
                setFloatButTomData("budgetin");
                break;
            case "downgrade_budget_out": //降级
                this.downgrade(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "downgrade_budget_in": //降级
                this.downgrade(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                this.setFloatButTomData("budgetin");
                break;
            case "fromtpl_budget_out": //导入项目模板
                // Rows taken from a project template get the same non-empty check and refresh as
                // an Excel import.
                this.importFromTpl(BudgetSourceTypeEnum.OUT);
                dataEntity = this.getModel().getDataEntity(true);
                budgetOut = dataEntity.getDynamicObjectCollection("budgetout");
                if (budgetOut.size() > 0) {
                    setBudGetOutValueAndPermission();
                }
                break;
            case "fromtpl_budget_in": //导入项目模板
                this.importFromTpl(BudgetSourceTypeEnum.IN);
                dataEntity = this.getModel().getDataEntity(true);
                budgetIn = dataEntity.getDynamicObjectCollection("budgetin");
                if (budgetIn.size() > 0) {
                    setBudGetInValueAndPermission();
                }
                break;
            case "prokanban":
                // 项目看板按钮，查看当前项目看板，自动带入当前项目的项目看板。
                this.viewProjectKanBan(args);
                break;
            case "newsupentry": //新增工作项
                this.getModel().getDataEntity(true);
                // The project kind control setting lists the stages this kind allows; without it
                // no work item can be added and the method returns.
                DynamicObject projectKindSet = this.getProjectKindControlSettingCache();
                if (projectKindSet == null) {
                    return;
                }
                DynamicObjectCollection projectStageEntry = projectKindSet.getDynamicObjectCollection("projectstageentry");
                List<Object> objects = new ArrayList<>(10);
                // Collects the primary key of every allowed stage; each stage row is expected to
                // hold a stage reference.
                if (projectStageEntry != null && projectStageEntry.size() > 0) {
                    for (DynamicObject dy : projectStageEntry) {
                        DynamicObject projectStage = dy.getDynamicObject("projectstage");
                        objects.add(projectStage.getPkValue());
                    }
                }
                // The in filter limits the stage picker to the collected stages, and the chosen
                // stages come back under the callback key projectstageback.
                QFilter filter = new QFilter("id", "in", objects.toArray());
                ListShowParameter projectStageShowParameter = ShowFormHelper.createShowListForm("pmbs_projectstage", false);
                projectStageShowParameter.setFormId("bos_listf7");
                projectStageShowParameter.setMultiSelect(true);
                projectStageShowParameter.setCloseCallBack(new CloseCallBack(this, "projectstageback"));
                projectStageShowParameter.getListFilterParameter().setFilter(filter);
                this.getView().showForm(projectStageShowParameter);
                break;

            // Several rows may be selected, but they must all belong to one project stage.
            case "domoveentryup":
                // 上移
                EntryGrid workGrid = (EntryGrid) this.getControl("workentity");
                // 校验是否选中了分录
                boolean result = validateEntrySelect(true, "workentity");
                if (!result) {
                    return;
                }
                // 选中的行
                int[] selectEntryRows = workGrid.getSelectRows();
                // The current row's stage name is used in the boundary warning.
                int currentRowIndex = model.getEntryCurrentRowIndex("workentity");
                DynamicObjectCollection spvEntryEntities = model.getEntryEntity("workentity");
                // 不能同时上移项目阶段不同的行
                boolean isSameProjectStage = SupervisionEntryHelper.isSameProjectStage(selectEntryRows, spvEntryEntities, "projectstage");
                if (!isSameProjectStage) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时上移不同阶段的工作项。", "ProjectApprovalPlugin_128", "pmgt-pmas-formplugin", new Object[0]), 3000);
                    return;
                }

                // 判断是否可以上移分录
                boolean allowMove = SupervisionEntryHelper.allowEntriesMove(selectEntryRows, spvEntryEntities, "projectstage", SupervisionEntryHelper.MoveType.UP);
                DynamicObject projectStage = spvEntryEntities.get(currentRowIndex).getDynamicObject("projectstage");
                if (!allowMove) {
                    String warning = ResManager.loadKDString("该行已是“%s”的首行，无法上移。", "ProjectApprovalPlugin_129", "pmgt-pmas-formplugin", new Object[0]);
                    this.getView().showTipNotification(String.format(warning, projectStage.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsUp("workentity", selectEntryRows);
                break;
            case "domoveentrydown":
                // 下移
                result = validateEntrySelect(true, "workentity");
                if (!result) {
                    return;
                }
                EntryGrid workGrid1 = (EntryGrid) this.getControl("workentity");
                int[] selectEntryRows1 = workGrid1.getSelectRows();
                int currentRowIndex1 = model.getEntryCurrentRowIndex("workentity");
                DynamicObjectCollection spvEntryEntities1 = model.getEntryEntity("workentity");
                // 不能同时下移项目阶段不同的行
                boolean isSameProjectStage1 = SupervisionEntryHelper.isSameProjectStage(selectEntryRows1, spvEntryEntities1, "projectstage");
                if (!isSameProjectStage1) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时下移不同阶段的工作项。", "ProjectApprovalPlugin_130", "pmgt-pmas-formplugin", new Object[0]), 3000);
                    return;
                }
                // 判断是否可以下移分录
                boolean allowMove1 = SupervisionEntryHelper.allowEntriesMove(selectEntryRows1, spvEntryEntities1, "projectstage", SupervisionEntryHelper.MoveType.DOWN);
                DynamicObject projectStage1 = spvEntryEntities1.get(currentRowIndex1).getDynamicObject("projectstage");
                if (!allowMove1) {
                    String warning = ResManager.loadKDString("该行已是“%s”的最后一行，无法下移。", "ProjectApprovalPlugin_131", "pmgt-pmas-formplugin", new Object[0]);
                    this.getView().showTipNotification(String.format(warning, projectStage1.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsDown("workentity", selectEntryRows1);
                break;
            case "doinsertspventry":
                // 插入分录， 不控制插入的分录位置
                result = validateEntrySelect(false, "workentity");
                if (!result) {
                    return;
                }
                int currentRowIndex2 = model.getEntryCurrentRowIndex("workentity");

                // The new row goes right after the current row (current index 2 gives a new row at
                // index 3) and copies its stage, so it joins the same stage block.
                int newRowIndex = model.insertEntryRow("workentity", currentRowIndex2 + 1);
                DynamicObject currentRowObject = model.getEntryRowEntity("workentity", currentRowIndex2);
                model.setValue("projectstage", currentRowObject.getDynamicObject("projectstage"), newRowIndex);
                break;
            case "approvalsubmit":// 项目可研结论为未通过时，取消核准操作
                // Looks up the feasibility report of the bill's project; approval goes ahead when
                // no report exists or its result is anything other than failed.
                DynamicObject pro = (DynamicObject) this.getModel().getValue("pro");
                QFilter projectIdFilter = new QFilter("project", "=", pro.getPkValue());
                // Only the approvalresult field is loaded.
                DynamicObject reportBill = BusinessDataServiceHelper.loadSingle("pmfs_reportbillbase", "approvalresult", projectIdFilter.toArray());
                if (reportBill != null) {
                    String approvalResult = reportBill.getString("approvalresult");
                    if (StringUtils.equals(approvalResult,ConclusionEnum.FAILED_S.getValue())){
                        this.getView().showTipNotification(ResManager.loadKDString("“项目可研”为“未通过”，无法核准。","ProjectApprovalPlugin_132","pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }

                break;
            case "report":
                // 若申报状态为“驳回”，则标识当前为驳回修改状态
                String repaudStatus = (String) this.getModel().getValue("repaudstatus");
                if (StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue())) {
                    this.getModel().setValue("isrejectmodifystatus", true);
                    this.setProjectDetailTabApVisible(true);
                    // Marking the data unchanged keeps the flag change itself from counting as an
                    // unsaved user edit.
                    this.getModel().setDataChanged(false);
                }
                break;
            case "reportsubmit":
                // 重置驳回修改状态为false
                this.getModel().setValue("isrejectmodifystatus", false);
                this.setProjectDetailTabApVisible(false);
                break;

            default:
                break;
        }
    }

    /**
     * 验证选择的分录
     *
     * @param isMutiSelected true：分录单选和多选都支持
     *                       false： 分录单选
     * @param entryName      分录标识
     * @return 选择是否有效
     */
    private boolean validateEntrySelect(boolean isMutiSelected, String entryName) {
        // Shows a tip and returns false when no row is selected, or when several rows are selected
        // but only single selection is allowed.
        EntryGrid grid = (EntryGrid) this.getControl(entryName);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的分录行。", "ProjectApprovalPlugin_133", "pmgt-pmas-formplugin", new Object[0]));
            return false;
        }
        if (selectRows.length > 1 && !isMutiSelected) {
            this.getView().showTipNotification(ResManager.loadKDString("操作不支持多选。", "ProjectApprovalPlugin_134", "pmgt-pmas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 根据项目id构建立项单据的查看参数
     */
    private BillShowParameter viewParentPro(Object pkId) {
        // Loads every approval bill linked to the project; with several matches the first one
        // returned is opened, and with none the parameter carries no primary key.
        DynamicObject[] proObject = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[]{new QFilter("pro", "=", pkId)});
        BillShowParameter showParameter = new BillShowParameter();
        if (proObject != null) {
            if (proObject.length > 0) {
                showParameter.setPkId(proObject[0].getPkValue());
            }
        }
        showParameter.setFormId("pmas_pro_approval");
        // The bill opens read-only in a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }


    private void beforeDoSave(BeforeDoOperationEventArgs args) {
        // 保存时，动态设置projectManager字段
        setProManagerField();
        // 校验监管任务
        DynamicObjectCollection workEntry = this.getModel().getEntryEntity("workentity");
        boolean checkWorkItem = this.checkWorkItem(workEntry);
        if (!checkWorkItem) {
            args.setCancel(true);
            return;
        }
        // 更新基础属性
        this.setKeyPropConfigId();
        // 校验是否是驳回修改状态，若为驳回修改状态，则直接更新交易对象并取消后续的元素校验
        boolean isrejectmodifystatus = (Boolean) this.getModel().getValue("isrejectmodifystatus");
        if (isrejectmodifystatus) {
            DynamicObject dynamicObject = getModel().getDataEntity(true);
            SaveServiceHelper.update(dynamicObject);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ProjectApprovalPlugin_64", "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }


    /**
     * 更新基础属性id到交易数据
     */
    private void setKeyPropConfigId() {
        // For each work row with non-blank configuration JSON, the JSON is parsed into a
        // SupervisePropModel, saved, and the returned id is stored in keypropertyid.
        DynamicObjectCollection workEntry = this.getModel().getEntryEntity("workentity");
        workEntry.forEach(spvEntry -> {
            String propConfigJson = spvEntry.getString("keypropconfigjson");
            // Rows with blank JSON are left as they are and keep any earlier keypropertyid.
            if (StringUtils.isNotBlank(propConfigJson)) {
                SupervisePropModel spvPropModel = JSON.parseObject(propConfigJson, SupervisePropModel.class);
                // The configuration is saved on every call, so each save or submit writes it
                // again.
                Long propConfigId = SupervisionPropDBHelper.save(spvPropModel);
                spvEntry.set("keypropertyid", propConfigId);
            }
        });
    }



    // ---- ProjectApprovalPlugin, part 8 ----
    /*
     * Form plugin for the project approval bill that edits two tree-shaped budget entries, outgoing
     * ("budgetout") and incoming ("budgetin"), and also fills the manager field, opens the project
     * kanban and checks attachment templates. Each budget action takes a BudgetSourceTypeEnum, uses
     * isBudgetOutOperate to pick the matching out/in field ids, and passes them to
     * BudgetEntryOperateHelper. Actions that wait for the user pass a callback key ending in "_out" or
     * "_in" (or "uploadbudgetout"/"uploadbudgetin"), so the result can be applied to the same entry
     * that started the action.
     */
    /**
     * Registers as click, F7, upload, tab-select and hyperlink listener. The budget helpers below hold
     * no state of their own and read everything from the model and view.
     */
	/**
	 * Builds "promanager" from the team entry: the pk of the team user on each row with "ischarge"
	 * set and a user chosen, in row order. If no such row exists, an empty array is written, which
	 * clears the field.
	 */
	private void setProManagerField() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("proappteamentity");
		List managerList = new ArrayList<>(entryEntity.size());
		for (DynamicObject teamObj : entryEntity) {
			boolean isCharge = teamObj.getBoolean("ischarge");
			if (isCharge) {
				DynamicObject teamUser = teamObj.getDynamicObject("teamuser");
				if (teamUser != null) {
					managerList.add(teamUser.getPkValue());
				}
			}
		}
		getModel().setValue("promanager", managerList.toArray());
	}

	/**
	 * Checks run in a fixed order: the bill must be audited ("C"), approved if approval is
	 * required, and have a project status that is not APPROVAL_FAIL. Only after all these pass is
	 * the kanban form opened.
	 */
	private void viewProjectKanBan(BeforeDoOperationEventArgs args) {
		if (!"C".equals(getModel().getValue("billstatus"))) {
			getView().showMessage(ResManager.loadKDStringExt("单据未审核，无法查看项目看板。","ProjectApprovalPlugin_66","pmgt-pmas-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// Unboxes the Boolean directly, so this step relies on "needapproval" holding a value.
		boolean needApproval = ((Boolean)getModel().getValue("needapproval")).booleanValue();
		String approvalStatus = (String)getModel().getValue("approvalstatus");
		// This branch shows a tip and returns without calling setCancel, unlike the other checks.
		if ((needApproval)&&(!StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue()))) {
			getView().showTipNotification(ResManager.loadKDString("项目核准通过后，才可查看项目看板。","ProjectApprovalPlugin_135","pmgt-pmas-formplugin", new Object[0]));
			return;
		}
		DynamicObject proStatus = (DynamicObject)getModel().getValue("prostatus");
		if(proStatus == null){
			getView().showTipNotification(ResManager.loadKDString("项目暂未立项，无项目看板。","ProjectApprovalPlugin_136","pmgt-pmas-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		if (ProjectStatusEnum.APPROVAL_FAIL.getValue().equals(proStatus.getString("number"))) {
			getView().showMessage(ResManager.loadKDStringExt("项目立项审核未通过，无项目看板。","ProjectApprovalPlugin_137","pmgt-pmas-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// The kanban form gets the bill's primary key under "proAppId" in its custom params and
		// opens as a new main tab.
		Map<Object,Object> customMap=new HashMap<>();
		customMap.put("proAppId",getModel().getDataEntity().getPkValue());
		Map<String, Object> map = new HashMap<>();
		map.put("formId", "pmba_projectkanban");
		map.put("customParams", customMap);
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(parameter);
	}

	/**
	 * A filled entry needs confirmation first, because the template import overwrites it. Example:
	 * OUT with 3 rows shows the confirm with key "callback_importfromtpl_out". IN with 0 rows
	 * opens the template picker at once with key "close_callback_from_tpl_in".
	 */
	private void importFromTpl(BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		int rowCount = getModel().getEntryRowCount(budgetEntryEntry);
		if (rowCount >0) {
			getView().showConfirm(ResManager.loadKDString("引入模板将覆盖当前预算明细内容，是否继续？", "ProjectApprovalPlugin_138", "pmgt-pmas-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(isBudgetOutOperate(sourceTypeEnum) ? "callback_importfromtpl_out" : "callback_importfromtpl_in", this));
		} else {
			BudgetEntryOperateHelper.importTemplate(this, sourceTypeEnum.getValue(), isBudgetOutOperate(sourceTypeEnum) ? "close_callback_from_tpl_out" : "close_callback_from_tpl_in");
		}
	}

	/**
	 * Maps the six out/in field ids (entry, item, item name, row amount, header total,
	 * description) and lets the helper demote the selected row. The trailing true is passed
	 * unchanged, as in upgrade and exportExcel.
	 */
	private void downgrade(BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum)?"outitemname":"initemname";
		String amountId = isBudgetOutOperate(sourceTypeEnum)?"bdoutamount":"bdinamount";
		String budgetItemId = isBudgetOutOperate(sourceTypeEnum)?"outitem":"initem";
		String totalAmountId = isBudgetOutOperate(sourceTypeEnum)?"outamount":"inamount";
		String descriptionId = isBudgetOutOperate(sourceTypeEnum)?"outdescription":"indescription";
		BudgetEntryOperateHelper.downgrade(this.getView(), budgetEntryEntry, budgetItemId, budgetNameId, amountId, totalAmountId, descriptionId, true);
	}

	/**
	 * Mirror of downgrade using the same field mapping, but it calls the helper's upgrade to
	 * promote the selected row.
	 */
	private void upGrate(BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum)?"outitemname":"initemname";
		String amountId = isBudgetOutOperate(sourceTypeEnum)?"bdoutamount":"bdinamount";
		String budgetItemId = isBudgetOutOperate(sourceTypeEnum)?"outitem":"initem";
		String totalAmountId = isBudgetOutOperate(sourceTypeEnum)?"outamount":"inamount";
		String descriptionId = isBudgetOutOperate(sourceTypeEnum)?"outdescription":"indescription";
		BudgetEntryOperateHelper.upgrade(this.getView(), budgetEntryEntry, budgetItemId, budgetNameId, amountId, totalAmountId, descriptionId, true);
	}

	/**
	 * The sheet name follows the direction, but a template export always uses the template name
	 * instead. Template mode is also passed to the helper together with the shared header.
	 */
	private void exportExcel(boolean isTemplate,BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum)?"outitemname":"initemname";
		String amountId = isBudgetOutOperate(sourceTypeEnum)?"bdoutamount":"bdinamount";
		String budgetItemId = isBudgetOutOperate(sourceTypeEnum)?"outitem":"initem";
		String descriptionId = isBudgetOutOperate(sourceTypeEnum)?"outdescription":"indescription";
		String sheetName = isBudgetOutOperate(sourceTypeEnum)?ResManager.loadKDString("项目立项预算支出", "ProjectApprovalPlugin_17", "pmgt-pmas-formplugin", new Object[0]):ResManager.loadKDString("项目立项预算收入", "ProjectApprovalPlugin_18", "pmgt-pmas-formplugin", new Object[0]);
		if (isTemplate) {
			sheetName = ResManager.loadKDString("预算模板", "ProjectApprovalPlugin_19", "pmgt-pmas-formplugin", new Object[0]);
		}
		BudgetEntryOperateHelper.exportExcel(this.getView(), budgetEntryEntry, sheetName, budgetNameId, amountId, budgetItemId, descriptionId, getHeader(), isTemplate, true);
	}

	/**
	 * The dialog returns the uploaded file URL; a null or blank URL ends the method silently. The
	 * file's header row must match getHeader(), otherwise a format tip is shown. A null tree from
	 * the helper also leaves the entry unchanged.
	 */
	private void uploadBudget(ClosedCallBackEvent e,BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum)?"outitemname":"initemname";
		String amountId = isBudgetOutOperate(sourceTypeEnum)?"bdoutamount":"bdinamount";
		String sumAmountId = isBudgetOutOperate(sourceTypeEnum)?"outbudsumamount":"inbudsumamount";
		String totalAmountId = isBudgetOutOperate(sourceTypeEnum)?"outamount":"inamount";
		String proTotalAmountId = isBudgetOutOperate(sourceTypeEnum)?"prooutbudgetsumamt":"proinbudgetsumamt";
		String url = (String)e.getReturnData();
		if (url != null && !"".equals(url.trim())) {
			List<String> title = BudgetEntryOperateHelper.getHeadByExcel(url);
			boolean flag = BudgetEntryOperateHelper.checkTitle(title, getHeader());
			if (flag) {
				Tree tree = BudgetEntryOperateHelper.buildTreeFromExcel(url, this.getView(), budgetEntryEntry);
				if (tree != null) {
					// Rows are filled before the amount columns are enabled and summed, because
					// the sums are read from the newly filled rows.
					BudgetEntryOperateHelper.fillEntryData(this.getView(), budgetEntryEntry, budgetNameId, tree, budgetEntryEntry);
					BudgetEntryOperateHelper.setAmountColumnEnable(budgetEntryEntry, amountId, this.getView());
					BudgetEntryOperateHelper.setAmountColumnEnable(budgetEntryEntry, sumAmountId, this.getView());
					// Each amount column is totalled twice in effect: the helper returns the
					// total, which is then written to the header field and its enable state set.
					// Row amounts go to "outamount"/"inamount" and project sums to
					// "prooutbudgetsumamt"/"proinbudgetsumamt".
					BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), budgetEntryEntry, amountId);
					BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), totalAmountId);
					BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), budgetEntryEntry, totalAmountId);
					BigDecimal proTotalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), budgetEntryEntry, sumAmountId);
					BudgetEntryOperateHelper.setTotalAmount(proTotalAmount, this.getView(), proTotalAmountId);
					BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), budgetEntryEntry, proTotalAmountId);
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请检查导入的Excel文件，确保其格式与模板一致。", "ProjectApprovalPlugin_139", "pmgt-pmas-formplugin", new Object[0]));
			}
			return;
		}
	}

	/**
	 * Opens the Excel import with the shared header. The close-callback key "uploadbudgetout" or
	 * "uploadbudgetin" tells the return handler which direction to pass to uploadBudget.
	 */
	private void importBudgetExcel(BudgetSourceTypeEnum sourceTypeEnum) {
		BudgetEntryOperateHelper.importExcel(this,null,getHeader(),isBudgetOutOperate(sourceTypeEnum)?"uploadbudgetout":"uploadbudgetin");

	}

	/**
	 * Rules before moving down: more than one selected row cancels, and so does a row the helper
	 * reports as last. With no selection only a tip is shown and the operation is not cancelled.
	 */
	private void moveDown(BeforeDoOperationEventArgs args,BudgetSourceTypeEnum sourceTypeEnum) {
		String entryId = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)getControl(entryId);
		int[] selectRows = treeEntryGrid.getSelectRows();
		if (selectRows != null && selectRows.length != 0) {
			if (selectRows.length > 1) {
				getView().showTipNotification(ResManager.loadKDString("下移操作仅支持单选。", "ProjectApprovalPlugin_141", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
			} else if (!BudgetEntryOperateHelper.isAllowMoveDown(getModel(), selectRows, entryId)) {
				getView().showTipNotification(ResManager.loadKDString("末行数据不可下移。", "ProjectApprovalPlugin_142", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择要移动的数据。", "ProjectApprovalPlugin_140", "pmgt-pmas-formplugin", new Object[0]));
		}
	}

	/**
	 * Only blocks multi-row selection; a single selected row is left to the operation itself.
	 */
	private void moveUp(BeforeDoOperationEventArgs args,BudgetSourceTypeEnum sourceTypeEnum) {
		String entryId = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)getControl(entryId);
		int[] selectRows = treeEntryGrid.getSelectRows();
		if (selectRows.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("上移操作仅支持单选。", "ProjectApprovalPlugin_143", "pmgt-pmas-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	/**
	 * With two or more selected rows the user is asked before children are added to each of them.
	 * With zero or one row, budget items are imported straight away, filtered by the bill's
	 * "kind".
	 */
	private void addBudget(BudgetSourceTypeEnum sourceTypeEnum) {
		boolean isBudgetOutOperate = isBudgetOutOperate(sourceTypeEnum);
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)getControl(isBudgetOutOperate?"budgetout":"budgetin");
		int[] selectRows = treeEntryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 1) {
			getView().showConfirm(ResManager.loadKDString("将同时为多个预算项添加子级，请确认是否继续？","ProjectApprovalPlugin_26","pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(isBudgetOutOperate?"callback_addbudget_out":"callback_addbudget_in", this));
			return;
		}
		DynamicObject kind = (DynamicObject)getModel().getValue("kind");
		importBudgetItemByKind(isBudgetOutOperate?"close_callback_importbudgetitem_out":"close_callback_importbudgetitem_in", kind);
	}

	/**
	 * An attachment-type row fails when its first attachment has no "fbasedataid", which means the
	 * template file behind it is gone. Each failing row shows an OK-only confirm with key
	 * "attachCallBack". The return only leaves the lambda for that row, so later rows are still
	 * checked.
	 */
	private void validateAttachment() {
		DynamicObjectCollection attachTypeEntry = getModel().getEntryEntity("attachtypeentry");
		if (attachTypeEntry == null || attachTypeEntry.size() <= 0) {
			return;
		}
		attachTypeEntry.forEach(attachType -> {
			DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
			if (attachments.size() > 0 && attachments.get(0).getDynamicObject("fbasedataid") == null) {
				String typeName = attachType.getDynamicObject("attachtype").getString("name");
				this.getView().showConfirm(String.format(ResManager.loadKDString("文件类型“%s”的模板文件不存在，将清除该模板文件信息。", "ProjectApprovalPlugin_57", "pmgt-pmas-formplugin", new Object[0]), new Object[] { typeName }), MessageBoxOptions.OK, new ConfirmCallBackListener("attachCallBack",this));
				return;
			}
		});
	}

	/**
	 * Decides whether a dynamic field counts as filled. Null is never filled. Type "03" needs a
	 * non-empty string; type "02" parses the value as a number, so "0.00" gives false and "5"
	 * gives true, while non-numeric text throws NumberFormatException. Any other type, or a
	 * non-String type, counts as filled.
	 */
	protected boolean isDynamicFieldFillValue(Object fieldType, Object fieldValue){
		boolean isFillValue = true;
		if (fieldValue == null){
			return false;
		}
		if (fieldType instanceof String) {
			String fieldTypeStr = (String)fieldType;
			switch (fieldTypeStr) {
				case "03": if(StringUtils.isEmpty((String)fieldValue)){
					isFillValue = false;
				}
				break;
				case "02": double fieldValueDouble = Double.parseDouble((String)fieldValue);
					if(fieldValueDouble == 0){
						isFillValue = false;
					}
					break;
			}
		}
		return isFillValue;
	}

	/**
	 * Only OUT selects the outgoing entry; every other enum value is treated as the incoming side.
	 */
	private boolean isBudgetOutOperate(BudgetSourceTypeEnum sourceTypeEnum){
		return sourceTypeEnum.equals(BudgetSourceTypeEnum.OUT);
	}

    // ---- ProjectApprovalPlugin, part 9 ----
    /*
     * Form plugin for the project approval bill that takes results from child dialogs and writes them
     * into the bill's model. closedCallBack branches on the action id to handlers for: team import
     * from a spreadsheet, user picks, budget item and template import into the out and in budget tree
     * entries, the project leader pick, supervision config, project stage picks and attachment types.
     * The out and in budgets share the same handlers, and a BudgetSourceTypeEnum picks which set of
     * field keys is used. changeProProposal copies a chosen project proposal's values, fund sources
     * and indexes into the bill. Most handlers end by refreshing the fields or entries they touched.
     */
    /**
     * Of the listener interfaces it declares, the shown body only overrides closedCallBack. Every
     * dialog result arrives there, keyed by the action id the dialog was opened with, and the private
     * methods below do the work for each case.
     */

    /**
     * Runs the base class handling first, then branches on the action id. Ids with no case fall to
     * default and change nothing. Each branch reads e.getReturnData(), and most return early when
     * it is null, which leaves the bill unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId){
            case "importPageClosed":
                // The import page returns a URL string that importProjTeamExcel reads as the
                // workbook. A null or blank string means there is nothing to parse, so the method
                // returns.
                String url = (String) e.getReturnData();
                if(url == null || "".equals(url.trim())) return;
                //解析并返回数据
                String colHash = POIHelper.stringArrayToHash(COLUMNKEY);
                JSONArray jsonArray = POIHelper.importProjTeamExcel(url,colHash);
                ImportProjTeamUtils.finishImportApp(jsonArray,getModel(),getView(),getFailHeader(),FAIL_COLUMNKEY);
                break;
            case "back_userf7":
                // This is the user picker result. The team row the picker was opened from is
                // replaced by one new team row for each selected user.
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
                if(returnData == null) return;
                DynamicObjectCollection teamEntry = this.getView().getModel().getEntryEntity("proappteamentity");
                // The row index is read from the page cache under rowindex, so it must be stored
                // before the picker returns, because parseInt throws on a missing value. For
                // example, with rowindex 2 and three users picked, row 2 is removed and the new
                // rows land at indexes 2, 3 and 4, ahead of the rows that followed it.
                String s = getPageCache().get("rowindex");
                int selectedRowIndex = Integer.parseInt(s);
                teamEntry.remove(selectedRowIndex);
                // Rows are built and added while the model is in init mode, between beginInit and
                // endInit. The model cache and the entry cache are updated afterwards, and then
                // the whole view is refreshed.
                getView().getModel().beginInit();
                for (int i = 0; i < returnData.size(); i++) {
                    DynamicObject rowObject = new DynamicObject(teamEntry.getDynamicObjectType());
                    ListSelectedRow selectedRow = returnData.get(i);
                    // Only id, name and phone are loaded for each user, and phone fills teamtelno.
                    DynamicObject bos_user = BusinessDataServiceHelper
                            .loadSingle(selectedRow
                                    .getPrimaryKeyValue(), "bos_user", "id,name,phone");
                    rowObject.set("teamuser", bos_user);
                    rowObject.set("teamtelno", bos_user.get("phone"));
                    // Org and company are filled only when the user has an admin org; otherwise
                    // the row keeps just the user and phone. teamcompany is the company org above
                    // that admin org, as found by OrgTreeUtils.
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) bos_user.getPkValue());
                    if (mainOrg != null) {
                        rowObject.set("teamorg", mainOrg);
                        rowObject.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                    }
                    // The offset i keeps the picked users in picker order, starting at the
                    // position of the removed row.
                    teamEntry.add(i + selectedRowIndex, rowObject);
                    System.out.println(bos_user.get("name").toString());
                }
                getView().getModel().endInit();
                getModel().updateCache();
                getModel().updateEntryCache(teamEntry);
                getView().updateView();
                break;
            // Budget item import, template import and budget upload come in out and in pairs that
            // differ only in the BudgetSourceTypeEnum they pass on.
            case "close_callback_importbudgetitem_out":
                importBudgetCloseCallback(e, BudgetSourceTypeEnum.OUT);
                break;
            case "close_callback_importbudgetitem_in":
                importBudgetCloseCallback(e, BudgetSourceTypeEnum.IN);
                break;
            case "close_callback_from_tpl_out":
                importFromTplCallBack(e, BudgetSourceTypeEnum.OUT);
                break;
            case "close_callback_from_tpl_in":
                importFromTplCallBack(e, BudgetSourceTypeEnum.IN);
                break;

            // After uploadBudget has run, setFloatButTomData is called with the matching entry
            // key, budgetout or budgetin.
            case "uploadbudgetout":
                uploadBudget(e, BudgetSourceTypeEnum.OUT);
                setFloatButTomData("budgetout");
                break;
            case "uploadbudgetin":
                uploadBudget(e, BudgetSourceTypeEnum.IN);
                setFloatButTomData("budgetin");
                break;
            case "callback_proleader":
                proLeaderCloseCallBack(e);
                break;
            case "supervisionconfig":
                // Only the first selected row is used, and its primary key value is itself a
                // SupervisePropModel rather than an id. The current workentity row gets the
                // model's description as the shown text in keypropconfig and the whole model as
                // JSON in keypropconfigjson, so the two fields change together.
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)e.getReturnData();
                if(listSelectedRowCollection != null) {
                    SupervisePropModel spvPropModel =
                            (SupervisePropModel)listSelectedRowCollection.get(0).getPrimaryKeyValue();
                    int currentRowIndex = getModel().getEntryCurrentRowIndex("workentity");
                    DynamicObject currentEntry = getModel().getEntryRowEntity("workentity", currentRowIndex);
                    //设置 keypropconfig的显示值
                    currentEntry.set("keypropconfig", spvPropModel.getPropDesc());
                    //设置 keypropconfigjson的值
                    currentEntry.set("keypropconfigjson", JSON.toJSONString(spvPropModel));
                    getView().updateView("workentity");
                }
                break;
            case "projectstageback":
                ListSelectedRowCollection projstageRowCollection = (ListSelectedRowCollection)e.getReturnData();
                // Each picked project stage gets a new workentity row with hiddendata set to
                // false. After that, the whole entry is sorted by projectstage and rebuilt.
                DynamicObjectCollection entryEntities = getModel().getEntryEntity("workentity");
                if(projstageRowCollection != null) {
                    Object[] selectedPk = projstageRowCollection.getPrimaryKeyValues();
                    for(Object pk : selectedPk) {
                        DynamicObject insertObject = entryEntities.addNew();
                        DynamicObject projectStage = BusinessDataServiceHelper.loadSingle(pk.toString(),
                                "pmbs_projectstage");
                        insertObject.set("projectstage", projectStage);
                        insertObject.set("hiddendata", false);
                    }
                    //排序
                    DynamicObjectType DT = entryEntities.getDynamicObjectType();
                    // The sorted list is taken before deleteEntryData clears the entry, so the old
                    // rows can still be read while copying. Each row is copied into a new object
                    // of the same type with nine fields, and any other field on a row is not
                    // carried into the rebuilt entry.
                    List<DynamicObject> sortedEntries = SupervisionEntryHelper.sortSpvEntry("projectstage", entryEntities);
                    getModel().deleteEntryData("workentity");
                    DynamicObjectCollection newEntities = new DynamicObjectCollection();
                    sortedEntries.forEach(entry -> {
                        DynamicObject newEntry = new DynamicObject(DT);
                        newEntry.set("projectstage", entry.get("projectstage"));
                        newEntry.set("workitem", entry.get("workitem"));
                        newEntry.set("keyitem", entry.get("keyitem"));
                        newEntry.set("sysbill", entry.get("sysbill"));
                        newEntry.set("keypropertyid", entry.get("keypropertyid"));
                        newEntry.set("keypropconfig", entry.get("keypropconfig"));
                        newEntry.set("hiddendata", entry.get("hiddendata"));
                        newEntry.set("keypropconfigjson", entry.get("keypropconfigjson"));
                        newEntry.set("estimateendtime", entry.get("estimateendtime"));
                        newEntities.add(newEntry);
                    });
                    // The rebuilt collection is pushed with updateEntryCache rather than added row
                    // by row, and then only workentity is refreshed.
                    getModel().updateEntryCache(newEntities);
                    getView().updateView("workentity");
                }
                break;

            case "attachtype":
                // This is the attachment type picker. The first selected row's key is the
                // pmbs_attachtype id, which is applied to the current attachtypeentry row, and
                // only that row is refreshed.
                ListSelectedRowCollection map = (ListSelectedRowCollection) e.getReturnData();
                if(map == null) return;
                int currentRowIndex = getModel().getEntryCurrentRowIndex("attachtypeentry");
                DynamicObject currentEntry = getModel().getEntryRowEntity("attachtypeentry",currentRowIndex);
                ListSelectedRow selRow = map.get(0);
                String attachTypeId = selRow.getPrimaryKeyValue().toString();
                handleAttachment(attachTypeId,currentEntry);
                this.getView().updateView("attachtypeentry",currentRowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the attachment type on the row and copies only the first attachment of that type into
     * the row's attachmentfield, with its file name in attachtem. If that first attachment entry
     * has no fbasedataid, the method returns right after clearing attachmentfield, so attachtem
     * keeps its previous value.
     */
    private void handleAttachment(String attachTypeId, DynamicObject currentEntry){
        DynamicObjectCollection attachTemField = currentEntry.getDynamicObjectCollection("attachmentfield");//附件模板字段
        DynamicObject attachType = BusinessDataServiceHelper.loadSingle(attachTypeId,"pmbs_attachtype");//附件类型
        currentEntry.set("attachtype",attachType);
        DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
        // A type with no attachments, or with a null collection, clears both attachtem and
        // attachmentfield on the row.
        if(attachments !=null && attachments.size()>0){
            attachTemField.clear();
            if(attachments.get(0).getDynamicObject("fbasedataid") == null) return;
            long attachId = attachments.get(0).getDynamicObject("fbasedataid").getLong("id");
            DynamicObject attachmentObj = BusinessDataServiceHelper.loadSingle(attachId, "bd_attachment");//附件

            //将附件传给附件管理
            if (attachmentObj != null) {
                // The attachment row is added only if the bd_attachment record loads. The template
                // name is read through AttachmentFieldServiceHelper by the same id either way.
                DynamicObject item = attachTemField.addNew();
                item.set("fbasedataid",attachmentObj);
            }
            AttachmentDto dto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(attachId);
            currentEntry.set("attachtem",dto.getFilename());//设置附件模板的名字

        }else{
            //清空数据
            currentEntry.set("attachtem",null);
            currentEntry.set("attachmentfield",null);
        }
    }

    /**
     * 变更项目建议书 赋值字段，导入预算来源字段
     */
    protected void changeProProposal(DynamicObject newValue) {

        // Fund sources, sourceamount and indexes are cleared and sourceamount is re-enabled before
        // anything else. So a null newValue leaves those parts empty and copies nothing.
        getModel().deleteEntryData("fundsourceentry");
        getModel().setValue("sourceamount", BigDecimal.ZERO);
        getModel().deleteEntryData("indexentry");
        getView().setEnable(true, new String[]{"sourceamount"});

        if (newValue != null) {
            Object pkValue = newValue.getPkValue();
            // 项目建议书
            DynamicObject proProposal = BusinessDataServiceHelper.loadSingle(pkValue, "pmim_projectproposal");
            if (proProposal != null) {
                getModel().setValue("proproposal", proProposal.getPkValue());
                // 总投资预算金额
                getModel().setValue("projcetbugamt", proProposal.getBigDecimal("proinvestbudappamt"));
                // 设置预算依据为存在的第一个
                setProBudgetBase(pkValue);
                // 如果项目名称不存在，项目名称赋值
                if (getModel().getValue("billname") == null || StringUtils.isEmpty(getModel().getValue("billname").toString())) {
                    getModel().setValue("billname", proProposal.getString("billname"));
                }
                // 项目建设
                getModel().setValue("buildnature", proProposal.get("buildnature"));
                // 项目投资方向
                getModel().setValue("investdirection", proProposal.get("investdirection"));
                // 投资性质
                getModel().setValue("investkind", proProposal.get("investkind"));
                // 是否为境外投资项目
                getModel().setValue("overseapro", proProposal.get("overseapro"));
                // 产业分类
                getModel().setValue("industrykind", proProposal.get("projectstatus"));
                // 所属行业
                getModel().setValue("industry", proProposal.get("industry"));
                // 是否属于负面清单
                getModel().setValue("pronegativelist", proProposal.get("pronegativelist"));
                // 资金来源
                DynamicObjectCollection proposalSourceEntry = proProposal.getDynamicObjectCollection("sourceentry");
                // sumFunSourceAmt starts as the proposal's projcetbugamt and keeps that value when
                // the proposal has no source rows. With source rows it restarts at zero and adds
                // up sourceentry_amount. For example, rows of 100 and 50 give a sourcesumamount of
                // 150, whatever projcetbugamt holds.
                BigDecimal sumFunSourceAmt = proProposal.getBigDecimal("projcetbugamt");
                if (proposalSourceEntry.size() > 0) {
                    sumFunSourceAmt = BigDecimal.ZERO;
                    for (DynamicObject source : proposalSourceEntry) {
                        int row = getModel().createNewEntryRow("fundsourceentry");
                        getModel().setValue("sourcetype", source.get("sourceentry_fundresource"), row);
                        getModel().setValue("formofinvest", source.get("sourceentry_formofinvest"), row);
                        // Only sumamount and currency are written in init mode. Sourcetype,
                        // formofinvest, scale, funddescription and amount are set outside it.
                        getModel().beginInit();
                        getModel().setValue("sumamount", source.get("sourceentry_amount"), row);
                        getModel().setValue("currency", source.get("sourceentry_currency"), row);
                        sumFunSourceAmt = sumFunSourceAmt.add(source.getBigDecimal("sourceentry_amount"));
                        getModel().endInit();
                        getModel().setValue("scale", source.get("sourceentry_scale"), row);
                        getModel().setValue("funddescription", source.get("sourceentry_remark"), row);
                        getModel().setValue("amount", source.get("currententryamt"), row);
                    }
                }
                // 本次可使用资金
                BigDecimal sourceAmount = proProposal.getBigDecimal("yearbugapprovalamt");
                // The proposal's yearbugapprovalamt feeds both proyearbudgetamt and sourceamount.
                getModel().setValue("proyearbudgetamt", sourceAmount);
                getModel().setValue("sourceamount", sourceAmount);
                getModel().setValue("sourcesumamount", sumFunSourceAmt);

                // Only the four touched controls are refreshed, one at a time, not the whole view.
                getView().updateView("fundsourceentry");
                getView().updateView("sourceamount");
                getView().updateView("sourcesumamount");
                getView().updateView("proyearbudgetamt");

                // These writes run after the earlier copies of the same fields, so their values
                // are the ones kept. buildnature is always set to new, and industrykind,
                // investkind, overseapro, investdirection and industry are set again through typed
                // getters.
                getModel().setValue("buildnature", "new");
                getModel().setValue("industrykind", proProposal.getDynamicObject("projectstatus"));
                getModel().setValue("investkind", proProposal.getString("investkind"));
                getModel().setValue("overseapro", proProposal.getBoolean("overseapro"));
                getModel().setValue("investdirection", proProposal.getString("investdirection"));
                getModel().setValue("industry", proProposal.getDynamicObject("industry"));

                // 导入绩效指标
                DynamicObjectCollection proposalIndexEntry = proProposal.getDynamicObjectCollection("indexentity");
                // Each row of the proposal's indexentity becomes one indexentry row with its name,
                // declared, standard and excellent values. An empty collection adds no rows.
                for (DynamicObject index : proposalIndexEntry) {
                    int row = getModel().createNewEntryRow("indexentry");
                    getModel().setValue("indexname", index.get("indexname"), row);
                    getModel().setValue("declarevalue", index.get("declarevalue"), row);
                    getModel().setValue("standardindex", index.get("standardindex"), row);
                    getModel().setValue("excellentindex", index.get("excellentindex"), row);
                }
            }
        }
    }
    /**
     * Loads every pmim_budgetbase record linked to the proposal and sets bugproname to the one
     * with the earliest year. The strict greater-than test keeps the first loaded record on a tie,
     * and with no records bugproname is set to null. For example, with records for years B, A and
     * C where A is earliest, the loop keeps B, switches to A, and C does not replace it.
     */
    private void setProBudgetBase(Object pkValue) {
        QFilter proProposalFilter = new QFilter("proproposal.id", "=", pkValue);
        DynamicObject[] budgetBaseArray = BusinessDataServiceHelper.load("pmim_budgetbase", "proproposal,year", new QFilter[]{proProposalFilter});
        DynamicObject firstDateBudgetBase = null;
        for (DynamicObject budgetBase : budgetBaseArray) {
            if (firstDateBudgetBase == null || firstDateBudgetBase.getDate("year").compareTo(budgetBase.getDate("year")) > 0) {
                firstDateBudgetBase = budgetBase;
            }
        }
        getModel().setValue("bugproname", firstDateBudgetBase);
    }
    /**
     * 项目负责人信息导入
     */
    private void proLeaderCloseCallBack(ClosedCallBackEvent e) {
        // Only the first selected user is used. It is written straight onto the data entity as
        // proleader, and setProLeaderContact then copies the phone and refreshes the view.
        ListSelectedRowCollection userObjCollection = (ListSelectedRowCollection) e.getReturnData();
        if (userObjCollection != null) {
            Object userPkValue = userObjCollection.get(0).getPrimaryKeyValue();
            DynamicObject proApprove = getModel().getDataEntity();
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userPkValue, "bos_user");
            proApprove.set("proleader", user);
            setProLeaderContact(user, proApprove);
        }
    }

    /**
     * 导入项目负责人时，负责人联系方式字段赋值
     */
    private void setProLeaderContact(DynamicObject user, DynamicObject proApprovel) {
        // leaderconttype gets the user's phone string. The whole view is refreshed here, which
        // also covers the proleader value the caller set directly on the entity.
        proApprovel.set("leaderconttype", user.getString("phone"));
        this.getView().updateView();
    }
    /**
     * 从模板导入回调
     */
    private void importFromTplCallBack(ClosedCallBackEvent e, BudgetSourceTypeEnum sourceTypeEnum) {
        // Each key is chosen by the source type: out maps to budgetout, outitemname, bdoutamount
        // and so on, and in maps to the matching in keys.
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId=  isBudgetOutOperate(sourceTypeEnum) ?  "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String sumAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outbudsumamount" : "inbudsumamount";
        String budgetItemId =  isBudgetOutOperate(sourceTypeEnum) ?  "outitem"
                : "initem";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ?  "outdescription"
                : "indescription";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String proTotalAmountId= isBudgetOutOperate(sourceTypeEnum) ? "prooutbudgetsumamt" : "proinbudgetsumamt";

        ListSelectedRowCollection tplRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (tplRowCollection == null || tplRowCollection.isEmpty()) {
            return;
        }
        Object tplId = tplRowCollection.get(0).getPrimaryKeyValue();
        // Only the first chosen template is loaded. fillTreeEntryByTemplate fills the entry tree
        // from it using the name, description and item keys.
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pmbs_budgettpl");
        BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, entryId, this.getView(), budgetNameId,descriptionId,budgetItemId);

        // After filling, the amount and sum columns get their enable state, then both totals are
        // reset to zero, then both totals get their enable state, in that order.
        BudgetEntryOperateHelper.setAmountColumnEnable(entryId, amountId, this.getView());
        BudgetEntryOperateHelper.setAmountColumnEnable(entryId, sumAmountId, this.getView());
        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), totalAmountId);
        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), proTotalAmountId);
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, totalAmountId);
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, proTotalAmountId);
    }

    /**
     * 导入预算项回调
     */
    private void importBudgetCloseCallback(ClosedCallBackEvent e, BudgetSourceTypeEnum sourceTypeEnum) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId=  isBudgetOutOperate(sourceTypeEnum) ?  "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String sumAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outbudsumamount" : "inbudsumamount";

        String budgetItemId =  isBudgetOutOperate(sourceTypeEnum) ?  "outitem"
                : "initem";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ?  "outdescription"
                : "indescription";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String proTotalAmountId= isBudgetOutOperate(sourceTypeEnum) ? "prooutbudgetsumamt" : "proinbudgetsumamt";

        // Selected row positions are turned into row ids before anything is inserted, because
        // inserting a subtree under one row shifts the indexes of the rows after it. Each id is
        // looked up again with findRowIndexById just before its insert.
        TreeEntryGrid treeEntryGrid = getControl(entryId);
        int[] selectRows = treeEntryGrid.getSelectRows();
        ArrayList<Object> selectRowIds = new ArrayList<>(10);
        for (int index : selectRows) {
            selectRowIds.add(this.getModel().getEntryRowEntity(entryId, index).getPkValue());
        }
        //导入预算数据
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // A null result returns after the selection was read, without changing the entry.
        if (listSelectedRowCollection == null) {
            return;
        }
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        // The chosen item keys are built into one tree. With no row selected, each root node is
        // filled into the entry through fillRootNode. With rows selected, the whole tree is
        // inserted under every selected row that is still found, and that row is expanded.
        Tree budgetItemTree = BudgetEntryOperateHelper.buildBudgetItemTree(primaryKeyValues);
        if (selectRows.length == 0) {
            List<TreeNode> allRootNode = budgetItemTree.getAllRootNode();
            if (allRootNode != null) {
                for (TreeNode rootNode : budgetItemTree.getAllRootNode()) {
                    BudgetEntryOperateHelper.fillRootNode(this.getView(), entryId, budgetItemId,budgetNameId,descriptionId,rootNode);
                }
            }
        } else {
            for (Object rowId : selectRowIds) {
                int row = BudgetEntryOperateHelper.findRowIndexById(rowId, getModel().getEntryEntity(entryId));
                // A row id that is no longer found gives -1, and that row is skipped.
                if (row != -1) {
                    BudgetEntryOperateHelper.insertBudgetItemTree(this.getView(), entryId, budgetItemId,budgetNameId,descriptionId,budgetItemTree, row);
                    // 展开当前节点
                    treeEntryGrid.expand(row);
                }
            }
        }
        // Unlike the template import, the totals are not reset to zero here; only the enable
        // states of the amount columns and totals are set again.
        BudgetEntryOperateHelper.setAmountColumnEnable(entryId, amountId, this.getView());
        BudgetEntryOperateHelper.setAmountColumnEnable(entryId, sumAmountId, this.getView());
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, totalAmountId);
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, proTotalAmountId);
    }

    /**
     * Picks the out or in entry and amount keys from the source type and adds a row through the
     * helper, passing true and the operation name unchanged.
     */
    private void addBudgetRow(BudgetSourceTypeEnum sourceTypeEnum, String operationName) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        BudgetEntryOperateHelper.addRow(this.getView(), entryId, amountId, true, operationName);
    }

    /**
     * Picks the entry, year amount and year total keys from the source type, and deletes through
     * the helper with this plugin as the form. The callback id also differs by side, so a callback
     * can tell an out delete from an in delete.
     */
    private void deleteBudgetRow(BudgetSourceTypeEnum sourceTypeEnum) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String yearAmtId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String yearTotalAmtId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String callBackId = isBudgetOutOperate(sourceTypeEnum) ? "callback_delete_budget_out_row" : "callback_delete_budget_in_row";
        BudgetEntryOperateHelper.deleteRow(this, entryId, yearAmtId,yearTotalAmtId,callBackId,true);
    }


    // ---- ProjectApprovalPlugin, part 10 ----
    /*
     * Handles the confirmation dialogs of a project approval bill. confirmCallBack routes each
     * message-box result, by its callback id, to one of several actions: budget template imports,
     * deleting rows from the budgetout and budgetin tree entries, importing budget items for the
     * bill's kind, attachment cleanup, closing the bill, or switching the linked approval apply.
     * Confirming a new apply copies its head fields, amounts and fund-source rows onto this bill, then
     * asks separately whether to copy its attachments. Declining restores the previous apply id kept
     * in the page cache. The attachment copy needs a real bill key, so one is generated when the bill
     * has none yet. A separate helper sets which control-tab fields are visible and which period date
     * mask applies, based on the split type and the budget control mode.
     */
    /**
     * Form plugin for the project approval bill; every dialog that should reach the switch below must
     * be opened with a callback id that matches one of its string cases exactly.
     */

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base plugin handles the event first; ids not matched below fall through to the empty
        // default, so the base class's own callbacks are unaffected.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            // Only a Yes answer imports a template; the outgoing and incoming cases differ only in
            // the source-type value and the close-callback id handed to the helper.
            case "callback_importfromtpl_out":
                if (MessageBoxResult.Yes.equals(result)) {
                    BudgetEntryOperateHelper.importTemplate(this, BudgetSourceTypeEnum.OUT.getValue(), "close_callback_from_tpl_out");
                }
                break;
            case "callback_importfromtpl_in":
                if (MessageBoxResult.Yes.equals(result)) {
                    BudgetEntryOperateHelper.importTemplate(this, BudgetSourceTypeEnum.IN.getValue(), "close_callback_from_tpl_in");
                }
                break;
            case "callback_delete_budget_out_row":
                if (MessageBoxResult.Yes.equals(result)) {
                    TreeEntryGrid treeEntryGrid = this.getControl("budgetout");
                    int[] selectRows = treeEntryGrid.getSelectRows();
                    // The selected rows are widened to every descendant row index, so deleting a
                    // parent never leaves its children behind in the tree entry.
                    Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows, this.getModel().getEntryEntity("budgetout"));
                    // Parents are collected from the original row positions before anything is
                    // deleted, because the row indexes shift once rows are removed.
                    Set<Object> parentIdSet = BudgetEntryOperateHelper.getSelectRowParents(this.getView().getModel(), selectRows, "budgetout");
                    ((IEntryOperate) this.getModel()).deleteEntryRows("budgetout", allChildRowIndex.stream().mapToInt(Integer::intValue).toArray());
                    // The model cache is refreshed after the deletion, so the helper calls below
                    // see the entry without the removed rows.
                    this.getModel().updateCache();
                    // Each remaining parent's year and total amounts are recomputed from its
                    // children, the amount cells are enabled or locked, and the column total is
                    // written to the outamount header field with its editability set.
                    BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet, "budgetout", "bdoutamount");
                    BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet, "budgetout", "outbudsumamount");
                    BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount", this.getView());


                    BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "bdoutamount");
                    BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "outamount");
                    BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "outamount");
                    // the project totals and the summary are recomputed from the remaining rows too
                    setBudGetOutValueAndPermission();
                    // 重置预算拆分项
                    this.resetBudgetSplitItem();
                    setFloatButTomData("budgetout");
                }
                break;
            case "callback_delete_budget_in_row":
                if (MessageBoxResult.Yes.equals(result)) {
                    TreeEntryGrid treeEntryGrid = this.getControl("budgetin");
                    int[] selectRows = treeEntryGrid.getSelectRows();
                    Set<Integer> allChildRowIndex = BudgetEntryOperateHelper.getAllChildRowIndex(selectRows, this.getModel().getEntryEntity("budgetin"));
                    Set<Object> parentIdSet = BudgetEntryOperateHelper.getSelectRowParents(this.getView().getModel(), selectRows, "budgetin");
                    ((IEntryOperate) this.getModel()).deleteEntryRows("budgetin", allChildRowIndex.stream().mapToInt(Integer::intValue).toArray());
                    this.getModel().updateCache();
                    // Same sequence as the outgoing branch, run on budgetin with bdinamount and
                    // inbudsumamount, and the total goes into inamount.
                    BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet, "budgetin", "bdinamount");
                    BudgetEntryOperateHelper.resetParentAmountValue(this.getView().getModel(), parentIdSet, "budgetin", "inbudsumamount");
                    BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", this.getView());


                    BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "bdinamount");
                    BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), "inamount");
                    BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetin", "inamount");
                    // the project totals and the summary are recomputed from the remaining rows too
                    setBudGetInValueAndPermission();
                    this.setFloatButTomData("budgetin");
                }
                break;
            case "callback_addbudget_in":
                if (MessageBoxResult.Yes.equals(result)) {
                    // The kind currently on the bill is passed on, so budget items are imported
                    // for that kind; the in and out cases differ only in the close-callback id.
                    DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
                    importBudgetItemByKind("close_callback_importbudgetitem_in", kind);
                }
                break;
            case "callback_addbudget_out":
                if (MessageBoxResult.Yes.equals(result)) {
                    DynamicObject kind = (DynamicObject) this.getModel().getValue("kind");
                    importBudgetItemByKind("close_callback_importbudgetitem_out", kind);
                }
                break;
            // This case checks no dialog result, so the cleanup runs whichever button was pressed.
            case "attachCallBack":
                // 附件行的首个附件为空时，清空该行附件及附件模板
                DynamicObject bill = this.getModel().getDataEntity();
                DynamicObjectCollection attachTypeEntry = bill.getDynamicObjectCollection("attachtypeentry");
                if (attachTypeEntry != null && attachTypeEntry.size() > 0) {
                    attachTypeEntry.forEach(attachType -> {
                        DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
                        // A row whose first attachment has no file base data counts as empty. All
                        // of its attachments and its attachtem template are cleared, including any
                        // later entries in that row.
                        if (attachments.size() > 0 && attachments.get(0).getDynamicObject("fbasedataid") == null) {
                            attachments.clear();
                            attachType.set("attachtem", null);
                        }
                    });
                }
                // The attachment grid is redrawn even when the entry is null or empty.
                this.getView().updateView("attachtypeentry");
                break;
            case "close_callback_bill_exit":
                if(MessageBoxResult.Yes.equals(result)) {
                    // The bill is marked unchanged before close is invoked, so the close does not
                    // stop again on unsaved-change checks after the user has already chosen to
                    // exit.
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("close");
                }
                break;
            case "changeApply":
                changeApplyConfirmCallBack(result);
                break;
            case "syncApplyAttachment":
                // 同步立项申请单附件提示信息回调
                syncApplyAttachmentConfirmCallBack(result);
                break;
            default:
        }
    }

    /**
     * 同步立项申请单附件提示信息回调
     * @param result 消息框结果
     */
    private void syncApplyAttachmentConfirmCallBack(MessageBoxResult result) {
        // Any answer other than Yes leaves the bill's attachments untouched.
        if (MessageBoxResult.Yes.equals(result)) {
            // The apply is read from the field as it stands now, after the switch was confirmed.
            DynamicObject approvalApply = (DynamicObject) this.getModel().getValue("approvalapply");
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // A bill that has not been saved yet still has primary key 0. It gets a generated id
            // here, so the attachment removal and copy have a real key to attach files to.
            if (this.getModel().getDataEntity().getPkValue().equals(0L)) {
                dataEntity.set("id", ORM.create().genLongId("pmas_pro_approval"));
            }
            // 先清空附件
            AttachmentServiceHelper.remove("pmas_pro_approval", dataEntity.getPkValue());
            // 拷贝将立项申请单的附件
            FileAttachmentHelper.copyFileFromAToB("pmas_approval_apply", approvalApply.getPkValue(), "attachmentpanel",
                    "pmas_pro_approval", dataEntity.getPkValue(), "attachmentpanel", this.getView());
            // 更新视图
            this.getView().updateView("attachmentpanel");
        }
    }

    /**
     * 改变立项申请回调
     *
     * @param result 消息框结果
     */
    private void changeApplyConfirmCallBack(MessageBoxResult result) {
        // Yes copies the newly chosen apply onto the bill and then raises a second prompt about
        // attachments; any other answer undoes the selection.
        if (MessageBoxResult.Yes.equals(result)) {
            // 直接触发一下数据同步
            syncApplyToApproval();
            // 同步立项申请单附件提示信息
            showSyncApplyAttachmentTips();
        } else {
            // 还原之前的值
            Long oldApprovalApplyId = Long.parseLong(this.getPageCache().get("oldApprovalApplyCache"));
            // The restore runs between beginInit and endInit, so writing the cached id back is
            // applied as initialization, without the field-change handling that a normal setValue
            // triggers.
            this.getModel().beginInit();
            this.getModel().setValue("approvalapply", oldApprovalApplyId);
            this.getModel().endInit();
            // The field is redrawn so the restored apply is shown on the form.
            this.getView().updateView("approvalapply");
        }
    }

    /**
     * 同步立项申请到立项
     */
    private void syncApplyToApproval() {
        DynamicObject approvalApply = (DynamicObject) this.getModel().getValue("approvalapply");
        // With no linked apply, nothing on the bill changes.
        if (approvalApply == null) {
            return;
        }
        QFilter idFilter = new QFilter("id", "=", approvalApply.getPkValue());
        String headFields = String.join(",", "billno", "billname", "projectapplydate", "planbegindate", "planenddate", "investdirection",
                "investkind", "industrykind", "industry", "proregion", "proadmindivision", "proaddress", "proleader", "leaderconttype",
                "isplanpro", "iscopypro", "copytype", "isspecialpro", "isprovincialpro", "purpose", "projectcurrency", "projectorg", "implementorg",
                "totalamount", "annualamount", "proproposal", "createtime", "parentpro");
        // The apply is re-queried by id for only the listed head fields, replacing the referenced
        // object. All values below are read from this query row.
        approvalApply = QueryServiceHelper.queryOne("pmas_approval_apply", headFields, idFilter.toArray());
        // Fields with the same name are copied straight across; the renamed ones follow below.
        this.getModel().setValue("billno", approvalApply.get("billno"));
        this.getModel().setValue("billname", approvalApply.get("billname"));
        this.getModel().setValue("projectapplydate", approvalApply.get("projectapplydate"));
        this.getModel().setValue("planbegindate", approvalApply.get("planbegindate"));
        this.getModel().setValue("planenddate", approvalApply.get("planenddate"));
        this.getModel().setValue("investdirection", approvalApply.get("investdirection"));
        this.getModel().setValue("investkind", approvalApply.get("investkind"));
        this.getModel().setValue("industrykind", approvalApply.get("industrykind"));
        this.getModel().setValue("industry", approvalApply.get("industry"));
        // Several apply fields land in differently named bill fields: proregion goes to
        // projectarea, projectcurrency to currencyfield, projectorg to syscreateorg and
        // implementorg to department.
        this.getModel().setValue("projectarea", approvalApply.get("proregion"));
        this.getModel().setValue("proadmindivision", approvalApply.get("proadmindivision"));
        this.getModel().setValue("proaddress", approvalApply.get("proaddress"));
        // An unset leader reads as 0 and is written as null, so the reference is cleared instead
        // of pointing at id 0.
        this.getModel().setValue("proleader", approvalApply.getLong("proleader") != 0 ? approvalApply.getLong("proleader") : null);
        this.getModel().setValue("leaderconttype", approvalApply.get("leaderconttype"));
        this.getModel().setValue("isplanpro", approvalApply.get("isplanpro"));
        this.getModel().setValue("iscopypro", approvalApply.get("iscopypro"));
        this.getModel().setValue("copytype", approvalApply.get("copytype"));
        this.getModel().setValue("isspecialpro", approvalApply.get("isspecialpro"));
        this.getModel().setValue("isprovincialpro", approvalApply.get("isprovincialpro"));
        this.getModel().setValue("purpose", approvalApply.get("purpose"));
        this.getModel().setValue("currencyfield", approvalApply.get("projectcurrency"));
        this.getModel().setValue("syscreateorg", approvalApply.get("projectorg"));
        this.getModel().setValue("department", approvalApply.get("implementorg"));
        this.getModel().setValue("proproposal", approvalApply.get("proproposal"));
        // 设置上级项目，如果上级项目为0则置为null
        Object parentproObj = approvalApply.get("parentpro");
        // A null parent leaves parentpro unchanged, 0 clears it, and any other id is set.
        if (parentproObj != null) {
            Long parentProId = (Long) parentproObj == 0L ? null : (Long) parentproObj;
            this.getModel().setValue("parentpro", parentProId);
        }
        // 设置项目总预算，年度投资预算
        BigDecimal totalAmt = (BigDecimal) approvalApply.get("totalamount");
        BigDecimal annualAmt = (BigDecimal) approvalApply.get("annualamount");
        // applysumamount and applyyearamount always keep the apply's figures, while the budget
        // fields set later may take the proposal's figures instead.
        this.getModel().setValue("applysumamount", totalAmt);
        this.getModel().setValue("applyyearamount", annualAmt);
        //查询项目建议书，如果审批时间在申请单创建之后，投资金额取建议书的值
        Object proposalObj = approvalApply.get("proproposal");
        if(proposalObj != null) {
            Long proposalId = Long.parseLong(proposalObj.toString());
            // The proposal is loaded only if that record exists, so a proposal id with no record
            // falls back to the apply's amounts.
            if(QueryServiceHelper.exists("pmim_projectproposal", proposalId)) {
                DynamicObject proposal = BusinessDataServiceHelper.loadSingle(proposalId, "pmim_projectproposal");
                Date approvalTime = proposal.getDate("approvaltime");
                Date applyCreateTime = approvalApply.getDate("createtime");
                // Example: the apply has total 100 and annual 40, and the proposal was approved
                // after the apply was created, with 120 and 50. projcetbugamt becomes 120 and
                // proyearbudgetamt 50, while applysumamount stays 100. A proposal with no approval
                // time, or one approved before the apply was created, leaves 100 and 40.
                if(approvalTime != null && approvalTime.after(applyCreateTime)) {
                    totalAmt = proposal.getBigDecimal("proinvestbudappamt");
                    annualAmt = proposal.getBigDecimal("yearbugapprovalamt");
                }
            }
        }
        this.getModel().setValue("projcetbugamt", totalAmt);
        this.getModel().setValue("proyearbudgetamt", annualAmt);
        // 设置资金来源
        String fundSourceFields = String.join(",", "sourceentry.id", "sourceentry.entryfundresource", "sourceentry.entrycaptialform", "sourceentry.entrytotalamount",
                "sourceentry.entryannualamt", "sourceentry.entryscale", "sourceentry.entrycurrency", "sourceentry.entryremark");
        // Querying entry fields returns one flat row per apply entry row. Rows whose entry id is 0
        // carry no fund-source entry, and the filter drops them.
        DynamicObjectCollection fundSourceEntries = QueryServiceHelper.query("pmas_approval_apply", fundSourceFields, idFilter.toArray());
        List<DynamicObject> fundSources = fundSourceEntries.stream().filter(fundSource -> Long.parseLong(fundSource.get("sourceentry.id").toString()) != 0).collect(Collectors.toList());
        // Existing fund-source rows are always cleared first, so an apply with no sources leaves
        // the entry empty.
        this.getModel().deleteEntryData("fundsourceentry");
        if (fundSources.size() > 0) {
            // One blank row is created per kept source, and rows 0 to size minus one are then
            // filled by index.
            this.getModel().batchCreateNewEntryRow("fundsourceentry", fundSources.size());
            for (int index = 0; index < fundSources.size(); index++) {
                DynamicObject fundSource = fundSourceEntries.get(index);
                this.getModel().setValue("sourcetype", fundSource.get("sourceentry.entryfundresource"), index);
                this.getModel().setValue("formofinvest", fundSource.get("sourceentry.entrycaptialform"), index);
                this.getModel().setValue("sumamount", fundSource.get("sourceentry.entrytotalamount"), index);
                this.getModel().setValue("amount", fundSource.get("sourceentry.entryannualamt"), index);
                this.getModel().setValue("currency", fundSource.get("sourceentry.entrycurrency"), index);
                this.getModel().setValue("funddescription", fundSource.get("sourceentry.entryremark"), index);
            }
            this.getView().updateView("fundsourceentry");
            // The two budget amounts are locked only when fund sources were copied; otherwise
            // their editability is left as it was.
            this.getView().setEnable(false, "projcetbugamt", "proyearbudgetamt");
        }
    }

    /**
     * 设置拆分管控，管控分组页签字段的可见性
     */
    private void setControlInfoEntryVisible() {
        // All three split types show the same control-tab columns, with three differences:
        // ctrloutitemname shows only for budget-amount split, summarybudget only for sum split,
        // and the period mask is yearly for total-amount split but monthly for the other two. Any
        // other split type changes nothing.
        String splitType = (String) this.getModel().getValue("splittype");
        if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
            this.getView().setVisible(true, "ctrloutitem");
            this.getView().setVisible(false, "ctrloutitemname");
            this.getView().setVisible(true, "undertakeorg");
            this.getView().setVisible(true, "undertakeperiod");
            this.getView().setVisible(true, "undertakeamt");
            this.getView().setVisible(true, "undertakeratio");
            this.getView().setVisible(true, "controlinfocommon");
            this.getView().setVisible(false, "summarybudget");
            this.setDateMask("YYYY");
        } else if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType)) {
            this.getView().setVisible(true, "ctrloutitem");
            this.getView().setVisible(true, "ctrloutitemname");
            this.getView().setVisible(true, "undertakeorg");
            this.getView().setVisible(true, "undertakeperiod");
            this.getView().setVisible(true, "undertakeamt");
            this.getView().setVisible(true, "undertakeratio");
            this.getView().setVisible(true, "controlinfocommon");
            this.getView().setVisible(false, "summarybudget");
            this.setDateMask("YYYY-MM");
        } else if (SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)) {
            this.getView().setVisible(true, "ctrloutitem");
            this.getView().setVisible(false, "ctrloutitemname");
            this.getView().setVisible(true, "undertakeorg");
            this.getView().setVisible(true, "undertakeperiod");
            this.getView().setVisible(true, "undertakeamt");
            this.getView().setVisible(true, "undertakeratio");
            this.getView().setVisible(true, "controlinfocommon");
            this.getView().setVisible(true, "summarybudget");
            this.setDateMask("YYYY-MM");
        }
        // entryproname is shown for control-and-adjust, hidden for control-and-occupy, and left as
        // it is for any other mode.
        String budgetControlMode = (String) this.getModel().getValue("budgetcontrolmode");
        if (BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(budgetControlMode)) {
            this.getView().setVisible(true, "entryproname");
        } else if (BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue().equals(budgetControlMode)) {
            this.getView().setVisible(false, "entryproname");
        }
    }


    // ---- ProjectApprovalPlugin, part 11 ----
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
    /**
     * The form plugin that also serves as the click, F7-selection, upload, tab-select and hyperlink
     * listener for the bill.
     */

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
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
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
                entryIds = treeEntryEntity.stream().map(o ->
                        o.getDynamicObject("outbudgetitem").getPkValue()).collect(Collectors.toList());
            } else {
                DynamicObjectCollection treeEntryEntity = projectKindControlSettingCache.getDynamicObjectCollection("intreeentryentity");
                entryIds = treeEntryEntity.stream().map(o ->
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
        DynamicObjectCollection attachments = currentEntry.
                getDynamicObjectCollection("attachmentfield");
        // The batch lookup takes an array of ids, so the single attachment id goes into a
        // one-element array.
        long[] ids = new long[1];
        DynamicObject attachment = attachments.get(0);
        DynamicObject attachmentOb = attachment.getDynamicObject("fbasedataid");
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
        this.getView().updateView("proappteamentity");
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

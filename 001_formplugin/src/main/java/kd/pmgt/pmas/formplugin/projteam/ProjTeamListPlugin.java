/*
 * Drives a read-only project-team list: it hides the new, edit and delete buttons, sorts rows
 * newest first, and limits project pickers and the not-closed combo filter to a list of
 * organization ids. That id list is kept as JSON in the page cache under the click-org key. Filter
 * init seeds it with the current org, a search click overwrites it with the chosen org filter
 * values, and getOrgFilterIds reads it back or falls back to permission orgs. beforeDoOperation
 * takes over the new, adjust, viewteam and callchangeleader operations: it resolves the project,
 * runs checks by query, and either cancels or opens its own forms. Close callbacks refresh the
 * list.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目团队列表插件，列表团队只能查看不可以编辑
 */
public class ProjTeamListPlugin extends AbstractPmasListPlugin implements BeforeF7SelectListener {

    /**
     * Operation key for adjusting a team, matched in beforeDoOperation.
     */
    private final static String ADJUST_OP = "adjust";
    private final static String VIEWTEAM_OP = "viewteam";
    /**
     * Page-cache keys read in beforeDoOperation; when PROJECTCACHE holds a value it supplies the
     * project, so the selected row is not consulted for new, adjust or viewteam.
     */
    private final static String PROJECTCACHE = "PROJECTCACHE";
    private final static String ORGCACHE = "ORGCACHE";
    /**
     * Page-cache flag: absent or "true" makes filterContainerInit run its setup, which then stores
     * "false".
     */
    private final static String ISFIRSTINIT = "isfirstInit";
    /**
     * Close-callback action ids for the new-team and adjust forms; closedCallBack refreshes the
     * list for each.
     */
    private final static String CLOSEBACK_NEW = "CLOSEBACK_NEW";
    private final static String CLOSEBACK_ADJUST = "CLOSEBACK_ADJUST";
    /**
     * Serves both as the operation key and as the close-callback action id of the change-leader
     * form.
     */
    private final static String OPERATE_CALL_CHANGELEADER = "callchangeleader";
    /**
     * Page-cache key holding the JSON list of org ids that scopes the project filters; written by
     * the search click, filter init and getOrgFilterIds.
     */
    public static final String CLICK_ORG_CACHE = "click_org_cache";

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        List<Long> orgFilterIds = null;
        // 主组织的filter 更改过滤展现的项目
        if (currentCommonFilter != null) {
            // Each field whose name starts with "org" triggers a conversion of the whole Value
            // list, so the last such field decides the cached result.
            for (Object fieldName : currentCommonFilter.get("FieldName")) {
                if (StringUtils.startsWith(fieldName.toString(), "org")) {
                    List<Object> values = currentCommonFilter.get("Value");
                    // 有一个值没有直接getPermOrg
                    orgFilterIds = !values.isEmpty()
                            && values.stream().noneMatch(value -> StringUtils.isEmpty(String.valueOf(value))) ?
                            values.stream().map(o -> Long.parseLong(o.toString()))
                                    .collect(Collectors.toList())
                            : null;
                    this.getPageCache().put(CLICK_ORG_CACHE, SerializationUtils.toJsonString(orgFilterIds));
                }
            }
        }
        // With no org field, or a null result, the ids come from getOrgFilterIds (the cache, the
        // default org filter, or permission orgs).
        orgFilterIds = orgFilterIds == null ? getOrgFilterIds() : orgFilterIds;
        // 设置展开关闭默认勾选项
        ProjectTeamPermissionHelper.setProjectNotCloseComboItems(this, orgFilterIds);
    }

    // 快速过滤
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The parent's setup runs first, then this plugin's one-time setup.
        super.filterContainerInit(args);
        // 在展开过选项其中的一个之前进行记录
        String isFirstInit = this.getPageCache().get(ISFIRSTINIT);
        // 权限模式变更时重新刷新
        ProjectPermissionHelper.validateFilterModeChange(this);
        // 确认是否模式如果变更了
        String isModeChange = getPageCache().get("ProjectSysParamPermListPlugin_mode_isChange");
        // Runs on the first init, while the flag is still "true", or whenever the permission mode
        // flag is "true".
        if (isFirstInit == null || Boolean.parseBoolean(isFirstInit) || Boolean.parseBoolean(isModeChange)) {
            // The ids are computed before the cache is overwritten below, so on the first open
            // they come from the default org filter values rather than from the current org.
            List<Long> orgFilterIds = getOrgFilterIds();
            // 设置展开关闭默认勾选项
            ProjectTeamPermissionHelper.setProjectNotCloseComboItems(this, orgFilterIds);
            // Marks setup as done so later inits skip this block unless the mode changes.
            this.getPageCache().put(ISFIRSTINIT, "false");
            // 设置组织缓存
            this.getPageCache().put(CLICK_ORG_CACHE, SerializationUtils.toJsonString(Collections.singletonList(RequestContext.get().getOrgId())));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String refEntityId = args.getRefEntityId();
        if (StringUtils.equals(refEntityId, "bd_project")) {
            // Keeps projects that are not closed, as defined by the helper's filter.
            args.getQfilters().add(ProjectTeamPermissionHelper.getProjectNotCloseFilter());
            List<Long> orgFilterIds = getOrgFilterIds();
            //根据根目录权限  过滤项目 项目的管理组织属于根目录权限内
            QFilter proOrgQFilter = new QFilter("department", "in", orgFilterIds);
            proOrgQFilter.or("pmascreateorg", "in", orgFilterIds);
            proOrgQFilter.or("org", "in", orgFilterIds);
            proOrgQFilter.or("createorg", "in", orgFilterIds);
            proOrgQFilter.or("useorg", "in", orgFilterIds);
            args.getQfilters().add(proOrgQFilter);
        }
    }


    /**
     * Sorts the list by creation time, newest first.
     */
    public void setFilter(SetFilterEvent e) {
        //排序
        e.setOrderBy("createtime desc");
    }

    /**
     * Hides the stock new, edit and delete buttons so team bills are not created or changed from
     * the list through them.
     */
    @Override
    public void beforeBindData(EventObject e) {
        //设置按钮不可用
        getView().setVisible(false, "btnnew", "btnedit", "btndel");

    }

    /**
     * Hides the buttons again on every row click so that a change of row does not bring them back.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        //设置按钮不可用（切换列表行时）
        getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opertate = (FormOperate) args.getSource();
        String operateKey = opertate.getOperateKey();
        Object projectId = this.getPageCache().get(PROJECTCACHE);
        Object orgId = this.getPageCache().get(ORGCACHE);
        ListView listView = (ListView) this.getView();
        // Only the bill-list selection is used; its size decides whether a row can stand in for
        // the project.
        ListSelectedRowCollection listSelectedData = listView.getSelectedRows().getBillListSelectedRowCollection();
        switch (operateKey) {
            case "new":
                // With no cached project and several or no rows selected, projectId stays null and
                // the query below filters on a null project.
                if (projectId == null && listSelectedData.size() == 1) {
                    ListSelectedRow curRow = listSelectedData.get(0);
                    Object pkValue = curRow.getPrimaryKeyValue();
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_team");
                    DynamicObject project = object.getDynamicObject("project");
                    if (project == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表选中的一条记录未设置项目。",
                                "ProjTeamListPlugin_19", "pmgt-pmas-formplugin"), 5000);
                        args.setCancel(true);
                        return;
                    }
                    // The project's primary key becomes the project to create a team for.
                    projectId = project.getPkValue();
                }
                QFilter filter = new QFilter("project", "=", projectId == null ? null : Long.valueOf(projectId.toString()));
                DynamicObjectCollection teams = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter});
                // A project may have only one team, so any existing team record blocks creation.
                if (teams.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("该项目的团队已创建，无法再新建团队。",
                            "ProjTeamListPlugin_20", "pmgt-pmas-formplugin"), 5000);
                    args.setCancel(true);
                    return;
                } else {
                    // The stock new operation is cancelled even on success, because this plugin
                    // opens its own form with the project and org ids as parameters.
                    args.setCancel(true);

                    //打开新增表单
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("formId", "pmas_team");
                    param.put("projectId", projectId);
                    param.put("orgId", orgId);
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The close callback triggers a list refresh so the new team appears.
                    showParameter.setCloseCallBack(new CloseCallBack(this, CLOSEBACK_NEW));
                    this.getView().showForm(showParameter);

                    break;
                }
            case ADJUST_OP:
                // These stay null when the project comes from the page cache; they are set only
                // when a selected row supplies the project.
                Object projTeamId = null;
                String type = null;
                if (projectId == null) {
                    // Adjusting needs either a cached project or exactly one selected row.
                    if (listSelectedData.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择项目，或选中列表中的一条记录。",
                                "ProjTeamListPlugin_21", "pmgt-pmas-formplugin"), 5000);

                        args.setCancel(true);
                        return;
                    }
                    ListSelectedRow curRow = listSelectedData.get(0);
                    projTeamId = curRow.getPrimaryKeyValue();
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(projTeamId, "pmas_team");
                    DynamicObject project = object.getDynamicObject("project");
                    // The row's team type is handed on to the adjust form.
                    type = object.getString("type");
                    if (project == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表选中的一条记录未设置项目。",
                                "ProjTeamListPlugin_19", "pmgt-pmas-formplugin"), 5000);
                        args.setCancel(true);
                        return;
                    }
                    // Stored as a string; the Long.valueOf(projectId.toString()) calls below
                    // accept either this or the cached value.
                    projectId = project.getPkValue().toString();
                }

                // 1、是否存在项目团队调整数据
                QFilter filter1 = new QFilter("project", "=", Long.valueOf(projectId.toString()));
                DynamicObjectCollection teams1 = QueryServiceHelper.query("pmas_team",
                        "id,billname,billno,billstatus", new QFilter[]{filter1});
                if (teams1.size() < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先创建项目团队。",
                            "ProjTeamListPlugin_22", "pmgt-pmas-formplugin"), 5000);
                    args.setCancel(true);
                    return;
                }

                //2、是否存在未审核单据
                String statusA = BillStatus.A.name();
                String statusB = BillStatus.B.name();
                QFilter filter2 = new QFilter("billstatus", "in", Arrays.asList(statusA, statusB));
                QFilter filter3 = new QFilter("project", "=", Long.valueOf(projectId.toString()));
                DynamicObjectCollection teams2 = QueryServiceHelper.query("pmas_team",
                        "id,billname,billno,billstatus", new QFilter[]{filter2, filter3});
                if (teams2.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先审核已存在的未审核调整团队或团队。",
                            "ProjTeamListPlugin_16", "pmgt-pmas-formplugin"), 5000);
                    args.setCancel(true);
                    return;
                } else {
                    // Third check: loads the project to read its status number.
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
                    String proStatus = project.getString("prostatus.number");
                    //项目处于以下状态无法调整
                    if (StringUtils.equals(proStatus, ProjectStatusEnum.BUSSINESS_CLOSE.getValue())
                            || StringUtils.equals(proStatus, ProjectStatusEnum.FINANCIAL_CLOSE.getValue())
                            || StringUtils.equals(proStatus, ProjectStatusEnum.SUSPEND.getValue())
                            || StringUtils.equals(proStatus, ProjectStatusEnum.QUIT.getValue())
                    ) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("项目处于“%s”状态，无法调整。",
                                "ProjTeamListPlugin_13", "pmgt-pmas-formplugin"), project.getString("prostatus.name")), 5000);
                        args.setCancel(true);
                        return;
                    }

                    //跳转到项目团队调整表单
                    Map<String, Object> map = new HashMap<>();
                    map.put("formId", "pmas_teamadjust");
                    FormShowParameter showParameter1 = FormShowParameter.createFormShowParameter(map);
                    // The adjust form receives the project, org, team id and type as custom
                    // parameters.
                    showParameter1.setCustomParam("projectId", projectId);
                    showParameter1.setCustomParam("orgId", orgId);
                    showParameter1.setCustomParam("projTeamId", projTeamId);
                    showParameter1.setCustomParam("type", type);
                    showParameter1.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter1.setStatus(OperationStatus.ADDNEW);
                    // On close the list is refreshed to show the new adjust bill.
                    showParameter1.setCloseCallBack(new CloseCallBack(this, CLOSEBACK_ADJUST));
                    this.getView().showForm(showParameter1);
                    break;
                }
            case VIEWTEAM_OP:
                // Same project resolution as adjust: a cached project, or exactly one selected row
                // whose team has a project.
                if (projectId == null) {
                    if (listSelectedData.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择项目，或选中列表中的一条记录。",
                                "ProjTeamListPlugin_21", "pmgt-pmas-formplugin"), 5000);
                        args.setCancel(true);
                        return;
                    }
                    ListSelectedRow curRow = listSelectedData.get(0);
                    Object pkValue = curRow.getPrimaryKeyValue();
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_team");
                    DynamicObject project = object.getDynamicObject("project");
                    if (project == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("列表选中的一条记录未设置项目。",
                                "ProjTeamListPlugin_19", "pmgt-pmas-formplugin"), 5000);
                        args.setCancel(true);
                        return;
                    }
                    projectId = project.getPkValue().toString();
                }

                HashMap<String, Object> map = new HashMap<>();
                map.put("formId", "pmas_teamview");
                FormShowParameter showParameter2 = FormShowParameter.createFormShowParameter(map);
                showParameter2.setCustomParam("projectId", projectId);
                showParameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Opened without a close callback, so closing the view does not refresh the list.
                showParameter2.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter2);
                break;
            // Ignores the cached project; the change-leader form needs exactly one selected team
            // row.
            case OPERATE_CALL_CHANGELEADER:
                if (((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().size() != 1) {
                    getView().showMessage(ResManager.loadKDStringExt("请选择一个项目，或者选中列表中的一条记录。",
                            "ProjTeamListPlugin_23", "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    break;
                }
                ListSelectedRow selRow = ((ListView) getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);
                DynamicObject projTeamObj = BusinessDataServiceHelper.loadSingle(selRow.getPrimaryKeyValue(),
                        "pmas_team");
                // A team without a project stops the operation.
                DynamicObject project = projTeamObj.getDynamicObject("project");
                if (project == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("列表选中的一条记录未设置项目。",
                            "ProjTeamListPlugin_19", "pmgt-pmas-formplugin"), 5000);
                    args.setCancel(true);
                    break;
                } else {
                    DynamicObject proStatus = project.getDynamicObject("prostatus");
                    // With no project status the operation goes on without the remaining checks.
                    if (proStatus == null) {
                        break;
                    } else {
                        // Business-closed or financially closed projects cannot change leader; the
                        // message shows the status name looked up from the enum by the status id.
                        if (proStatus.getString("number").equals(ProjectStatusEnum.BUSSINESS_CLOSE.getValue())
                                || proStatus.getString("number").equals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                            getView().showMessage(String.format(ResManager.loadKDStringExt("该项目已“%s”，无法更改负责人。",
                                    "ProjTeamListPlugin_24", "pmgt-pmas-formplugin"
                            ), ProjectStatusEnum.getEnumById(proStatus.getPkValue()).getName()));
                            args.setCancel(true);
                            break;
                        } else {
                            // Any team bill of the project whose status is not CHECKED blocks the
                            // change; the message quotes the bill number of the first one found.
                            DynamicObject[] checkdTeams = BusinessDataServiceHelper.load("pmas_team", "id,billno",
                                    new QFilter[]{new QFilter("project", "=", project.getPkValue())
                                            .and("billstatus", "<>", StatusEnum.CHECKED.getValue())});
                            if (checkdTeams != null && checkdTeams.length > 0) {
                                getView().showMessage(String.format(ResManager.loadKDStringExt("存在项目团队编制或审核中的单据“%s”，请等待审核通过后再变更项目负责人。",
                                        "ProjTeamListPlugin_25", "pmgt-pmas-formplugin"
                                ), checkdTeams[0].get("billno")));
                                args.setCancel(true);
                                break;
                            } else {
                                // All checks passed; the operation proceeds and afterDoOperation
                                // opens the change-leader form.
                                break;
                            }
                        }
                    }
                }
            default:
                break;
        }

    }


    /**
     * 单据列表超链接打开
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Opens the bill-number link in the form that matches the team record's type instead of
        // the default behaviour.
        String fieldName = args.getFieldName();
        int rowIndex = args.getRowIndex();
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRowCollection rows = list.getCurrentListAllRowCollection();
        // 返回的rowIndex是总的下标,而不是页面的相对下标
        int indexInCurPage = rowIndex % list.getPageSize();
        ListSelectedRow curRow = rows.get(indexInCurPage);
        if ("billno".equals(fieldName)) {
            Object pkValue = curRow.getPrimaryKeyValue();
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_team");
            // Type NEW opens the team form and type ADJUST opens the adjust form, both in edit
            // status by primary key; other types are not cancelled and keep the default link
            // behaviour.
            if (BillTypeEnum.NEW.getValue().equals(object.getString("type"))) {
                args.setCancel(true);
                HashMap<String, Object> map = new HashMap<>();
                map.put("formId", "pmas_team");
                map.put("pkId", object.getPkValue().toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            } else if (BillTypeEnum.ADJUST.getValue().equals(object.getString("type"))) {
                args.setCancel(true);
                HashMap<String, Object> map = new HashMap<>();
                map.put("formId", "pmas_teamadjust");
                map.put("pkId", object.getPkValue().toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent close) {
        super.closedCallBack(close);
        String actionId = close.getActionId();
        switch (actionId) {
            case CLOSEBACK_NEW:
                //刷新视图
                this.getView().invokeOperation("refresh");
                break;
            case CLOSEBACK_ADJUST:
                //刷新视图
                this.getView().invokeOperation("refresh");
                break;
            case OPERATE_CALL_CHANGELEADER:
                //刷新视图
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // Member, change type and previous role are read from the current row of the chteamentry
        // entry.
        int curRowIndex = getModel().getEntryCurrentRowIndex("chteamentry");
        switch (key) {
            case "chrole":
                DynamicObject member = (DynamicObject) getModel().getValue("chmember", curRowIndex);
                String changeType = (String) getModel().getValue("changetype", curRowIndex);
                // Without a member no role list can be built, so the picker is cancelled.
                if (member == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择人员。",
                            "ProjTeamListPlugin_26", "pmgt-pmas-formplugin"), 5000);
                    e.setCancel(true);
                } else {
                    Set<String> roles = PermissionServiceHelper.getRolesByUser(Long.valueOf(member.getPkValue().toString()));
                    // For a role change or for setting or removing a person in charge, the current
                    // role is excluded, e.g. roles {R1, R2} with prerole R1 leave only R2.
                    if (changeType.equals(TeamAdjustTypeEnum.ROLECHANGE.getValue())
                            || changeType.equals(TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue())
                            || changeType.equals(TeamAdjustTypeEnum.RC_SETCHARGER.getValue())) {
                        //角色不能是目前角色
                        DynamicObject preRole = (DynamicObject) getModel().getValue("prerole", curRowIndex);
                        roles.remove(preRole.getPkValue().toString());
                    }
                    // The picker keeps only records whose id is in the remaining role set.
                    param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", roles));
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(OPERATE_CALL_CHANGELEADER, operateKey)
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            ListSelectedRowCollection selectedRows = ((ListView) getView()).getSelectedRows()
                    .getBillListSelectedRowCollection();
            // beforeDoOperation cancels the operation unless exactly one row is selected, so the
            // first row is the team checked there.
            ListSelectedRow selectedRow = selectedRows.get(0);
            DynamicObject projTeamObj = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),
                    "pmas_team");

            HashMap<String, Object> param = new HashMap<>();
            param.put("formId", "pmas_changeproleader");
            //获取项目
            DynamicObject projObj = projTeamObj.getDynamicObject("project");
            // The dialog gets the project's primary key under the projectID parameter.
            param.put("projectID", projObj.getPkValue());

            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Modal dialog; its close callback refreshes the list.
            showParameter.setCloseCallBack(new CloseCallBack(this, OPERATE_CALL_CHANGELEADER));
            this.getView().showForm(showParameter);
        }
    }


    /**
     * 通过参数设置，动态切换管控模式
     */
    protected List<Long> getOrgFilterIds() {
        List<Long> orgIds = null;
        // 在展开过选项其中的一个之前进行记录
        if (getPageCache().get(CLICK_ORG_CACHE) != null) {
            orgIds = getPageCache().get(CLICK_ORG_CACHE) != null ?
                    SerializationUtils.fromJsonStringToList(getPageCache().get(CLICK_ORG_CACHE), Long.class) : null;
        } else {
            CommonFilterColumn orgFilterColumn = ProjectPermFilterHelper.getOrgFilter((IListView) getView(), "org");
            if (orgFilterColumn != null) {
                List<Object> orgValues = orgFilterColumn.getDefaultValues();
                // 有一个值没有直接getPermOrg
                orgIds = orgValues.stream().anyMatch(value -> StringUtils.isEmpty(String.valueOf(value))) ? null :
                        orgValues.stream().map(o -> Long.parseLong(o.toString()))
                                .collect(Collectors.toList());
                getPageCache().put(CLICK_ORG_CACHE, SerializationUtils.toJsonString(orgIds));
            }
        }
        // The permission orgs are looked up with the current user id, the app id and the bill form
        // id, and are returned without being cached.
        if (orgIds == null) {
            ListView view = (ListView) this.getView();
            String billFormId = view.getBillFormId();
            String appId = this.getView().getFormShowParameter().getAppId();
            orgIds = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", String.valueOf
                            (RequestContext.get().getCurrUserId()),
                    appId, billFormId, "47150e89000000ac");

        }
        return orgIds;
    }

}

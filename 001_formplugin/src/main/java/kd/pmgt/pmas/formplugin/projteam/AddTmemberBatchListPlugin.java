/*
 * Restricts the batch team-member bill list to projects the current user manages as team manager
 * and fills the project filter dropdown from the chosen or permitted organizations. It also runs
 * two modal flows that span two calls: beforeDoOperation opens a role-setting or opinion form, and
 * closedCallBack applies the result. The role result is written onto the selected entries. The
 * opinion result is saved on the bills before audit or direct reject is invoked, and
 * afterDoOperation then refreshes the list. The filter handlers share state through the page
 * cache: the first-init flag, the permitted-org list and the last searched project.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProPermissionHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @desc 新增团队成员批量单据列表
 */
public class AddTmemberBatchListPlugin extends AbstractPmasListPlugin {

    private static final String ORGCACHE = "ORGCACHE";
    /**
     * Page-cache key for the first-init flag. An absent value or "true" means the filter defaults
     * have not been set yet, and both filter handlers write "false".
     */
    private static final String ISFIRSTINIT ="isfirstInit";
    /**
     * Page-cache key holding the project id from the last search, or null when no project was
     * chosen.
     */
    private static final String PROJECTCACHE = "PROJECTCACHE";

    private static final String SETROLE_OP = "setrole";
    /**
     * Callback id that ties the modal opened for the setrole operation to its branch in
     * closedCallBack.
     */
    private static final String SETROLE_CALLBACKID = "setrolecallback";

    /**
     * Callback id that ties the opinion form opened for doaudit to its branch in closedCallBack.
     */
    private static final String SETOPINION_CALLBACKID = "setopinioncallback";

    /**
     * Fields loaded when roles are updated: the bill id plus each team-member entry's id, member
     * and role.
     */
    private static final String SELECTORS = "id,tmemberentry,tmemberentry.id,tmemberentry.member,tmemberentry.role";

    private static final String DOAUDIT_OP = "doaudit";

    private static final String DIRECREJECT_OP = "direcreject";

    /**
     * Lookbehind and lookahead capture, lazily, the text between pkId":" and the next quote. For
     * example ..."pkId":"123",... yields 123.
     */
    private static Pattern pattern = Pattern.compile("(?<=pkId\":\").*?(?=\")");

    /**
     * Sets filter defaults only on the first initialization of the page, so later re-inits keep
     * what the user has chosen.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // The second item of the filter container is taken as the grid that holds the common
        // filter columns.
        FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(1);
        String isFirstInit = this.getPageCache().get(ISFIRSTINIT);
        if(isFirstInit==null || Boolean.parseBoolean(isFirstInit)){
            //从消息中心打开时,以单据编号作为快速过滤默认值
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            if(parentFormId!=null && parentFormId.equals("wf_msg_center")){
                // Only the first pkId found in the cached show-parameter string is used. Its
                // bill's number becomes the default of the first fast-filter column.
                String showParameter = this.getPageCache().get("FormShowParameter");
                Matcher matcher = pattern.matcher(showParameter);
                if (matcher.find()) {
                    String pkId = matcher.group(0);
                    DynamicObject obj= BusinessDataServiceHelper.loadSingle(pkId, "pmas_addtmemberbatch");
                    String billNo = (String) obj.get("billno");
                    List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
                    FilterColumn filterColumn = fastFilterColumns.get(0);
                    filterColumn.setDefaultValue(billNo);
                }
            }

            // In the common filter grid, column 0 is the organization and column 1 is the project.
            CommonFilterColumn projectFilterColumn = (CommonFilterColumn)filterGridView.getItems().get(1);
            CommonFilterColumn orgFilterColumn = (CommonFilterColumn) filterGridView.getItems().get(0);
            List<Object> defaultValues =orgFilterColumn.getDefaultValues();
            //默认组织
            long orgId = RequestContext.get().getOrgId();
            // The first default value of the organization column takes precedence over the
            // request's current organization.
            if (defaultValues.size()>0){
                orgId=Long.parseLong(defaultValues.get(0).toString());
            }


            // Project items are built for that single organization and the current user, and the
            // same one-element list is cached as the permitted organizations.
            List<ComboItem> comboItems = ProjectPermissionHelper.buildProManagerProItem(Stream.of(orgId).collect(Collectors.toList()),RequestContext.get().getUserId());
            List<Long> permOrgs = new ArrayList<>(1);
            permOrgs.add(orgId);
            this.getPageCache().put(ORGCACHE, SerializationUtils.toJsonString(permOrgs));
            projectFilterColumn.setComboItems(comboItems);
            // The project filter is made optional, so a search can run without choosing a project.
            projectFilterColumn.setMustInput(false);
            this.getPageCache().put(ISFIRSTINIT,"false");
        }
    }

    /**
     * Rebuilds the organization scope and the project dropdown on every search, so the project
     * choices follow the organization the user picked.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Object filterValue = args.getFilterValue("project.id");
        String projectId = filterValue == null ? null : filterValue.toString();
        this.getPageCache().put(PROJECTCACHE, projectId);
        // Takes the organization from the custom filter's org.id values and uses only the first
        // one.
        List<Object> value = ProPermissionHelper.getCustomFilterValue((List) args.getFilterValues().get("customfilter"), "org.id");
        Object orgFilterValue = null;
        if(value!=null && value.size()>0){
            orgFilterValue = value.get(0);
        }
        String  orgid = orgFilterValue == null ? null : orgFilterValue.toString();
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> permOrgs = new ArrayList<>();
        List<ComboItem> comboItems;
        // If an organization was chosen, only that organization is used. Otherwise the scope is
        // every organization where the user holds the permission item on this app and entity.
        if (orgid != null &&  !"".equals(orgid)) {
            Long paramOrg = Long.valueOf(orgid);
            permOrgs.add(paramOrg);
            comboItems = ProjectPermissionHelper.buildProManagerProItem(Stream.of(paramOrg).collect(Collectors.toList()), String.valueOf(userId));
        } else {
            //1、获取有权限的组织
            HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), "pmas_addtmemberbatch", "47150e89000000ac");
            permOrgs= hasPermOrgResult.getHasPermOrgs();
            //2、根据有权限组织获取有权限的项目下拉值
            comboItems=ProjectPermissionHelper.buildProManagerProItem(permOrgs, String.valueOf(userId));
        }
        // Overwrites the cached organization list with the scope resolved above.
        this.getPageCache().put(ORGCACHE, SerializationUtils.toJsonString(permOrgs));
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        FilterGridView filterGridView = (FilterGridView)filterContainer.getItems().get(1);
        CommonFilterColumn projectFilterColumn = (CommonFilterColumn)filterGridView.getItems().get(1);
        projectFilterColumn.setComboItems(comboItems);
        projectFilterColumn.setMustInput(false);
        this.getPageCache().put(ISFIRSTINIT,"false");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListView listView = (ListView) this.getView();
        // Selected rows are at entry level, so each row carries both a bill key and a team-member
        // entry key.
        ListSelectedRowCollection selectedRows = listView.getSelectedRows().getBillListSelectedRowCollection();
        switch (operateKey) {
            case SETROLE_OP:
                // Looks up the members behind the selected entries and their user-role records,
                // then passes the ids of the roles they already hold to the role-setting form as
                // "roles".
                List<String> selectUserIds = getSelectUserIds(selectedRows);
                DynamicObject[] userRoles = BusinessDataServiceHelper.load("perm_userrole", "user,role,role.name", new QFilter[]{new QFilter("user", "in", selectUserIds.stream().map(Long::parseLong).toArray())});
                List<String> roles = Arrays.stream(userRoles).filter(o -> o.getDynamicObject("role") != null).map(o -> o.getDynamicObject("role").getPkValue().toString()).collect(Collectors.toList());
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("formId", "pmas_setrole");
                hashMap.put("roles", roles);
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(hashMap);
                // The callback id routes the chosen role back to closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, SETROLE_CALLBACKID));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            case DOAUDIT_OP:
                // Opens the opinion form only when every selected bill is in the UNCHECKED status.
                // Otherwise a tip lists the offending bill numbers.
                String tip = getCheckSelectedSubmited(selectedRows);
                if (StringUtils.isNotBlank(tip)) {
                    this.getView().showTipNotification(tip);
                } else {
                    HashMap<String, Object> hashMap2 = new HashMap<>();
                    hashMap2.put("formId", "pmas_setopinion");
                    FormShowParameter showParameter2 = FormShowParameter.createFormShowParameter(hashMap2);
                    showParameter2.setCloseCallBack(new CloseCallBack(this, SETOPINION_CALLBACKID));
                    showParameter2.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(showParameter2);
                    break;
                }
                break;
        }

    }

    /**
     * Handles results of both modal forms, using the list selection as it stands when the form
     * closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows().getBillListSelectedRowCollection();
        switch (actionId) {
            case SETROLE_CALLBACKID:
                // Returned data is the chosen role object. Null, as when the form is closed
                // without a choice, ends the branch.
                DynamicObject setRoleObj = (DynamicObject) closedCallBackEvent.getReturnData();
                if (setRoleObj==null){
                    break;
                }
                String roleId = setRoleObj.getPkValue().toString();
                Map<Long,ArrayList<Long>> billEntrysMap = new HashMap<>();
                StringBuilder tStr = new StringBuilder();
                List<Long> entryIds = new ArrayList<>();
                // Groups the selected entries by bill and skips bills in CHECKED status,
                // collecting their numbers instead. For example, rows (bill 1, entry 10), (bill 1,
                // entry 11) and a checked bill B2 give {1:[10,11]} and "B2，".
                for (ListSelectedRow row : selectedRows) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    if (StatusEnum.CHECKED.getValue().equals(row.getBillStatus())) {
                        tStr.append(row.getBillNo()).append('，');
                        continue;
                    }
                    Long entryId = (Long) row.getEntryPrimaryKeyValue();
                    ArrayList<Long> entries=billEntrysMap.get(billId);
                    if(entries==null){
                        entries=new ArrayList<>();
                        billEntrysMap.put(billId,entries);
                    }
                    entries.add(entryId);
                    entryIds.add(entryId);
                }

                StringBuffer tipStr = new StringBuffer();
                if(entryIds!=null && entryIds.size()>0){
                    List<String> memberIds = querySelectMemberIds(entryIds);
                    Map<String, Boolean> memberHasSetRolePerm = new HashMap<>(16);
                    // For each member, records whether the user's own roles already include the
                    // chosen role. A member that appears twice just rewrites the same value.
                    for (String memberid : memberIds) { //查询该人员所属所有角色
                        Set<String> permRoles = PermissionServiceHelper.getRolesByUser(Long.valueOf(memberid));
                        Boolean hasRolePerm = Boolean.FALSE;
                        if (permRoles.contains(roleId)) {
                            hasRolePerm = Boolean.TRUE;
                        }
                        memberHasSetRolePerm.put(memberid, hasRolePerm);
                    }

                    // Loads only the bills that still have selected entries. Within each bill,
                    // only entries whose ids were selected are touched.
                    QFilter idFilter = new QFilter("id", "in", billEntrysMap.keySet().toArray(new Long[billEntrysMap.size()]));
                    DynamicObject[] members = BusinessDataServiceHelper.load("pmas_addtmemberbill", SELECTORS, new QFilter[]{idFilter});
                    Set<DynamicObject> updateObjs = new HashSet<>();
                    for(DynamicObject memberObj:members){
                        DynamicObjectCollection entries = memberObj.getDynamicObjectCollection("tmemberentry");
                        Long pk = (Long) memberObj.getPkValue();
                        ArrayList<Long> selectEntries = billEntrysMap.get(pk);
                        for (DynamicObject entry : entries) {
                            if (selectEntries.contains(entry.getPkValue())) {
                                DynamicObject member = entry.getDynamicObject("member");
                                Boolean hasPerm = memberHasSetRolePerm.get(member.getPkValue().toString());
                                // The role is set only for members who hold it. Others are named
                                // in the failure tip, and the set keeps each changed bill to one
                                // save.
                                if (hasPerm) {
                                    entry.set("role", roleId);
                                    updateObjs.add(memberObj);
                                } else {
                                    tipStr.append(member.getString("name")).append(',');
                                }
                            }
                        }
                    }
                    // Saves only when at least one entry changed.
                    if (updateObjs.size() > 0) {
                        SaveServiceHelper.save(updateObjs.toArray(new DynamicObject[updateObjs.size()]));
                    }
                }

                // Appends the already-audited message only when some bill was skipped, and appends
                // the missing-role message, formatted with the role name, only when some member
                // failed.
                if(StringUtils.isNotBlank(tStr.toString())){
                    tStr.append(ResManager.loadKDString("单据已审核，设置失败。", "AddTmemberBatchListPlugin_0", "pmgt-pmas-formplugin",
                            new Object[0]));
                }

                if(StringUtils.isNotBlank(tipStr.toString())){
                    tipStr.append(String.format(ResManager.loadKDString("%s角色不存在。设置失败。", "AddTmemberBatchListPlugin_3", "pmgt-pmas-formplugin",
                            new Object[0]),setRoleObj.getString("name")));
                }

                String str1 = tStr.toString();
                String str2 = tipStr.toString();
                // Both messages are shown together for 5000 ms. The list is refreshed in every
                // case, even when nothing was saved.
                if(StringUtils.isNotBlank(str1) || StringUtils.isNotBlank(str2)){
                    this.getView().showTipNotification(str1+str2,5000);
                }

                this.getView().invokeOperation("refresh");
                break;
            case SETOPINION_CALLBACKID:
                Object opinion = closedCallBackEvent.getReturnData();
                if (opinion==null){
                    break;
                }
                // The opinion form returns a map whose "agree" flag picks audit or direct reject
                // and whose "opinion" text is stored on every selected bill.
                Map<String, Object> map = (Map<String, Object>) opinion;
                Boolean isAgree=(Boolean) map.get("agree");
                Object opinionStr = map.get("opinion");
                List<Long> billids = new ArrayList<>();
                for (ListSelectedRow row : selectedRows) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billids.add(billId);
                }
                QFilter idFilter = new QFilter("id", "in", billids.toArray(new Long[billids.size()]));
                DynamicObject[] bills = BusinessDataServiceHelper.load("pmas_addtmemberbill", "id,opinion", new QFilter[]{idFilter});
                for(DynamicObject bill:bills){
                    bill.set("opinion",opinionStr.toString());
                }
                // The opinion is saved before the operation is invoked, so the audit or reject
                // runs on bills that already carry it.
                SaveServiceHelper.save(bills);
                if (isAgree){
                    this.getView().invokeOperation("audit");
                }else{
                    this.getView().invokeOperation(DIRECREJECT_OP);
                }
                break;
        }

    }

    /**
     * Refreshes the list after audit or direct reject so the new bill statuses show.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "audit":
            case DIRECREJECT_OP:
                this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Joins the entry ids into an IN list, so [10,11] becomes "fentryid in (10,11)". The query
     * runs on the database route of the pmas_addtmemberbill entity, and the member ids are
     * returned as strings in result-set order.
     */
    private List<String> querySelectMemberIds(List<Long> entryIds) {
        String collect = entryIds.stream().map(Object::toString).collect(Collectors.joining(","));
        String selectMember = "select fmemberid from t_pmas_addtmemberentry where fentryid in ("+collect+")";
        List<String> fmemberids = (List)DB.query(new DBRoute(EntityMetadataCache.getDataEntityType("pmas_addtmemberbill").getDBRouteKey()),selectMember,new ResultSetHandler<List<String>>(){
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> memberids = new ArrayList(10);
                while (rs.next()) {
                    memberids.add(rs.getObject("fmemberid").toString());
                }
                return memberids;
            }
        });
        return fmemberids;
    }

    /**
     * Limits the list to projects where the current user is team manager. With no such project,
     * the filter matches only bills whose project is 0. Temporarily saved bills and bills flagged
     * isapplybill are always excluded.
     */
    public void setFilter(SetFilterEvent e) {
        DynamicObject[] teamManagerProjs = ProjectPermissionHelper.getTeamManagerProj((Long)null, String.valueOf(RequestContext.get().getCurrUserId()));
        if (teamManagerProjs != null && teamManagerProjs.length > 0) {
            List<Long> proIds = (List) Arrays.stream(teamManagerProjs).map((o) -> {
                return (Long)o.getPkValue();
            }).collect(Collectors.toList());
            e.getQFilters().add(new QFilter("project", "in", proIds));
        } else {
            e.getQFilters().add(new QFilter("project", "=", 0L));
        }
        e.getQFilters().add(new QFilter("billstatus", "!=", StatusEnum.TEMPSAVE.getValue()));
        e.getQFilters().add(new QFilter("isapplybill", "=", false));
    }

    /**
     * Maps the selected entry rows to their member ids, one query for all rows.
     */
    private List<String> getSelectUserIds(ListSelectedRowCollection selectedRows) {
        List<Long> entryIds = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            Long entryId = (Long) row.getEntryPrimaryKeyValue();
            entryIds.add(entryId);
        }
        List<String> memberIds = querySelectMemberIds(entryIds);
        return memberIds;
    }

    /**
     * Returns an empty string when every selected bill is UNCHECKED or nothing is selected.
     * Otherwise it returns the offending bill numbers, each followed by a full-width comma, and
     * then the status message.
     */
    private String getCheckSelectedSubmited(ListSelectedRowCollection selectedRows) {
        StringBuilder tip = new StringBuilder();
        for (ListSelectedRow row : selectedRows) {
            if (!StatusEnum.UNCHECKED.getValue().equals(row.getBillStatus())) {
                tip.append(row.getBillNo()).append('，');
            }
        }

        if (StringUtils.isNotBlank(tip.toString())) {
            tip.append(ResManager.loadKDString("只有“已提交”状态才可进行审核。", "AddTmemberBatchListPlugin_4", "pmgt-pmas-formplugin",
                    new Object[0]));
        }
        return tip.toString();
    }
}

/*
 * Runs a list page of project approval bills with a project-kind tree on the left. The tree is
 * rebuilt from the project kinds authorized for one org: the org picked in the org filter, or the
 * user's current org when none is picked. Rebuilds happen on first bind, on search, on refresh and
 * on org filter clicks, and the id of the last clicked node is kept in the page cache so a rebuild
 * can fall back to the root. setFilter narrows the rows to the authorized kinds and, for users who
 * are neither super nor admin users, to permitted orgs or projects. beforeDoOperation checks each
 * toolbar operation against the selected rows and the bill and project status, and
 * afterDoOperation opens the follow-up forms; the "new" check hands a control-setting id to
 * beforeShowBill through the page cache.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;
import kd.pmgt.pmbs.common.enums.FieldTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目立项列表插件
 */
public class ProjectApprovalListPlugin extends AbstractPmgtTreeListPlugin implements TreeNodeClickListener, SearchEnterListener, ClickListener {
    private static final Log logger = LogFactory.getLog(ProjectApprovalListPlugin.class);
    private static final String OPERATE_NEW = "new";
    private static final String OPERATE_REFRESH="refresh";
    /**
     * Keys of the toolbar controls that initialize hides each time the page is set up.
     */
    private static final String [] GROUP_OPERATE_FLAG={"btnnew","btndel","btnedit"};
    private static final String OPERATE_PROJECT_KANBAN = "prokanban";
    private static final String OPERATE_PROADJUST="appadjust";
    private static final String OPERATE_CHECKADJUST="adjustrecord";
    private static final String OPERATE_APPROVAL="approval";
//  立项变更项目负责人
    private static final String OPERATE_CALL_CHANGELEADER = "callchangeleader";
    /**
     * Prefix checked against the common filter's field name, so any field starting with "org"
     * counts as the org filter that drives the tree.
     */
    private static final String SEARCH_USER_ORG_ID = "org";
    //  项目工作督导调整操作标识
    private static final String ADJUSTSUPERVISION = "adjustsupervision";
    //  查看项目工作督导调整记录操作标识
    private static final String VIEWADJUSTSUPERVISION = "viewadjustsupervision";
    /**
     * 点击组织的查询标识
     */
    private static final String CLICK_ORG = "CLICK_ORG";
    /**
     * One instance per plugin, used both to build the tree nodes and to work out which kinds the
     * list may show for an org.
     */
    private ProjectKindService projectKindService = new ProjectKindService();

    /**
     * Suffix added to a dynamic field key to store that field's group, for example "f1" becomes
     * "f1_groupId".
     */
    private static final String GROUPID_SUBFIX_KEY = "_groupId";

    /**
     * 是否第一次构建左侧树
     */
    private static final String FIRST_BUILD_LEFT_TREE = "first_build_lift_tree";
    /**
     * 当前点击的左侧树
     */
    private static final String CLICK_LEFT_TREE_NODE = "click_left_tree_node";

    /**
     * Calls the base setup first and then hides the buttons listed in GROUP_OPERATE_FLAG, so they
     * start hidden on every load of this list.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(Boolean.FALSE,GROUP_OPERATE_FLAG);
    }

    /**
     * Links the org common filter to the tree: choosing an org stores its id under CLICK_ORG and
     * rebuilds the tree for that org. Clearing the org falls back to the user's current org and
     * sets the "unuseorg" flag in the page cache.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // 通过对过滤面板的监听,实现树和单据列表的联动
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // A null common filter map means no common filter field took part in this click, so only
        // the base handler runs.
        if (currentCommonFilter != null) {
            // When fast filter values are present the method returns before the base handler is
            // called, so that click neither rebuilds the tree nor reaches the parent logic.
            if (args.getFastFilterValues().size() > 0) {
                // 点击快速过滤后不应该进行树的重新构建
                return;
            }
            // 判断是否点击的是所属组织过滤器
            String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
            // Only the org filter changes which kinds the tree shows; any other common filter goes
            // straight to the base handler.
            if (StringUtils.startsWith(fieldName, SEARCH_USER_ORG_ID)) {
                List<Object> commonFilterValue = currentCommonFilter.get("Value");
                long userOrgId;
                // The first filter value is taken as the org id, for example "100001" becomes
                // 100001L; a missing or blank value drops "unuseorg" from the cache only in this
                // branch and uses the current org instead.
                if (!CollectionUtils.isEmpty(commonFilterValue) && !StringUtils.isBlank(commonFilterValue.get(0).toString())) {
                    //有值的时候移除掉查询标识
                    getView().getPageCache().remove("unuseorg");
                    userOrgId = Long.parseLong(commonFilterValue.get(0).toString());
                } else {
                    // 当查询条件清空后 组织自动定位到当前用户下
                    userOrgId = RequestContext.get().getOrgId();
                    // Marks that the org filter was cleared, while the tree still gets built for
                    // the user's own org.
                    getView().getPageCache().put("unuseorg", "true");
                }
                // Stored as a string because the page cache holds strings; constructLeftTree
                // parses it back to a long.
                getPageCache().put(CLICK_ORG, String.valueOf(userOrgId));
                constructLeftTree();
            }
        }
        // Reached for every click except the fast filter one, so the list still applies the filter
        // after the tree has been rebuilt.
        super.filterContainerSearchClick(args);
    }

    /**
     * Lets the base class run the search first and then rebuilds the tree, so the kind nodes
     * follow the org held in the cache.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        // 重新构建左侧树
        constructLeftTree();
    }

    /**
     * Rebuilds the whole tree for the org in CLICK_ORG, or for the request's current org when
     * nothing is cached. The authorized kinds replace the root's children, and the tree control is
     * cleared and refilled. If the last clicked node is no longer among the loaded kinds, the root
     * is focused and clicked again, so the list does not stay filtered by a kind that has
     * disappeared. Example: cached node "123" with loaded kinds 456 and 789 moves the selection
     * back to the root.
     */
    private void constructLeftTree() {
        Long orgId = getPageCache().get(CLICK_ORG) == null ? RequestContext.get().getOrgId() : Long.parseLong(getPageCache().get(CLICK_ORG));
        // The same service call that setFilter makes, so the tree and the row filter use the same
        // set of kinds for a given org.
        DynamicObject[] proKinds = projectKindService.getAuthorizedProjectKindList(null, orgId);
        List<TreeNode> treeNodeList = projectKindService.getNodes(proKinds);

        TreeNode root = getTreeModel().getRoot();
        root.setChildren(treeNodeList);

        getTreeModel().getRoot().setChildren(treeNodeList);
        TreeView treeView = this.getControl("treeview");
        // Removes the old nodes before the rebuilt root is added, so the control never shows nodes
        // from the previous org.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        // The kind primary keys as strings, the same form in which treeNodeClick caches a node id,
        // so contains() can compare them directly.
        List<String> nodeIdList = Arrays.stream(proKinds).map(e -> String.valueOf(e.getPkValue())).collect(Collectors.toList());
        // When nothing has been clicked yet this defaults to the root id, and the check below then
        // does nothing.
        String clickLeftTreeNodeId = getPageCache().get(CLICK_LEFT_TREE_NODE) == null ? root.getId() : getPageCache().get(CLICK_LEFT_TREE_NODE);
        if (!StringUtils.equals(clickLeftTreeNodeId,root.getId()) && !nodeIdList.contains(clickLeftTreeNodeId)){
            treeView.focusNode(root);
            // Asks the tree control to fire a click on the root, so the list is filtered to match
            // the root again.
            treeView.treeNodeClick(null, root.getId());
        }
    }

    /**
     * Runs the base click handling first and then caches the clicked node id, which
     * constructLeftTree checks after later rebuilds.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        getPageCache().put(CLICK_LEFT_TREE_NODE,String.valueOf(e.getNodeId()));
    }

    /**
     * Builds the tree only on the first bind of this page: once FIRST_BUILD_LEFT_TREE holds any
     * value, later binds skip the rebuild. Only the presence of the key is checked, not the stored
     * "false".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化构建左侧树
        if (getPageCache().get(FIRST_BUILD_LEFT_TREE) == null) {
            constructLeftTree();
            getPageCache().put(FIRST_BUILD_LEFT_TREE, String.valueOf(false));
        }
    }

    /**
     * Adds filters to the list query. When a main org filter exists, rows are limited to the kinds
     * authorized for its first org value. Super users and admin users stop there. Other users also
     * get a combined filter: project in the permitted projects or org in the union of permitted
     * orgs.
     */
    public void setFilter(SetFilterEvent e) {
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        List<QFilter> qFilters = e.getQFilters();
        if (mainOrgQFilter != null) {
            // Expects the main org filter's value to be an ArrayList whose first element is a Long
            // org id; only that first org is used to look up kinds.
            DynamicObject[] projectKindsArr = projectKindService.getAuthorizedProjectKindList(null, (Long) ((ArrayList) mainOrgQFilter.getValue()).get(0));
            // Primary keys are changed to Long through their string form, for example key 1001
            // becomes 1001L, to match the type of the "kind" field values.
            List<Long> projectKindIds = Arrays.stream(projectKindsArr).map(projectKind -> Long.valueOf(projectKind.getPkValue().toString())).collect(
                    Collectors.toList());
            QFilter projectKindFilter = new QFilter("kind", "in", projectKindIds);
            qFilters.add(projectKindFilter);
        }
        //是否超级管理员不校验权限
        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        // Super users get no org or project restriction; only the kind filter above applies to
        // them.
        if (superUser) {
            return;
        }
        //是否管理中心的管理员
        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        // Admin users are exempt in the same way and return before the permission-based filter is
        // built.
        if (adminUser) {
            return;
        }

        //和权限助手的权限过滤做一个组合过滤
        Map<String, Set<Long>> hasPermOrgMap = ProjectPermFilterHelper.getHasPermOrgMap((IListView) getView(), getOrgKey(), getOrgFilterKey());
        // Merges the org ids of every map entry into one set, so an org listed under several keys
        // appears only once in the "in" list.
        Set<Long> orgList = new HashSet<>(2000);
        for (Map.Entry<String, Set<Long>> item : hasPermOrgMap.entrySet()) {
            orgList.addAll(item.getValue());
        }
        QFilter orgQFilter = new QFilter(getOrgKey(), "in", orgList);

        // The permitted projects come from the same org map, and the project filter is joined by
        // or() with the org filter, so a row passes if either the project or the org is permitted.
        List<Long> projectIds = new ArrayList<>(ProjectPermFilterHelper.getHasPermProjectList((IListView) getView(), hasPermOrgMap, getOrgKey(), getProjectKey()));
        QFilter projectQFilter = new QFilter(getProjectKey(), "in", projectIds);
        projectQFilter.or(orgQFilter);
        qFilters.add(projectQFilter);
        // When the org filter field is set to no limit, the main org filter is cleared, leaving
        // the combined permission filter as the only org-related constraint.
        boolean orgNoLimit = ProjectPermFilterHelper.isFilterFieldSelectedNoLimit((IListView) getView(), getOrgFilterKey());
        if (orgNoLimit) {
            e.setMainOrgQFilter(null);
        }

    }

    /**
     * Checks run before each toolbar operation. "new" requires a leaf kind with an enabled control
     * setting. "submit" fills in the report org and checks required dynamic fields. The kanban,
     * adjust, adjust-record, change-leader and approval keys check the selection count and the
     * bill and project status. The seven quick-start keys fall to the last branch, which throws on
     * a bad selection and otherwise opens the target form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Read before the branches because only "new" uses it: the selected tree node decides the
        // project kind of the new bill.
        Object currentNodeId = getTreeModel().getCurrentNodeId();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String operateName = operate.getOperateName().getLocaleValue();
        if (OPERATE_NEW.equals(operateKey)) {
            // With no node selected, no kind check runs and "new" goes ahead.
            if (currentNodeId != null) {
                // Kind nodes carry numeric ids; a non-numeric id such as the root's fixed id means
                // no single kind is selected, so "new" is cancelled.
                if (!StringUtils.isNumeric((String) currentNodeId)) {
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9879\u76ee\u5206\u7c7b\u660e\u7ec6\u8282\u70b9\u3002", "ProjectApprovalListPlugin_0",
                            "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    // Looks the node up under the root, searching at most 20 levels deep; if it is
                    // not found, node stays null and the tip checks below are skipped.
                    TreeNode node = getTreeModel().getRoot().getTreeNode(currentNodeId.toString(), 20);
                    if (node != null) {
                        // A kind with child kinds is not a leaf, so a bill cannot be created under
                        // it.
                        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
                            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9879\u76ee\u5206\u7c7b\u660e\u7ec6\u8282\u70b9\u3002",
                                    "ProjectApprovalListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }

                    // The control setting of the selected kind is read by the kind's id, and only
                    // the "enable" and "probilltype" fields are loaded.
                    QFilter proKindFilter = new QFilter("projectkind", "=", Long.parseLong(String.valueOf(currentNodeId)));
                    String selectProperties = String.join(",","enable","probilltype");
                    DynamicObject projectKindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", selectProperties, new QFilter[]{proKindFilter});
                    // A leaf kind with no control setting blocks "new" and shows a tip with the
                    // node's text.
                    if (projectKindControlSetting == null && node != null) {
                        getView().showTipNotification(String.format(ResManager
                                .loadKDString("\u8bf7\u5bf9%s\u8fdb\u884c\u9879\u76ee\u5206\u7c7b\u7ba1\u63a7\u8bbe\u7f6e\uff0c\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "ProjectApprovalListPlugin_46",
                                        "pmgt-pmas-formplugin", new Object[0]),node.getText()));
                        args.setCancel(true);
                        return;
                    }

                    if(projectKindControlSetting != null && node != null){
                        // A setting that exists but is not enabled cancels the operation without
                        // returning, so the setting id below is still cached.
                        if(!projectKindControlSetting.getBoolean("enable")){
                            getView().showTipNotification(String.format(ResManager
                                    .loadKDString("\u8bf7\u542f\u7528\u201c%s\u201d\u5206\u7c7b\u7ba1\u63a7\u8bbe\u7f6e\u540e\u518d\u8fdb\u884c\u64cd\u4f5c\u3002", "ProjectApprovalListPlugin_47",
                                            "pmgt-pmas-formplugin", new Object[0]),node.getText()));
                            args.setCancel(true);
                        }
                    }

                    // Hands the setting id to beforeShowBill, which reads it and removes it when
                    // the new bill form opens, and sets the bill type from it.
                    if (projectKindControlSetting != null) {
                        getPageCache().put("projectKindSetting", projectKindControlSetting.getPkValue().toString());
                    }
                }
            }

        } else if ("submit".equals(operateKey)) {
            // Uses the selected rows of the bill list; their primary keys load the full approval
            // bills, including the dynamic-field entries.
            ListSelectedRowCollection listSelectedRows = ((ListView)this.getView()).getSelectedRows().getBillListSelectedRowCollection().getBillListSelectedRowCollection();
            DynamicObject[] proApps = BusinessDataServiceHelper.load(listSelectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
            for (DynamicObject proApp : proApps) {
                // Each bill gets its report org filled in and saved before its own check, so when
                // a later bill fails, the bills before it have already been saved.
                replenishReportOrg(proApp);

                // The first bill missing a required dynamic field cancels the submit;
                // validateDynamicField has already shown which field.
                boolean isValid = validateDynamicField(proApp);
                if (!isValid) {
                    args.setCancel(true);
                    return;
                }
            }

        } else if (OPERATE_PROJECT_KANBAN.equals(operateKey)) {
            // With no rows selected or more than one row, a message is shown and the method
            // returns; the kanban needs exactly one project.
            if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().isEmpty()) {
                this.getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u884c\u3002", "ProjectApprovalListPlugin_1",
                        "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
                this.getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u5355\u4e2a\u9879\u76ee\u8fdb\u884c\u64cd\u4f5c\uff0c\u4e0d\u652f\u6301\u591a\u4e2a\u9879\u76ee\u67e5\u770b\u201c\u9879\u76ee\u770b\u677f\u201d\u3002", "ProjectApprovalListPlugin_48",
                        "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            String billStatus = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0).getBillStatus();
            // The kanban opens only for a bill whose status is "C"; any other status cancels with
            // a message.
            if (!"C".equals(billStatus)) {
                this.getView().showMessage(ResManager.loadKDStringExt("\u5355\u636e\u672a\u5ba1\u6838\uff0c\u65e0\u6cd5\u67e5\u770b\u9879\u76ee\u770b\u677f\u3002", "ProjectApprovalListPlugin_3",
                        "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object pkValue = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
            // 记录核准通过才能查看项目看板，若无需核准则不校验
            DynamicObject proApp = BusinessDataServiceHelper.loadSingle(pkValue, "pmas_pro_approval");
            // The approval check applies only when the bill has needapproval set; then
            // approvalstatus must equal the PASS value.
            boolean needApproval = proApp.getBoolean("needapproval");
            String approvalstatus = proApp.getString("approvalstatus");
            if(needApproval && !StringUtils.equals(approvalstatus, ApprovalStatusEnum.PASS.getValue())){
                this.getView().showTipNotification(ResManager.loadKDString("\u9700\u8981\u6838\u51c6\u901a\u8fc7\u624d\u80fd\u67e5\u770b\u9879\u76ee\u770b\u677f\u3002", "ProjectApprovalListPlugin_42"
                        , "pmgt-pmas-formplugin", new Object[0]));
                return;
            }

            // A project status record for the proposal stage with approval success must exist;
            // without one there is no kanban to show and the operation is cancelled.
            DynamicObject proStatus = ProjectApprovalHelper.getProStatus(pkValue, ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
            if (proStatus == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u9879\u76ee\u6682\u672a\u7acb\u9879\uff0c\u65e0\u9879\u76ee\u770b\u677f\u3002", "ProjectApprovalListPlugin_49"
                        , "pmgt-pmas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 传递单据pk到项目看板
            Object pk = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
            // The kanban form gets the bill's primary key as a string under "proAppId".
            Map<Object, Object> customMap = new HashMap<Object, Object>();
            customMap.put("proAppId", pk.toString());

            Map<String, Object> map = new HashMap<>();
            // 项目看板
            map.put("formId", "pmba_projectkanban");
            map.put("customParams", customMap);
            FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
            // Opens the kanban as a new tab in the main page.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);


        } else if (!"biz_travel_apply".equals(operateKey) && !"biz_travel_apply_loan".equals(operateKey) && !"biz_travel_reimburse".equals(operateKey) && !"cost_apply".equals(operateKey) && !"loan".equals(operateKey) && !"cost_reimburse".equals(operateKey) && !"corporate_reimburse".equals(operateKey)) {
            // Adjusting is allowed for one bill at a time, and only for a bill with status "C"
            // whose project has an approval-success record in the proposal stage.
            if (OPERATE_PROADJUST.equals(operateKey)) {
                // 判断选择的行和项目立项是否通过,通过了才可以进行调整操作
                ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().getBillListSelectedRowCollection();
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u8c03\u6574\u4e00\u6761\u6570\u636e\u3002", "ProjectApprovalListPlugin_52",
                            "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 获取到当前选中的数据
                ListSelectedRow selectedRow = selectedRows.get(0);
                DynamicObject projApproval = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
                DynamicObject proStatus = ProjectApprovalHelper.getProStatus(selectedRow.getPrimaryKeyValue(), ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
                // 1.先查看是否有项目并且状态是否为已审核(C)  2.查看项目是否已立项并审核通过
                if (projApproval == null || !StringUtils.equals(projApproval.getString("billstatus"), "C") || proStatus == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u9879\u76ee\u6682\u672a\u7acb\u9879\u901a\u8fc7\uff0c\u65e0\u6cd5\u8fdb\u884c\u8c03\u6574\u3002", "ProjectApprovalListPlugin_53",
                            "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 判断是否有未完成的调整，防止重复调整
                // 校验规则：同一项目下是否存在单据状态不为已审核的调整单
                DynamicObject project = projApproval.getDynamicObject("pro");
                // Checks whether an earlier adjustment is still open: any adjust bill of the same
                // project whose status is not "C" blocks a new one.
                QFilter filter = new QFilter("pro", "=", project.getPkValue());
                QFilter filter1 = new QFilter("billstatus", "!=", "C");
                DynamicObject[] proAdjust = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id", new QFilter[]{filter, filter1});
                // 判断是否有调整记录，有则不允许重复调整
                if (proAdjust.length > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9879\u76ee\u5b58\u5728\u672a\u5ba1\u6279\u7684\u8c03\u6574\u8bb0\u5f55\uff0c\u8bf7\u52ff\u91cd\u590d\u8c03\u6574\u3002",
                            "ProjectApprovalListPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 没有未审核的调整记录时新增调整单
                // 1. 判断是否有已审核记录   2.返回已审核记录id,没有则不用传
                QFilter filter2 = new QFilter("billstatus", "=", "C");
                // Sorted by version descending, so the first element is the audited adjustment
                // with the highest version, which the new adjustment form receives as its base.
                DynamicObject[] proAdjustAud = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id", new QFilter[]{filter, filter2}, "version desc");

                HashMap<String, Object> customMap = new HashMap<>();
                // 当前项目存在的已审核的版本
                if (proAdjustAud.length > 0) {
                    // 拿最高版本的记录pk
                    customMap.put("proAdjustId", proAdjustAud[0].getPkValue());
                }
                // The adjustment form always gets the source approval bill id; "proAdjustId" is
                // added only when an audited version exists.
                customMap.put("projApprovalId", projApproval.getPkValue());
                this.showForm(customMap, ShowType.MainNewTabPage, "pmas_pro_approvaladjust");
            } else if (OPERATE_CHECKADJUST.equals(operateKey)) {
                // Adjust records can be viewed for one bill at a time, under the same status and
                // approval-success checks as adjusting.
                ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().getBillListSelectedRowCollection();
                // 异常校验
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u80fd\u67e5\u770b\u4e00\u4e2a\u9879\u76ee\u7684\u8c03\u6574\u8bb0\u5f55\u3002", "ProjectApprovalListPlugin_54",
                            "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 获取到当前选中的数据
                ListSelectedRow selectedRow = selectedRows.get(0);
                DynamicObject projApproval = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
                DynamicObject proStatus = ProjectApprovalHelper.getProStatus(selectedRow.getPrimaryKeyValue(), ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
                if (projApproval == null || !StringUtils.equals(projApproval.getString("billstatus"), "C") || proStatus == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u9879\u76ee\u672a\u7acb\u9879\u901a\u8fc7\uff0c\u65e0\u8c03\u6574\u8bb0\u5f55\u3002", "ProjectApprovalListPlugin_55",
                            "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 跳转到立项调整记录列表界面
                DynamicObject pro = projApproval.getDynamicObject("pro");
                HashMap<String, Object> customMap = new HashMap<>();
                customMap.put("projectId", pro.getPkValue());
                // Opens the adjust bills in the standard list form, filtered to the selected
                // bill's project, in the sub main tab target.
                ListShowParameter parameter = new ListShowParameter();
                parameter.setBillFormId("pmas_pro_approvaladjust");
                parameter.setFormId("bos_list");
                parameter.getListFilterParameter().getQFilters().add(new QFilter("pro", "=", pro.getPkValue()));
                parameter.setCustomParams(customMap);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                this.getView().showForm(parameter);
            } else if (StringUtils.equals(OPERATE_CALL_CHANGELEADER, operateKey)) {
                // Changing the leader needs exactly one selected row, so zero rows are refused
                // here as well as several.
                if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() != 1) {
                    this.getView().showMessage(ResManager.loadKDStringExt("\u8bf7\u9009\u62e9\u5355\u4e2a\u9879\u76ee\u8fdb\u884c\u64cd\u4f5c\uff0c\u4e0d\u652f\u6301\u53d8\u66f4\u591a\u4e2a\u9879\u76ee\u7684\u8d23\u4efb\u4eba\u3002"
                                    , "ProjectApprovalListPlugin_56", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                ListSelectedRow selRow = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().get(0);

                //检查状态是否已审核。
                if (!(StatusEnum.CHECKED.getValue().equals(selRow.getBillStatus()))) {
                    this.getView().showMessage(String.format(ResManager.loadKDStringExt(
                                    "\u5355\u636e\u72b6\u6001\u4e3a\u201c%s\u201d\uff0c\u65e0\u6cd5\u66f4\u6539\u8d23\u4efb\u4eba\u3002", "ProjectApprovalListPlugin_57",
                                    "pmgt-pmas-formplugin", new Object[0]),
                            StatusEnum.getEnumByValue(selRow.getBillStatus()).getName()));
                    args.setCancel(true);
                    return;
                }

                //检查是否已立项成功。
                DynamicObject proStatus = ProjectApprovalHelper.getProStatus(
                        selRow.getPrimaryKeyValue(), ProjectStageEnum.PROPOSALSTAGE_S.getValue(),
                        ProjectStatusEnum.APPROVAL_SUCC.getValue());
                // Without an approval-success record in the proposal stage the project has no
                // leader to change, so the operation is cancelled.
                if (proStatus == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u9879\u76ee\u6682\u672a\u7acb\u9879\uff0c\u65e0\u6cd5\u66f4\u6539\u9879\u76ee\u8d1f\u8d23\u4eba\u3002",
                            "ProjectApprovalListPlugin_58", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                //获取项目。
                DynamicObject projApproval = BusinessDataServiceHelper.loadSingle(selRow.getPrimaryKeyValue(),
                        "pmas_pro_approval");
                DynamicObject project = null;
                if (projApproval != null) {
                    project = projApproval.getDynamicObject("pro");
                }

                // If the bill or its project cannot be loaded, the team check is skipped and the
                // operation goes ahead.
                if (project != null) {
                    //立项成功的项目，检查是否存在未审核的项目团队。
                    DynamicObject[] checkdTeams = BusinessDataServiceHelper.load("pmas_team",
                            "id,billno", new QFilter[]{
                                    new QFilter("project", "=", project.getPkValue())
                                            .and("billstatus", "<>",
                                                    StatusEnum.CHECKED.getValue())
                            });
                    // Any team bill of this project that is not in the checked status blocks the
                    // change; the message names the first one's billno.
                    if (checkdTeams != null && checkdTeams.length > 0) {
                        this.getView().showMessage(String.format(ResManager.loadKDStringExt("\u5b58\u5728\u9879\u76ee\u56e2\u961f\u7f16\u5236\u6216\u5ba1\u6838\u4e2d\u7684\u5355\u636e\u201c%s\u201d\uff0c\u8bf7\u7b49\u5f85\u5ba1\u6838\u901a\u8fc7\u540e\u518d\u53d8\u66f4\u9879\u76ee\u8d1f\u8d23\u4eba\u3002",
                                "ProjectApprovalListPlugin_59", "pmgt-pmas-formplugin", new Object[0]), checkdTeams[0].get("billno")));
                        args.setCancel(true);
                    }
                }


            } else if (StringUtils.equals(OPERATE_APPROVAL, operateKey)) {
                // 核准操作
                // 提示只能选择一项单据
                if (((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDStringExt("\u53ea\u80fd\u5bf9\u4e00\u4e2a\u9879\u76ee\u8fdb\u884c\u6838\u51c6\u64cd\u4f5c\uff0c\u8bf7\u786e\u4fdd\u53ea\u9009\u62e9\u4e00\u6761\u8bb0\u5f55\u3002",
                            "ProjectApprovalListPlugin_60", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }

        } else {
            // Quick-start keys need exactly one selected row in the checked status; each failure
            // throws a business exception, which stops the operation.
            ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows().getBillListSelectedRowCollection().getBillListSelectedRowCollection();
            if (rows.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u884c\u3002", "ProjectApprovalListPlugin_1",
                        "pmgt-pmas-formplugin", new Object[0]));
            } else if (rows.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("\u65e0\u6cd5\u540c\u65f6\u9009\u62e9\u591a\u884c\u6570\u636e\u3002", "ProjectApprovalListPlugin_50",
                        "pmgt-pmas-formplugin", new Object[0]));
            } else {
                ListSelectedRow row = rows.get(0);
                if (!StatusEnum.CHECKED.getValue().equals(row.getBillStatus())) {
                    throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838\u7684\u6570\u636e\u3002", "ProjectApprovalListPlugin_6", "pmgt-pmas-formplugin", new Object[0]));
                }

                DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pmas_pro_approval");
                DynamicObject project = null;
                if (projectApproval != null) {
                    project = projectApproval.getDynamicObject("pro");
                }

                Map<String, Object> data = null;
                if (project != null) {
                    DynamicObject proStatus = project.getDynamicObject("prostatus");
                    // A project whose status id equals the financial close id cannot start any of
                    // these follow-up forms; the message includes the project name, that status
                    // name and the operation name.
                    if (ProjectStatusEnum.FINANCIAL_CLOSE.getId().equals(proStatus.getPkValue().toString())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u9879\u76ee\u201c%1$s\u201d\u7684\u72b6\u6001\u5df2\u4e3a%2$s\uff0c\u65e0\u6cd5%3$s\u3002", "ProjectApprovalListPlugin_51", "pmgt-pmas-formplugin", new Object[0]), project.get("name"), ProjectStatusEnum.FINANCIAL_CLOSE.getName(), operateName));
                    }

                    // The target form gets the project id; when the bill or its project is
                    // missing, data stays null and quickStart starts from an empty map.
                    data = new HashMap();
                    data.put("project", project.getPkValue());
                }

                this.quickStart(operateKey, data);
            }
        }
    }

    /**
     * 验证必录字段
     */
    private boolean validateDynamicField(DynamicObject proApp) {
        // Goes through the dynamic fields in getAllField's sort order and stops at the first
        // required field without a value. It shows one tip with the bill number and that field's
        // display name and returns false; a bill with no dynamic fields always passes.
        boolean isValid = true;
        List<HashMap<String, Object>> allField = getAllField(proApp);
        if (!allField.isEmpty()) {
            for (HashMap<String, Object> map : allField) {
                // Compared as a string because getAllField stores the required flag with
                // Boolean.toString.
                if ("true".equals(map.get("ismustinput"))) {
                    Object fieldType = map.get("fieldtype");
                    Object fieldValue = map.get("fieldvalue");
                    boolean isFillValue = isDynamicFieldFillValue(fieldType, fieldValue);
                    if (!isFillValue) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u7f16\u53f7\u4e3a\u201c%1$s\u201d\u7684\u8868\u5355\u7684\u201c%2$s\u201d\u3002", "ProjectApprovalListPlugin_61", "pmgt-pmas-formplugin", new Object[0]), proApp.getString("billno"), map.get("showname")));
                        isValid = false;
                        break;
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * 获取动态表单所有字段
     */
    private List<HashMap<String, Object>> getAllField(DynamicObject proApp) {
        // Turns each row of the bill's "entryentity_dynamic" entry into a map holding the field
        // key, display name, type, value and required flag, in sorted order. An empty entry gives
        // an empty list.
        List<HashMap<String, Object>> result = new ArrayList<>();
        // 排序比较器
        Comparator<DynamicObject> dynamicObjectComparator = (d1, d2) -> {
            // Rows of the long-text type sort after rows of any other type; all other pairs,
            // including two long-text rows, are ordered by seq ascending. Example: (text, seq 3),
            // (long text, seq 1), (text, seq 2) sort as seq 2, seq 3, then the long-text row.
            String fieldType1 = d1.getString("fieldtype");
            String fieldType2 = d2.getString("fieldtype");
            if (!fieldType1.equals(fieldType2)) {
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType1)) {
                    return 1;
                }
                if (FieldTypeEnum.LONGTEXTTYPE.getValue().equals(fieldType2)) {
                    return -1;
                }
            }

            Integer seq1 = d1.getInt("seq");
            Integer seq2 = d2.getInt("seq");
            return seq1 - seq2;
        };

        DynamicObjectCollection proFieldObjects = proApp.getDynamicObjectCollection("entryentity_dynamic");
        if (!proFieldObjects.isEmpty()) {
            // Sorts the entry collection of the loaded bill in place, not a copy.
            Collections.sort(proFieldObjects, dynamicObjectComparator);
            for (DynamicObject proField : proFieldObjects) {
                HashMap<String, Object> map = new HashMap<>(16);
                String fieldKey = proField.getString("fieldkey");
                map.put("fieldkey",fieldKey);
                map.put("showname", proField.get("fieldname"));
                map.put("fieldtype", proField.get("fieldtype"));
                map.put("fieldvalue", proField.get("fieldvalue"));
                map.put("ismustinput", Boolean.toString((Boolean) proField.get("ismustinput")));

                // Assist-data fields also keep their group, stored under the field key plus
                // GROUPID_SUBFIX_KEY.
                if (FieldTypeEnum.ASSISTDATATYPE.getValue().equals(proField.get("fieldtype"))) {
                    map.put(fieldKey+GROUPID_SUBFIX_KEY,proField.get("group"));
                }
                result.add(map);
            }
        }
        return result;
    }

    /**
     * 验证必录字段的填写状态
     *
     * @param fieldType  字段类型
     * @param fieldValue 字段值
     * @return true:字段填写; false:字段未填写
     */
    protected boolean isDynamicFieldFillValue(Object fieldType, Object fieldValue) {
        // A null value always counts as not filled. For type "02" the value is parsed as a number
        // and zero counts as empty, for example "0.00" is empty and "12.5" is filled. For type
        // "03" an empty string counts as empty. Any other type, or a type that is not a String,
        // counts as filled once the value is non-null.
        boolean isFillValue = true;
        if (fieldValue == null) {
            return false;
        } else if (fieldType instanceof String) {
            String fieldTypeStr = (String)fieldType;
            switch (fieldTypeStr) {
                case "02":
                    double fieldValueDouble = Double.parseDouble((String) fieldValue);
                    if (fieldValueDouble == 0) {
                        isFillValue = false;
                    }
                    break;
                case "03":
                    if (StringUtils.isEmpty((String) fieldValue)) {
                        isFillValue = false;
                    }
                    break;
                default:break;

            }
        }
        return isFillValue;

    }

    /**
     * 打开单据表单
     * @param data 自定义参数
     * @param showType 打开方式
     * @param formId 表单标识
     */
    private void showForm(Map<String, Object> data, ShowType showType, String formId) {
        // Opens a form from a parameter map: the form id is put into the same map the caller
        // passed in, and a null map is replaced with a new one.
        if (data == null) {
            data = new HashMap();
        }

        data.put("formId",formId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(data);
        parameter.getOpenStyle().setShowType(showType);
        this.getView().showForm(parameter);

    }

    /**
     * Maps each quick-start key to a target form and an "app" value: the travel keys get "tra" and
     * the expense keys get "exp". "biz_travel_apply_loan" opens the same form as
     * "biz_travel_apply" with "isloan" set to true. Any other key opens nothing. The project id
     * from beforeDoOperation, if there is one, travels in the same map.
     */
    private void quickStart(String operateKey, Map<String, Object> data) {
        if (data == null) {
            data = new HashMap();
        }

        switch (operateKey) {
            case "biz_travel_apply":
                data.put("app","tra");
                this.showForm(data, ShowType.MainNewTabPage, "er_tripreqbill");
                break;
            case "biz_travel_apply_loan":
                data.put("isloan",Boolean.TRUE);
                data.put("app","tra");
                this.showForm(data, ShowType.MainNewTabPage, "er_tripreqbill");
                break;
            case "biz_travel_reimburse":
                data.put("app","tra");
                this.showForm(data, ShowType.MainNewTabPage, "er_tripreimbursebill");
                break;
            case "cost_apply":
                data.put("app","exp");
                this.showForm(data, ShowType.MainNewTabPage, "er_dailyapplybill");
                break;
            case "loan":
                data.put("app","exp");
                this.showForm(data, ShowType.MainNewTabPage, "er_dailyloanbill");
                break;
            case "cost_reimburse":
                data.put("app","exp");
                this.showForm(data, ShowType.MainNewTabPage, "er_dailyreimbursebill");
                break;
            case "corporate_reimburse":
                data.put("app","exp");
                this.showForm(data, ShowType.MainNewTabPage, "er_publicreimbursebill");
            default:
                break;
        }

    }

    /**
     * During export, takes out of each row's "workentity" entries those that the stored bill marks
     * with "hiddendata". Example: the row's entries have ids 1, 2 and 3 and the loaded bill flags
     * entry 2, so the export keeps entries 1 and 3.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] queryValues = e.getQueryValues();
        for (DynamicObject row : queryValues) {
            DynamicObjectCollection supervisionEntry = row.getDynamicObjectCollection("workentity");
            if (supervisionEntry != null && supervisionEntry.size() > 0) {
                // Reloads the full bill because the hidden flag is read from the stored entries,
                // matched to the export entries by primary key.
                DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle(row.getPkValue(),EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
                if (projectApproval == null) {
                    return;
                }
                DynamicObjectCollection supervisionCollection = projectApproval.getDynamicObjectCollection("workentity");
                List<Object> supervisionList = new ArrayList<>(10);
                List<DynamicObject> workList = new ArrayList<>(10);
                if (supervisionCollection != null && supervisionCollection.size() > 0) {
                    for (DynamicObject supervision : supervisionCollection) {
                        boolean hideFlag = supervision.getBoolean("hiddendata");
                        if (hideFlag) {
                            //查看被隐藏掉的数据
                            supervisionList.add(supervision.getPkValue());
                        }
                    }
                }
                for (DynamicObject supervision : supervisionEntry) {
                    if (!supervisionList.contains(supervision.getPkValue())) {
                        //没有被隐藏的数据
                        workList.add(supervision);
                    }
                }
                //将工作督导公示里面被隐藏的数据去除
                supervisionEntry.clear();
                supervisionEntry.addAll(workList);
                row.set("workentity", supervisionEntry);
            }
        }
    }
    /**
     * Runs after each operation to open follow-up forms. The leader change opens a modal once the
     * operation succeeds. Supervision adjustment opens, in this order of preference: nothing when
     * a bill with status "B" exists, else the saved "A" bill, else the latest "C" version, else a
     * new bill. Viewing supervision adjustments opens their list, approval opens the bill, and
     * refresh rebuilds the tree.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = ((FormOperate)args.getSource());
        String operateKey = formOperate.getOperateKey();
//      如果是立项变更负责人，
        if (StringUtils.equals(OPERATE_CALL_CHANGELEADER, operateKey)) {
//          操作执行成功
            if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                // Takes the first selected row; the change-leader check in beforeDoOperation has
                // already required exactly one.
                ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows()
                        .getBillListSelectedRowCollection();
//              获取到当前选中的数据
                ListSelectedRow selectedRow = selectedRows.get(0);
                DynamicObject projApproval = BusinessDataServiceHelper
                        .loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
                HashMap<String, Object> param = new HashMap<>();
                param.put("formId", "pmas_changeproleader");
                // The modal gets both the approval bill id and its project id, under the keys it
                // reads.
                param.put("projApprovalID", projApproval.getPkValue());
//                  项目
                DynamicObject projObj = projApproval.getDynamicObject("pro");
                param.put("projectID", projObj.getPkValue());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
                this.getView().getFormShowParameter().getOpenStyle().getShowType();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }else if(StringUtils.equals(ADJUSTSUPERVISION, operateKey)){
//          工作督导调整，获取选中的立项记录
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows()
                    .getBillListSelectedRowCollection();
            // Supervision adjustment checks the selection count here, after the operation: more
            // than one row or no rows only shows a tip.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u6bcf\u6b21\u53ea\u80fd\u8c03\u6574\u4e00\u4e2a\u9879\u76ee\u7684\u201c\u5de5\u4f5c\u7763\u5bfc\u201d\u8bbe\u7f6e\u3002", "ProjectApprovalListPlugin_62",
                        "pmgt-pmas-formplugin", new Object[0]));
            } else if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u6570\u636e\u3002", "ProjectApprovalListPlugin_21",
                        "pmgt-pmas-formplugin", new Object[0]));
            } else {
            //获取选中的第一条数据
            DynamicObject proApproval = BusinessDataServiceHelper
                    .loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "pmas_pro_approval");
//          单据状态
            String billStatus = proApproval.getString("billstatus");
//          项目状态
            DynamicObject proStatus = ProjectApprovalHelper.getProStatus(proApproval.getPkValue(), ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
//          项目的业务状态
            DynamicObject projectStatus = proApproval.getDynamicObject("prostatus");
//              单据状态是已审核且项目状态已通过
                if (billStatus.equals("C") && proStatus !=null) {
//                  业务关闭、财务关闭或失败的项目不能进行调整
                    if(!projectStatus.getString("number").equals("BUSINESSCLOSURE_S")&&!projectStatus.getString("number").equals("FINANCIALCLOSURE_S")&&!projectStatus.getString("number").equals("FAILED_S")){
//                      项目
                        DynamicObject project = proApproval.getDynamicObject("pro");
                        if (project != null) {
//                          首先要判断这个项目下是否存在未审核的记录
//                          未审核
                            QFilter billStatusFilter = new QFilter("billstatus", "=","B");
                            QFilter proFilter = new QFilter("project.id","=",project.getPkValue());
                            DynamicObject[] superVisions = BusinessDataServiceHelper.load("pmas_projectsupervision", "id", new QFilter[]{billStatusFilter,proFilter});
                            if(superVisions.length>0){
                                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9879\u76ee\u5b58\u5728\u672a\u5ba1\u6279\u7684\u8c03\u6574\u8bb0\u5f55\uff0c\u8bf7\u52ff\u91cd\u590d\u8c03\u6574\u3002",
                                        "ProjectApprovalListPlugin_14", "pmgt-pmas-formplugin", new Object[0]));
                            }else{
//                              不存在未审核状态时，判断是否存在暂存状态的，如果存在要进入暂存的单据
                                billStatusFilter = new QFilter("billstatus", "=","A");
                                superVisions = BusinessDataServiceHelper.load("pmas_projectsupervision", "id", new QFilter[]{billStatusFilter,proFilter});
                                if(superVisions.length>0){
//                                  说明暂存过数据，获取暂存的那条数据进入查看
                                    DynamicObject superVision = superVisions[0];
                                    BillShowParameter billShowParameter = new BillShowParameter();
                                    billShowParameter.setPkId(superVision.getPkValue());
                                    billShowParameter.setFormId("pmas_projectsupervision");
                                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                    this.getView().showForm(billShowParameter);
                                }else{
//                                  判断最新版本中是否有已审核的版本，有已审核的则进入已审核的界面
                                    QFilter latestFilter = new QFilter("latestversion", "=",true);
                                    billStatusFilter = new QFilter("billstatus", "=","C");
                                    superVisions = BusinessDataServiceHelper.load("pmas_projectsupervision",String.join(",", "auditdate"), new QFilter[]{billStatusFilter,proFilter,latestFilter});
                                    HashMap<String, Object> map = new HashMap<>(16);
                                    DynamicObject org = proApproval.getDynamicObject("org");
                                    if(superVisions.length>0){
//                                      存在已审核的最新版本，进入该单据
                                        DynamicObject superVision = superVisions[0];
                                        map.put("formId", "pmas_projectsupervision");
                                        map.put("id",superVision.getPkValue());
                                        map.put("orgId",org.getPkValue());
                                        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                        this.getView().showForm(parameter);
                                    }else{
//                                      新增一条工作督导记录
                                        map.put("formId", "pmas_projectsupervision");
                                        map.put("projectId", project.getPkValue());
                                        map.put("orgId",org.getPkValue());
                                        map.put("projectkind",proApproval.getDynamicObject("kind").getPkValue());
                                        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                                        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                        this.getView().showForm(parameter);
                                    }
                                }
                            }
                        }
                    }else{
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "\u9879\u76ee\u201c%s\u201d\u65e0\u6cd5\u8fdb\u884c\u201c\u5de5\u4f5c\u7763\u5bfc\u201d\u8c03\u6574\u3002", "ProjectApprovalListPlugin_64", "pmgt-pmas-formplugin", new Object[0]),projectStatus.getString("name")));
                    }
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("\u9879\u76ee\u672a\u7acb\u9879\u901a\u8fc7\uff0c\u65e0\u6cd5\u8fdb\u884c\u201c\u5de5\u4f5c\u7763\u5bfc\u201d\u8c03\u6574\u3002", "ProjectApprovalListPlugin_63",
                            "pmgt-pmas-formplugin", new Object[0]));
                }
            }
        }else if(StringUtils.equals(VIEWADJUSTSUPERVISION, operateKey)){
//          查看工作督导调整记录，获取选中的记录
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows()
                    .getBillListSelectedRowCollection();
//          判断是一条记录
            if (selectedRows.size() > 1) {
                // Viewing the supervision adjustments needs exactly one selected row; otherwise
                // only a tip is shown.
                this.getView().showTipNotification(ResManager.loadKDString("\u6bcf\u6b21\u53ea\u80fd\u67e5\u770b\u4e00\u4e2a\u9879\u76ee\u7684\u201c\u5de5\u4f5c\u7763\u5bfc\u201d\u8c03\u6574\u8bb0\u5f55\u3002", "ProjectApprovalListPlugin_65",
                        "pmgt-pmas-formplugin", new Object[0]));
            } else if (selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u6570\u636e\u3002", "ProjectApprovalListPlugin_21",
                        "pmgt-pmas-formplugin", new Object[0]));
            }else{
//              获取选中的第一条数据
                ListSelectedRow selectedRow = selectedRows.get(0);
                DynamicObject proApproval = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "pmas_pro_approval");
//              判断状态
                String billStatus = proApproval.getString("billstatus");
                DynamicObject proStatus = ProjectApprovalHelper.getProStatus(proApproval.getPkValue(), ProjectStageEnum.PROPOSALSTAGE_S.getValue(), ProjectStatusEnum.APPROVAL_SUCC.getValue());
//              单据是已审核，状态是已通过才能进入列表
                if (billStatus.equals("C") && proStatus !=null) {
                    DynamicObject project = proApproval.getDynamicObject("pro");
                    DynamicObject projectKind = proApproval.getDynamicObject("kind");
                    ListShowParameter listShowParameter = new ListShowParameter();
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("project",project.getPkValue().toString());
                    map.put("projectkind",projectKind.getPkValue().toString());
                    QFilter projectFilter = new QFilter("project.id","=",project.getPkValue());
                    listShowParameter.setCustomParams(map);
                    // Clears any existing list filter before setting the project filter, so the
                    // list shows only this project's supervision bills.
                    listShowParameter.getListFilterParameter().setFilter(null);
                    listShowParameter.getListFilterParameter().setFilter(projectFilter);
                    listShowParameter.setBillFormId("pmas_projectsupervision");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(listShowParameter);
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u9879\u76ee\u6682\u672a\u7acb\u9879\u901a\u8fc7\uff0c\u65e0\u6cd5\u67e5\u770b\u8c03\u6574\u8bb0\u5f55\u3002", "ProjectApprovalListPlugin_66",
                            "pmgt-pmas-formplugin", new Object[0]));
                }
            }
        }else if (StringUtils.equals(OPERATE_APPROVAL,operateKey)) {
            // 校验通过后打开立项单进行核准
            boolean success = args.getOperationResult().getValidateResult().isSuccess();
            if (!success) {
                return;
            }

            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows()
                    .getBillListSelectedRowCollection();
            ListSelectedRow selectedRow = selectedRows.get(0);
            Map<String, Object> param = new HashMap<>();
            // Opens the selected bill in a new tab with the operation key passed as the custom
            // "operation" parameter.
            param.put("operation", operateKey);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(selectedRow.getPrimaryKeyValue());
            billShowParameter.setFormId("pmas_pro_approval");
            billShowParameter.setCustomParams(param);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }else if(StringUtils.equals(OPERATE_REFRESH, operateKey)){
            // Refresh rebuilds the tree as well, so kind changes made elsewhere appear without
            // reopening the page.
            constructLeftTree();
        }
    }

    /**
     * Reads and removes the setting id in one step, so a cached id applies to only one bill
     * opening. When the setting has a bill type, the new bill opens with that type.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String projectKindSettingId = getView().getPageCache().get("projectKindSetting");
        getView().getPageCache().remove("projectKindSetting");
        if (StringUtils.isNotEmpty(projectKindSettingId)) {
            // The cache holds the setting's primary key as a string; it is parsed back to a long
            // to load the setting.
            DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle(Long.parseLong(projectKindSettingId), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
            DynamicObject billType = (DynamicObject) projectKindSetting.get("probilltype");
            if (billType != null) {
                BillShowParameter parameter = e.getParameter();
                parameter.setBillTypeId(billType.getPkValue().toString());
            }


        }

    }

    /**
     * Builds a root node with a fixed id and the localized root name. The id is not numeric, so
     * choosing "new" on the root is refused because no leaf kind is selected.
     */
    protected TreeNode rebuildProjectKindTreeRoot() {
        TreeNode root = new TreeNode();
        root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        root.setText(getRootNodeName());
        return root;
    }

    public String getRootNodeName() {
        return ResManager.loadKDString("\u5168\u90e8", "ProjectApprovalListPlugin_19",
                "pmgt-pmas-formplugin", new Object[0]);
    }


    /**
     * Only bills that need approval get a report org. It is looked up by kind id and org id, each
     * null when the field is empty, and saved at once when one is found.
     */
    protected void replenishReportOrg(DynamicObject proApp) {
        boolean needApproval = proApp.getBoolean("needapproval");
        if (needApproval) {
            DynamicObject org = proApp.getDynamicObject("org");
            DynamicObject kind = proApp.getDynamicObject("kind");
            String orgId = org != null ? org.getPkValue().toString() : null;
            String kindId = kind != null ? kind.getPkValue().toString() : null;
            //获取上报组织
            DynamicObject reportOrg = ReportConfigUtils.gainReportorg(kindId,orgId,"pmas_pro_approval");
            if (reportOrg != null) {
                proApp.set("reportorg", reportOrg);
                SaveServiceHelper.save(new DynamicObject[]{proApp});
            }
        }
    }

    /**
     * 获取当前实体组织字段的key
     */
    protected String getOrgKey() {
        // Uses the main org field of the list's bill entity, or "org" when the entity declares
        // none.
        ListView view = (ListView) getView();
        String billFormId = view.getBillFormId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billFormId);
        return mainType.getMainOrg() == null ? "org" : mainType.getMainOrg();
    }

    /**
     * 当前实体组织字段过滤的key
     */
    protected String getOrgFilterKey() {
        // Adds ".id" to the org field key to give the path used in filters, for example "org.id".
        return getOrgKey().concat(".id");
    }

    /**
     * Name of the project field on the approval bill, used by the permission filter in setFilter.
     */
    protected String getProjectKey(){
        return "pro";
    }

    /**
     * Adds ".id" to the project field key for use in filters, giving "pro.id".
     */
    protected String getProjectFilterKey(){
        return getProjectKey().concat(".id");
    }


}

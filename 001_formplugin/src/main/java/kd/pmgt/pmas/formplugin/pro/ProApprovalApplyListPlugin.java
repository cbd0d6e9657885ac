/*
 * List page for project approval applications, with a project-kind group tree beside the list. The
 * "new" operation is allowed only when a numeric leaf node of that tree is selected and its
 * project-kind control setting exists and is enabled. That check puts the setting id in the page
 * cache, and beforeShowBill reads and removes it to pick the bill type of the form being opened.
 * The tree only offers project kinds authorized for an org: the org picked in the org common
 * filter (kept under CLICK_ORG), or else the current org. Org filter choices and lookups are
 * limited to the current user's departments.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractGroupTreeListPlugin;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>
 *     立项申请管理列表
 * </p>
 *
 */
public class ProApprovalApplyListPlugin extends AbstractGroupTreeListPlugin implements TreeNodeClickListener {

    public static final String KEY_TREESEARCHAP = "searchap";

    /**
     * Page-cache key for the org last chosen in an org common filter; getCustomQFilter reads it to
     * choose whose authorized project kinds the tree shows.
     */
    private static final String CLICK_ORG = "CLICK_ORG";
    /**
     * 当前用户用户所在部门ID
     */
    private static final String SEARCH_USER_ORG_ID = "org";
    /**
     * 已确认
     */
    private static final String CACHE_CONFIRM = "confirm";
    /**
     * 未确认
     */
    private static final String CACHE_NO_CONFIRM = "no_confirm";
    /**
     * Page-cache key checked by filterContainerInit: the org choice lists are filled only when the
     * key is missing or holds "true".
     */
    private static final String ISFIRSTINIT = "isfirstInit";
    /**
     * Shared by the tree filter and the project-kind lookup filter to fetch the project kinds
     * authorized for an org.
     */
    private ProjectKindService projectKindService = new ProjectKindService();

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        // The selected node is passed to the bill as "group" only when it is a real bd_projectkind
        // record and not the hard-coded id compared against here.
        Object currentNodeId = getTreeModel().getCurrentNodeId();
        if (currentNodeId != null && !currentNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            boolean isExist = QueryServiceHelper.exists("bd_projectkind", currentNodeId);
            if (isExist) {
                parameter.setCustomParam("group", currentNodeId);
            }
        }
        // 设置动态单据类型
        String projectKindSettingId = getView().getPageCache().get("projectKindSetting");
        getView().getPageCache().remove("projectKindSetting");
        if (StringUtils.isNotEmpty(projectKindSettingId)) {
            // Only the proapplybilltype field is used. If the setting has none, the bill type is
            // left unchanged.
            DynamicObject projectKindSetting = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(projectKindSettingId)), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
            DynamicObject billType = (DynamicObject) projectKindSetting.get("proapplybilltype");
            if (billType != null) {
                parameter.setBillTypeId(billType.getPkValue().toString());
            }
        }

    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        this.getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "new":
                // Ids that are not numeric, and the hard-coded id, fall to the else branch and
                // cancel the operation with the same tip.
                Object currentNodeId = this.getTreeModel().getCurrentNodeId();
                if (StringUtils.isNumeric((String) currentNodeId) && !currentNodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
                    TreeNode node = this.getTreeModel().getRoot().getTreeNode(currentNodeId.toString(), 20);
                    // A node with children is a category rather than a detail kind, so creating a
                    // bill under it is refused.
                    if (node != null && node.getChildren() != null && !node.getChildren().isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("请选择项目分类明细节点。", "ProApprovalApplyListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // 校验当前节点项目分类是否设置立项申请单据类型
                    QFilter proKindFilter = new QFilter("projectkind", "=", Long.parseLong(String.valueOf(currentNodeId)));
                    String selectProperties = String.join(",", "enable", "proapplybilltype");
                    DynamicObject projectKindControlSetting = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", selectProperties, new QFilter[]{proKindFilter});
                    // When there is no control setting for the kind, or it is disabled, the
                    // operation is cancelled. The tip names the node's text, so both checks also
                    // require the node to have been found.
                    if (projectKindControlSetting == null && node != null) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("请对%s进行项目分类管控设置，再进行操作。", "ProApprovalApplyListPlugin_3", "pmgt-pmas-formplugin", new Object[0]), node.getText()));
                        args.setCancel(true);
                        return;
                    }
                    if (projectKindControlSetting != null && node != null && !projectKindControlSetting.getBoolean("enable")) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("请启用“%s”的项目分类管控设置，再进行操作。", "ProApprovalApplyListPlugin_4", "pmgt-pmas-formplugin", new Object[0]), node.getText()));
                        args.setCancel(true);
                        return;
                    }

                    // Hands the setting id over to beforeShowBill through the page cache. That
                    // method reads it when the new bill form opens.
                    if (projectKindControlSetting != null) {
                        getPageCache().put("projectKindSetting", projectKindControlSetting.getPkValue().toString());
                    }

                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择项目分类明细节点。", "ProApprovalApplyListPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
        }
    }

    @Override
    public String getGroupName() {
        return "bd_projectkind";
    }

    @Override
    public QFilter getCustomQFilter() {
        // Uses the org cached by filterContainerSearchClick, or else the current org. For example,
        // after searching with org 100, the tree lists only the kinds authorized for org 100.
        Long orgId = this.getPageCache().get(CLICK_ORG) == null ? RequestContext.get().getOrgId()
                : Long.parseLong(this.getPageCache().get(CLICK_ORG));
       DynamicObject[] proKinds = projectKindService.getAuthorizedProjectKindList(null, orgId);
       Set<Object> ids = Arrays.stream(proKinds).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // An empty authorized set gives an "in" filter with no ids.
        return new QFilter("id", "in", ids);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // 有快速过滤值时直接返回
            if (args.getFastFilterValues().size() > 0) {
                return;
            }
            // Expects the FieldName list to hold at least one entry. Only the first common-filter
            // column is inspected.
            String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
            if (StringUtils.startsWith(fieldName, "org")) {
                long userOrgId;
                List<Object> commonFilterValue = currentCommonFilter.get("Value");
                // An empty or blank org value falls back to the current org, so the tree never
                // keeps a stale org.
                if (CollectionUtils.isEmpty(commonFilterValue) || StringUtils.isBlank(commonFilterValue.get(0).toString()) ) {
                    userOrgId = RequestContext.get().getOrgId();
                } else {
                    userOrgId = Long.parseLong(commonFilterValue.get(0).toString());
                }
                this.getPageCache().put(CLICK_ORG, String.valueOf(userOrgId));
            }
        }
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> qFilters = args.getQfilters();
        String fieldEntityId = args.getRefEntityId();
        // Company, project org and implementing org lookups are restricted to the user's
        // departments. Project-kind lookups use the current org's authorized kinds, not the org
        // cached under CLICK_ORG.
        if (StringUtils.contains(fieldName, "company") || StringUtils.contains(fieldName, "projectorg") || StringUtils.contains(fieldName, "implementorg") ) {
            qFilters.add(setImpOrgFilter());
        } else if (StringUtils.equals(fieldEntityId, "bd_projectkind")) {
            DynamicObject[] proKinds = projectKindService.getAuthorizedProjectKindList(null, RequestContext.get().getOrgId());
            Set<Object> ids = Arrays.stream(proKinds).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // 只显示当前组织有权限的项目分类
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String isFirstInit = this.getPageCache().get(ISFIRSTINIT);
        if (isFirstInit == null || Boolean.parseBoolean(isFirstInit)) {
            // 设置组织过滤项的可选值
            List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            // Only the first org-type column found gets the department choices; the break stops
            // the scan there.
            for (FilterColumn filterColumn : filterColumnList) {
                String fieldName = filterColumn.getFieldName();
                if (StringUtils.equals("company.name", fieldName)
                        || StringUtils.equals("projectorg.name", fieldName)
                        || StringUtils.equals("implementorg.name", fieldName)) {
                    CommonFilterColumn orgFilterColumn = (CommonFilterColumn) filterColumn;
                    setOrgComboItems(orgFilterColumn);
                    break;
                }
            }
        }
    }

    /**
     * 设置组织过滤项的可选值
     */
    protected void setOrgComboItems(CommonFilterColumn orgFilterColumn) {
        // If no org rows come back, the column keeps whatever choices it already had.
        List<ComboItem> combos = new ArrayList<>(16);
        // 设置F7过滤的值
        QFilter qFilter = setImpOrgFilter();
        if (qFilter != null){
            combos = BuildCommonFilterList.buildComboItem("bos_org", qFilter);
        }
        if (combos.size() > 0) {
            orgFilterColumn.setComboItems(combos);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Restricts the list to bills whose group equals the focused tree node. An empty key or
        // the hard-coded id adds no group condition, so every bill the other filters allow is
        // listed.
        String nodeId = this.getPageCache().get("focusnode_key");
        if (StringUtils.isNotEmpty(nodeId) && !nodeId.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            e.getQFilters().add(new QFilter("group", "=", Long.valueOf(Long.parseLong(nodeId))));
        }
    }

    protected QFilter setImpOrgFilter() {
        // When the user belongs to no department, the filter falls back to the single current org
        // id.
        List<Long> departments = UserServiceHelper.getUserDepartment(RequestContext.get().getCurrUserId(), false);
        QFilter qFilter;
        if (departments.isEmpty()) {
            qFilter = new QFilter("id", "=", RequestContext.get().getOrgId());
        } else {
            qFilter = new QFilter("id", "in", departments);
        }
        return qFilter;
    }

}

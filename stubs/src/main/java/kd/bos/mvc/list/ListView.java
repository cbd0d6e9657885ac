// Stand-in for the host's view of a list page: the bill list, its filter panel, the left tree of tree lists, and list operations.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Metadata;
import kd.bos.standin.form.FormView;
import kd.bos.standin.form.Forms;
import kd.bos.standin.list.FilterPanel;

public class ListView extends FormView implements IListView {
    public static final String KEY_BILLLIST = "billlistap";
    public static final String KEY_FILTERCONTAINER = "filtercontainerap";
    public static final String KEY_TREEVIEW = "treeview";
    public static final String KEY_SEARCH = "searchap";

    private final BillList billList;
    private final FilterPanel filterPanel;
    private TreeListView treeListView;
    private Search search;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private int pageIndex;

    public ListView(ListShowParameter showParameter) {
        super(showParameter, null);
        billList = new BillList(KEY_BILLLIST, showParameter.getBillFormId());
        filterPanel = new FilterPanel(KEY_FILTERCONTAINER, showParameter.getBillFormId());
        createControlIndex(Arrays.asList(billList, filterPanel.getContainer()));
    }

    // ---- opening (host side) ----

    /** Opens the list: creates its "listPlugins" and fires the opening events in the host's order. */
    public void open() {
        Forms.addPlugins(this, getBillFormId(), "listPlugins");
        boolean tree = getPlugins().stream().anyMatch(p -> p instanceof AbstractTreeListPlugin);
        if (tree) {
            makeTree();
        }
        EventObject e = event();
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        if (tree) {
            fireTree(p -> p.initializeTree(e));
            fireTree(p -> p.initTreeToolbar(e));
            treeListView.refreshTreeView();
        }
        FilterContainerInitArgs init = filterPanel.initArgs();
        fireList(p -> p.filterContainerInit(init));
        filterPanel.takeDefaults();
        refresh();
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    private void makeTree() {
        TreeView treeView = new TreeView(KEY_TREEVIEW);
        TreeModel treeModel = new TreeModel(this::loadChildren);
        treeView.setTreeModel(treeModel);
        treeListView = new TreeListView(treeView, treeModel);
        search = new Search(KEY_SEARCH);
        createControlIndex(Arrays.asList(treeView, search));
        fireTree(p -> {
            p.setTreeListView(treeListView);
            treeView.addTreeNodeClickListener(p);
            search.addEnterListener(p);
        });
        // after the plug-ins heard of a click, the list shows the rows of the clicked node
        treeView.addTreeNodeClickListener(e -> refresh());
    }

    private List<TreeNode> loadChildren(Object nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(treeListView.getTreeView(), nodeId);
        fireTree(p -> p.refreshNode(e));
        return e.getChildNodes();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void fireTree(java.util.function.Consumer<AbstractTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    // ---- filter panel ----

    /** A search in the filter panel: the common filter on that field takes the values (none clears it). */
    public void filterSearch(String fieldName, Object... values) {
        FilterContainerSearchClickArgs args = filterPanel.set(fieldName, values);
        fireList(p -> p.filterContainerSearchClick(args));
        refresh();
    }

    /** The F7 of a common filter field: plug-ins and the panel's listeners add their filters to the event returned. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName, String refEntityId) {
        FilterContainer container = filterPanel.getContainer();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(container, fieldName, refEntityId);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(container.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(e);
        }
        return e;
    }

    // ---- rows ----

    /** setFilter to the plug-ins, then the rows of the store that pass the list's filters. */
    public void refresh() {
        List<QFilter> all = new ArrayList<>(((ListShowParameter) getFormShowParameter()).getListFilterParameter().allFilters());
        all.addAll(filterPanel.qFilters());
        all.add(treeNodeFilter());
        SetFilterEvent e = new SetFilterEvent(this, filterPanel.mainOrgFilter());
        fireList(p -> p.setFilter(e));
        all.addAll(e.getQFilters());
        if (e.getMainOrgQFilter() != null) {
            all.add(e.getMainOrgQFilter());
        }
        all.removeIf(f -> f == null);
        filters = all;
        orderBy = e.getOrderBy();
        DynamicObject[] bills = BusinessDataServiceHelper.load(getBillFormId(), "id", all.toArray(new QFilter[0]), orderBy);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        String listEntry = Metadata.json(getBillFormId()).getString("listEntry");
        for (DynamicObject bill : bills) {
            if (listEntry == null) {
                rows.add(row(bill, null));
            } else {
                for (DynamicObject entryRow : (DynamicObjectCollection) bill.get(listEntry)) {
                    rows.add(row(bill, entryRow));
                }
            }
        }
        allRows = rows;
        showPage(billList.getPageSize(), pageIndex);
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (ListSelectedRow old : billList.getSelectedRows()) {
            selected.add(fresh(old));
        }
        billList.setSelectedRows(selected);
        if (billList.getCurrentSelectedRowInfo() != null) {
            billList.setCurrentSelectedRowInfo(fresh(billList.getCurrentSelectedRowInfo()));
        }
    }

    /** A tree list whose metadata names the field its left tree groups by ("listTreeField"): the rows of the current node and of
     *  the nodes under it; null at the root, or when the node is not in the tree. */
    private QFilter treeNodeFilter() {
        String field = Metadata.json(getBillFormId()).getString("listTreeField");
        TreeNode node = field == null || treeListView == null ? null
                : treeListView.getTreeModel().find(treeListView.getTreeModel().getCurrentNodeId());
        if (node == null || TreeModel.ROOT_ID.equals(node.getId())) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        List<TreeNode> todo = new ArrayList<>(Arrays.asList(node));
        while (!todo.isEmpty()) {
            TreeNode n = todo.remove(0);
            ids.add(n.getId().matches("-?\\d+") ? (Object) Long.valueOf(n.getId()) : n.getId());
            if (n.getChildren() != null) {
                todo.addAll(n.getChildren());
            }
        }
        return new QFilter(field, "in", ids);
    }

    /** The row now shown for the same bill (and entry row) as that one; the row itself if no longer shown. */
    private ListSelectedRow fresh(ListSelectedRow old) {
        for (ListSelectedRow row : getRows()) {
            if (String.valueOf(old.getPrimaryKeyValue()).equals(String.valueOf(row.getPrimaryKeyValue()))
                    && String.valueOf(old.getEntryPrimaryKeyValue()).equals(String.valueOf(row.getEntryPrimaryKeyValue()))) {
                return row;
            }
        }
        return old;
    }

    private static ListSelectedRow row(DynamicObject bill, DynamicObject entryRow) {
        ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
        if (entryRow != null) {
            row.setEntryPrimaryKeyValue(entryRow.getPkValue());
        }
        row.setBillStatus(text(bill, "billstatus"));
        row.setBillNo(text(bill, "billno"));
        row.setNumber(text(bill, "number"));
        row.setName(text(bill, "name"));
        return row;
    }

    private MainEntityType entityType() {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    private static String text(DynamicObject obj, String key) {
        return obj.getDataEntityType().getProperty(key) == null ? null : obj.getString(key);
    }

    /** The user turns to that page (0 the first) of pageSize rows; the list shows its rows. */
    public void showPage(int pageSize, int pageIndex) {
        billList.setPageSize(pageSize);
        this.pageIndex = pageIndex;
        int from = Math.min(pageIndex * pageSize, allRows.size());
        ListSelectedRowCollection page = new ListSelectedRowCollection();
        page.addAll(allRows.subList(from, Math.min(from + pageSize, allRows.size())));
        billList.setCurrentListAllRowCollection(page);
    }

    /** The rows now shown (the current page). */
    public ListSelectedRowCollection getRows() {
        return billList.getCurrentListAllRowCollection();
    }

    /** The filters the rows were last read with. */
    public List<QFilter> getFilters() {
        return filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** The user ticks these bills (all their rows) in the list; the last becomes the current row (listRowClick). */
    public void select(Object... pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            List<ListSelectedRow> found = rowsOf(pk);
            if (found.isEmpty()) {
                throw new IllegalArgumentException("The list " + getBillFormId() + " shows no row of " + pk + "; shown: "
                        + Arrays.toString(getRows().getPrimaryKeyValues()));
            }
            selected.addAll(found);
        }
        billList.setSelectedRows(selected);
        billList.setCurrentSelectedRowInfo(selected.isEmpty() ? null : selected.get(selected.size() - 1));
        fireList(p -> p.listRowClick(new ListRowClickEvent(billList)));
    }

    /** The user ticks the rows of these entry rows (a list that shows entry rows; listRowClick). */
    public void selectEntries(Object... entryPks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object entryPk : entryPks) {
            ListSelectedRow found = null;
            for (ListSelectedRow row : getRows()) {
                if (String.valueOf(entryPk).equals(String.valueOf(row.getEntryPrimaryKeyValue()))) {
                    found = row;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException("The list " + getBillFormId() + " shows no entry row " + entryPk);
            }
            selected.add(found);
        }
        billList.setSelectedRows(selected);
        billList.setCurrentSelectedRowInfo(selected.isEmpty() ? null : selected.get(selected.size() - 1));
        fireList(p -> p.listRowClick(new ListRowClickEvent(billList)));
    }

    private List<ListSelectedRow> rowsOf(Object pk) {
        List<ListSelectedRow> found = new ArrayList<>();
        for (ListSelectedRow row : getRows()) {
            if (String.valueOf(pk).equals(String.valueOf(row.getPrimaryKeyValue()))) {
                found.add(row);
            }
        }
        return found;
    }

    /** A click on the hyperlink of a field in the row of that bill; unless a plug-in cancels, the bill opens. The event's row
     *  index counts the rows of the pages before this one too. */
    public void hyperlink(String fieldName, Object pk) {
        select(pk);
        int rowIndex = pageIndex * billList.getPageSize() + getRows().indexOf(billList.getCurrentSelectedRowInfo());
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, rowIndex));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(OperationStatus.EDIT, pk, false);
        }
    }

    /** An export of the list's rows, on every page: the bills read, after afterQueryOfExport changed them. */
    public DynamicObject[] export() {
        DynamicObject[] bills = BusinessDataServiceHelper.load(allRows.getPrimaryKeyValues(), entityType());
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, bills);
        fireList(p -> p.afterQueryOfExport(e));
        return bills;
    }

    /** The node is expanded in the left tree (expendTreeNode to the plug-ins); returns the node they expanded. */
    public TreeNode expandNode(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(treeListView.getTreeView(), parentIdOf(nodeId), nodeId);
        fireTree(p -> p.expendTreeNode(e));
        return e.getExpandedNode();
    }

    /** The node is clicked in the left tree. */
    public void treeNodeClick(String nodeId) {
        treeListView.getTreeView().treeNodeClick(parentIdOf(nodeId), nodeId);
    }

    private String parentIdOf(String nodeId) {
        TreeNode node = treeListView.getTreeModel().find(nodeId);
        return node == null || node.getParentid() == null ? "" : node.getParentid();
    }

    /** A text entered in the left tree's search box. */
    public void search(String text) {
        search.enter(text);
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    // ---- operations ----

    /** List operations work on the selected rows. */
    @Override
    protected ListSelectedRowCollection operationRows() {
        return getSelectedRows();
    }

    /** new/copy/modify/view open the bill, refresh reads the rows again; the others run on the selected bills. */
    @Override
    protected OperationResult doOperation(String operateKey, JSONObject op, OperateOption option) {
        String type = op.getString("type");
        ListSelectedRow current = getCurrentSelectedRowInfo();
        switch (type == null ? "" : type) {
            case "new":
                showBill(OperationStatus.ADDNEW, null, false);
                return success();
            case "copy":
                showBill(OperationStatus.ADDNEW, current == null ? null : current.getPrimaryKeyValue(), true);
                return success();
            case "modify":
                showBill(OperationStatus.EDIT, current == null ? null : current.getPrimaryKeyValue(), false);
                return success();
            case "view":
                showBill(OperationStatus.VIEW, current == null ? null : current.getPrimaryKeyValue(), false);
                return success();
            case "refresh":
                refresh();
                return success();
            default:
                DynamicObject[] bills = BusinessDataServiceHelper.load(getSelectedRows().getPrimaryKeyValues(), entityType());
                OperationResult result = OperationServiceHelper.executeOperate(operateKey, getBillFormId(), bills, option);
                refresh();
                return result;
        }
    }

    private static OperationResult success() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** beforeShowBill to the plug-ins, then the bill is shown. */
    private void showBill(OperationStatus status, Object pk, boolean copy) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setStatus(status);
        if (pk != null) {
            parameter.setPkId(pk);
        }
        if (copy) {
            parameter.setCustomParam("iscopy", Boolean.TRUE);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        fireList(p -> p.beforeShowBill(e));
        showForm(parameter);
    }

    // ---- IListView ----

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(billList.getSelectedRows());
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return billList.getCurrentSelectedRowInfo();
    }

    @Override
    public ControlFilters getControlFilters() {
        return filterPanel.getControlFilters();
    }
}

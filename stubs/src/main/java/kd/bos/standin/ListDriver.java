// Stand-in host facade for lists: opens a list and drives it as a person would (select rows, operations, tree, search, filters, links).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.TreeModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.form.Forms;

public class ListDriver {
    private final ListView view;

    public ListDriver(ListView view) {
        this.view = view;
    }

    /** Opens the list of a bill (or basedata) form with custom params. */
    public static ListDriver open(String formId, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    /** Opens a list from its show parameter (e.g. one a form showed, or an F7's): its rows pass the parameter's filters. */
    public static ListDriver open(ListShowParameter parameter) {
        ListView view = new ListView(parameter);
        view.open();
        return new ListDriver(view);
    }

    public ListView view() {
        return view;
    }

    /** The list plug-in of that class. */
    public <T> T plugin(Class<T> pluginClass) {
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (pluginClass.isInstance(plugin)) {
                return pluginClass.cast(plugin);
            }
        }
        throw new IllegalStateException("List " + view.getBillFormId() + " has no plug-in " + pluginClass.getName());
    }

    // ---- rows ----

    /** Ticks the rows of these bills. */
    public ListDriver select(Object... pks) {
        view.select(pks);
        return this;
    }

    /** Ticks the rows of these entry rows (a list showing entry rows). */
    public ListDriver selectEntries(Object... entryPks) {
        view.selectEntries(entryPks);
        return this;
    }

    /** Turns to that page (0 the first) of pageSize rows. */
    public ListDriver page(int pageSize, int pageIndex) {
        view.showPage(pageSize, pageIndex);
        return this;
    }

    /** The rows shown (the current page). */
    public ListSelectedRowCollection rows() {
        return view.getRows();
    }

    /** The primary keys of the bills shown. */
    public List<Object> pks() {
        List<Object> pks = new ArrayList<>();
        for (Object pk : view.getRows().getPrimaryKeyValues()) {
            pks.add(pk);
        }
        return pks;
    }

    /** The filters the rows were read with (show parameter, filter panel, setFilter, main org). */
    public List<QFilter> filters() {
        return view.getFilters();
    }

    public String orderBy() {
        return view.getOrderBy();
    }

    public ListDriver refresh() {
        view.refresh();
        return this;
    }

    // ---- operations, toolbar, links ----

    public OperationResult invoke(String opKey) {
        return view.invokeOperation(opKey);
    }

    /** Clicks a toolbar item: its operation runs when the bill has one of that key, else it is a click. */
    public ListDriver itemClick(String key) {
        com.alibaba.fastjson.JSONObject ops = Metadata.json(view.getBillFormId()).getJSONObject("operations");
        if (ops != null && ops.containsKey(key)) {
            invoke(key);
        } else {
            view.getControl(key).click();
        }
        return this;
    }

    /** Clicks the hyperlink of a field in the row of that bill. */
    public ListDriver hyperlink(String fieldKey, Object pk) {
        view.hyperlink(fieldKey, pk);
        return this;
    }

    /** Exports the rows shown; returns the bills after afterQueryOfExport. */
    public DynamicObject[] export() {
        return view.export();
    }

    // ---- left tree and search ----

    public ListDriver treeNodeClick(String nodeId) {
        view.treeNodeClick(nodeId);
        return this;
    }

    public TreeNode expandNode(String nodeId) {
        return view.expandNode(nodeId);
    }

    public ListDriver search(String text) {
        view.search(text);
        return this;
    }

    public TreeModel treeModel() {
        return view.getTreeListView().getTreeModel();
    }

    // ---- filter panel ----

    /** Sets a common filter (e.g. "org.name" or "org.id") to these values and clicks search. */
    public ListDriver filterSearch(String fieldName, Object... values) {
        view.filterSearch(fieldName, values);
        return this;
    }

    /** Opens the F7 of a filter-panel field; returns the event with the filters the plug-ins added. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName, String refEntityId) {
        return view.filterF7(fieldName, refEntityId);
    }

    // ---- child forms and confirms ----

    /** A form the list showed closes with return data: closedCallBack with its action id. */
    public ListDriver closeChild(String actionId, Object returnData) {
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            CloseCallBack callBack = shown.get(i).getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                view.fireClosedCallBack(callBack, returnData);
                return this;
            }
        }
        throw new IllegalStateException("No form shown by the list " + view.getBillFormId() + " has call-back '" + actionId + "'");
    }

    /** Opens for real the form the list showed last with this form id, as the list's child. */
    public FormDriver child(String formId) {
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!(shown.get(i) instanceof ListShowParameter) && formId.equals(shown.get(i).getFormId())) {
                return new FormDriver(Forms.open(shown.get(i), view));
            }
        }
        throw new IllegalStateException("The list " + view.getBillFormId() + " showed no form " + formId);
    }

    // ---- what the view showed ----

    public List<String> notifications() {
        return view.getNotifications();
    }

    public List<String> messages() {
        return view.getMessages();
    }

    public List<FormShowParameter> shownForms() {
        return view.getShownForms();
    }

    public boolean visible(String key) {
        return view.isVisible(key);
    }

    public IPageCache pageCache() {
        return view.getPageCache();
    }
}

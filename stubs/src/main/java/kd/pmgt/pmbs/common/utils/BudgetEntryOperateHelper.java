// Replacement for the base library's operations on tree-shaped budget entries (rows linked by pid; parent amounts are the sums of their children).
package kd.pmgt.pmbs.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.param.BudgetExportParam;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;

public class BudgetEntryOperateHelper {

    // Upload dialog that returns the URL of the uploaded workbook to the close callback.
    private static final String IMPORT_FORM = "pmbs_importexcel";
    private static final String TEMPLATE_ENTITY = "pmbs_budgettpl";
    private static final String TEMPLATE_ENTRY = "treeentryentity";
    private static final String BUDGET_ITEM = "pmbs_budgetitem";

    // Roles of the spreadsheet columns and of the tree-node values.
    private static final String NAME = "name";
    private static final String PARENT = "parent";
    private static final String AMOUNT = "amount";
    private static final String SUM = "sum";
    private static final String ITEM = "item";
    private static final String DESC = "desc";
    private static final String SUM_TOTAL = "sumtotal";

    // Entry fields of each role, by the kind given to buildTreeFromExcel / fillEntryData:
    // "budget" is the budget bill's entry, an entry key is one of the approval's two entries.
    private static final Map<String, Map<String, String>> KIND_FIELDS = new HashMap<>();

    static {
        KIND_FIELDS.put("budget", fields("budgetamount", null, "budgetitem", "descriptionentry"));
        KIND_FIELDS.put("budgetout", fields("bdoutamount", "outbudsumamount", "outitem", "outdescription"));
        KIND_FIELDS.get("budgetout").put(SUM_TOTAL, "prooutbudgetsumamt");
        KIND_FIELDS.put("budgetin", fields("bdinamount", "inbudsumamount", "initem", "indescription"));
        KIND_FIELDS.get("budgetin").put(SUM_TOTAL, "proinbudgetsumamt");
    }

    private BudgetEntryOperateHelper() {
    }

    // ---------------------------------------------------------------- amounts and enable states

    // Locks the amount cell of rows that have children and unlocks the leaves.
    public static void setAmountColumnEnable(String entryKey, String amountKey, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        Set<Long> parents = parentIds(rows);
        for (int i = 0; i < rows.size(); i++) {
            view.setEnable(!parents.contains(idOf(rows.get(i))), i, amountKey);
        }
    }

    // Recomputes every parent amount from its children, bottom-up, and returns the sum of the root rows.
    public static BigDecimal setAmountColumnValue(IFormView view, String entryKey, String amountKey) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        sumUp(rows, amountKey);
        model.updateEntryCache(rows);
        view.updateView(entryKey);
        return countTotalAmount(rows, amountKey);
    }

    // Writes the total into the header field.
    public static void setTotalAmount(BigDecimal total, IFormView view, String headerKey) {
        view.getModel().setValue(headerKey, total == null ? BigDecimal.ZERO : total);
    }

    // The header total is editable only while the entry has no rows.
    public static void setTotalAmountEnable(IFormView view, String entryKey, String headerKey) {
        view.setEnable(view.getModel().getEntryRowCount(entryKey) == 0, headerKey);
    }

    // Sum of the root rows' amounts.
    public static BigDecimal countTotalAmount(DynamicObjectCollection entry, String amountKey) {
        BigDecimal total = BigDecimal.ZERO;
        if (entry == null) {
            return total;
        }
        for (DynamicObject row : entry) {
            if (pidOf(row) == 0L) {
                total = total.add(amountOf(row, amountKey));
            }
        }
        return total;
    }

    // True (with a tip) when another row already has the row's item name.
    public static boolean checkNameIsRepeat(int rowIndex, String entryKey, String nameKey, IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return false;
        }
        String name = text(rows.get(rowIndex).get(nameKey));
        if (name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (i != rowIndex && name.equals(text(rows.get(i).get(nameKey)))) {
                view.showTipNotification(String.format("预算项名称“%s”已存在，请修改。", name));
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- rows

    // Adds a row. An operation key containing "subordinate" adds a child at the end of the selected
    // row's subtree; any other key appends a root row.
    public static void addRow(IFormView view, String entryKey, String amountKey, boolean flag, String operationKey) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<DynamicObject> list = new ArrayList<>(rows);
        int newIndex;
        DynamicObject row;
        if (operationKey != null && operationKey.contains("subordinate")) {
            int parentIndex = firstSelectedRow(view, entryKey);
            if (parentIndex < 0 || parentIndex >= rows.size()) {
                view.showTipNotification("请先选择上级预算项。");
                return;
            }
            DynamicObject parent = rows.get(parentIndex);
            row = newRow(rows, idOf(parent));
            newIndex = subtreeEnd(list, parentIndex) + 1;
        } else {
            row = newRow(rows, 0L);
            newIndex = list.size();
        }
        list.add(newIndex, row);
        replaceRows(model, rows, list);
        view.updateView(entryKey);
        select(view, entryKey, newIndex);
        setAmountColumnEnable(entryKey, amountKey, view);
    }

    // Asks to confirm the deletion of the selected rows (and their children); the plugin's
    // confirmCallBack deletes them under callbackId.
    public static void deleteRow(AbstractFormPlugin plugin, String entryKey, String amountKey, String totalKey,
            String callbackId, boolean flag) {
        IFormView view = plugin.getView();
        int[] selected = selectedRows(view, entryKey);
        if (selected.length == 0) {
            view.showTipNotification("请选择要删除的行。");
            return;
        }
        view.showConfirm("删除选中的预算项将同时删除其下级预算项，是否继续？", MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(callbackId, plugin));
    }

    // The selected row indexes and the indexes of all their descendants, ascending.
    public static Set<Integer> getAllChildRowIndex(int[] selectedRows, DynamicObjectCollection entry) {
        Set<Integer> result = new TreeSet<>();
        if (selectedRows == null || entry == null) {
            return result;
        }
        List<DynamicObject> list = new ArrayList<>(entry);
        for (int index : selectedRows) {
            if (index >= 0 && index < list.size()) {
                for (int i = index; i <= subtreeEnd(list, index); i++) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    // Parent row ids of the selected rows (roots have none).
    public static Set<Object> getSelectRowParents(IDataModel model, int[] selectedRows, String entryKey) {
        Set<Object> parents = new LinkedHashSet<>();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (selectedRows == null) {
            return parents;
        }
        for (int index : selectedRows) {
            if (index >= 0 && index < rows.size()) {
                long pid = pidOf(rows.get(index));
                if (pid != 0L) {
                    parents.add(pid);
                }
            }
        }
        return parents;
    }

    // After a deletion: each listed parent still present gets the sum of its remaining children
    // (0 when none is left), then its ancestors are summed again.
    public static void resetParentAmountValue(IDataModel model, Set<Object> parentIds, String entryKey,
            String amountKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        Set<Long> parents = parentIds(rows);
        for (Object parentId : parentIds) {
            DynamicObject parent = findById(rows, toLong(parentId));
            if (parent != null && !parents.contains(idOf(parent))) {
                parent.set(amountKey, BigDecimal.ZERO);
            }
        }
        sumUp(rows, amountKey);
        model.updateEntryCache(rows);
    }

    // Moves the selected row (with its subtree) one level up, behind its former parent's subtree.
    public static void upgrade(IFormView view, String entryKey, String itemKey, String nameKey, String amountKey,
            String totalKey, String descKey, boolean flag) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        int index = firstSelectedRow(view, entryKey);
        if (index < 0 || index >= rows.size()) {
            view.showTipNotification("请选择要升级的预算项。");
            return;
        }
        List<DynamicObject> list = new ArrayList<>(rows);
        DynamicObject row = list.get(index);
        int parentIndex = indexById(list, pidOf(row));
        if (parentIndex < 0) {
            view.showTipNotification("该预算项已是最高级，无法升级。");
            return;
        }
        DynamicObject parent = list.get(parentIndex);
        List<DynamicObject> moved = new ArrayList<>(list.subList(index, subtreeEnd(list, index) + 1));
        list.removeAll(moved);
        row.set("pid", pidOf(parent));
        int target = subtreeEnd(list, list.indexOf(parent)) + 1;
        list.addAll(target, moved);
        replaceRows(model, rows, list);
        if (!parentIds(rows).contains(idOf(parent))) {
            clearAmounts(parent, entryKey, amountKey);
        }
        afterMove(view, entryKey, amountKey, totalKey, target);
    }

    // Moves the selected row (with its subtree) one level down, as the last child of its previous sibling.
    public static void downgrade(IFormView view, String entryKey, String itemKey, String nameKey, String amountKey,
            String totalKey, String descKey, boolean flag) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        int index = firstSelectedRow(view, entryKey);
        if (index < 0 || index >= rows.size()) {
            view.showTipNotification("请选择要降级的预算项。");
            return;
        }
        List<DynamicObject> list = new ArrayList<>(rows);
        DynamicObject row = list.get(index);
        DynamicObject brother = null;
        for (int i = index - 1; i >= 0; i--) {
            if (pidOf(list.get(i)) == pidOf(row)) {
                brother = list.get(i);
                break;
            }
        }
        if (brother == null) {
            view.showTipNotification("该预算项前面没有同级预算项，无法降级。");
            return;
        }
        // The previous sibling's subtree ends right before the row, so the row keeps its place.
        row.set("pid", idOf(brother));
        replaceRows(model, rows, list);
        afterMove(view, entryKey, amountKey, totalKey, index);
    }

    // False when the selected row is the last among its siblings.
    public static boolean isAllowMoveDown(IDataModel model, int[] selectedRows, String entryKey) {
        if (selectedRows == null || selectedRows.length == 0) {
            return false;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        int index = selectedRows[0];
        if (index < 0 || index >= rows.size()) {
            return false;
        }
        long pid = pidOf(rows.get(index));
        for (int i = index + 1; i < rows.size(); i++) {
            if (pidOf(rows.get(i)) == pid) {
                return true;
            }
        }
        return false;
    }

    // Row index of the row with that id, -1 when it is gone.
    public static int findRowIndexById(Object rowId, DynamicObjectCollection entry) {
        if (rowId == null || entry == null) {
            return -1;
        }
        return indexById(new ArrayList<>(entry), toLong(rowId));
    }

    // ---------------------------------------------------------------- templates and budget items

    // Opens the list of budget templates of that direction; the chosen rows come back to the
    // plugin's closedCallBack under callbackId.
    public static void importTemplate(AbstractFormPlugin plugin, Object sourceType, String callbackId) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(TEMPLATE_ENTITY, false);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("sourcetype", "=", text(sourceType)));
        parameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    // The enabled template of that direction for the project kind (the first by number), or null.
    public static DynamicObject getBudgetTemplateByKindId(Object sourceType, Object projectKindId) {
        if (sourceType == null || projectKindId == null) {
            return null;
        }
        DynamicObject[] templates = BusinessDataServiceHelper.load(TEMPLATE_ENTITY, "id,number",
                new QFilter[]{new QFilter("sourcetype", "=", text(sourceType)),
                        new QFilter("projectkind", "=", projectKindId), new QFilter("enable", "=", "1")}, "number");
        if (templates.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templates[0].getPkValue(), TEMPLATE_ENTITY);
    }

    // Replaces the entry with the template's item tree (amounts stay zero).
    public static void fillTreeEntryByTemplate(DynamicObject template, String entryKey, IFormView view,
            String nameKey, String descKey, String itemKey) {
        if (template == null) {
            return;
        }
        IDataModel model = view.getModel();
        model.deleteEntryData(entryKey);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<DynamicObject> list = new ArrayList<>();
        Map<Long, Long> ids = new HashMap<>();
        for (DynamicObject source : template.getDynamicObjectCollection(TEMPLATE_ENTRY)) {
            Long parentId = pidOf(source) == 0L ? Long.valueOf(0L) : ids.get(pidOf(source));
            DynamicObject row = newRow(rows, parentId == null ? 0L : parentId);
            ids.put(idOf(source), idOf(row));
            DynamicObject item = source.getDynamicObject("budgetitem");
            String name = text(source.get("budgetitemname"));
            if (name.isEmpty() && item != null) {
                name = item.getString("name");
            }
            row.set(nameKey, name);
            setIfPresent(row, itemKey, item);
            setIfPresent(row, descKey, source.get("descriptionentry"));
            list.add(row);
        }
        replaceRows(model, rows, list);
        view.updateView(entryKey);
    }

    // Replaces the entry with a copy of another budget's tree entry. Copied rows are marked as
    // coming from the previous version (fromPreVersion: isprev, viamount) or else from the
    // previous stage (ispres, siamount), with the source amount as that reference amount.
    public static void fillTreeEntryByEntryEntity(DynamicObjectCollection sourceRows, boolean flag1,
            boolean fromPreVersion, IFormView view, String entryKey, String nameKey, String descKey, String itemKey) {
        IDataModel model = view.getModel();
        List<DynamicObject> sources = sourceRows == null ? new ArrayList<>() : new ArrayList<>(sourceRows);
        model.deleteEntryData(entryKey);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<DynamicObject> list = new ArrayList<>();
        Map<Long, Long> ids = new HashMap<>();
        {
            for (DynamicObject source : sources) {
                Long parentId = pidOf(source) == 0L ? Long.valueOf(0L) : ids.get(pidOf(source));
                DynamicObject row = newRow(rows, parentId == null ? 0L : parentId);
                ids.put(idOf(source), idOf(row));
                copyValues(source, row);
                setIfPresent(row, nameKey, source.containsProperty(nameKey) ? source.get(nameKey) : null);
                if (source.containsProperty(descKey)) {
                    setIfPresent(row, descKey, source.get(descKey));
                }
                if (source.containsProperty(itemKey)) {
                    setIfPresent(row, itemKey, source.get(itemKey));
                }
                BigDecimal amount = source.containsProperty("budgetamount")
                        ? amountOf(source, "budgetamount") : BigDecimal.ZERO;
                if (fromPreVersion) {
                    setIfPresent(row, "isprev", Boolean.TRUE);
                    setIfPresent(row, "viamount", amount);
                    setIfPresent(row, "vichangeamount", BigDecimal.ZERO);
                } else {
                    setIfPresent(row, "ispres", Boolean.TRUE);
                    setIfPresent(row, "siamount", amount);
                    setIfPresent(row, "sichangeamount", BigDecimal.ZERO);
                    setIfPresent(row, "isprev", Boolean.FALSE);
                    setIfPresent(row, "viamount", BigDecimal.ZERO);
                    setIfPresent(row, "vichangeamount", BigDecimal.ZERO);
                }
                list.add(row);
            }
        }
        replaceRows(model, rows, list);
        view.updateView(entryKey);
    }

    // Tree of the picked standard budget items; an item whose parent item is picked too goes under it.
    public static Tree buildBudgetItemTree(Object[] budgetItemPks) {
        Tree tree = new Tree();
        if (budgetItemPks == null || budgetItemPks.length == 0) {
            return tree;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(BUDGET_ITEM);
        DynamicObject[] items = BusinessDataServiceHelper.load(budgetItemPks, type);
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject item : items) {
            TreeNode node = new TreeNode(item.getString("name"));
            node.setValue(ITEM, item);
            nodes.put(idOf(item), node);
        }
        for (DynamicObject item : items) {
            TreeNode node = nodes.get(idOf(item));
            DynamicObject parent = item.containsProperty("parent") ? item.getDynamicObject("parent") : null;
            TreeNode parentNode = parent == null ? null : nodes.get(idOf(parent));
            if (parentNode != null && parentNode != node) {
                parentNode.addChild(node);
            } else {
                tree.addRootNode(node);
            }
        }
        return tree;
    }

    // Appends the node and its subtree as new root-level rows.
    public static void fillRootNode(IFormView view, String entryKey, String itemKey, String nameKey, String descKey,
            TreeNode root) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<DynamicObject> list = new ArrayList<>(rows);
        appendNode(rows, list, list.size(), root, 0L, nameKey, fieldsOf(itemKey, descKey));
        replaceRows(model, rows, list);
        view.updateView(entryKey);
    }

    // Inserts every root of the tree (with its subtree) as children of that row, after its
    // existing descendants.
    public static void insertBudgetItemTree(IFormView view, String entryKey, String itemKey, String nameKey,
            String descKey, Tree tree, int parentRow) {
        IDataModel model = view.getModel();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        if (tree == null || parentRow < 0 || parentRow >= rows.size()) {
            return;
        }
        List<DynamicObject> list = new ArrayList<>(rows);
        long parentId = idOf(list.get(parentRow));
        int position = subtreeEnd(list, parentRow) + 1;
        for (TreeNode root : tree.getAllRootNode()) {
            position = appendNode(rows, list, position, root, parentId, nameKey, fieldsOf(itemKey, descKey));
        }
        replaceRows(model, rows, list);
        view.updateView(entryKey);
    }

    // ---------------------------------------------------------------- Excel

    // Opens the upload dialog; the URL of the uploaded workbook comes back to the plugin's
    // closedCallBack under callbackId.
    public static void importExcel(AbstractFormPlugin plugin, String templateSheetName, String[] header,
            String callbackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("sheetName", templateSheetName);
        parameter.setCustomParam("header", header == null ? new ArrayList<String>() : Arrays.asList(header));
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }

    // Titles of the first row of the workbook's first sheet.
    public static List<String> getHeadByExcel(String url) {
        List<List<String>> rows = readRows(url);
        return rows.isEmpty() ? new ArrayList<>() : rows.get(0);
    }

    // Whether the workbook's titles are the expected ones, in order (empty trailing cells ignored).
    public static boolean checkTitle(List<String> titles, String[] header) {
        if (titles == null || header == null) {
            return false;
        }
        List<String> actual = new ArrayList<>(titles);
        while (!actual.isEmpty() && actual.get(actual.size() - 1).trim().isEmpty()) {
            actual.remove(actual.size() - 1);
        }
        if (actual.size() != header.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (!header[i].trim().equals(actual.get(i).trim())) {
                return false;
            }
        }
        return true;
    }

    // Reads the rows after the title row into a tree: name, parent name, amount(s), standard
    // budget item (number or name) and remark. Shows a tip and gives null when a row is wrong.
    public static Tree buildTreeFromExcel(String url, IFormView view, String kind) {
        List<String> roles = columnRoles(kind);
        List<List<String>> rows = readRows(url);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parentNames = new HashMap<>();
        Map<String, Integer> lineOf = new HashMap<>();
        for (int r = 1; r < rows.size(); r++) {
            List<String> cells = rows.get(r);
            if (cells.stream().allMatch(c -> c.trim().isEmpty())) {
                continue;
            }
            int line = r + 1;
            String name = cell(cells, roles.indexOf(NAME));
            if (name.isEmpty()) {
                view.showTipNotification(String.format("第%d行的预算项名称为空。", line));
                return null;
            }
            if (nodes.containsKey(name)) {
                view.showTipNotification(String.format("第%d行的预算项名称“%s”重复。", line, name));
                return null;
            }
            TreeNode node = new TreeNode(name);
            for (String role : Arrays.asList(AMOUNT, SUM)) {
                if (roles.contains(role)) {
                    String value = cell(cells, roles.indexOf(role));
                    try {
                        node.setValue(role, value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.replace(",", "")));
                    } catch (NumberFormatException e) {
                        view.showTipNotification(String.format("第%d行的金额“%s”不是数字。", line, value));
                        return null;
                    }
                }
            }
            String itemText = cell(cells, roles.indexOf(ITEM));
            if (!itemText.isEmpty()) {
                DynamicObject item = findBudgetItem(itemText);
                if (item == null) {
                    view.showTipNotification(String.format("第%d行的标准预算项“%s”不存在。", line, itemText));
                    return null;
                }
                node.setValue(ITEM, item);
            }
            node.setValue(DESC, cell(cells, roles.indexOf(DESC)));
            nodes.put(name, node);
            parentNames.put(name, cell(cells, roles.indexOf(PARENT)));
            lineOf.put(name, line);
        }
        Tree tree = new Tree();
        for (TreeNode node : nodes.values()) {
            String parentName = parentNames.get(node.getName());
            if (parentName.isEmpty()) {
                tree.addRootNode(node);
                continue;
            }
            TreeNode parent = nodes.get(parentName);
            if (parent == null) {
                view.showTipNotification(String.format("第%d行的上级名称“%s”不存在。", lineOf.get(node.getName()),
                        parentName));
                return null;
            }
            for (String p = parentName; !p.isEmpty(); p = parentNames.get(p)) {
                if (p.equals(node.getName())) {
                    view.showTipNotification(String.format("第%d行的上级名称“%s”形成循环。", lineOf.get(node.getName()),
                            parentName));
                    return null;
                }
            }
            parent.addChild(node);
        }
        return tree;
    }

    // Replaces the entry with the rows of the tree; kind as given to buildTreeFromExcel.
    public static void fillEntryData(IFormView view, String entryKey, String nameKey, Tree tree, String kind) {
        IDataModel model = view.getModel();
        model.deleteEntryData(entryKey);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<DynamicObject> list = new ArrayList<>();
        if (tree != null) {
            for (TreeNode root : tree.getAllRootNode()) {
                appendNode(rows, list, list.size(), root, 0L, nameKey, kindFields(kind));
            }
        }
        replaceRows(model, rows, list);
        view.updateView(entryKey);
    }

    // Exports the budget bill's entry: name, parent name, then the other column keys; amounts at
    // the currency's precision. A template export holds the title row only.
    public static void exportExcel(BudgetExportParam param, String sheetName, String[] columnKeys, String[] header) {
        IFormView view = param.getView();
        List<String> keys = new ArrayList<>();
        keys.add(columnKeys[0]);
        keys.add(null);
        keys.addAll(Arrays.asList(columnKeys).subList(1, columnKeys.length));
        DynamicObject currency = param.getCurrency();
        Integer scale = currency == null ? null : currency.getInt("amtprecision");
        List<DynamicObject> rows = param.isTemplate() ? new ArrayList<>()
                : new ArrayList<>(view.getModel().getEntryEntity(param.getEntryKey()));
        download(view, sheetName, header, rows, keys, scale);
    }

    // Exports an approval budget entry: name, parent name, project total (when the title has that
    // column), amount, standard budget item, remark. A template export holds the title row only.
    public static void exportExcel(IFormView view, String entryKey, String sheetName, String nameKey,
            String amountKey, String itemKey, String descKey, String[] header, boolean isTemplate, boolean flag) {
        List<String> keys = new ArrayList<>();
        keys.add(nameKey);
        keys.add(null);
        Map<String, String> kindFields = KIND_FIELDS.get(entryKey);
        if (kindFields != null && kindFields.get(SUM) != null && header.length == 6) {
            keys.add(kindFields.get(SUM));
        }
        keys.add(amountKey);
        keys.add(itemKey);
        keys.add(descKey);
        List<DynamicObject> rows = isTemplate ? new ArrayList<>()
                : new ArrayList<>(view.getModel().getEntryEntity(entryKey));
        download(view, sheetName, header, rows, keys, null);
    }

    // ---------------------------------------------------------------- internals

    private static Map<String, String> fields(String amount, String sum, String item, String desc) {
        Map<String, String> map = new HashMap<>();
        map.put(AMOUNT, amount);
        map.put(SUM, sum);
        map.put(ITEM, item);
        map.put(DESC, desc);
        return map;
    }

    private static Map<String, String> fieldsOf(String itemKey, String descKey) {
        return fields(null, null, itemKey, descKey);
    }

    private static Map<String, String> kindFields(String kind) {
        Map<String, String> map = KIND_FIELDS.get(kind);
        if (map == null) {
            throw new KDBizException("Unknown budget entry kind: " + kind);
        }
        return map;
    }

    private static List<String> columnRoles(String kind) {
        if (kindFields(kind).get(SUM) != null) {
            return Arrays.asList(NAME, PARENT, SUM, AMOUNT, ITEM, DESC);
        }
        return Arrays.asList(NAME, PARENT, AMOUNT, ITEM, DESC);
    }

    // Adds the node and its subtree as rows from position on; returns the position after them.
    private static int appendNode(DynamicObjectCollection rows, List<DynamicObject> list, int position, TreeNode node,
            long parentId, String nameKey, Map<String, String> fieldKeys) {
        DynamicObject row = newRow(rows, parentId);
        row.set(nameKey, node.getName());
        for (String role : Arrays.asList(AMOUNT, SUM, ITEM, DESC)) {
            String key = fieldKeys.get(role);
            if (key != null && node.getValue(role) != null) {
                setIfPresent(row, key, node.getValue(role));
            }
        }
        list.add(position++, row);
        for (TreeNode child : node.getChildren()) {
            position = appendNode(rows, list, position, child, idOf(row), nameKey, fieldKeys);
        }
        return position;
    }

    private static DynamicObject findBudgetItem(String text) {
        DynamicObject[] items = BusinessDataServiceHelper.load(BUDGET_ITEM, "id,number,name",
                new QFilter[]{new QFilter("number", "=", text)});
        if (items.length == 0) {
            items = BusinessDataServiceHelper.load(BUDGET_ITEM, "id,number,name",
                    new QFilter[]{new QFilter("name", "=", text)});
        }
        return items.length == 0 ? null : BusinessDataServiceHelper.loadSingle(items[0].getPkValue(), BUDGET_ITEM);
    }

    // Amounts of parents = sum of their children, deepest first.
    private static void sumUp(DynamicObjectCollection rows, String amountKey) {
        List<DynamicObject> list = new ArrayList<>(rows);
        Map<Long, List<DynamicObject>> children = childrenById(list);
        for (int i = list.size() - 1; i >= 0; i--) {
            DynamicObject row = list.get(i);
            List<DynamicObject> kids = children.get(idOf(row));
            if (kids != null && !kids.isEmpty()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject kid : kids) {
                    sum = sum.add(amountOf(kid, amountKey));
                }
                row.set(amountKey, sum);
            }
        }
    }

    // After a level change: the rows' amounts are summed again, cells locked/unlocked, the header
    // total written and the moved row selected.
    private static void afterMove(IFormView view, String entryKey, String amountKey, String totalKey, int newIndex) {
        Map<String, String> kindFields = KIND_FIELDS.get(entryKey);
        String sumKey = kindFields == null ? null : kindFields.get(SUM);
        if (sumKey != null) {
            BigDecimal sumTotal = setAmountColumnValue(view, entryKey, sumKey);
            setAmountColumnEnable(entryKey, sumKey, view);
            setTotalAmount(sumTotal, view, kindFields.get(SUM_TOTAL));
        }
        BigDecimal total = setAmountColumnValue(view, entryKey, amountKey);
        setAmountColumnEnable(entryKey, amountKey, view);
        setTotalAmount(total, view, totalKey);
        select(view, entryKey, newIndex);
    }

    // A former parent left without children drops the sums it held.
    private static void clearAmounts(DynamicObject row, String entryKey, String amountKey) {
        row.set(amountKey, BigDecimal.ZERO);
        Map<String, String> kindFields = KIND_FIELDS.get(entryKey);
        if (kindFields != null && kindFields.get(SUM) != null) {
            setIfPresent(row, kindFields.get(SUM), BigDecimal.ZERO);
        }
    }

    private static void download(IFormView view, String sheetName, String[] header, List<DynamicObject> rows,
            List<String> keys, Integer scale) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : rows) {
            byId.put(idOf(row), row);
        }
        String nameKey = keys.get(0);
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row title = sheet.createRow(0);
            for (int i = 0; i < header.length; i++) {
                title.createCell(i).setCellValue(header[i]);
            }
            int r = 1;
            for (DynamicObject row : rows) {
                Row line = sheet.createRow(r++);
                for (int c = 0; c < keys.size(); c++) {
                    String key = keys.get(c);
                    Cell cell = line.createCell(c);
                    if (key == null) {
                        DynamicObject parent = byId.get(pidOf(row));
                        cell.setCellValue(parent == null ? "" : text(parent.get(nameKey)));
                        continue;
                    }
                    Object value = row.get(key);
                    if (value instanceof BigDecimal) {
                        BigDecimal amount = (BigDecimal) value;
                        if (scale != null) {
                            amount = amount.setScale(scale, RoundingMode.HALF_UP);
                        }
                        cell.setCellValue(amount.doubleValue());
                    } else if (value instanceof DynamicObject) {
                        cell.setCellValue(((DynamicObject) value).getString("number"));
                    } else {
                        cell.setCellValue(text(value));
                    }
                }
            }
            File dir = Files.createTempDirectory("pmbs-budget").toFile();
            dir.deleteOnExit();
            File file = new File(dir, sheetName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".xlsx");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            view.download(file.toURI().toString());
        } catch (IOException e) {
            throw new KDBizException("Excel export failed: " + e.getMessage());
        }
    }

    // All rows of the workbook's first sheet as cell texts (numbers in plain notation).
    private static List<List<String>> readRows(String url) {
        List<List<String>> result = new ArrayList<>();
        try (InputStream in = open(url); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                if (row != null) {
                    for (int c = 0; c < Math.max(row.getLastCellNum(), 0); c++) {
                        Cell cell = row.getCell(c);
                        if (cell == null) {
                            cells.add("");
                        } else if (cell.getCellType() == CellType.NUMERIC) {
                            cells.add(BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString());
                        } else {
                            cells.add(formatter.formatCellValue(cell).trim());
                        }
                    }
                }
                result.add(cells);
            }
        } catch (IOException e) {
            throw new KDBizException("Excel import failed: " + e.getMessage());
        }
        return result;
    }

    private static InputStream open(String url) throws IOException {
        if (url.startsWith("file:") || url.contains("://")) {
            return new URL(url).openStream();
        }
        return new FileInputStream(url);
    }

    private static String cell(List<String> cells, int index) {
        return index < 0 || index >= cells.size() ? "" : cells.get(index).trim();
    }

    private static DynamicObject newRow(DynamicObjectCollection rows, long parentId) {
        DynamicObjectType type = rows.getDynamicObjectType();
        DynamicObject row = new DynamicObject(type);
        row.set("id", ORM.create().genLongId(type));
        row.set("pid", parentId);
        return row;
    }

    // Copies the plain values of a row of the same entry (not its id, parent link, order or sub-entries).
    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || "pid".equals(name) || "seq".equals(name)
                    || property instanceof DynamicCollectionProperty || !target.containsProperty(name)) {
                continue;
            }
            target.set(name, source.get(name));
        }
    }

    private static void setIfPresent(DynamicObject row, String key, Object value) {
        if (key != null && row.containsProperty(key)) {
            row.set(key, value);
        }
    }

    // Puts the rows into the entry in that order, numbers them and refreshes the model's cache.
    private static void replaceRows(IDataModel model, DynamicObjectCollection rows, List<DynamicObject> ordered) {
        rows.clear();
        for (int i = 0; i < ordered.size(); i++) {
            DynamicObject row = ordered.get(i);
            if (row.containsProperty("seq")) {
                row.set("seq", i + 1);
            }
            rows.add(row);
        }
        model.updateEntryCache(rows);
    }

    private static void select(IFormView view, String entryKey, int index) {
        Object control = view.getControl(entryKey);
        if (control instanceof EntryGrid && index >= 0) {
            ((EntryGrid) control).selectRows(new int[]{index}, index);
        }
    }

    private static int[] selectedRows(IFormView view, String entryKey) {
        Object control = view.getControl(entryKey);
        int[] selected = control instanceof EntryGrid ? ((EntryGrid) control).getSelectRows() : null;
        return selected == null ? new int[0] : selected;
    }

    // The first selected row, else the entry's current row.
    private static int firstSelectedRow(IFormView view, String entryKey) {
        int[] selected = selectedRows(view, entryKey);
        return selected.length > 0 ? selected[0] : view.getModel().getEntryCurrentRowIndex(entryKey);
    }

    // Index of the last row of the subtree that starts at index.
    private static int subtreeEnd(List<DynamicObject> list, int index) {
        Set<Long> inside = new HashSet<>();
        inside.add(idOf(list.get(index)));
        int end = index;
        for (int i = index + 1; i < list.size(); i++) {
            DynamicObject row = list.get(i);
            if (!inside.contains(pidOf(row))) {
                break;
            }
            inside.add(idOf(row));
            end = i;
        }
        return end;
    }

    private static Map<Long, List<DynamicObject>> childrenById(List<DynamicObject> list) {
        Map<Long, List<DynamicObject>> children = new HashMap<>();
        for (DynamicObject row : list) {
            long pid = pidOf(row);
            if (pid != 0L) {
                children.computeIfAbsent(pid, k -> new ArrayList<>()).add(row);
            }
        }
        return children;
    }

    // Ids of the rows that have at least one child in the entry.
    private static Set<Long> parentIds(DynamicObjectCollection rows) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            ids.add(idOf(row));
        }
        Set<Long> parents = new HashSet<>();
        for (DynamicObject row : rows) {
            long pid = pidOf(row);
            if (pid != 0L && ids.contains(pid)) {
                parents.add(pid);
            }
        }
        return parents;
    }

    private static int indexById(List<DynamicObject> list, long id) {
        if (id == 0L) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (idOf(list.get(i)) == id) {
                return i;
            }
        }
        return -1;
    }

    private static DynamicObject findById(DynamicObjectCollection rows, Long id) {
        int index = id == null ? -1 : indexById(new ArrayList<>(rows), id);
        return index < 0 ? null : rows.get(index);
    }

    private static long idOf(DynamicObject row) {
        Long id = toLong(row.getPkValue());
        return id == null ? 0L : id;
    }

    private static long pidOf(DynamicObject row) {
        return row.containsProperty("pid") ? row.getLong("pid") : 0L;
    }

    private static BigDecimal amountOf(DynamicObject row, String amountKey) {
        BigDecimal amount = row.getBigDecimal(amountKey);
        return amount == null ? BigDecimal.ZERO : amount;
    }

    private static Long toLong(Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }
}

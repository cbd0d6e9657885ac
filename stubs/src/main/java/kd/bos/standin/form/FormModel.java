// Stand-in host internal: the data model of an opened form, over its DynamicObject; value changes reach the form's plug-ins.
package kd.bos.standin.form;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class FormModel implements IDataModel, IEntryOperate {
    private MainEntityType type;
    private DynamicObject data;
    private FormView view;
    private int initDepth;
    private boolean dataChanged;
    /** entry key -> key of the entry that holds it (null: the head) */
    private final Map<String, String> entryParents = new HashMap<>();
    /** entry key -> its property */
    private final Map<String, EntryProp> entryProps = new HashMap<>();
    /** entry key -> current row */
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(MainEntityType type) {
        setType(type);
    }

    /** Host side: the entity type (a plug-in may have replaced it in getEntityType). */
    public void setType(MainEntityType type) {
        this.type = type;
        entryParents.clear();
        entryProps.clear();
        collectEntries(type, null);
    }

    private void collectEntries(DynamicObjectType t, String parent) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                entryParents.put(p.getName(), parent);
                entryProps.put(p.getName(), (EntryProp) p);
                collectEntries(((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName());
            }
        }
    }

    void setView(FormView view) {
        this.view = view;
    }

    /** Host side: the form's data entity. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    /** Host side: a new data entity of the form's type. */
    public DynamicObject newDataEntity() {
        return new DynamicObject(type);
    }

    public boolean isTreeEntry(String entryKey) {
        EntryProp p = entryProps.get(entryKey);
        return p != null && p.isTree();
    }

    public boolean isEntry(String key) {
        return entryProps.containsKey(key);
    }

    /** The entry that holds a field (null: the head). */
    public String entryOf(String fieldKey) {
        if (type.getProperty(fieldKey) != null) {
            return null;
        }
        for (Map.Entry<String, EntryProp> e : entryProps.entrySet()) {
            if (e.getValue().getDynamicCollectionItemPropertyType().getProperty(fieldKey) != null) {
                return e.getKey();
            }
        }
        throw new IllegalArgumentException("Form " + type.getName() + " has no field " + fieldKey);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    private DynamicObject rowOf(String fieldKey, int rowIndex) {
        String entry = entryOf(fieldKey);
        if (entry == null) {
            return data;
        }
        return getEntryRowEntity(entry, rowIndex);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject row = getEntryRowEntity(entry, getEntryCurrentRowIndex(entry));
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = rowOf(key, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        DynamicObject row = entry == null ? data : getEntryRowEntity(entry, rowIndex);
        if (row == null) {
            throw new IndexOutOfBoundsException("Entry " + entry + " has no row " + rowIndex);
        }
        if (value instanceof Enum) {
            value = value.toString();
        }
        IDataEntityProperty property = row.getDynamicObjectType().getProperty(key);
        if (property instanceof MulBasedataProp) {
            value = mulBasedataRows(row, (MulBasedataProp) property, value);
        }
        Object old = row.get(key);
        if (!(property instanceof MulBasedataProp) && same(old, value)) {
            return;
        }
        int eventRow = entry == null ? 0 : rowIndex;
        boolean fire = initDepth == 0 && view != null;
        if (fire) {
            ChangeData before = new ChangeData(eventRow, row, old, value);
            view.fireBeforePropertyChanged(new PropertyChangedArgs(this, property, new ChangeData[]{before}));
        }
        row.set(key, value);
        dataChanged = true;
        if (fire) {
            ChangeData change = new ChangeData(eventRow, row, old, row.get(key));
            view.firePropertyChanged(new PropertyChangedArgs(this, property, new ChangeData[]{change}));
        }
    }

    /** Multi-basedata values given as ids or basedata objects become its rows ("fbasedataid"). */
    private static Object mulBasedataRows(DynamicObject row, MulBasedataProp property, Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return value;
        }
        Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        DynamicObjectType itemType = property.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, row);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == itemType) {
                rows.add((DynamicObject) item);
            } else {
                DynamicObject r = new DynamicObject(itemType);
                r.set("fbasedataid", item);
                rows.add(r);
            }
        }
        return rows;
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object old, Object value) {
        Object a = idOf(old);
        Object b = idOf(value);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString())) == 0;
        }
        return a.equals(b);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /**
     * Does nothing in this stub. In the platform this call writes the model's data to the page
     * cache so that the data is kept between requests.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (!entryProps.containsKey(entryKey)) {
            throw new IllegalArgumentException("Form " + type.getName() + " has no entry " + entryKey);
        }
        String parent = entryParents.get(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            return new DynamicObjectCollection(entryProps.get(entryKey).getDynamicCollectionItemPropertyType(), null);
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        if (row != null && row >= 0 && row < size) {
            return row;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        renumber(rows);
        int index = rows.size() - 1;
        currentRows.put(entryKey, index);
        dataChanged = true;
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        rows.add(index, new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        currentRows.put(entryKey, index);
        dataChanged = true;
        return index;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** Moves rows up one place; in a tree entry a row moves with its children above its previous sibling. */
    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i : sorted) {
            if (i <= 0 || i >= rows.size()) {
                continue;
            }
            if (isTreeEntry(entryKey)) {
                int sibling = i - 1;
                while (sibling >= 0 && rows.get(sibling).getLong("pid") != rows.get(i).getLong("pid")) {
                    sibling--;
                }
                if (sibling >= 0) {
                    moveBlock(rows, i, blockEnd(rows, i), sibling);
                }
            } else {
                rows.add(i - 1, rows.remove(i));
            }
        }
        renumber(rows);
        dataChanged = true;
    }

    /** Moves rows down one place; in a tree entry a row moves with its children below its next sibling. */
    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int k = sorted.length - 1; k >= 0; k--) {
            int i = sorted[k];
            if (i < 0 || i >= rows.size() - 1) {
                continue;
            }
            if (isTreeEntry(entryKey)) {
                int next = blockEnd(rows, i);
                if (next < rows.size() && rows.get(next).getLong("pid") == rows.get(i).getLong("pid")) {
                    moveBlock(rows, next, blockEnd(rows, next), i);
                }
            } else {
                rows.add(i + 1, rows.remove(i));
            }
        }
        renumber(rows);
        dataChanged = true;
    }

    /** The index after a tree row and the descendants that follow it. */
    private static int blockEnd(DynamicObjectCollection rows, int i) {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        ids.add(rows.get(i).getLong("id"));
        ids.remove(0L);
        int j = i + 1;
        while (j < rows.size() && ids.contains(rows.get(j).getLong("pid"))) {
            ids.add(rows.get(j).getLong("id"));
            j++;
        }
        return j;
    }

    /** Moves rows [from, to) to start at index at (at < from). */
    private static void moveBlock(DynamicObjectCollection rows, int from, int to, int at) {
        java.util.List<DynamicObject> block = new java.util.ArrayList<>(rows.subList(from, to));
        for (int n = to - 1; n >= from; n--) {
            rows.remove(n);
        }
        for (int n = 0; n < block.size(); n++) {
            rows.add(at + n, block.get(n));
        }
    }

    /** The rows given replace the rows of the entry they belong to (unless they are that entry's own collection); not an edit. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        String entryKey = entryOfRows(rows);
        if (entryKey == null) {
            return;
        }
        DynamicObjectCollection current = getEntryEntity(entryKey);
        if (current != rows) {
            java.util.List<DynamicObject> copy = new java.util.ArrayList<>(rows);
            current.clear();
            current.addAll(copy);
        }
    }

    private String entryOfRows(DynamicObjectCollection rows) {
        // a collection made with no type (new DynamicObjectCollection()) is known by its rows' type
        DynamicObjectType rowsType = rows.getDynamicObjectType() == null && !rows.isEmpty()
                ? rows.get(0).getDynamicObjectType() : rows.getDynamicObjectType();
        for (Map.Entry<String, EntryProp> e : entryProps.entrySet()) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) e.getValue()).getDynamicCollectionItemPropertyType();
            if (rowsType == itemType
                    || rowsType != null && itemType.getName() != null
                    && itemType.getName().equals(rowsType.getName())) {
                return e.getKey();
            }
        }
        for (String entryKey : entryProps.keySet()) {
            if (getEntryEntity(entryKey) == rows) {
                return entryKey;
            }
        }
        return null;
    }
}

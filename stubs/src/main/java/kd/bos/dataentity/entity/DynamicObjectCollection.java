// Stand-in for the host's collection of dynamic objects (entry rows, query results), typed by its row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public int getRowCount() {
        return size();
    }

    /** Appends a new row of the collection's type; its seq is its position (1-based) when the type has one. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (row.containsProperty("seq")) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}

// Stand-in for the host's dynamic data entity: values by property name, typed by a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            ((DynamicProperty) p).initValue(this);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            // a dotted name reads through the referenced object ("project.name")
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return property(name).getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    /** The stored value without reference resolution (used by the properties). */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    /** Stores a value without conversion (used by the properties). */
    public void putRawValue(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v instanceof String ? (String) v : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** A stored row: its id; a row not saved yet: none, so it equals only itself. */
    private Object storedPk() {
        Object pk = getPkValue();
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk) ? null : pk;
    }

    /** Two objects are the same data when they are rows of one entity with one id (as the plug-ins compare users, items, orgs). */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || storedPk() == null) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        return type.getName().equals(that.type.getName()) && storedPk().toString().equals(String.valueOf(that.storedPk()));
    }

    @Override
    public int hashCode() {
        Object pk = storedPk();
        return pk == null ? System.identityHashCode(this) : type.getName().hashCode() * 31 + pk.toString().hashCode();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

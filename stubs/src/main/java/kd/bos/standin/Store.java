// Stand-in host internal: the in-memory store of saved rows, keyed by stored entity; loads return copies, saves write copies.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1000000L);

    public static synchronized void reset() {
        TABLES.clear();
    }

    /** A snapshot of every table for an operation's rollback; stored objects are replaced, never changed, so maps are copied. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : TABLES.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    /** Puts back a snapshot taken by snapshot(): the rollback of an operation's transaction. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || "0".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L;
    }

    /** An id in the form the id property holds (Long for long ids, else String). */
    public static Object normalizeId(DynamicSimpleProperty idProp, Object value) {
        if (value == null) {
            return null;
        }
        if (idProp != null && idProp.getPropertyType() == Long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return value.toString();
            }
        }
        return value.toString();
    }

    static MainEntityType mainType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    private static Object key(DynamicObjectType type, Object id) {
        IDataEntityProperty pk = type.getPrimaryKey();
        return normalizeId(pk instanceof DynamicSimpleProperty ? (DynamicSimpleProperty) pk : null, id);
    }

    private static synchronized Map<Object, DynamicObject> table(String storedEntity) {
        return TABLES.computeIfAbsent(storedEntity, k -> new LinkedHashMap<>());
    }

    /** The stored rows of an entity (the store's own objects: callers must not change them). */
    static synchronized List<DynamicObject> rawRows(String entity) {
        return new ArrayList<>(table(mainType(entity).getStoredEntity()).values());
    }

    /** The stored row (the store's own object), or null. */
    static synchronized DynamicObject raw(String entity, Object id) {
        MainEntityType t = mainType(entity);
        return table(t.getStoredEntity()).get(key(t, id));
    }

    /** A copy of the stored row typed as the given entity, or null when there is none. */
    public static synchronized DynamicObject load(String entity, Object id) {
        if (isEmptyId(id)) {
            return null;
        }
        DynamicObject raw = raw(entity, id);
        return raw == null ? null : loaded(raw, mainType(entity));
    }

    static DynamicObject loaded(DynamicObject raw, DynamicObjectType type) {
        DynamicObject obj = copy(raw, type, false, false);
        markLoaded(obj);
        return obj;
    }

    private static void markLoaded(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) obj.getRawValue(p.getName())) {
                    markLoaded(row);
                }
            }
        }
    }

    /** The referenced row for a basedata value: a copy of the stored row, or null. */
    public static DynamicObject loadReference(DynamicObjectType refType, Object id) {
        return load(refType.getName(), id);
    }

    /** Saves a copy of the object (ids given to the object and its rows where they are 0); the object is then "from database". */
    public static synchronized void save(DynamicObject obj) {
        MainEntityType t = obj.getDynamicObjectType() instanceof MainEntityType
            ? (MainEntityType) obj.getDynamicObjectType() : mainType(obj.getDynamicObjectType().getName());
        assignIds(obj);
        DynamicObject copy = copy(obj, obj.getDynamicObjectType(), false, true);
        table(t.getStoredEntity()).put(key(t, obj.getPkValue()), copy);
        markLoaded(obj);
    }

    /** Gives the object and its rows ids where they are 0 (and rows their seq). */
    public static void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        IDataEntityProperty pk = type.getPrimaryKey();
        if (pk != null && isEmptyId(pk.getValue(obj)) && ((DynamicSimpleProperty) pk).getPropertyType() == Long.class) {
            pk.setValue(obj, nextId());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.getRawValue(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (p instanceof EntryProp && row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        MainEntityType t = mainType(entity);
        return table(t.getStoredEntity()).remove(key(t, id)) != null;
    }

    /**
     * A deep copy of an object into a type (properties matched by name). Referenced basedata objects are kept as they
     * are, or (detach, when saving) dropped so that only their ids remain, and fields marked dbIgnore are left out. clearPk leaves the ids of the copy and its rows at 0.
     */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType target, boolean clearPk, boolean detach) {
        DynamicObject dst = new DynamicObject(target);
        DynamicObjectType st = src.getDynamicObjectType();
        for (IDataEntityProperty p : target.getProperties()) {
            String name = p.getName();
            IDataEntityProperty sp = st.getProperty(name);
            if (sp == null || p instanceof DynamicRefIdProperty || clearPk && p == target.getPrimaryKey()
                || detach && p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore()) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) dst.getRawValue(name);
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                Object v = src.getRawValue(name);
                if (v instanceof Collection) {
                    for (Object row : (Collection<?>) v) {
                        rows.add(copy((DynamicObject) row, itemType, clearPk, detach));
                    }
                }
            } else if (p instanceof DynamicComplexProperty) {
                DynamicComplexProperty cp = (DynamicComplexProperty) p;
                Object ref = src.getRawValue(name);
                if (cp.getRefIdProp() == null) {
                    dst.putRawValue(name, ref);
                } else {
                    Object id = sp instanceof DynamicComplexProperty ? ((DynamicComplexProperty) sp).getRefId(src) : null;
                    dst.putRawValue(cp.getRefIdProp().getName(), id == null ? cp.getRefIdProp().getDefaultValue() : id);
                    dst.putRawValue(name, detach ? null : ref);
                }
            } else {
                Object v = src.getRawValue(name);
                if (v instanceof ILocaleString) {
                    OrmLocaleValue l = new OrmLocaleValue();
                    l.putAll((ILocaleString) v);
                    v = l;
                }
                dst.putRawValue(name, v);
            }
        }
        return dst;
    }

    public static DynamicObject copy(DynamicObject src, DynamicObjectType target, boolean clearPk) {
        return copy(src, target, clearPk, false);
    }
}

// Stand-in for the host's business-data loader: full objects (copies) from the in-memory store, filtered by QFilters.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub, so every row comes back with all of its
     * properties. The host's loader fills only the selected ones, so code that reads an unselected
     * property works here but fails on the host.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = Query.find(entityName, filters, orderBy);
        int n = top >= 0 ? Math.min(top, rows.size()) : rows.size();
        DynamicObject[] result = new DynamicObject[n];
        for (int i = 0; i < n; i++) {
            result[i] = Store.load(entityName, rows.get(i).getPkValue());
        }
        return result;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> Store.load(type.getName(), pk)).filter(o -> o != null)
            .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

}

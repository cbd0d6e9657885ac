// Stand-in for the host's query service: flat rows keyed by the selected names, answered from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return !Store.isEmptyId(pk) && Store.load(entityName, pk) != null;
    }

}

// Stand-in for the host's query service: flat rows keyed by the selected names, answered from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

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

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
        int top) {
        return Query.query(entityName, selectFields, filters, orderBy, top);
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

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Query.find(entityName, filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.getPkValue());
        }
        return ids;
    }

}

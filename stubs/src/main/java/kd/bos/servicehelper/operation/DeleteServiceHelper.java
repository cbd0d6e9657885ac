// Stand-in for the host's direct delete service: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Query.find(entityName, filters, null)) {
            if (Store.delete(entityName, row.getPkValue())) {
                n++;
            }
        }
        return n;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }

    public static void delete(String entityName, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk);
        }
    }
}

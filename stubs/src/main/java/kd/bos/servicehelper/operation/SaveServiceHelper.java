// Stand-in for the host's direct save service (no operation plug-ins): writes copies into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Store.save((DynamicObject) obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(dataEntity);
    }
}

// Stand-in for the host's deep clone of data entities (optionally clearing primary keys).
package kd.bos.dataentity.entity;

import kd.bos.standin.Store;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        return Store.copy(obj, obj.getDynamicObjectType(), clearPrimaryKeyValue);
    }


}

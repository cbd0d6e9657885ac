// Stand-in for the host's collection property (entry rows, multi-basedata rows) of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public void initValue(DynamicObject obj) {
        obj.putRawValue(getName(), new DynamicObjectCollection(itemType, obj));
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, obj);
        if (value != null) {
            rows.addAll((java.util.Collection<DynamicObject>) value);
        }
        obj.putRawValue(getName(), rows);
    }
}

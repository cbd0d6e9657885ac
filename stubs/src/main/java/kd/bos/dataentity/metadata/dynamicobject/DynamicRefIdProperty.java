// Stand-in for the host's "<field>_id" property beside a reference property: reading gives the referenced id, writing re-points the reference.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class DynamicRefIdProperty extends DynamicSimpleProperty {
    private final DynamicComplexProperty refProp;

    public DynamicRefIdProperty(String name, Class<?> type, Object defaultValue, DynamicComplexProperty refProp) {
        super(name, type, defaultValue);
        this.refProp = refProp;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return refProp.getRefId((DynamicObject) dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        refProp.setValue(dataEntity, Store.isEmptyId(value) ? null : value);
    }
}

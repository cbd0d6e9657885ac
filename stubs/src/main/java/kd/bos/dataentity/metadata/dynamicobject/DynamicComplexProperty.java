// Stand-in for the host's complex (reference) property: holds a DynamicObject; with a ref-id property it refers to a stored row by id.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;
    private DynamicSimpleProperty refIdProp;

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    @Override
    public void initValue(DynamicObject obj) {
        obj.putRawValue(getName(), null);
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object value = obj.getRawValue(getName());
        if (value == null && refIdProp != null) {
            Object id = obj.getRawValue(refIdProp.getName());
            if (!Store.isEmptyId(id)) {
                value = Store.loadReference(getDynamicComplexPropertyType(), id);
                obj.putRawValue(getName(), value);
            }
        }
        return value;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (refIdProp == null) {
            obj.putRawValue(getName(), value);
        } else if (value == null || value instanceof DynamicObject) {
            obj.putRawValue(getName(), value);
            obj.putRawValue(refIdProp.getName(), value == null ? refIdProp.getDefaultValue() : ((DynamicObject) value).getPkValue());
        } else {
            obj.putRawValue(getName(), null);
            obj.putRawValue(refIdProp.getName(), Store.normalizeId(refIdProp, value));
        }
    }

    /** The id of the referenced row, whether it is held as an object or as an id only. */
    public Object getRefId(DynamicObject obj) {
        Object value = obj.getRawValue(getName());
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return refIdProp == null ? null : obj.getRawValue(refIdProp.getName());
    }
}

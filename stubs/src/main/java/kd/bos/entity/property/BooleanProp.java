// Stand-in for the host's check-box field property (default false).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(Boolean.FALSE);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (value != null && !(value instanceof Boolean)) {
            value = "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        ((DynamicObject) dataEntity).putRawValue(getName(), value);
    }
}

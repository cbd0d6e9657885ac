// Stand-in for the host's integer field property (default 0).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (value != null && !(value instanceof Integer)) {
            value = value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        ((DynamicObject) dataEntity).putRawValue(getName(), value);
    }
}

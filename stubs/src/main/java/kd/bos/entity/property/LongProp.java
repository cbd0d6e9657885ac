// Stand-in for the host's long field property (default 0; also the type of ids).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (value != null && !(value instanceof Long)) {
            value = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        ((DynamicObject) dataEntity).putRawValue(getName(), value);
    }
}

// Stand-in for the host's combo (drop-down) field property: a string value, default from the metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ComboProp extends FieldProp {
    public ComboProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).putRawValue(getName(), value == null || value instanceof String ? value : value.toString());
    }
}

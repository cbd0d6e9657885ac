// Stand-in for the host's text field property (default "", other values stored as their text).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).putRawValue(getName(), value == null || value instanceof String ? value : value.toString());
    }
}

// Stand-in for the host's decimal field property (default 0, numbers held as BigDecimal).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (value != null && !(value instanceof BigDecimal)) {
            value = "".equals(value) ? null : new BigDecimal(value.toString());
        }
        ((DynamicObject) dataEntity).putRawValue(getName(), value);
    }
}

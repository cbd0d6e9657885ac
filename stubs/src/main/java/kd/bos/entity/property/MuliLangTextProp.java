// Stand-in for the host's multi-language text field property: the value is an OrmLocaleValue; a plain string sets the current language.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
        setDefaultValue(null);
    }

    @Override
    public void initValue(DynamicObject obj) {
        obj.putRawValue(getName(), new OrmLocaleValue());
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof ILocaleString) {
            v.putAll((ILocaleString) value);
        } else if (value != null) {
            Object old = obj.getRawValue(getName());
            if (old instanceof ILocaleString) {
                v.putAll((ILocaleString) old);
            }
            v.setLocaleValue(value.toString());
        }
        obj.putRawValue(getName(), v);
    }
}

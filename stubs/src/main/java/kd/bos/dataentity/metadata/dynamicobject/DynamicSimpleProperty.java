// Stand-in for the host's simple (scalar) property of a dynamic entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty extends DynamicProperty {
    private Object defaultValue;
    private Class<?> propertyType = Object.class;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        setName(name);
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public void initValue(DynamicObject obj) {
        obj.putRawValue(getName(), getDefaultValue());
    }
}

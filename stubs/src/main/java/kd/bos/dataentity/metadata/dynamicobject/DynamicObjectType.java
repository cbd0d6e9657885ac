// Stand-in for the host's dynamic entity type: a name and an ordered set of properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private LocaleString displayName;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        if (property instanceof DynamicProperty && property.getParent() == null) {
            ((DynamicProperty) property).setParent(this);
        }
        properties.add(property);
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty property) {
        addProperty(property);
        if (property.getRefIdProp() != null && property.getRefIdProp().getName() != null) {
            String idName = property.getRefIdProp().getName();
            if (!(properties.get(idName) instanceof DynamicRefIdProperty)) {
                DynamicSimpleProperty ref = property.getRefIdProp();
                addProperty(new DynamicRefIdProperty(idName, ref.getPropertyType(), ref.getDefaultValue(), property));
            }
        }
        return property;
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty property) {
        addProperty(property);
        return property;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        copy.properties.addAll(properties);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the host's base property of a dynamic entity type; values live in the DynamicObject by name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    private LocaleString displayName;
    private String alias;
    private boolean dbIgnore;
    private IDataEntityType parent;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** Puts the property's initial value into a new object. */
    public abstract void initValue(DynamicObject obj);

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).getRawValue(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).putRawValue(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}

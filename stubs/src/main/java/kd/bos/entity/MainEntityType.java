// Stand-in for the host's main entity type of a form: the head type, with its entries reachable by findProperty.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private final String dbRouteKey = "pmas";
    private String storedEntity;
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
        storedEntity = name;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /** The key of the form's main org field (metadata "mainOrg"), or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The entity whose rows this form stores (itself unless several forms share one table). */
    public String getStoredEntity() {
        return storedEntity;
    }

    public void setStoredEntity(String storedEntity) {
        this.storedEntity = storedEntity;
    }

    /** A property of the head or of any entry / sub-entry, by key. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof kd.bos.entity.property.EntryProp) {
                p = find(((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

}

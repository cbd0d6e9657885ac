// Stand-in for the host's basedata field property: refers to a row of another entity by id ("<key>_id").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type, read from its metadata on first use. */
    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        DynamicObjectType t = super.getDynamicComplexPropertyType();
        if (t == null && baseEntityId != null) {
            t = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(t);
        }
        return t;
    }
}

// Stand-in for the host's multi-basedata field property: rows with "fbasedataid" referring to the basedata entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}

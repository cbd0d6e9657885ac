// Stand-in for the host's entity type (head or entry of a form), built from the metadata files.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }
}

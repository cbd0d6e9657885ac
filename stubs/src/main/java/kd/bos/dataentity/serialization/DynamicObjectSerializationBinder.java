// Stand-in for the host's binder telling the JSON serializer which entity type to read and write.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {
    private final DynamicObjectType type;
    private boolean onlyDbProperty = true;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }
}

// Stand-in for the host's design-time field metadata (a plain holder).
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field<T> extends AbstractMetadata {
    private boolean mustInput;
    private EntityMetadata entityMetadata;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}

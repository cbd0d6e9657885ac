// Stand-in for the host's event that lets plug-ins replace the entity type of a form before its data is made.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class GetEntityTypeEventArgs extends EventObject {
    private final IDataEntityType originalEntityType;
    private IDataEntityType newEntityType;

    public GetEntityTypeEventArgs(Object source, IDataEntityType originalEntityType) {
        super(source);
        this.originalEntityType = originalEntityType;
    }

    public IDataEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public IDataEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(IDataEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}

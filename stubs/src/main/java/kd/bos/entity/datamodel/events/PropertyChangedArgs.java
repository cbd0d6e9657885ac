// Stand-in for the host's event of a changed field value: the property and the changes.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(Object source, IDataEntityProperty property, ChangeData[] changeSet) {
        super(source);
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}

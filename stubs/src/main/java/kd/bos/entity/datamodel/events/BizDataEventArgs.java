// Stand-in for the host's event that lets plug-ins supply the data entity of a new form.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }
}

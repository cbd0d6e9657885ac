// Stand-in for the host's event fired with the rows a list export has read, before they are written out.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObject[] queryValues;

    public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }
}

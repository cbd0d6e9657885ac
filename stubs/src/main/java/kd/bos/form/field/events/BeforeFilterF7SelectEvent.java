// Stand-in for the host's cancellable event before a picker of a list filter field opens: field, ref entity, filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private String refEntityId;
    private String refPropKey;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public void setRefPropKey(String refPropKey) {
        this.refPropKey = refPropKey;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}

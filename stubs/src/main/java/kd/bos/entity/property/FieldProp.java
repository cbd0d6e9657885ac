// Stand-in for the host's field property (a simple property shown as a field, with must-input).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getDefValue() {
        return getDefaultValue();
    }
}

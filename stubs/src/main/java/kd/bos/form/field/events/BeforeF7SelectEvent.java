// Stand-in for the host's cancellable event before a basedata picker (F7) opens: the field, the row and the list parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

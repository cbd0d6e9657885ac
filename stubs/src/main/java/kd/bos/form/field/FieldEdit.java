// Stand-in for the host's editor of a field: field key, caption, must-input (recorded in its view).
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.standin.form.FormView;

public class FieldEdit extends Control {
    private String fieldKey;
    private LocaleString caption;

    public String getFieldKey() {
        return fieldKey == null ? getKey() : fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setMustInput(boolean mustInput) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).setMustInput(getKey(), mustInput);
        }
    }
}

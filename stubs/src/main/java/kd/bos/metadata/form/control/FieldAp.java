// Stand-in for the host's field appearance metadata: the field it shows and its layout flags.
package kd.bos.metadata.form.control;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

public class FieldAp extends ControlAp<FieldAp> {
    private Field<?> field;
    private boolean fireUpdEvt;
    private boolean fullLine;

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public boolean isFullLine() {
        return fullLine;
    }

    public void setFullLine(boolean fullLine) {
        this.fullLine = fullLine;
    }

    /** The runtime editor of the field: its kind follows the field's type; key, field key and caption from this item. */
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit;
        // DateTimeField is tested before DateField because it extends it, a TextAreaField gets a
        // TextEdit, and any other field, check boxes and null included, gets a plain FieldEdit.
        if (field instanceof DateTimeField) {
            edit = new DateTimeEdit();
        } else if (field instanceof DateField) {
            edit = new DateEdit();
        } else if (field instanceof DecimalField) {
            edit = new DecimalEdit();
        } else if (field instanceof TextField) {
            edit = new TextEdit();
        } else if (field instanceof BasedataField) {
            edit = new BasedataEdit();
        } else {
            edit = new FieldEdit();
        }
        edit.setKey(getKey());
        edit.setFieldKey(getKey());
        edit.setCaption(getName());
        return edit;
    }
}

// Stand-in for the host's text field editor: its button-click listeners are its click listeners.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}

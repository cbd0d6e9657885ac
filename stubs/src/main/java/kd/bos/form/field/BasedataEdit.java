// Stand-in for the host's basedata field editor: its picker (F7) and view-detail listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();
    private String displayProp = "name";

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        if (!viewDetailListeners.contains(listener)) {
            viewDetailListeners.add(listener);
        }
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** Host side: the picker is about to open; its listeners may filter or cancel it. */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(e);
        }
    }

    /** Host side: the detail of the picked value is about to be shown. */
    public void fireBeforeF7ViewDetail(BeforeF7ViewDetailEvent e) {
        for (BeforeF7ViewDetailListener listener : new ArrayList<>(viewDetailListeners)) {
            listener.beforeF7ViewDetail(e);
        }
    }
}

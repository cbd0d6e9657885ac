// Stand-in for the host's control of a form: a key, its view, and its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Host side: a click on the control reaches its click listeners. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
    }
}

// Stand-in for the host's cancellable event before a value typed in a field reaches the model.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private final String key;
    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, Object value, int rowIndex) {
        super(source);
        this.key = key;
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

// Stand-in for the host's cancellable event before a form closes.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private boolean cancel;
    private boolean checkDataChange = true;
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Stored but never read in this stub, while the host skips its unsaved-changes prompt on close
     * when this is false.
     */
    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}

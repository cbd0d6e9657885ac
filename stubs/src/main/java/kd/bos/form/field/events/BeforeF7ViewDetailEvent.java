// Stand-in for the host's cancellable event before the detail of a picked basedata value is shown.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, Object pkId) {
        super(source);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

// Stand-in for the host's event before a form operation runs (cancellable).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;
    private ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Always null in this stub, because it has no setCancelMessage, unlike the host class where
     * plug-ins set the message.
     */
    public String getCancelMessage() {
        return cancelMessage;
    }
}

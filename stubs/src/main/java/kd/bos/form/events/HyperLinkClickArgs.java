// Stand-in for the host's cancellable wrapper of a hyperlink click in a bill list.
package kd.bos.form.events;

import java.util.EventObject;

/**
 * Wraps a hyperlink click and passes on its source, field and row, with a cancel flag.
 */
public class HyperLinkClickArgs extends EventObject {
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public String getFieldName() {
        return hyperLinkClickEvent.getFieldName();
    }

    public int getRowIndex() {
        return hyperLinkClickEvent.getRowIndex();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}

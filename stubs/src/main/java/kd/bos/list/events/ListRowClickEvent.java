// Stand-in for the host's event of a click on a list row.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ListRowClickEvent(Object source) {
        super(source);
    }
}

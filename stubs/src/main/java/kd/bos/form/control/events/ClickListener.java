// Stand-in for the host's listener of button and control clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}

// Stand-in for the host's container of controls (panel): its child controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void deleteControls(String... keys) {
        List<String> gone = Arrays.asList(keys);
        items.removeIf(c -> gone.contains(c.getKey()));
    }
}

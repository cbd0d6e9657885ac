// Stand-in for the host's grid of filter columns inside the list filter panel (fast or common filters).
package kd.bos.filter;

import java.util.List;

import kd.bos.form.control.Control;

public class FilterGridView extends Control {
    private final List<FilterColumn> items;

    public FilterGridView(String key, List<FilterColumn> items) {
        setKey(key);
        this.items = items;
    }

    public List<FilterColumn> getItems() {
        return items;
    }
}

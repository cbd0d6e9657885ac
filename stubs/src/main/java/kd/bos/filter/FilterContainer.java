// Stand-in for the host's list filter panel: the fast filter grid (item 0), the common filter grid (item 1) and its F7 listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public FilterContainer(String key, FilterGridView fastFilterGrid, FilterGridView commonFilterGrid) {
        setKey(key);
        items.add(fastFilterGrid);
        items.add(commonFilterGrid);
    }

    public List<Control> getItems() {
        return items;
    }

    public FilterGridView getFastFilterGrid() {
        return (FilterGridView) items.get(0);
    }

    public FilterGridView getCommonFilterGrid() {
        return (FilterGridView) items.get(1);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}

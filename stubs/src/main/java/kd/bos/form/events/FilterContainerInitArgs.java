// Stand-in for the host's arguments of the list filter panel's initialisation.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerInitEvent;

/**
 * Wraps the filter panel's init event, and the fast filter columns are read through it.
 */
public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent filterContainerInitEvent) {
        super(source);
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return filterContainerInitEvent.getFastFilterColumns();
    }
}

// Stand-in for the host's arguments of a search clicked in the list filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, Object> filterValues;
    private final List<Object> fastFilterValues;

    /**
     * @param currentCommonFilter the common filter just set: "FieldName" → [field], "Value" → values (null if none)
     * @param filterValues "customfilter" → list of such maps, one per common filter with a value; "fastfilter" → the fast values
     * @param fastFilterValues the values typed in the fast filter
     */
    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> currentCommonFilter,
            Map<String, Object> filterValues, List<Object> fastFilterValues) {
        super(source);
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
        this.fastFilterValues = fastFilterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public List<Object> getFastFilterValues() {
        return fastFilterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    /** The first value of the common filter on that field, or null. */
    @SuppressWarnings("unchecked")
    public Object getFilterValue(String fieldName) {
        Object custom = filterValues.get("customfilter");
        if (custom instanceof List) {
            for (Object item : (List<Object>) custom) {
                Map<String, List<Object>> filter = (Map<String, List<Object>>) item;
                List<Object> names = filter.get("FieldName");
                List<Object> values = filter.get("Value");
                if (names != null && names.contains(fieldName) && values != null && !values.isEmpty()) {
                    return values.get(0);
                }
            }
        }
        return null;
    }
}

// Stand-in for the host's values set in a list's filter controls, by filter field (e.g. "org.id").
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values set for that field; empty if none. */
    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        return values == null ? new ArrayList<>() : values;
    }

    public void setFilter(String fieldName, List<Object> values) {
        if (values == null || values.isEmpty()) {
            filters.remove(fieldName);
        } else {
            filters.put(fieldName, new ArrayList<>(values));
        }
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}

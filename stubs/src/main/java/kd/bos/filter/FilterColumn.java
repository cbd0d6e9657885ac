// Stand-in for the host's column of the list filter panel (a fast or common filter on one field).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        defaultValues.add(defaultValue);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }
}

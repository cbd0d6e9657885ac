// Replacement for the base library's reader of list filter values.
package kd.pmgt.pmbs.common.utils;

import java.util.List;
import java.util.Map;

public class ProPermissionHelper {

    private ProPermissionHelper() {
    }

    // The values chosen for fieldName among the custom filters ({"FieldName": [...], "Value": [...]}); null when absent.
    @SuppressWarnings("unchecked")
    public static List<Object> getCustomFilterValue(List customFilters, String fieldName) {
        if (customFilters == null) {
            return null;
        }
        for (Object item : customFilters) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<String, Object> filter = (Map<String, Object>) item;
            Object names = filter.get("FieldName");
            if (names instanceof List && ((List<Object>) names).stream().anyMatch(n -> fieldName.equals(String.valueOf(n)))) {
                return (List<Object>) filter.get("Value");
            }
        }
        return null;
    }
}

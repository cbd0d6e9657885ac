// Stand-in for the host's set of extended data entities grouped by entity key (e.g. convert targets).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> entities) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}

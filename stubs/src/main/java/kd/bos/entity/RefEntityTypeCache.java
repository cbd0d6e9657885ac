// Stand-in for the host's cache of reference types: a RefEntityType per requested entity, holding the entity's properties.
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class RefEntityTypeCache {
    public static Map<String, RefEntityType> getRefTypes(List<RefPropType> refPropTypes, boolean master) {
        Map<String, RefEntityType> map = new HashMap<>();
        for (RefPropType r : refPropTypes) {
            MainEntityType main = EntityMetadataCache.getDataEntityType(r.getId());
            RefEntityType ref = new RefEntityType(main.getName());
            for (IDataEntityProperty p : main.getProperties()) {
                ref.addProperty(p);
            }
            ref.setPrimaryKey(main.getPrimaryKey());
            map.put(r.getId(), ref);
        }
        return map;
    }
}

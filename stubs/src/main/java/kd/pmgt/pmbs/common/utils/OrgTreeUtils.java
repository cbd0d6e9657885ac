// Replacement for the base library's org-structure helpers (org views are rows of bos_org_structure).
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgTreeUtils {

    private OrgTreeUtils() {
    }

    // The company-level org above the org (bos_org with id, name, number), or null.
    public static DynamicObject getSuperCompanyOrg(long orgId) {
        Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        if (mapOrg != null && !mapOrg.isEmpty()) {
            Object id = mapOrg.get("id");
            if (id != null) {
                return BusinessDataServiceHelper.loadSingle(id, "bos_org", "id,name,number");
            }
        }
        return null;
    }

    // The orgs and all their ancestors in the org view with that number ("01", "10", ...).
    public static List<Long> getParentByOrgIds(List<Long> orgIds, String viewNumber) {
        Map<Long, DynamicObject> structure = loadStructure(Long.parseLong(viewNumber));
        Set<Long> result = new LinkedHashSet<>();
        if (orgIds == null) {
            return new ArrayList<>();
        }
        for (Long orgId : orgIds) {
            Long current = orgId;
            while (current != null && result.add(current)) {
                current = parentOf(structure.get(current));
            }
        }
        return new ArrayList<>(result);
    }

    // The rows of one org view, by org id.
    static Map<Long, DynamicObject> loadStructure(long viewId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_org_structure", "id,org,parent,view,isctrlunit",
                new QFilter[]{new QFilter("view", "=", viewId)});
        Map<Long, DynamicObject> structure = new HashMap<>(rows.length * 2 + 1);
        for (DynamicObject row : rows) {
            DynamicObject org = row.getDynamicObject("org");
            if (org != null) {
                structure.put(toLong(org.getPkValue()), row);
            }
        }
        return structure;
    }

    // Parent org id of a structure row; null for a root or a missing row.
    static Long parentOf(DynamicObject row) {
        if (row == null) {
            return null;
        }
        DynamicObject parent = row.getDynamicObject("parent");
        if (parent == null) {
            return null;
        }
        Long parentId = toLong(parent.getPkValue());
        return parentId == 0L ? null : parentId;
    }

    // The orgs and all their descendants in one org view.
    static Set<Long> withDescendants(Map<Long, DynamicObject> structure, List<Long> orgIds) {
        Map<Long, List<Long>> children = new HashMap<>(structure.size() * 2 + 1);
        for (Map.Entry<Long, DynamicObject> entry : structure.entrySet()) {
            Long parentId = parentOf(entry.getValue());
            if (parentId != null) {
                children.computeIfAbsent(parentId, k -> new ArrayList<>()).add(entry.getKey());
            }
        }
        Set<Long> result = new LinkedHashSet<>();
        List<Long> pending = new ArrayList<>(orgIds);
        while (!pending.isEmpty()) {
            Long orgId = pending.remove(0);
            if (result.add(orgId)) {
                pending.addAll(children.getOrDefault(orgId, new ArrayList<>()));
            }
        }
        return result;
    }

    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString());
    }
}

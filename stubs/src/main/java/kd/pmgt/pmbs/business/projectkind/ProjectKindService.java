// Replacement for the base library's service of project kinds (bd_projectkind) an organisation may use.
package kd.pmgt.pmbs.business.projectkind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Project kinds offered to an organisation, and the tree nodes of the kind tree of project lists.
 */
public class ProjectKindService {
    public static final String ENTITY = "bd_projectkind";

    public ProjectKindService() {
    }

    /**
     * The enabled project kinds available to the organisation, ordered by number, narrowed by
     * filter when one is given. Where kinds carry a creating organisation (createorg), a kind is
     * available to the organisation that created it and to the organisations below it; a kind
     * without creating organisation is available to all.
     */
    public DynamicObject[] getAuthorizedProjectKindList(QFilter filter, Long orgId) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", "1"));
        if (filter != null) {
            filters.add(filter);
        }
        boolean byOrg = orgId != null && EntityMetadataCache.getDataEntityType(ENTITY).getProperty("createorg") != null;
        if (byOrg) {
            QFilter orgFilter = new QFilter("createorg", "in", orgAndAncestors(orgId));
            orgFilter.or(QFilter.isNull("createorg"));
            orgFilter.or("createorg", "=", 0L);
            filters.add(orgFilter);
        }
        return BusinessDataServiceHelper.load(ENTITY, byOrg ? "id,number,name,parent,isleaf,createorg" : "id,number,name,parent,isleaf",
                filters.toArray(new QFilter[0]), "number");
    }

    /** The organisation and the organisations above it (bos_org parent). */
    private List<Long> orgAndAncestors(Long orgId) {
        List<Long> orgs = new ArrayList<>();
        Long current = orgId;
        while (current != null && current != 0L && !orgs.contains(current)) {
            orgs.add(current);
            DynamicObject[] rows = BusinessDataServiceHelper.load("bos_org", "id,parent",
                    new QFilter[]{new QFilter("id", "=", current)});
            DynamicObject parent = rows.length > 0 ? rows[0].getDynamicObject("parent") : null;
            current = parent == null ? null : (Long) parent.getPkValue();
        }
        return orgs;
    }

    /**
     * Tree nodes of the given kinds: a kind whose parent is among them is placed under it, the
     * others are returned as the top level. Node id is the kind id, text its name.
     */
    public List<TreeNode> getNodes(DynamicObject[] kinds) {
        Map<String, TreeNode> nodes = new HashMap<>(kinds.length);
        for (DynamicObject kind : kinds) {
            TreeNode node = new TreeNode();
            node.setId(String.valueOf(kind.getPkValue()));
            node.setText(kind.getString("name"));
            DynamicObject parent = kind.getDynamicObject("parent");
            node.setParentid(parent == null ? "" : String.valueOf(parent.getPkValue()));
            nodes.put(node.getId(), node);
        }
        List<TreeNode> top = new ArrayList<>();
        Map<String, List<TreeNode>> children = new HashMap<>();
        for (DynamicObject kind : kinds) {
            TreeNode node = nodes.get(String.valueOf(kind.getPkValue()));
            if (nodes.containsKey(node.getParentid())) {
                children.computeIfAbsent(node.getParentid(), k -> new ArrayList<>()).add(node);
            } else {
                top.add(node);
            }
        }
        children.forEach((parentId, list) -> nodes.get(parentId).addChildren(list));
        return top;
    }
}

/*
 * Drives a lazily loaded tree of group records, where the group entity and an extra load filter
 * come from the subclass, for a tree list page. The tree starts from a root node. The node id
 * all_id stands for the top level and maps to parent id 0 in queries. Expanding or refreshing a
 * node loads only its direct enabled children, sorted by name. A click stores the focused group in
 * the page cache, and setFilter restores that focus. Searching stores its matches and a cursor in
 * page-cache keys prefixed with the page id, so each repeated search steps to the next match.
 */
package kd.pmgt.pmas.formplugin.base;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.org.model.EnableEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

/**
 * 带分组的树列表
 *
 */
public abstract class AbstractGroupTreeListPlugin extends AbstractPmgtTreeListPlugin {
    protected static final String SELECTED_TAG_KEY = "selected_tag_key";
    protected static final String KEY_SEARCHAP = "searchap";
    /**
     * Id of the synthetic top-level node; queries translate it to parent 0 and search results
     * whose parent is 0 are attached under it.
     */
    protected static final String all_id = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    protected static final String KEY_TREEVIEWAP = "treeview";
    // 缓存关注节点
    protected static final String FOCUSNODE_KEY = "focusnode_key";

    /**
     * Supplies children on demand, so each refresh costs one load of the node's direct children
     * plus one query for their children.
     */
    public void refreshNode(RefreshNodeEvent event) {
        List<TreeNode> treeNodes = getDirectChildrenNodes(event.getNodeId().toString());
        event.setChildNodes(treeNodes);
    }

    /** 获取分组对应的实体名称 */
    public abstract String getGroupName();

    @Override
    public void initializeTree(EventObject e) {
        // The parent's setup runs first; the root is then reset to an empty child list and made
        // current, so no stale children stay under it.
        super.initializeTree(e);
        TreeNode root = this.getTreeModel().createRootNode();
        if (root != null) {
            root.setChildren(new ArrayList<>(0));
            this.getTreeModel().setRoot(root);
            String rootId = root.getId();
            this.getTreeModel().setCurrentNodeId(rootId);
        }
    }

    public void setFilter(SetFilterEvent setFilterEvent) {
        IPageCache pageCache = this.getPageCache();
        // Falls back to the all_id value when no group has been clicked yet, so the tree still
        // gets a node to focus.
        String nodeid = pageCache.get(FOCUSNODE_KEY);
        TreeNode focusNode = new TreeNode();
        if (nodeid == null) {
            nodeid = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
        }
        focusNode.setId(nodeid);
        TreeView treeView = (TreeView) this.getControl("treeview");
        if (treeView != null) {
            treeView.focusNode(focusNode);
        }
    }

    /** 展开节点事件 */
    public void expendTreeNode(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        TreeNode node = this.getTreeListView().getTreeModel().refreshNode(nodeId);
        if (node != null) {
            node.setIsOpened(true);
            evt.setExpandedNode(node);
        }
    }

    /**
     * Builds the tree nodes for one level: the enabled direct children of id, each flagged as
     * expandable if it has enabled children itself.
     */
    protected List<TreeNode> getDirectChildrenNodes(Object id) {
        this.getPageCache().get("");
        // The top-level node has no group record, so its children are the groups whose parent is
        // 0.
        if (all_id.equals(id)) {
            id = "0";
        }

        DynamicObject[] nodes = getGroupNodesByParent(id, getGroupName());

        List<TreeNode> treeNodes = new ArrayList<>(nodes.length);
        QFilter enableFilter;
        enableFilter = new QFilter("enable", "=", EnableEnum.Enable);
        // 构造子节点数组

        // 根据parentIdSet查询到子节点集合
        Set<Long> parentIdSet = Arrays.stream(nodes).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // A single query for all grandchildren avoids one query per child; only the parent column
        // of the result is used.
        DynamicObjectCollection childCol = QueryServiceHelper.query(getGroupName(), "id,name,parent",
            new QFilter[] {new QFilter("parent", "in", parentIdSet), enableFilter});

        // 判断节点是不是父节点(即是否有 子节点)
        Set<Long> childRenIsParentSet =
            childCol.stream().map(obj -> obj.getLong("parent")).collect(Collectors.toSet());

        TreeNode treeNode;
        for (DynamicObject node : nodes) {
            treeNode = new TreeNode();
            treeNode.setId(node.getString("id"));
            treeNode.setParentid(
                node.getDynamicObject("parent") != null ? String.valueOf(node.getDynamicObject("parent").getPkValue())
                    : "");
            treeNode.setText(node.getString("name"));
            if (childRenIsParentSet.contains(node.getLong("id"))) {
                // An empty child list marks the node as having children without loading them;
                // refreshNode fills them in when it is expanded.
                treeNode.addChildren(new ArrayList<TreeNode>());
            }
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    /**
     * 获取分组的直接下级
     * 
     * @param id :当前分组的父节点
     * @param entityName :分组实体名称
     * @return 直接下级
     */
    public DynamicObject[] getGroupNodesByParent(Object id, String entityName) {
        // A blank id is read as 0, the top level; a non-numeric id would throw
        // NumberFormatException.
        long longID = StringUtils.isNotBlank(id) ? Long.parseLong(String.valueOf(id)) : 0;
        QFilter parentFilter = new QFilter("parent", "=", longID);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.Enable);
        // The subclass filter is added to the parent and enable filters, so subclasses can narrow
        // which groups the tree shows.
        QFilter[] filters = new QFilter[] {parentFilter, enableFilter, getCustomQFilter()};
        DynamicObject[] dynamicObjects =
            BusinessDataServiceHelper.load(entityName, "id,name" + ",parent", filters);
        Arrays.sort(dynamicObjects, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Sorts by the localized name with the default-locale collator, and a missing name
                // sorts as an empty string.
                Collator instance = Collator.getInstance();
                String source =
                    o1.getLocaleString("name").getLocaleValue() == null ? "" : o1.getLocaleString("name").getLocaleValue();
                String target =
                    o2.getLocaleString("name").getLocaleValue() == null ? "" : o2.getLocaleString("name").getLocaleValue();
                return instance.compare(source, target);
            }
        });
        return dynamicObjects;
    }

    /**
     * 获取自定义过滤条件
     * 
     * @return 自定义过滤条件
     */
    public abstract QFilter getCustomQFilter();

    /**
     * Finds enabled groups whose name contains searchText, ordered by number, and returns them as
     * a flat list for doSearch to step through.
     */
    protected List<TreeNode> getSearchGroup(String searchText) {
        QFilter qFilter2 = new QFilter("name", "like", "%" + searchText + "%");
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        QFilter[] qFilters = {qFilter2, qFilter3, getCustomQFilter()};
        DynamicObjectCollection datas = QueryServiceHelper.query(getGroupName(), "id,number,name,parent,isleaf",
            qFilters, "number");
        List<TreeNode> treeNodes = new ArrayList<>(datas.size());
        TreeNode treeNode;
        for (DynamicObject group : datas) {
            // The group with id 0 is skipped because 0 stands for the top level.
            if (group.getLong("id") == 0) {
                continue;
            }
            treeNode = new TreeNode();
            treeNode.setId(group.getString("id"));
            long parent = group.getLong("parent");
            treeNode.setText(group.getString("name"));
            // Top-level groups point at all_id so showNode and focusNode can find their parent in
            // the tree.
            treeNode.setParentid(parent == 0 ? all_id : group.getString("parent"));
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    /**
     * Collects the ancestor ids of groupId, nearest first, excluding groupId itself; for a chain B
     * to A to R it returns [A, R].
     */
    private List<String> getParentGroupId(String groupId, List<String> parentIds) {
        DynamicObject group = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(groupId), getGroupName(),
            "parent");
        DynamicObject parent = group.getDynamicObject("parent");
        if (parent != null) {
            // Stops when a group names itself as its parent, which would otherwise recurse
            // forever.
            if (parent.getString("id").equals(groupId)) {
                return parentIds;
            } else {
                parentIds.add(parent.getString("id"));
                parentIds = getParentGroupId(parent.getString("id"), parentIds);
            }
        } else {
            return parentIds;
        }
        return parentIds;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        String searchText = evt.getText();
        // Only the searchap control is handled; a blank text shows a tip for 2000 ms instead of
        // searching.
        if (KEY_SEARCHAP.equals(search.getKey())) {
            if (StringUtils.isNotBlank(searchText)) {
                doSearch(evt);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("检索内容不能为空。",
                    "AbstractGroupTreeListPlugin_0", "pmgt-pmas-formplugin", new Object[0]), 2000);
            }
        }
    }

    /**
     * 检索
     */
    public void doSearch(SearchEnterEvent evt) {
        String searchText = evt.getText();
        IPageCache pageCache = this.getPageCache();
        // 页面缓存键
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        List<TreeNode> treeNodes;
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // Reuses the cached list when the text is the same as before or when no text was stored
        // yet, provided a match list exists.
        if ((oldSearchText == null || oldSearchText.equals(searchText)) && StringUtils.isNotBlank(matchNodesCache)) {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            treeNodes = getSearchGroup(searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        // An empty list is queried once more and cached before the no-match tip is shown, so a
        // later search with the same text still works from cached state.
        if (treeNodes.isEmpty()) {
            treeNodes = getSearchGroup(searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(
                ResManager.loadKDString("搜索已完成，未找到匹配项。", "AbstractGroupTreeListPlugin_4", "pmgt-pmas-formplugin", new Object[0]));
            return;
        } else {
            TreeView treeView = this.getTreeListView().getTreeView();
            // 跳转后将tree定位到第一个节点
            if (!StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            } else {
                // 如果非第一次点击，则遍历treenodes进行打开节点操作
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // After the last match the cursor wraps to 0 and a finished tip is shown, so the
                // next search starts over from the first match.
                if (indexCache >= treeNodes.size()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("已完成搜索。", "AbstractGroupTreeListPlugin_2", "pmgt-pmas-formplugin", new Object[0]));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                } else {
                    TreeNode treeNode = treeNodes.get(indexCache);
                    String parentId = treeNode.getParentid();
                    List<String> parentIds = new ArrayList<>();
                    // A top-level match has only the pseudo-ancestor 0 and takes the direct branch
                    // below.
                    if (all_id.equals(parentId)) {
                        parentIds.add("0");
                    } else {
                        parentIds.add(parentId);
                        parentIds = getParentGroupId(parentId, parentIds);
                    }
                    if (parentIds.size() > 1) {
                        // Opens ancestors from the top down. For a match C under B under A, with
                        // parentIds [B, A], it calls showNode(A) and treeNodeClick(A, B), then
                        // showNode(B), focuses C and clicks (B, C).
                        for (int i = parentIds.size(); i >= 1; i--) {
                            if (i == 1) {
                                treeView.showNode(parentIds.get(i - 1));
                                treeView.focusNode(treeNodes.get(indexCache));
                                treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                                break;
                            }
                            treeView.showNode(parentIds.get(i - 1));
                            treeView.treeNodeClick(parentIds.get(i - 1), parentIds.get(i - 2));
                        }
                        // The cursor only advances after a match has been shown, so a failed
                        // lookup does not skip entries.
                        indexCache = indexCache + 1;
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    } else {
                        // 跳转前先展开节点
                        treeView.showNode(treeNodes.get(indexCache).getParentid());
                        treeView.focusNode(treeNodes.get(indexCache));
                        // 模拟一次点击
                        treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                        indexCache = indexCache + 1;
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    }
                }
            }
            // 缓存检索结果节点
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Rebuilds the visible tree from a fresh root and clicks it with an empty parent id, so the
     * root's children load; with no root the view is just refreshed.
     */
    protected void initTree() {
        this.getPageCache();
        TreeView treeView = this.getTreeListView().getTreeView();
        TreeNode root = this.getTreeModel().createRootNode();
        if (root == null) {
            treeListView.refreshTreeView();
        } else {
            treeListView.getTreeView().deleteAllNodes();
            treeView.addNode(root);
            treeView.treeNodeClick("", root.getId());
        }
    }

    /**
     * Drops all four search keys, so the next doSearch runs a fresh query and starts from the
     * first match.
     */
    protected void clearPageCache() {
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        this.getPageCache().remove(searchNodesCacheKey);
        this.getPageCache().remove(matchNodesCacheKey);
        this.getPageCache().remove(oldSearchTextCacheKey);
        this.getPageCache().remove(searchIndexCacheKey);
    }

    /**
     * 获取所有子分组id，并递归到最后一层
     */
    protected Set<Object> getChildrenNodes(Object id) {
        Long nodeID = Long.valueOf(id.toString());
        Set<Object> childrenids = new HashSet<>(16);
        childrenids.add(nodeID);
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.Enable);
        DynamicObject[] ecbdResources =
            BusinessDataServiceHelper.load(getGroupName(), "id,parent", new QFilter[] {enableFilter});
        // The parent to children map lets the walk run without further database calls.
        Map<Long, Set<Long>> parentChildrenMap = new HashMap<>(16);
        for (DynamicObject ecbdResource : ecbdResources) {
            long resourceId = ecbdResource.getLong("id");
            long parentId = ecbdResource.getLong("parent_id");
            Set<Long> childRenSet = parentChildrenMap.getOrDefault(parentId, new HashSet<>());
            childRenSet.add(resourceId);
            parentChildrenMap.put(parentId, childRenSet);
        }
        Queue<Long> parentQueue = new LinkedList<>();
        parentQueue.offer(nodeID);

        while (!parentQueue.isEmpty()) {
            Long parentId = parentQueue.poll();
            Set<Long> childRenSet = parentChildrenMap.get(parentId);
            if (childRenSet != null) {
                parentQueue.addAll(childRenSet);
                childrenids.addAll(childRenSet);
            }
        }
        return childrenids;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // 节点点击事件
        if (KEY_TREEVIEWAP.equals(key)) {
            Object nodeId = evt.getNodeId();
            DynamicObject node = null;
            // The all_id node has no record, so the load is skipped and node stays null.
            if (!all_id.equals(nodeId)) {
                node = BusinessDataServiceHelper.loadSingle(nodeId, getGroupName());
            }
            String nodeIdStr = evt.getNodeId().toString();
            // id为"1"的节点不查询下级节点
            if (!"1".equals(nodeId)) {
                // Every node except the one with id "1" gets its children queried on click.
                treeListView.getTreeView().queryTreeNodeChildren(evt.getParentNodeId().toString(), nodeIdStr);
            }
            // 如果node存在，放入缓存
            if (node != null) {
                IPageCache pageCache = this.getPageCache();
                pageCache.put(FOCUSNODE_KEY, nodeId.toString());
            }
            // 如果点击的是全部，则设置缓存值为null
            else if (all_id.equals(nodeId)) {
                IPageCache pageCache = this.getPageCache();
                pageCache.put(FOCUSNODE_KEY, null);
            }
            // 如果node不存在，提示：当前节点已不存在
            else {
                // Reached when a clicked group can no longer be loaded, for example after it was
                // removed.
                this.getView().showTipNotification(ResManager.loadKDString("当前节点已不存在。",
                    "AbstractGroupTreeListPlugin_3", "pmgt-pmas-formplugin", new Object[0]));
            }
        }
    }

}

// Replacement for the base library's node of an in-memory budget-item tree.
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {

    private final String name;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();

    public TreeNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        child.parent = this;
        children.add(child);
    }

    // A value of the node (amount, item, description...) by its key.
    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}

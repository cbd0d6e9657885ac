// Replacement for the base library's in-memory budget-item tree.
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.List;

public class Tree {

    private final List<TreeNode> roots = new ArrayList<>();

    public List<TreeNode> getAllRootNode() {
        return roots;
    }

    public void addRootNode(TreeNode node) {
        roots.add(node);
    }
}

// Stand-in for the host's model of a tree list's left tree: its root node and the current (clicked) node.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.entity.tree.TreeNode;

public class TreeModel {
    /** Id of the root node ("all"); the code compares node ids with it. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private TreeNode root;
    private Object currentNodeId;
    private final Function<Object, List<TreeNode>> childLoader;

    /** @param childLoader asks the plug-ins for the children of a node (refreshNode); null if none are given */
    public TreeModel(Function<Object, List<TreeNode>> childLoader) {
        this.childLoader = childLoader;
        this.root = createRootNode();
        this.currentNodeId = root.getId();
    }

    /** A new root node with no children. */
    public TreeNode createRootNode() {
        TreeNode node = new TreeNode();
        node.setId(ROOT_ID);
        node.setText("All");
        node.setChildren(new ArrayList<>());
        return node;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** Loads the node's children again from the plug-ins and returns the node (null if it is not in the tree). */
    public TreeNode refreshNode(Object nodeId) {
        TreeNode node = find(nodeId);
        if (node != null && childLoader != null) {
            List<TreeNode> children = childLoader.apply(nodeId);
            if (children != null) {
                node.setChildren(children);
            }
        }
        return node;
    }

    /** The node with that id in the tree, or null. */
    public TreeNode find(Object nodeId) {
        if (root == null || nodeId == null) {
            return null;
        }
        String id = nodeId.toString();
        return id.equals(root.getId()) ? root : root.getTreeNode(id, Integer.MAX_VALUE);
    }
}

// Stand-in for the host's tree view control (the left tree of a tree list): its nodes, focus, expanded nodes and clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeModel;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final Set<String> shownNodeIds = new LinkedHashSet<>();
    private TreeModel treeModel;
    private TreeNode focusNode;

    public TreeView(String key) {
        setKey(key);
    }

    /** The model whose current node follows the clicks. */
    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    /** Expands the node with that id. */
    public void showNode(String nodeId) {
        shownNodeIds.add(nodeId);
    }

    /** Loads the children of the node (the model asks the plug-ins through refreshNode). */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (treeModel != null) {
            treeModel.refreshNode(nodeId);
        }
    }

    /** A click on the node: it becomes the current node, and the listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (treeModel != null) {
            treeModel.setCurrentNodeId(nodeId);
        }
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(event);
        }
    }
}

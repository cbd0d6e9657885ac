// Stand-in for the host's tree node event (click or expand of a node in a tree view).
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object parentNodeId;
    private final Object nodeId;
    private TreeNode expandedNode;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public TreeNode getExpandedNode() {
        return expandedNode;
    }

    public void setExpandedNode(TreeNode expandedNode) {
        this.expandedNode = expandedNode;
    }
}

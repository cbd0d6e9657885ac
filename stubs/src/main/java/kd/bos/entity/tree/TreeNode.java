// Stand-in for the host's tree node (tree views of lists): id, parent id, text, children; a bean for JSON.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String parentid;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Adds the nodes as children; an empty list still gives the node a (empty) child list: it can be expanded. */
    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** The node with this id in the subtree (searched up to depth levels down), or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode n = c.getTreeNode(nodeId, depth - 1);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}

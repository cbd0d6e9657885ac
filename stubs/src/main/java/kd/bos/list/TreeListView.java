// Stand-in for the host's tree part of a tree list view: the left tree control and its model.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public class TreeListView {
    private final TreeView treeView;
    private final TreeModel treeModel;

    public TreeListView(TreeView treeView, TreeModel treeModel) {
        this.treeView = treeView;
        this.treeModel = treeModel;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    /** Shows the model's root again in the tree control. */
    public void refreshTreeView() {
        treeView.deleteAllNodes();
        if (treeModel.getRoot() != null) {
            treeView.addNode(treeModel.getRoot());
        }
    }
}

// Stand-in for the host's base class of tree list plug-ins (a list with a left tree): tree events, with empty bodies.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListView;
import kd.bos.list.TreeModel;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {
    protected TreeListView treeListView;

    /** Set by the host when it creates the plug-in for a tree list. */
    public void setTreeListView(TreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    public TreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }
}

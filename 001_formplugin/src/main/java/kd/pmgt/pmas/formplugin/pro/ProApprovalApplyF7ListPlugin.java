/*
 * Stores the id of each clicked left-tree node in the page cache under a fixed key after the base
 * tree-list handling, for later code on the page.
 */
package kd.pmgt.pmas.formplugin.pro;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 立项申请f7列表插件
 */
public class ProApprovalApplyF7ListPlugin extends AbstractTreeListPlugin {
    // 树节点变动的参数标记
    private static final String CLICK_LEFT_TREE_NODE = "click_left_tree_node";

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        this.getPageCache().put(CLICK_LEFT_TREE_NODE, String.valueOf(e.getNodeId()));
    }
}

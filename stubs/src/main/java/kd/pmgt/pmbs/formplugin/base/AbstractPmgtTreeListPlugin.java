// Replacement for the base library's base class of tree list plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public abstract class AbstractPmgtTreeListPlugin extends AbstractTreeListPlugin {
}

// Replacement for the base library's base class of list plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractPmgtListPlugin extends AbstractListPlugin {
}

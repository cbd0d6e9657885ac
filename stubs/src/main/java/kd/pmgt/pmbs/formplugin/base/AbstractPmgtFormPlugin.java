// Replacement for the base library's base class of dynamic form plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractPmgtFormPlugin extends AbstractFormPlugin {
}

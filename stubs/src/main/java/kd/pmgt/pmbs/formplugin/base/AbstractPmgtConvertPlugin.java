// Replacement for the base library's base class of convert plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

public abstract class AbstractPmgtConvertPlugin extends AbstractConvertPlugIn {
}

// Replacement for the base library's base class of write-back plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;

public abstract class AbstractPmgtWriteBackPlugin extends AbstractWriteBackPlugIn {
}

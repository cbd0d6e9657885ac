// Replacement for the base library's base class of operation plug-ins.
package kd.pmgt.pmbs.opplugin.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractPmgtOperationServicePlugin extends AbstractOperationServicePlugIn {
}

// Replacement for the base library's base class of bill form plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractPmgtBillPlugin extends AbstractBillPlugIn {
}

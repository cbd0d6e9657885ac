package kd.pmgt.pmas.opplugin.base;

import kd.pmgt.pmbs.opplugin.base.AbstractPmgtOperationServicePlugin;

/**
 * <pre>
 *    抽象 pmas
 * </pre>
 **/
public class AbstractPmasOperationServicePlugin extends AbstractPmgtOperationServicePlugin {
}

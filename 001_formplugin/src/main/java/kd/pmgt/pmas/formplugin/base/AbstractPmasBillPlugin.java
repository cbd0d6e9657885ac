package kd.pmgt.pmas.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;

/**
 * 业务基础插件
 */
public class AbstractPmasBillPlugin extends AbstractPmgtBillPlugin {
}

package kd.pmgt.pmas.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtConvertPlugin;

/**  单据转换插件
 */
public class AbstractPmasConvertPlugin extends AbstractPmgtConvertPlugin {
}

package kd.pmgt.pmas.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtListPlugin;

/**
 * 业务基础插件
 */
public class AbstractPmasListPlugin extends AbstractPmgtListPlugin {
}

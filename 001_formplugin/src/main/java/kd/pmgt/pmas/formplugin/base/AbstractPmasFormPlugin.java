package kd.pmgt.pmas.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtFormPlugin;

/**
 * 业务基础插件
 */
public class AbstractPmasFormPlugin extends AbstractPmgtFormPlugin {
}

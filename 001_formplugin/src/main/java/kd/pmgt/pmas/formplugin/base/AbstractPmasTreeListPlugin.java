package kd.pmgt.pmas.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

/**
 * 业务基础插件
 */
public class AbstractPmasTreeListPlugin extends AbstractPmgtTreeListPlugin {
}

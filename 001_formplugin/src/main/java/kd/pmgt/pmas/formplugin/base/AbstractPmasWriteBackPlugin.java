package kd.pmgt.pmas.formplugin.base;

import kd.pmgt.pmbs.formplugin.base.AbstractPmgtWriteBackPlugin;

/**
 *  回写插件
 */
public class AbstractPmasWriteBackPlugin extends AbstractPmgtWriteBackPlugin {
}

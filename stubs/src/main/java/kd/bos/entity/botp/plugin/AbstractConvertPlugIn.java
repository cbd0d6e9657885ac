// Stand-in for the host's base class of convert (bill-to-bill mapping) plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }
}

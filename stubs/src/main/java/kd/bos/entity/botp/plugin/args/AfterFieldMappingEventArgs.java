// Stand-in for the host's args of afterFieldMapping: the target objects built by the convert rule.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}

// Stand-in for the host's event args of onPreparePropertys: the field keys an op plug-in asks to have loaded.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}

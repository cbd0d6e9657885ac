// Stand-in for the host's event after a row of imported data reached the form: the source values by field.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}

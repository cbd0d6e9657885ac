// Stand-in for the host's event letting plug-ins add control metadata before a form is built (source: the show parameter).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends EventObject {
    private final List<Map<String, Object>> items = new ArrayList<>();

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}

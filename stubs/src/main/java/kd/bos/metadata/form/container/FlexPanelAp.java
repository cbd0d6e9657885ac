// Stand-in for the host's flex panel appearance metadata: a panel of control items.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.control.ControlAp;
import kd.bos.metadata.form.control.FieldAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The runtime panel: a Container holding the runtime control of each field item. */
    public Control buildRuntimeControl() {
        Container panel = new Container();
        panel.setKey(getKey());
        for (ControlAp<?> item : items) {
            if (item instanceof FieldAp) {
                panel.getItems().add(((FieldAp) item).buildRuntimeControl());
            }
        }
        return panel;
    }

    /** The panel as the client's control description: id, key and its items. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new HashMap<>();
        map.put("id", getId());
        map.put("key", getKey());
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", item.getId());
            m.put("key", item.getKey());
            if (item.getName() != null) {
                m.put("name", item.getName().getLocaleValue());
            }
            if (item instanceof FieldAp) {
                m.put("fullline", ((FieldAp) item).isFullLine());
            }
            list.add(m);
        }
        map.put("items", list);
        return map;
    }
}

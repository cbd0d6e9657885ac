// Stand-in for the host's design-time form metadata: its control items (a plain holder).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.control.ControlAp;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}

// Stand-in for the host's client state of an entry grid: selected rows and the focused row ("row").
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryState {
    private final int[] selectedRows;
    private final Map<String, Object> state = new HashMap<>();

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows;
        state.put("row", focusRow);
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public Map<String, Object> getState() {
        return state;
    }
}

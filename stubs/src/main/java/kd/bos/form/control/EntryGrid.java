// Stand-in for the host's grid of an entry: selected rows, column sums, float footer, row colours, hyperlink listeners.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

/**
 * Keeps a grid's client state in plain fields: selected rows, which are copied on the way in and
 * out, footer data, and column properties, plus per-colour row lists that grow with each call.
 * getSum adds up a decimal column over the model's entry rows and skips nulls. hyperLinkClick
 * focuses and selects the clicked row before telling the listeners.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private Map<String, Object> floatButtomData = new HashMap<>();
    private final Map<String, int[]> rowBackcolors = new HashMap<>();
    private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<FieldEdit> fieldEdits = new ArrayList<>();
    private boolean collapse = true;

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (focusRow >= 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows(), getModel().getEntryCurrentRowIndex(getKey()));
    }

    /** The sum of a decimal column over the entry's rows. */
    public BigDecimal getSum(String fieldKey) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : getModel().getEntryEntity(getKey())) {
            BigDecimal v = row.getBigDecimal(fieldKey);
            if (v != null) {
                sum = sum.add(v);
            }
        }
        return sum;
    }

    public Map<String, Object> getFloatButtomData() {
        return floatButtomData;
    }

    public void setFloatButtomData(Map<String, ?> floatButtomData) {
        this.floatButtomData = new HashMap<>(floatButtomData);
    }

    public void setRowBackcolor(String color, int[] rows) {
        // each call colours more rows; the rows coloured before keep their colour
        int[] old = rowBackcolors.getOrDefault(color, new int[0]);
        int[] all = java.util.Arrays.copyOf(old, old.length + rows.length);
        System.arraycopy(rows, 0, all, old.length, rows.length);
        rowBackcolors.put(color, all);
    }

    public Map<String, int[]> getRowBackcolors() {
        return rowBackcolors;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new HashMap<>()).put(property, value);
    }

    /** The field editors of the grid's columns, in column order. */
    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    /** Host side: a click on a hyperlink cell reaches the grid's hyperlink listeners. */
    public void hyperLinkClick(String fieldKey, int rowIndex) {
        getModel().setEntryCurrentRowIndex(getKey(), rowIndex);
        selectRows = new int[]{rowIndex};
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldKey, rowIndex);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(e);
        }
    }

    @Override
    public String toString() {
        return getKey() + Arrays.toString(selectRows);
    }
}

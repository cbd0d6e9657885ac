// Stand-in for the host's common filter column of a list (a field with selectable values, e.g. the org).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

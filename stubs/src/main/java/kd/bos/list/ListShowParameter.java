// Stand-in for the host's parameter to show a list (a bill list, or an F7 picker list of basedata).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * In this stub the quick-filter and F7-click flags are only stored, since no getter reads them
 * back.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean showQuickFilter;
    private boolean f7ClickByFilter;
    private int f7Style;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }
}

// Replacement for the base library's parameters of a budget Excel export.
package kd.pmgt.pmbs.common.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

public class BudgetExportParam {

    private final IFormView view;
    private final String entryKey;
    private final String nameKey;
    private final boolean template;
    private DynamicObject currency;

    // template: export the header row only.
    public BudgetExportParam(IFormView view, String entryKey, String nameKey, boolean template) {
        this.view = view;
        this.entryKey = entryKey;
        this.nameKey = nameKey;
        this.template = template;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public boolean isTemplate() {
        return template;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }
}

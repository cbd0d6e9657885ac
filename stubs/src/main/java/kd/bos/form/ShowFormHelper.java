// Stand-in for the host's helper that builds the show parameter of a list to pick from.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showQuickFilter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setF7Style(f7Style);
        parameter.setShowQuickFilter(showQuickFilter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}

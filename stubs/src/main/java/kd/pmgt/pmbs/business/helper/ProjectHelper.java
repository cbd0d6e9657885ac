// Replacement for the base library's opening of the project detail page.
package kd.pmgt.pmbs.business.helper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Project (bd_project) pages.
 */
public class ProjectHelper {
    public static final String PROJECT_FORMID = "bd_project";

    /**
     * Show parameter of the project's own page, read-only in a new tab, used instead of the
     * default detail view of a project field.
     */
    public static FormShowParameter getProjectDetailShowParameter(Object projectPk) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(PROJECT_FORMID);
        showParameter.setPkId(projectPk);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}

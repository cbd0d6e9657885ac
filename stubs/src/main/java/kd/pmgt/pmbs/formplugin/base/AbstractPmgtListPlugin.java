// Replacement for the base library's base class of list plug-ins.
package kd.pmgt.pmbs.formplugin.base;

import java.util.Collections;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Keeps the list's project context for its subclasses: a list opened for a project (custom param projectId) caches that
 * project, and a new bill the list shows reports its closing (call-back "project_addnew").
 */
public abstract class AbstractPmgtListPlugin extends AbstractListPlugin {
    /** Page-cache key of the project the list was opened for. */
    private static final String PROJECT_ID = "ProjectPermListPlugin_projectId";
    /** Page-cache key of the list's projects, a JSON list of ids. */
    private static final String CLICK_PROJECT = "click_project_cache";
    private static final String PROJECT_ADDNEW = "project_addnew";

    @Override
    public void initialize() {
        super.initialize();
        Object projectId = getView().getFormShowParameter().getCustomParam("projectId");
        if (projectId != null && !projectId.toString().isEmpty()) {
            getPageCache().put(PROJECT_ID, projectId.toString());
            getPageCache().put(CLICK_PROJECT, SerializationUtils.toJsonString(Collections.singletonList(Long.valueOf(projectId.toString()))));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        if (e.getParameter().getStatus() == OperationStatus.ADDNEW) {
            e.getParameter().setCloseCallBack(new CloseCallBack(this, PROJECT_ADDNEW));
        }
    }
}

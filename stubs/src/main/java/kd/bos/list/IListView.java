// Stand-in for the host's view of a list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** The form id of the bill the list shows. */
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    /** The values set in the filter panel, by filter field. */
    ControlFilters getControlFilters();
}

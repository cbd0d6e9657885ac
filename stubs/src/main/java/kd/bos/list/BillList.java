// Stand-in for the host's bill list control: the rows a list shows (one page of them), the rows selected and the current row.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final String billFormId;
    private ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private int pageSize = 20;

    public BillList(String key, String billFormId) {
        setKey(key);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The rows the list shows now: those of the current page. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return allRows;
    }

    public void setCurrentListAllRowCollection(ListSelectedRowCollection allRows) {
        this.allRows = allRows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** The row last clicked or focused. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRow) {
        this.currentSelectedRow = currentSelectedRow;
    }

    /** The most rows a page shows. */
    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}

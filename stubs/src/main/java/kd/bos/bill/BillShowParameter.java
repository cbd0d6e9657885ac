// Stand-in for the host's parameter of a bill to show: adds the primary key and the bill type.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private String billTypeId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }
}

// Stand-in for the host's selected list row (a bill, or one entry row of a bill, picked in a list or an F7).
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String billStatus;
    private String billNo;
    private String number;
    private String name;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

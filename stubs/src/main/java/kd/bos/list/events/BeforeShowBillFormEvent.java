// Stand-in for the host's event fired before a list opens a bill (new, edit, copy), with the bill's show parameter.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}

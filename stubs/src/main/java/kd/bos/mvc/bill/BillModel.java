// Stand-in for the host's data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.form.FormModel;

public class BillModel extends FormModel {

    public BillModel(MainEntityType type) {
        super(type);
    }

    /** Whether the bill is being made through the web API (never, in this stand-in: it is made by the host). */
    public boolean isFromWebApi() {
        return false;
    }
}

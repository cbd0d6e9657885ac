// Stand-in for the host's view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter showParameter, IDataModel model) {
        super(showParameter, model);
    }
}

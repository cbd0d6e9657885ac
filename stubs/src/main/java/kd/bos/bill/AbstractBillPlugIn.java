// Stand-in for the host's base class of bill form plug-ins: the form events plus the bill's import event.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterImportData(ImportDataEventArgs e) {
    }
}

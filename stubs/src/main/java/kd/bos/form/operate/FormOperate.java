// Stand-in for the host's operation invoked from a form or list: key, name, selected list rows.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final LocaleString operateName;
    private final IFormView view;
    private final OperateOption option;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate(String operateKey, String operateName, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.operateName = new LocaleString(operateName == null ? operateKey : operateName);
        this.view = view;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}

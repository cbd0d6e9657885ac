/*
 * Backs the cancellation-information dialog that the project objective bill and list plugins open
 * as a modal form. When its dook operation runs, the date, operator and opinion fields are put in
 * a map under the keys operationdate, operator and opinion. That map goes back to the parent view,
 * whose close callback reads those keys. When the dialog is opened with the custom parameter sign
 * set to view, the fields are filled from the parameters and the OK button is hidden, so the
 * dialog only displays stored values.
 */
package kd.pmgt.pmas.formplugin.projobje;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.pmgt.pmas.formplugin.base.AbstractPmasFormPlugin;

public class ProjectCancelPlugin extends AbstractPmasFormPlugin {
    public static final String OPERATE_DOOK = "dook";

    public static final String OPERATIONDATE = "formoperationdate";
    public static final String OPERATOR = "formoperator";
    public static final String OPINION = "formopinion";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();

        String key = formOperate.getOperateKey();

        if(StringUtils.equals(OPERATE_DOOK, key)){
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("operationdate", getModel().getValue(OPERATIONDATE));
            returnData.put("operator", getModel().getValue(OPERATOR));
            returnData.put("opinion", getModel().getValue(OPINION));

            getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // With no custom parameters the fields keep whatever the model loaded, ready for entry.
        if(customParams != null){
            String sign = (String)customParams.get("sign");
            if(StringUtils.equals(sign, "view")){
                getModel().setValue(OPERATIONDATE, customParams.get("formoperationdate"));
                getModel().setValue(OPERATOR, customParams.get("formoperator"));
                getModel().setValue(OPINION, customParams.get("formopinion"));

                getView().setVisible(Boolean.FALSE, "btnok");
            }
        }
    }
}

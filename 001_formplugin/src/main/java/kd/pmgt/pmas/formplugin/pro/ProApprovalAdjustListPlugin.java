/*
 * Handles the "appadjust" operation on the approval adjustment list by opening a new adjustment
 * form for the project passed in the custom parameters. It blocks the operation while the project
 * has an adjustment not in status "C". Otherwise it passes the approval id and, if present, the
 * highest-version audited adjustment id, which the edit plugin uses as its data source.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

/**
 * 项目立项调整列表
 */
public class ProApprovalAdjustListPlugin extends AbstractPmgtTreeListPlugin {
    /**
     * 项目立项调整按钮
     */
    private static final String OPERATE_PROADJUST = "appadjust";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case OPERATE_PROADJUST:
                Object projectId = getView().getFormShowParameter().getCustomParam("projectId");
                DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("pro", "=", projectId)});
                DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
                QFilter filter = new QFilter("pro","=",project.getPkValue());
                // Status "C" is treated as audited; any adjustment in another status blocks a new
                // one.
                QFilter filter1 = new QFilter("billstatus","!=","C");
                DynamicObject[] proAdjust = BusinessDataServiceHelper.load("pmas_pro_approvaladjust","id",new QFilter[]{filter,filter1});
                if(proAdjust.length>0){
                    getView().showTipNotification(ResManager.loadKDString("当前项目存在未审批的调整记录，请勿重复调整。", "ProApprovalAdjustListPlugin_0",
                            "pmgt-pmas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                QFilter filter2 = new QFilter("billstatus", "=", "C");
                // Sorted by version descending, so the first element is the latest audited
                // adjustment; the edit form copies from it and raises its version by one.
                DynamicObject[] proAdjustAud = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id", new QFilter[]{filter, filter2}, "version desc");
                Map<String, Object> customMap = new HashMap<>();
                if (proAdjustAud.length > 0) {
                    customMap.put("proAdjustId",proAdjustAud[0].getPkValue());
                }
                // projApprovalId is always passed; the edit form only initializes from a source
                // when this parameter is present.
                customMap.put("projApprovalId",proApproval.getPkValue());
                showForm(customMap, ShowType.MainNewTabPage, "pmas_pro_approvaladjust");
                break;
            default:
                break;
        }
    }
    /**
     * 调整单据数据存在或弹出界面使用
     *
     * @param data
     * @param showType
     * @param formId
     */
    private void showForm(Map<String, Object> data, ShowType showType, String formId) {
        // A null map is replaced; otherwise formId is written into the caller's own map before the
        // parameter is built from it.
        if (data == null) {
            data = new HashMap<>();
        }
        data.put("formId", formId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(data);
        parameter.getOpenStyle().setShowType(showType);
        this.getView().showForm(parameter);
    }
}

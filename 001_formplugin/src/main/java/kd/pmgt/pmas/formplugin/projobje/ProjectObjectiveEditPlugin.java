/*
 * Drives the project objective bill form, where each adjustment is a new bill with a higher
 * version linked to its predecessor through relationobj. When opened as a copy, marked by
 * invokeOper set to copy and a parentBillId, the form derives the next version and name, links to
 * the parent, takes a new id and copies the parent's attachments. Versions above 1 lock the
 * project and organisation fields. Restoring a bill that already has a later adjustment is
 * refused. A successful invalidbar on an audited, valid bill opens the cancellation dialog, and
 * the data it returns is saved before the invalid operation is invoked.
 */
package kd.pmgt.pmas.formplugin.projobje;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.ProjValidEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectObjectiveEditPlugin extends AbstractPmasBillPlugin {

    private static final String OPERATE_INVALID = "invalidbar";
    private static final String OPERATE_VALIDBAR = "validbar";
    private static final String CANCAL_FORM = "pmas_cancelinformation";  //作废界面
    private static final String INVOKEOPER = "invokeOper";
    private static final String PARENTID = "parentBillId";
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String key = (String) this.getView().getFormShowParameter().getCustomParam(INVOKEOPER);
        Object parentBill = this.getView().getFormShowParameter().getCustomParam(PARENTID);
        //点击复制按钮加载的操作
        if (key != null && StringUtils.equals(key, "copy") && parentBill != null) {
            //复制新增的
            BigDecimal version = (BigDecimal) this.getModel().getValue("version");
            // The copy gets the next version, for example a model version of 2 becomes 3.
            BigDecimal newVersion = version.add(BigDecimal.ONE);
            DynamicObject adjust = BusinessDataServiceHelper.loadSingle(parentBill, "pmas_projectobjective");
            String parentName = adjust.getString("billname");
            BigDecimal parentVersion = adjust.getBigDecimal("version");
            // Strips the parent's version suffix before appending the new one. A parent named
            // Target2 at version 2 becomes Target, then Target3. A version-1 parent keeps its full
            // name, so Target becomes Target2. The suffix is matched against the BigDecimal text.
            if (parentName != null && parentVersion != null && parentVersion.compareTo(BigDecimal.ONE) > 0
                    && parentName.endsWith(parentVersion.toString())) {
                parentName = parentName.substring(0, parentName.length() - parentVersion.toString().length());
            }
            String adjustName = parentName + newVersion;
            this.getModel().setValue("version", newVersion);
            this.getModel().setValue("relationobj", adjust);
            this.getModel().setValue("billname", adjustName);
            // The fresh id must be set before the attachment copy below, because the destination
            // primary key read there comes from this value.
            this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));
            //复制附件
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            Object sourceBillId = adjust.getPkValue();
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            // Attachments in the parent's attachmentpanel are copied into the same panel on the
            // new bill.
            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId,
                    ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BigDecimal version = (BigDecimal) this.getModel().getValue("version");
        // Versions above 1 are adjustments, so the link to the previous version is shown and
        // project, org and createorg are locked. Version 1 hides the link and re-enables project
        // and org, while createorg keeps its current enable state.
        if (version.compareTo(BigDecimal.ONE) > 0) {
            this.getView().setVisible(Boolean.TRUE, "relationobj");
            this.getView().setEnable(Boolean.FALSE, "project");
            this.getView().setEnable(Boolean.FALSE, "org");
            this.getView().setEnable(Boolean.FALSE, "createorg");
        } else {
            this.getView().setVisible(Boolean.FALSE, "relationobj");
            this.getView().setEnable(Boolean.TRUE, "project");
            this.getView().setEnable(Boolean.TRUE, "org");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OPERATE_VALIDBAR.equals(operateKey)) {
        	Object pkValue = this.getModel().getDataEntity().getPkValue();
            // Any objective whose relationobj points at this bill is a later adjustment of it, so
            // restoring this bill is refused and the operation is cancelled.
            QFilter filter  = new QFilter("relationobj", "=", pkValue );
            DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectobjective", "id", new QFilter[]{filter});
            if(adjustObjs.length > 0){
                this.getView().showTipNotification(ResManager.loadKDString("项目目标已调整，请勿反作废。如有需要，请操作最新版本。", 
                		"ProjectObjectiveEditPlugin_1", "pmgt-pmas-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();

        String key = formOperate.getOperateKey();

        // Acts only after a successful invalidbar whose operation result is present.
        if (StringUtils.equals(OPERATE_INVALID, key) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String billstatus = (String) this.getModel().getValue("billstatus");
            String objstatus = (String) this.getModel().getValue("objstatus");

            // The dialog opens only while the bill is still audited and valid; in any other case
            // nothing further is asked.
            if (StringUtils.equals(billstatus, StatusEnum.CHECKED.getValue()) && StringUtils.equals(objstatus, ProjValidEnum.VALID.getValue())) {
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId(CANCAL_FORM);
                // The action id CANCAL_FORM lets closedCallBack recognise this dialog when it
                // closes.
                param.setCloseCallBack(new CloseCallBack(this, CANCAL_FORM));
                this.getView().showForm(param);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();

        // A null map means the dialog returned no data, for example when it was closed without its
        // dook operation, and the bill is left unchanged.
        if (StringUtils.equals(CANCAL_FORM, key) && returnData != null) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("operationdate", returnData.get("operationdate"));
            dataEntity.set("operator", returnData.get("operator"));
            dataEntity.set("opinion", returnData.get("opinion"));

            // The dialog values are saved first so they are stored before the invalid operation
            // runs. The operator field is then redrawn to show the saved value.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});

            this.getView().invokeOperation("invalid");
            this.getView().updateView("operator");
        }
    }
}

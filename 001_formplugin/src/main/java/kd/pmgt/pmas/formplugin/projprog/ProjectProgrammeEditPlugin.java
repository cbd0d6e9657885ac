/*
 * Drives the project programme card. When the card is opened as an adjustment copy, it turns the
 * record into the next version linked to its root programme. After binding, it locks or unlocks
 * identity fields by version. Before un-voiding, it lets only the newest record of a programme's
 * chain proceed. After a successful void of an audited, valid record, it opens a modal dialog for
 * void details, and the close callback saves them and runs the invalid operation.
 */
package kd.pmgt.pmas.formplugin.projprog;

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

/**
 * 项目方案卡片插件；
 */
public class ProjectProgrammeEditPlugin extends AbstractPmasBillPlugin {
    /**
     * The parameter names must match the ones the list plugin writes in beforeShowBill, and the
     * dialog's form id is reused as its callback id.
     */
    private static final String OPERATE_INVALID = "invalidbar";
    private static final String OPERATE_VALIDBAR = "validbar";
    private static final String CANCAL_FORM = "pmas_cancelinformation";
    private static final String INVOKEOPER = "invokeOper";
    private static final String PARENTID = "parentBillId";
    private static final String ADJUSTID = "adjustId";
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String key = (String) getView().getFormShowParameter().getCustomParam(INVOKEOPER);
        Object parentBill = getView().getFormShowParameter().getCustomParam(PARENTID);
        // Runs only for an adjustment, where invokeOper is "copy" and a root programme id was
        // passed; any other open leaves the model untouched.
        if(key != null && StringUtils.equals(key,"copy") && parentBill != null) {
            //调整操作
            BigDecimal version = (BigDecimal)this.getModel().getValue("version");
            // The new version is one above the version already in the model, so 2 becomes 3, and
            // the name becomes the root's name with that number appended.
            BigDecimal newVersion = version.add(BigDecimal.ONE);
            DynamicObject adjust = BusinessDataServiceHelper.loadSingle(parentBill,"pmas_projectprogramme");
            String adjustName = adjust.getString("billname")+newVersion;
            //设置调整的版本号、名称、父项目方案编号
            this.getModel().setValue("version",newVersion);
            // Every adjustment points at the root rather than at the record it was copied from, so
            // the un-void check can find all siblings with one filter on relationprog.
            this.getModel().setValue("relationprog",adjust);
            this.getModel().setValue("billname",adjustName);
            // A fresh id makes this a new record; it must be set before the primary key is read
            // below, because that key is where the attachments are copied to.
            this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));

            //准备附件
            String sourceBillFormId = adjust.getDynamicObjectType().toString();
            // The source record is the one selected in the list (adjustId), not the root, so
            // copying the version-2 record takes that record's files.
            Object sourceBillId = getView().getFormShowParameter().getCustomParam(ADJUSTID);
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();

            FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId,
                destinationBillId, ATTACHMENTPANEL);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BigDecimal version = (BigDecimal)this.getModel().getValue("version");
        // Versions above 1 are adjustments: the root link is shown and programme type, project,
        // org and createorg are locked. For version 1 the link is hidden and the first three are
        // enabled, while createorg is left as it is.
        if(version.compareTo(BigDecimal.ONE) > 0){
            getView().setVisible(Boolean.TRUE,"relationprog");
            getView().setEnable(Boolean.FALSE,"programmetype");
            getView().setEnable(Boolean.FALSE,"project");
            getView().setEnable(Boolean.FALSE,"org");
            getView().setEnable(Boolean.FALSE,"createorg");
        }else {
            getView().setVisible(Boolean.FALSE,"relationprog");
            getView().setEnable(Boolean.TRUE,"programmetype");
            getView().setEnable(Boolean.TRUE,"project");
            getView().setEnable(Boolean.TRUE,"org");
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Un-voiding is allowed only on the newest record of a chain. A root with no relationprog
        // is blocked once any record points at it. Otherwise all records pointing at the same root
        // are loaded, newest version first; for example, with root R and children A (v2) and B
        // (v3), un-voiding A sees B first and is cancelled.
        if (OPERATE_VALIDBAR.equals(operateKey)) {
            Object pkValue = this.getModel().getDataEntity().getPkValue();//当前
            DynamicObject relaObject = (DynamicObject)this.getModel().getValue("relationprog");
            if(relaObject == null){
                QFilter filter = new QFilter("relationprog", "=", pkValue);
                DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectprogramme", "id", new QFilter[]{filter});
                if (adjustObjs.length > 0) {
                    getView().showTipNotification(ResManager.loadKDString("项目方案已调整，请勿反作废。如有需要，请操作最新版本。","ProjectProgrammeEditPlugin_1",
                        "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            else {
                QFilter filter = new QFilter("relationprog", "=", relaObject.getPkValue());
                DynamicObject[] adjustObjs = BusinessDataServiceHelper.load("pmas_projectprogramme", "id", new QFilter[]{filter}, "version desc");
                if(adjustObjs.length > 0 && !pkValue.equals(adjustObjs[0].getPkValue())){
                    getView().showTipNotification(ResManager.loadKDString("项目方案已调整，请勿反作废。如有需要，请操作最新版本。","ProjectProgrammeEditPlugin_1",
                        "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String key = formOperate.getOperateKey();
        // The dialog opens only after the void succeeded and the model shows the record audited
        // and valid; the callback id routes the result to closedCallBack.
        if (StringUtils.equals(OPERATE_INVALID, key) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String billstatus = (String)this.getModel().getValue("billstatus");
            String progstatus = (String)this.getModel().getValue("progstatus");
            if(StringUtils.equals(billstatus,StatusEnum.CHECKED.getValue())){
                if(StringUtils.equals(progstatus, ProjValidEnum.VALID.getValue())){
                    FormShowParameter param = new FormShowParameter();
                    param.setFormId(CANCAL_FORM);
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    param.setCloseCallBack(new CloseCallBack(this, CANCAL_FORM));
                    this.getView().showForm(param);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
        // Closing the dialog without data saves nothing. Otherwise the details are saved on the
        // current entity first, then invalid is invoked and the operator field refreshed.
        if (StringUtils.equals(CANCAL_FORM, key) && returnData != null) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            dataEntity.set("opinion", returnData.get("opinion"));
            dataEntity.set("operationdate", returnData.get("operationdate"));
            dataEntity.set("operator", returnData.get("operator"));
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            this.getView().invokeOperation("invalid");
            this.getView().updateView("operator");
        }
    }
}

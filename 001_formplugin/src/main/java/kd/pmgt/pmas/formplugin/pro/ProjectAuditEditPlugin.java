/*
 * Embeds the project approval form for the bill's project in the "pendingdetails" container and
 * keeps the reporting organization's required flag matched to the "canreport" flag. When
 * "canreport" turns true, the reporting organization is looked up from the bill's project kind and
 * organization and filled in. If no reporting organization is configured, a tip is shown and the
 * flag is reverted. Turning the flag false clears the organization. After a successful report
 * operation, only the report status field is refreshed.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.utils.ReportConfigUtils;

public class ProjectAuditEditPlugin extends AbstractPmasBillPlugin {
    protected static final String REPORT = "report";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String projectId = (String) this.getModel().getValue("project");
        Map<String, Object> map = new HashMap<>();
        map.put("pkId", projectId);
        // The embedded form shows the "pmas_pro_approval" record whose primary key is the bill's
        // project value, tagged with openSource=proAudit so the opened form can tell where it was
        // opened from.
        map.put("formId", "pmas_pro_approval");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.setCustomParam("openSource", "proAudit");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        //控件标识
        parameter.getOpenStyle().setTargetKey("pendingdetails");
        this.getView().showForm(parameter);

        //上报组织是否必填
        BasedataEdit  reportOrgEdit = this.getControl( "reportingorg");
        // Runs after the form is shown so that a saved bill opens with the required mark already
        // matching its stored "canreport" value.
        reportOrgEdit.setMustInput((Boolean)this.getModel().getValue("canreport"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the new value is that of the first
        // changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
            case "canreport":
                if ((Boolean)newValue){ //可上报 是
                    Object projectKind = this.getModel().getValue("kind");
                    Object org = this.getModel().getValue("org");
                    //获取上报组织
                    if (null != projectKind && null != org) {
                        // Both primary keys are passed as strings, built by concatenating with an
                        // empty string.
                        DynamicObject gainReportorg = ReportConfigUtils.gainReportorg(((DynamicObject) projectKind).getPkValue() + "", ((DynamicObject) org).getPkValue() + "", "pmas_proj_audit");
                        if (null == gainReportorg) {
                            this.getView().showTipNotification(ResManager.loadKDString("“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。", "ProjectAuditEditPlugin_1", "pmgt-pmas-formplugin", new Object[0]));

                            // The reset is wrapped in beginInit/endInit so that setting
                            // "canreport" back to false does not raise this handler again.
                            // updateView then repaints the field.
                            this.getModel().beginInit();
                            this.getModel().setValue("canreport", false);
                            this.getModel().endInit();
                            this.getView().updateView(name);
                            // Leaving the switch here skips making "reportingorg" required,
                            // because the flag is now false.
                            break;
                        } else {
                            this.getModel().setValue("reportingorg", gainReportorg);
                        }
                    }
                    BasedataEdit reportorgEdit = (BasedataEdit)this.getControl( "reportingorg");
                    reportorgEdit.setMustInput(Boolean.TRUE);
                } else { //可上报 否
                    this.getModel().setValue("reportingorg", null);
                    BasedataEdit  reportorgEdit = (BasedataEdit)this.getControl( "reportingorg");
                    reportorgEdit.setMustInput(Boolean.FALSE);
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            case REPORT:
                // The refresh is skipped when the result is null or the operation failed.
                if (operationResult != null && operationResult.isSuccess())
                    this.getView().updateView("reportstatus");
                break;
        }
    }
}

/*
 * Edit plugin for the project approval audit bill. After binding, it embeds the linked project
 * approval form in the "pendingdetails" container, tagged with openSource "proAudit". It also
 * makes the report organization mandatory or optional to match the "isreport" flag. Ticking
 * "isreport" fills the report organization from the report organization rules, keyed by project
 * kind and organization. If no rule exists, the tick is reverted. After a successful "report"
 * operation, the report status control is refreshed.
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

/**
 * @Description 立项审核单编辑插件
 */
public class ProAppAuditEditPlugin extends AbstractPmasBillPlugin {

	/**
	 * Custom parameter key that tells the embedded approval form which context opened it.
	 */
	private static final String OPEN_SOURCE = "openSource";
	/** 立项审核 */
	private static final String PRO_AUDIT = "proAudit";
	private static final String PENDING_DETAILS = "pendingdetails";
	private static final String REPORT = "report";
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject proApp = (DynamicObject)this.getModel().getValue("proapp");
		if (proApp != null) {
			Map<String, Object> map = new HashMap<>();
			// The key is passed as a string so it fits the string-valued parameter map used to
			// build the show parameter.
			map.put("pkId", String.valueOf(proApp.getPkValue()));
			map.put("formId", "pmas_pro_approval");
			FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
			parameter.setCustomParam(OPEN_SOURCE, PRO_AUDIT);
			parameter.getOpenStyle().setShowType(ShowType.InContainer);
			parameter.getOpenStyle().setTargetKey(PENDING_DETAILS);
			this.getView().showForm(parameter);
		}
		BasedataEdit reportOrgFlex = this.getControl("reportorg");
		// Keeps the mandatory flag in line with the saved "isreport" value when the bill is
		// loaded.
		reportOrgFlex.setMustInput((Boolean)this.getModel().getValue("isreport"));
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		String name = e.getProperty().getName();
		switch (name) {
		case "isreport":
			// Ticking tries to fill the report organization; unticking clears it and makes it
			// optional.
			if ((Boolean) newValue) {
				// 根据上报组织设置规则，设置上报组织
				DynamicObject proApp = (DynamicObject) this.getModel().getValue("proapp");
				DynamicObject projectKind = proApp == null ? null : proApp.getDynamicObject("kind");
				DynamicObject org = (DynamicObject) this.getModel().getValue("org");
				// If either the project kind or the organization is missing, no lookup happens,
				// but the field is still made mandatory so the user must pick one by hand.
				if (projectKind != null && org != null) {
					// Looks up the rule by the kind and organization keys as strings, scoped to
					// the audit bill's entity.
					DynamicObject reportOrg = ReportConfigUtils
							.gainReportorg(String.valueOf(projectKind.getPkValue()), String.valueOf(org.getPkValue()), "pmas_pro_app_audit");
					if (reportOrg == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("“上报组织设置”为空，请先在“项目云>基础资料>上报组织层级设置”中维护上报组织。", "ProAppAuditEditPlugin_1",
										"pmgt-pmas-formplugin", new Object[0]));
						// The reset is wrapped in init mode so it does not fire propertyChanged
						// again, and updateView then shows the unticked box.
						this.getModel().beginInit();
						this.getModel().setValue("isreport", false);
						this.getModel().endInit();
						this.getView().updateView(name);
						// Leaves the switch early, so the field is not made mandatory once the
						// tick has been reverted.
						break;
					} else {
						this.getModel().setValue("reportorg", reportOrg);
					}
				}
				BasedataEdit reportOrgFlex = this.getControl("reportorg");
				reportOrgFlex.setMustInput(true);
			} else {
				this.getModel().setValue("reportorg", null);
				BasedataEdit reportOrgFlex = this.getControl("reportorg");
				reportOrgFlex.setMustInput(false);
			}

			break;
		default:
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
			// The status field changes on the server during reporting, so only its control is
			// refreshed, and only on success.
			if (operationResult != null && operationResult.isSuccess()) {
				this.getView().updateView("reportstatus");
			}
			break;
		default:
			break;
		}
	}
}

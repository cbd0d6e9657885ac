/*
 * Handles the confirm operation of an approval-decision dialog. It reads the opinion text and the
 * reject and agree toggles, and shows a tip when neither toggle is set. Otherwise it returns a map
 * with "agree" and "opinion" keys to the parent view and closes the dialog.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SetOpinionUIPlugin extends AbstractFormPlugin {
	

	private static final String CONFIRM_OP="confirm";
	
	private static final String OPINION_FIELD="opinion";
	
	private static final String REJECT_BTN="rejectbtn";
	
	private static final String AGREE_BTN="agreebtn";
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate)args.getSource();
		final String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case CONFIRM_OP:
				Object opinion=this.getModel().getValue(OPINION_FIELD);
				Boolean reject=(Boolean) this.getModel().getValue(REJECT_BTN);
				Boolean agree=(Boolean) this.getModel().getValue(AGREE_BTN);
				// With neither toggle set there is no decision yet, so the dialog stays open and
				// nothing is returned.
				if (!reject&&!agree) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择审批决策。","SetOpinionUIPlugin_1","pmgt-pmas-formplugin",new Object[0]));
				}else {
					Map<String, Object> map = new HashMap<String, Object>();
					// Reject wins: when both toggles are true, "agree" is sent as false.
					if (reject)
						map.put("agree", Boolean.FALSE);
					else
						map.put("agree", Boolean.TRUE);
					map.put("opinion", opinion);
					this.getView().returnDataToParent(map);
					this.getView().invokeOperation("close");
				}
				break;
			}
		}

}

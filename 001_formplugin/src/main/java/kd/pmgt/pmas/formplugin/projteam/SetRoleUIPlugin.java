/*
 * On the confirm operation, returns the selected role entity to the parent view and closes the
 * dialog, or shows a tip and stays open when no role is chosen.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SetRoleUIPlugin extends AbstractFormPlugin {

	private static final String CONFIRM_OP = "confirm";

	private static final String ROLE_FIELD = "role";

	@Override
	public void afterBindData(EventObject e) {
		// Only delegates to the base class; this plugin adds no binding logic.
		super.afterBindData(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate operate = (FormOperate) args.getSource();
		final String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case CONFIRM_OP:
			DynamicObject role = (DynamicObject) this.getModel().getValue(ROLE_FIELD);
			if (role == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择角色，再确认。","SetRoleUIPlugin_0","pmgt-pmas-formplugin",new Object[0]));
			} else {
				// The whole role object goes back to the parent, not just its id.
				this.getView().returnDataToParent(role);
				this.getView().invokeOperation("close");
			}
			break;
		}
	}
}

/*
 * Edit plugin for a dialog that replaces a project's leader. Before binding, it reads the
 * "projectID" custom parameter and pre-fills the current leader and phone from the project's
 * current team record. Choosing a new leader is limited to the current user's organization range,
 * and the choice copies that user's phone into the form. The dialog closes itself once the
 * "changeleader" operation succeeds.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 更换项目经理单据编辑插件
 */
public class ChangeProjLeaderPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final String OPERATION_CHANGELEADER = "changeleader";

	@Override
	public void registerListener(EventObject e) {
		// nowleader -更换后项目经理
		BasedataEdit nowLeader = this.getControl("nowleader");
		nowLeader.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read, giving the new value of the changed
		// property.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (name) {
		case "nowleader":// 更换后项目经理
			changeProleader((DynamicObject) newValue);
			break;
		default:
			break;
		}
	}
	/**
	 * 更换项目经理，获得项目经理手机号
	 *
	 * @param user 用户对象
	 */
	private void changeProleader(DynamicObject user) {
		// A cleared leader is ignored, so the phone field keeps its previous value.
		if (user != null) {
			// The F7 value may not carry every user field, so the full user record is loaded by
			// primary key before reading "phone".
			user = BusinessDataServiceHelper.loadSingleFromCache(user.getPkValue(), "bos_user");
			setProLeaderContact(user, this.getModel().getDataEntity());
		}
	}
	/**
	 * 设置项目经理联系方式
	 *
	 * @param user                 用户对象
	 * @param changeProjLeaderObj 更换项目经理单对象
	 */
	private void setProLeaderContact(DynamicObject user, DynamicObject changeProjLeaderObj) {
		// The value is written straight onto the data entity, which bypasses model change events;
		// the following updateView is what makes the new phone appear on screen.
		changeProjLeaderObj.set("nowleadertelno", user.getString("phone"));
		this.getView().updateView();
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object projectID = this.getView().getFormShowParameter().getCustomParam("projectID");
		// When no current team record exists, the original leader fields stay empty but the
		// project is still set below.
		DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(projectID);
		if (nowTeamObj != null) {
			loadData(nowTeamObj);
		}
		this.getModel().setValue("project", projectID);
	}

	private void loadData(DynamicObject nowTeamObj) {
		this.getModel().setValue("orileader", nowTeamObj.getDynamicObject("member"));
		this.getModel().setValue("orileadertelno", nowTeamObj.getString("telno"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		// The dialog closes only after a successful change operation; a failed or missing result
		// leaves it open so the user can see the outcome.
		if (StringUtils.equals(formOperate.getOperateKey(), OPERATION_CHANGELEADER)) {
			if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
				this.getView().close();
			}
		}
	}

	/**
	 * 变更后项目经理，只显示经营单元内
	 *
	 * @param e F7选择事件对象
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter param = (ListShowParameter) e.getFormShowParameter();

		if ("nowleader".equals(key)) {
			// 只显示当前人员所在组织权限范围内
			param.setF7Style(3);
			// Filters added to this list are applied by the F7 list when it opens.
			List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
			List<Long> userOrgRanges = UserOrgRangeHelper.getUserOrgRanges(RequestContext.get().getCurrUserId());
			// An empty range adds no filter, so the picker then shows users without an
			// organization restriction.
			if (userOrgRanges.size() > 0) {
				// Keeps users whose entry department id is within the current user's organization
				// ranges.
				qFilterList.add(new QFilter("entryentity.dpt.id", "in", userOrgRanges));
			}
		}
	}
}

/*
 * Opens a single-select tree picker for the budget project and writes the chosen project back into
 * this form. A click on the budget project name field resolves a project approval and serializes
 * it into the picker's parameters. On a project approval form the approval is this form's own
 * data. On a project execution status form it is looked up from the "project" field. The modal
 * picker reports back through a close callback whose id ties the click handler to closedCallBack,
 * which fills the three budget project fields.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.pmgt.pmas.formplugin.base.AbstractPmasFormPlugin;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * @Description 预算项目选择分层树追单,由立项追单
 */
public class BudgetProjectBeforeF7Plugin extends AbstractPmasFormPlugin implements ClickListener {
	/**
	 * Receives the primary key of the chosen row; with the number and name fields below, all three
	 * are written together in closedCallBack.
	 */
	private static final String KEY_BUDGETPRO = "budgetpro";
	private static final String KEY_BUDGETPRONAME = "budgetproname";
	private static final String KEY_BUDGETPRONUMBER = "budgetpronumber";
	/**
	 * Action id shared by the CloseCallBack created in click and the check in closedCallBack, so
	 * only this popup's result fills the budget project fields.
	 */
	private static final String CALLBACK_BUDGETPROJECTLIST = "budgetprojectlistcallback";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the name field is clickable, so it is the sole entry point to the picker.
		this.addClickListeners(KEY_BUDGETPRONAME);
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		HashMap<String, Object> map = new HashMap<>();
		// 弹出表单的formId
		map.put("formId", "eb_singletreef7");
		IDataModel model = getModel();
		DynamicObjectType dt = model.getDataEntity().getDynamicObjectType();
		DynamicObject projectApp = null;
		// The approval source depends on the form type; any other form type leaves projectApp null
		// and the click does nothing.
		if (EntityMetadataCache.getDataEntityType("pmas_pro_approval").equals(dt)) {
			projectApp =model.getDataEntity(true);
		} else if (EntityMetadataCache.getDataEntityType("pmsc_projectexecstatus").equals(dt)) {
			DynamicObject project = (DynamicObject) model.getValue("project");
			projectApp = BudgetCtrlHelper.getProjectApproval(project);
		}
		// Without an approval the picker has nothing to build from, so no popup is shown and no
		// message is given.
		if(projectApp == null) {
			return;
		}
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(projectApp.getDynamicObjectType());
		DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(binder);
		dcJsonSerializer.setIsLocaleValueFull(true);
		// Set on the shared binder before serializing, so non-database properties are written too;
		// together with full locale values the picker receives the complete approval object as
		// JSON.
		binder.setOnlyDbProperty(false);
		map.put("dynamicObject", dcJsonSerializer.serializeToString(projectApp, null));
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
		// 在这儿找到展现的单据
		showParameter.setCustomParam("billNumber", "pmas_pro_approval");
		// 当前的标识
		showParameter.setCustomParam("fieldNumber", KEY_BUDGETPRONAME);
		// Single selection, which is why the callback reads only the first returned row.
		showParameter.setCustomParam("isMul", Boolean.FALSE);
		CloseCallBack ccb = new CloseCallBack(this, CALLBACK_BUDGETPROJECTLIST);
		showParameter.setCloseCallBack(ccb);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("550px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 接收返回的值，无论多选单选，返回都是ListSelectedRowCollection格式
		// 对于多选的情况，如果要拿到主键id，可以调用 ListSelectedRowCollection.getPrimaryKeyValues()
		// 获得表格信息
		ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
		if (returnData == null || returnData.isEmpty()) {
			// 未选择数据，不处理
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		if (actionId.equals(CALLBACK_BUDGETPROJECTLIST)) {
			// With isMul false the first row is taken as the selection; number, name and key are
			// copied from that same row, so the three fields stay consistent.
			ListSelectedRow row = returnData.get(0);
			this.getModel().setValue(KEY_BUDGETPRONUMBER, row.getNumber());
			this.getModel().setValue(KEY_BUDGETPRONAME, row.getName());
			this.getModel().setValue(KEY_BUDGETPRO, row.getPrimaryKeyValue());
		}
	}
}

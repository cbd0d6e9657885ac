/*
 * Form plugin for the project approval bill that edits two tree-shaped budget entries, outgoing
 * ("budgetout") and incoming ("budgetin"), and also fills the manager field, opens the project
 * kanban and checks attachment templates. Each budget action takes a BudgetSourceTypeEnum, uses
 * isBudgetOutOperate to pick the matching out/in field ids, and passes them to
 * BudgetEntryOperateHelper. Actions that wait for the user pass a callback key ending in "_out" or
 * "_in" (or "uploadbudgetout"/"uploadbudgetin"), so the result can be applied to the same entry
 * that started the action.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.approval.ApprovalStatusEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;

/**
 * Registers as click, F7, upload, tab-select and hyperlink listener. The budget helpers below hold
 * no state of their own and read everything from the model and view.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener
{
	/**
	 * Builds "promanager" from the team entry: the pk of the team user on each row with "ischarge"
	 * set, in row order. If no row is marked in charge, an empty array is written, which clears
	 * the field.
	 */
	private void setProManagerField() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("proappteamentity");
		List managerList = new ArrayList<>(entryEntity.size());
		for (DynamicObject teamObj : entryEntity) {
			boolean isCharge = teamObj.getBoolean("ischarge");
			if (isCharge) {
				DynamicObject teamUser = teamObj.getDynamicObject("teamuser");
				managerList.add(teamUser.getPkValue());
			}
		}
		getModel().setValue("promanager", managerList.toArray());
	}

	/**
	 * Checks run in a fixed order: the bill must be audited ("C"), approved if approval is
	 * required, and have a project status that is not APPROVAL_FAIL. Only after all these pass is
	 * the kanban form opened.
	 */
	private void viewProjectKanBan(BeforeDoOperationEventArgs args) {
		if (!"C".equals(getModel().getValue("billstatus"))) {
			getView().showMessage(ResManager.loadKDStringExt("单据未审核，无法查看项目看板。","ProjectApprovalPlugin_66","pmgt-pmas-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// Unboxes the Boolean directly, so this step relies on "needapproval" holding a value.
		boolean needApproval = ((Boolean)getModel().getValue("needapproval")).booleanValue();
		String approvalStatus = (String)getModel().getValue("approvalstatus");
		// This branch shows a tip and returns without calling setCancel, unlike the other checks.
		if ((needApproval)&&(!StringUtils.equals(approvalStatus, ApprovalStatusEnum.PASS.getValue()))) {
			getView().showTipNotification(ResManager.loadKDString("项目核准通过后，才可查看项目看板。","ProjectApprovalPlugin_135","pmgt-pmas-formplugin", new Object[0]));
			return;
		}
		DynamicObject proStatus = (DynamicObject)getModel().getValue("prostatus");
		if(proStatus == null){
			getView().showTipNotification(ResManager.loadKDString("项目暂未立项，无项目看板。","ProjectApprovalPlugin_136","pmgt-pmas-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		if (ProjectStatusEnum.APPROVAL_FAIL.getValue().equals(proStatus.getString("number"))) {
			getView().showMessage(ResManager.loadKDStringExt("项目立项审核未通过，无项目看板。","ProjectApprovalPlugin_137","pmgt-pmas-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// The kanban form gets the bill's primary key under "proAppId" in its custom params and
		// opens as a new main tab.
		Map<Object,Object> customMap=new HashMap<>();
		customMap.put("proAppId",getModel().getDataEntity().getPkValue());
		Map<String, Object> map = new HashMap<>();
		map.put("formId", "pmba_projectkanban");
		map.put("customParams", customMap);
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(parameter);
	}

	/**
	 * A filled entry needs confirmation first, because the template import overwrites it. Example:
	 * OUT with 3 rows shows the confirm with key "callback_importfromtpl_out". IN with 0 rows
	 * opens the template picker at once with key "close_callback_from_tpl_in".
	 */
	private void importFromTpl(BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		int rowCount = getModel().getEntryRowCount(budgetEntryEntry);
		if (rowCount >0) {
			getView().showConfirm(ResManager.loadKDString("引入模板将覆盖当前预算明细内容，是否继续？", "ProjectApprovalPlugin_138", "pmgt-pmas-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener(isBudgetOutOperate(sourceTypeEnum) ? "callback_importfromtpl_out" : "callback_importfromtpl_in", this));
		} else {
			BudgetEntryOperateHelper.importTemplate(this, sourceTypeEnum.getValue(), isBudgetOutOperate(sourceTypeEnum) ? "close_callback_from_tpl_out" : "close_callback_from_tpl_in");
		}
	}

	/**
	 * Maps the six out/in field ids (entry, item, item name, row amount, header total,
	 * description) and lets the helper demote the selected row. The trailing true is passed
	 * unchanged, as in upgrade and exportExcel.
	 */
	private void downgrade(BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum)?"outitemname":"initemname";
		String amountId = isBudgetOutOperate(sourceTypeEnum)?"bdoutamount":"bdinamount";
		String budgetItemId = isBudgetOutOperate(sourceTypeEnum)?"outitem":"initem";
		String totalAmountId = isBudgetOutOperate(sourceTypeEnum)?"outamount":"inamount";
		String descriptionId = isBudgetOutOperate(sourceTypeEnum)?"outdescription":"indescription";
		BudgetEntryOperateHelper.downgrade(this.getView(), budgetEntryEntry, budgetItemId, budgetNameId, amountId, totalAmountId, descriptionId, true);
	}

	/**
	 * Mirror of downgrade using the same field mapping, but it calls the helper's upgrade to
	 * promote the selected row.
	 */
	private void upGrate(BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum)?"outitemname":"initemname";
		String amountId = isBudgetOutOperate(sourceTypeEnum)?"bdoutamount":"bdinamount";
		String budgetItemId = isBudgetOutOperate(sourceTypeEnum)?"outitem":"initem";
		String totalAmountId = isBudgetOutOperate(sourceTypeEnum)?"outamount":"inamount";
		String descriptionId = isBudgetOutOperate(sourceTypeEnum)?"outdescription":"indescription";
		BudgetEntryOperateHelper.upgrade(this.getView(), budgetEntryEntry, budgetItemId, budgetNameId, amountId, totalAmountId, descriptionId, true);
	}

	/**
	 * The sheet name follows the direction, but a template export always uses the template name
	 * instead. Template mode is also passed to the helper together with the shared header.
	 */
	private void exportExcel(boolean isTemplate,BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum)?"outitemname":"initemname";
		String amountId = isBudgetOutOperate(sourceTypeEnum)?"bdoutamount":"bdinamount";
		String budgetItemId = isBudgetOutOperate(sourceTypeEnum)?"outitem":"initem";
		String descriptionId = isBudgetOutOperate(sourceTypeEnum)?"outdescription":"indescription";
		String sheetName = isBudgetOutOperate(sourceTypeEnum)?ResManager.loadKDString("项目立项预算支出", "ProjectApprovalPlugin_17", "pmgt-pmas-formplugin", new Object[0]):ResManager.loadKDString("项目立项预算收入", "ProjectApprovalPlugin_18", "pmgt-pmas-formplugin", new Object[0]);
		if (isTemplate) {
			sheetName = ResManager.loadKDString("预算模板", "ProjectApprovalPlugin_19", "pmgt-pmas-formplugin", new Object[0]);
		}
		BudgetEntryOperateHelper.exportExcel(this.getView(), budgetEntryEntry, sheetName, budgetNameId, amountId, budgetItemId, descriptionId, getHeader(), isTemplate, true);
	}

	/**
	 * The dialog returns the uploaded file URL; a null or blank URL ends the method silently. The
	 * file's header row must match getHeader(), otherwise a format tip is shown. A null tree from
	 * the helper also leaves the entry unchanged.
	 */
	private void uploadBudget(ClosedCallBackEvent e,BudgetSourceTypeEnum sourceTypeEnum) {
		String budgetEntryEntry = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		String budgetNameId = isBudgetOutOperate(sourceTypeEnum)?"outitemname":"initemname";
		String amountId = isBudgetOutOperate(sourceTypeEnum)?"bdoutamount":"bdinamount";
		String sumAmountId = isBudgetOutOperate(sourceTypeEnum)?"outbudsumamount":"inbudsumamount";
		String totalAmountId = isBudgetOutOperate(sourceTypeEnum)?"outamount":"inamount";
		String proTotalAmountId = isBudgetOutOperate(sourceTypeEnum)?"prooutbudgetsumamt":"proinbudgetsumamt";
		String url = (String)e.getReturnData();
		if (url != null && !"".equals(url.trim())) {
			List<String> title = BudgetEntryOperateHelper.getHeadByExcel(url);
			boolean flag = BudgetEntryOperateHelper.checkTitle(title, getHeader());
			if (flag) {
				Tree tree = BudgetEntryOperateHelper.buildTreeFromExcel(url, this.getView(), budgetEntryEntry);
				if (tree != null) {
					// Rows are filled before the amount columns are enabled and summed, because
					// the sums are read from the newly filled rows.
					BudgetEntryOperateHelper.fillEntryData(this.getView(), budgetEntryEntry, budgetNameId, tree, budgetEntryEntry);
					BudgetEntryOperateHelper.setAmountColumnEnable(budgetEntryEntry, amountId, this.getView());
					BudgetEntryOperateHelper.setAmountColumnEnable(budgetEntryEntry, sumAmountId, this.getView());
					// Each amount column is totalled twice in effect: the helper returns the
					// total, which is then written to the header field and its enable state set.
					// Row amounts go to "outamount"/"inamount" and project sums to
					// "prooutbudgetsumamt"/"proinbudgetsumamt".
					BigDecimal totalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), budgetEntryEntry, amountId);
					BudgetEntryOperateHelper.setTotalAmount(totalAmount, this.getView(), totalAmountId);
					BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), budgetEntryEntry, totalAmountId);
					BigDecimal proTotalAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), budgetEntryEntry, sumAmountId);
					BudgetEntryOperateHelper.setTotalAmount(proTotalAmount, this.getView(), proTotalAmountId);
					BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), budgetEntryEntry, proTotalAmountId);
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请检查导入的Excel文件，确保其格式与模板一致。", "ProjectApprovalPlugin_139", "pmgt-pmas-formplugin", new Object[0]));
			}
			return;
		}
	}

	/**
	 * Opens the Excel import with the shared header. The close-callback key "uploadbudgetout" or
	 * "uploadbudgetin" tells the return handler which direction to pass to uploadBudget.
	 */
	private void importBudgetExcel(BudgetSourceTypeEnum sourceTypeEnum) {
		BudgetEntryOperateHelper.importExcel(this,null,getHeader(),isBudgetOutOperate(sourceTypeEnum)?"uploadbudgetout":"uploadbudgetin");

	}

	/**
	 * Rules before moving down: more than one selected row cancels, and so does a row the helper
	 * reports as last. With no selection only a tip is shown and the operation is not cancelled.
	 */
	private void moveDown(BeforeDoOperationEventArgs args,BudgetSourceTypeEnum sourceTypeEnum) {
		String entryId = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)getControl(entryId);
		int[] selectRows = treeEntryGrid.getSelectRows();
		if (selectRows != null && selectRows.length != 0) {
			if (selectRows.length > 1) {
				getView().showTipNotification(ResManager.loadKDString("下移操作仅支持单选。", "ProjectApprovalPlugin_141", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
			} else if (!BudgetEntryOperateHelper.isAllowMoveDown(getModel(), selectRows, entryId)) {
				getView().showTipNotification(ResManager.loadKDString("末行数据不可下移。", "ProjectApprovalPlugin_142", "pmgt-pmas-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择要移动的数据。", "ProjectApprovalPlugin_140", "pmgt-pmas-formplugin", new Object[0]));
		}
	}

	/**
	 * Only blocks multi-row selection; a single selected row is left to the operation itself.
	 */
	private void moveUp(BeforeDoOperationEventArgs args,BudgetSourceTypeEnum sourceTypeEnum) {
		String entryId = isBudgetOutOperate(sourceTypeEnum)?"budgetout":"budgetin";
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)getControl(entryId);
		int[] selectRows = treeEntryGrid.getSelectRows();
		if (selectRows.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("上移操作仅支持单选。", "ProjectApprovalPlugin_143", "pmgt-pmas-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	/**
	 * With two or more selected rows the user is asked before children are added to each of them.
	 * With zero or one row, budget items are imported straight away, filtered by the bill's
	 * "kind".
	 */
	private void addBudget(BudgetSourceTypeEnum sourceTypeEnum) {
		boolean isBudgetOutOperate = isBudgetOutOperate(sourceTypeEnum);
		TreeEntryGrid treeEntryGrid = (TreeEntryGrid)getControl(isBudgetOutOperate?"budgetout":"budgetin");
		int[] selectRows = treeEntryGrid.getSelectRows();
		if (selectRows != null && selectRows.length > 1) {
			getView().showConfirm(ResManager.loadKDString("将同时为多个预算项添加子级，请确认是否继续？","ProjectApprovalPlugin_26","pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(isBudgetOutOperate?"callback_addbudget_out":"callback_addbudget_in", this));
			return;
		}
		DynamicObject kind = (DynamicObject)getModel().getValue("kind");
		importBudgetItemByKind(isBudgetOutOperate?"close_callback_importbudgetitem_out":"close_callback_importbudgetitem_in", kind);
	}

	/**
	 * An attachment-type row fails when its first attachment has no "fbasedataid", which means the
	 * template file behind it is gone. Each failing row shows an OK-only confirm with key
	 * "attachCallBack". The return only leaves the lambda for that row, so later rows are still
	 * checked.
	 */
	private void validateAttachment() {
		DynamicObjectCollection attachTypeEntry = getModel().getEntryEntity("attachtypeentry");
		if (attachTypeEntry == null || attachTypeEntry.size() <= 0) {
			return;
		}
		attachTypeEntry.forEach(attachType -> {
			DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
			if (attachments.size() > 0 && attachments.get(0).getDynamicObject("fbasedataid") == null) {
				String typeName = attachType.getDynamicObject("attachtype").getString("name");
				this.getView().showConfirm(String.format(ResManager.loadKDString("文件类型“%s”的模板文件不存在，将清除该模板文件信息。", "ProjectApprovalPlugin_57", "pmgt-pmas-formplugin", new Object[0]), new Object[] { typeName }), MessageBoxOptions.OK, new ConfirmCallBackListener("attachCallBack",this));
				return;
			}
		});
	}

	/**
	 * Decides whether a dynamic field counts as filled. Null is never filled. Type "03" needs a
	 * non-empty string; type "02" parses the value as a number, so "0.00" gives false and "5"
	 * gives true, while non-numeric text throws NumberFormatException. Any other type, or a
	 * non-String type, counts as filled.
	 */
	protected boolean isDynamicFieldFillValue(Object fieldType, Object fieldValue){
		boolean isFillValue = true;
		if (fieldValue == null){
			return false;
		}
		if (fieldType instanceof String) {
			String fieldTypeStr = (String)fieldType;
			switch (fieldTypeStr) {
				case "03": if(StringUtils.isEmpty((String)fieldValue)){
					isFillValue = false;
				}
				break;
				case "02": double fieldValueDouble = Double.parseDouble((String)fieldValue);
					if(fieldValueDouble == 0){
						isFillValue = false;
					}
					break;
			}
		}
		return isFillValue;
	}

	/**
	 * Only OUT selects the outgoing entry; every other enum value is treated as the incoming side.
	 */
	private boolean isBudgetOutOperate(BudgetSourceTypeEnum sourceTypeEnum){
		return sourceTypeEnum.equals(BudgetSourceTypeEnum.OUT);
	}
}

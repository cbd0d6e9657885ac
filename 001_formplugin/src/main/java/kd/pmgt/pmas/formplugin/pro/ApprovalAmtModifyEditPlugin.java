/*
 * Drives the edit form of a bill that adjusts a project's approved amounts. Picking a project
 * first rejects it if another unaudited adjustment bill exists for that project or if it has no
 * project approval. Otherwise the form is filled with the approval's header values, the total and
 * outgoing budget figures, the latest valid fund-source rows and the budget-ledger control rows.
 * Fund-source edits keep each row's scale and the header "after" totals in step, and the two
 * "after" amount fields stay locked while fund-source rows exist. Ledger-loaded control rows are
 * flagged as not user-added, which locks their key columns and blocks deleting them.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.TextHelper;

public class ApprovalAmtModifyEditPlugin extends AbstractPmasBillPlugin {

	private static final String OPERATE_VIEW_BUDGET_BALANCE = "viewbudgetbalance";


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// setViewEvents reads only model values, so running it after binding re-derives the locks
		// and mandatory rules for a bill that is opened again.
		setViewEvents();
	}

	/**
	 * Reapplies view state from saved data: it locks the header amounts when fund-source rows
	 * exist, sets the mandatory columns and period mask for the split type, and locks key columns
	 * on every control row whose isentryadd flag is false.
	 */
	protected void setViewEvents() {
		// 如果资金来源分录有数据，则表头总投资、本年度投资金额不允许手工输入
		int rowSize = getModel().getEntryRowCount("fundsourceentry");
		if (rowSize > 0) {
			setAmountEnable(false);
		}
		// 根据控制方式设置必录字段和承担期间日期格式
		String splitType = (String) getModel().getValue("splittype");
		setFieldMustInputAndDateMask(splitType);
		// 非手工新增的控制信息行不允许修改预算项、承担组织、承担期间和立项项目
		int rowIndex = 0;
		DynamicObjectCollection controlEntries = getModel().getEntryEntity("controlinfoentry");
		for (DynamicObject controlInfo : controlEntries) {
			if (!controlInfo.getBoolean("isentryadd")) {
				getView().setEnable(false, rowIndex, "ctrloutitem", "ctrloutitemname", "undertakeorg",
						"undertakeperiod", "entryproname");
			}
			rowIndex++;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
		// 分摊类型为按预算项进行分摊时不能新增
		case "addcontrolinfoentry":
			String controlMode = (String) getModel().getValue("splittype");
			// Cancelling the operation stops the new control row from being created.
			if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equalsIgnoreCase(controlMode)) {
				getView().showTipNotification(ResManager.loadKDString("控制方式为按预算项金额分摊时，不能新增预算项。",
						"ApprovalAmtModifyEditPlugin_4", "pmgt-pmas-formplugin"));
				args.setCancel(true);
			}
			break;
		// 只能删除手工添加的分录行（isentryadd字段标识)
		case "deletecontrolinfoentry":
			int rowIndex = getModel().getEntryCurrentRowIndex("controlinfoentry");
			// -1 means no row is selected; nothing is checked then and the delete goes ahead.
			if (rowIndex != -1) {
				DynamicObject row = getModel().getEntryRowEntity("controlinfoentry", rowIndex);
				// Rows copied from the budget ledger in setControlInfoEntry carry isentryadd
				// false, so only those rows are protected here.
				if (row != null && !row.getBoolean("isentryadd")) {
					getView().showTipNotification(ResManager.loadKDString(
							"只能删除手工增加的行，不能删除老数据，建议将\u201C变更后承担金额\u201D设置为0。",
							"ApprovalAmtModifyEditPlugin_0", "pmgt-pmas-formplugin"));
					args.setCancel(true);
				}
			}
			break;
		// 查看项目看板
		case "viewkanban":
			DynamicObject project = (DynamicObject) getModel().getValue("project");
			if (project == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "ApprovalAmtModifyEditPlugin_1",
						"pmgt-pmas-formplugin"));
				args.setCancel(true);
				// Returns instead of breaking so that the approval lookup is skipped after
				// cancelling.
				return;
			}
			QFilter qFilter = new QFilter("pro", "=", project.getPkValue());
			DynamicObject projectApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
					new QFilter[] { qFilter });
			// When the project has no approval record, the operation is not cancelled and no
			// kanban form opens.
			if (projectApproval != null) {
				Map<Object, Object> custormMap = new HashMap<>(10);
				custormMap.put("proAppId", projectApproval.getPkValue());
				Map<String, Object> map = new HashMap<>();
				map.put("formId", "pmba_projectkanban");
				map.put("customParams", custormMap);
				FormShowParameter showParameter = BillShowParameter.createFormShowParameter(map);
				// The kanban opens in a new main tab and receives the approval's primary key as
				// proAppId.
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				getView().showForm(showParameter);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		String operateKey = args.getOperateKey();

		switch (operateKey) {
		// After a row is deleted, the header is unlocked if no fund-source rows remain, and both
		// "after" totals are rebuilt from the rows that are left.
		case "deleteentry":
			// 如果资金来源分录没有数据了，表头总投资、本年度投资金额允许手工输入
			int rowSize = getModel().getEntryRowCount("fundsourceentry");
			if (rowSize == 0) {
				setAmountEnable(true);
			}
			// 当删除一行资金来源信息后，其它资金来源信息行重新计算各比例；
			setFundSourceEntryScale();
			// 当删除一行资金来源信息后，表头本年度投资金额=其余资金来源的本年度金额合计。
			sumToProYearAmount();
			break;

		case "newentry":
			// 如果资金来源分录有数据，则表头总投资、本年度投资金额不允许手工输入
			rowSize = getModel().getEntryRowCount("fundsourceentry");
			if (rowSize > 0) {
				setAmountEnable(false);
			}
			break;
		case "viewbudgetbalance":
			// The current bill's primary key is passed as text in pkId to the available-balance
			// form, which opens as a modal dialog.
			Object pkValue = getModel().getDataEntity().getPkValue();
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("formId", "eb_bgavailbalance");
			paramMap.put("pkId", pkValue.toString());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(showParameter);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		Object newValue;
		String property = e.getKey();
		newValue = e.getValue();
		switch (property) {
		case "modifybillno":
			// A null value skips both checks and the change is accepted.
			if (newValue != null) {
				String budgetControlMode = (String) getModel().getValue("budgetcontrolmode");
				// Chinese characters in the code are rejected for every budget control mode except
				// the "not controlled" one.
				if (!StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())
						&& TextHelper.containChinese((String) newValue)) {
					getView().showTipNotification(ResManager.loadKDString("项目受企业预算控制方式为受控时，立项编码变更不能包含中文。",
							"ApprovalAmtModifyEditPlugin_5", "pmgt-pmas-formplugin"));
					// Cancelling keeps the old value in the model, and updateView shows that value
					// in the field again.
					e.setCancel(true);
					getView().updateView(property);
				}
				// The uniqueness check runs even when the Chinese-character check has already
				// cancelled, so both tips can appear.
				String newBillNo = (String) newValue;
				// 校验立项编码是否已被项目立项单及项目使用
				boolean isExists = QueryServiceHelper.exists("pmas_pro_approval",
						new QFilter[] { new QFilter("billno", "=", newBillNo) });
				boolean isProExists = QueryServiceHelper.exists("bd_project",
						new QFilter[] { new QFilter("number", "=", newBillNo) });
				// The code must be new both as an approval bill number and as a project number.
				if (isExists || isProExists) {
					getView().showTipNotification(
							ResManager.loadKDString("项目立项单或项目已存在该编码，请重新修改。", "ApprovalAmtModifyEditPlugin_6",
									"pmgt-pmas-formplugin"));
					e.setCancel(true);
					getView().updateView(property);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change in the set is used; its row index locates the row for entry-level
		// fields.
		ChangeData changeSet = e.getChangeSet()[0];
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String name = e.getProperty().getName();
		// 变更后的值
		Object newValue = changeSet.getNewValue();
		switch (name) {
		case "project":
			projectChanged(newValue);
			break;
		// 合计资金金额
		case "fundsumamount":
			// 当修改一行资金来源信息后，其它资金来源信息行重新计算各比例；
			setFundSourceEntryScale();
			break;
		case "fundamount":
			// 当修改一行资金来源信息后，表头本年度投资金额=所有资金来源的本年度金额合计。
			sumToProYearAmount();
			break;
		// Example: after-amounts 300 and 100 give a sum of 400 and ratios 0.7500×100 = 75 and 25.
		// Because the division is rounded to four places before the ×100, a third shows as 33.33.
		case "afterundertakeamt":
			// 控制分摊比例=【变更后承担金额】/【控制信息合计变更后承担金额】*100%
			// 变更后承担金额
			BigDecimal afterUnderTakeAmt = newValue != null ? (BigDecimal) newValue : BigDecimal.ZERO;
			// 变更前承担金额
			BigDecimal underTakeAmt = (BigDecimal) getModel().getValue("undertakeamt", rowIndex);
			// 设置差异承担金额
			getModel().setValue("differundertakeamt", afterUnderTakeAmt.subtract(underTakeAmt), rowIndex);
			DynamicObjectCollection controlEntries = getModel().getEntryEntity("controlinfoentry");
			// The model already holds the new value, so this sum includes the edited row.
			BigDecimal sumAmount = controlEntries.stream().map(obj -> obj.getBigDecimal("afterundertakeamt"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			// When the sum is zero or negative, the existing ratios are left unchanged.
			if (sumAmount.compareTo(BigDecimal.ZERO) > 0) {
				for (DynamicObject entry : controlEntries) {
					BigDecimal afterUnderTakeAmount = entry.getBigDecimal("afterundertakeamt");
					entry.set("undertakeratio", afterUnderTakeAmount.divide(sumAmount, 4, RoundingMode.HALF_UP)
							.multiply(BigDecimal.valueOf(100)));

				}
				// The ratios are set directly on the row objects rather than through setValue, so
				// the entry cache and the view are refreshed explicitly.
				getModel().updateEntryCache(controlEntries);
				getView().updateView("controlinfoentry");
			}
			break;
		// 控制方式
		case "splittype":
			String splitType = (String) getModel().getValue("splittype");
			// A total-amount split shows years only, a budget-amount or sum split shows
			// year-month, and any other type leaves the mask unchanged.
			if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
				// 全额控制时，控制信息对应的承担期间只能选择年份
				setDateMask("YYYY");
			}
			// 按预算项动态金额和执行数进行分摊控制信息对应的承担期间只能选择年月
			else if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(splitType)
					|| SplitTypeEnum.SUMSPLIT.getValue().equals(splitType)) {
				setDateMask("YYYY-MM");
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 将资金来源合计金额累加到变更后金额里面
	 */
	protected void sumToProAmount() {
		DynamicObjectCollection fundSourceEntry = getModel().getEntryEntity("fundsourceentry");
		BigDecimal sumAmount = fundSourceEntry.stream().map(obj -> obj.getBigDecimal("fundsumamount"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		getModel().setValue("afterproamt", sumAmount);
	}

	/**
	 * 将本年度投资金额合并到变更后本年度投资金额里面
	 */
	protected void sumToProYearAmount() {
		// Adds fundamount over all fund-source rows into afterproyearamt; for example, 200 and 50
		// give 250, and an empty entry gives zero.
		DynamicObjectCollection fundSourceEntry = getModel().getEntryEntity("fundsourceentry");
		BigDecimal sumAmount = fundSourceEntry.stream().map(obj -> obj.getBigDecimal("fundamount"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		getModel().setValue("afterproyearamt", sumAmount);
	}

	/**
	 * 项目字段修改后，先查询是否有相同项目未审核的立项金额调整单，如果没有则根据选择的项目带出立项单、项目预算、资金来源及控制信息到界面上来
	 * 
	 * @param newValue 新选择的项目
	 */
	protected void projectChanged(Object newValue) {

		// Clearing the project empties all three entries and unlocks the amounts; the header
		// values copied earlier stay as they were.
		if (newValue == null) {
			// 如果项目清空掉，解除锁定状态
			getModel().deleteEntryData("fundsourceentry");
			getModel().deleteEntryData("controlinfoentry");
			getModel().deleteEntryData("realbudgetentry");
			setAmountEnable(true);
			return;
		}
		DynamicObject project = (DynamicObject) newValue;
		QFilter projectQFilter = new QFilter("project", "=", project.getPkValue());
		// "Unaudited" here means any bill status other than CHECKED.
		QFilter billStatusQFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
		DynamicObject sameProBill = QueryServiceHelper.queryOne("pmas_approval_amtmodify", "id",
				new QFilter[] { projectQFilter, billStatusQFilter });
		// The bill being edited is excluded by id, so choosing the project again on an existing
		// bill is not treated as a duplicate.
		if (sameProBill != null && !getModel().getDataEntity().getPkValue().equals(sameProBill.get("id"))) {
			getModel().setValue("project", null);
			getView().showTipNotification(ResManager.loadKDString("存在相同项目且未审核的立项金额调整单，请前往处理。",
					"ApprovalAmtModifyEditPlugin_2", "pmgt-pmas-formplugin"));
			return;
		}
		// 校验项目是否存在立项单
		QFilter proQFilter = new QFilter("pro", "=", project.getPkValue());
		if (!QueryServiceHelper.exists("pmas_pro_approval", new QFilter[] { proQFilter })) {
			getModel().setValue("project", null);
			getView().showTipNotification(ResManager.loadKDString("请选择项目立项的项目。", "ApprovalAmtModifyEditPlugin_3",
					"pmgt-pmas-formplugin"));
			return;
		}
		// The exists check above ensures at least one approval matches this filter.
		DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
				new QFilter[] { proQFilter });
		// 根据立项单自动对必录字段进行赋值
		getModel().setValue("kind", approval.get("kind"));
		getModel().setValue("modifybillno", approval.get("billno"));
		getModel().setValue("modifyname", approval.get("billname"));
		getModel().setValue("currency", approval.get("currencyfield"));
		getModel().setValue("projectbugamt", approval.get("projcetbugamt"));
		getModel().setValue("afterproamt", approval.get("projcetbugamt"));
		getModel().setValue("proyearbudgetamt", approval.get("proyearbudgetamt"));
		getModel().setValue("afterproyearamt", approval.get("proyearbudgetamt"));
		getModel().setValue("budgetcontrolmode", approval.get("budgetcontrolmode"));
		getModel().setValue("splittype", approval.get("splittype"));
		getModel().setValue("projectapplydate", approval.get("projectapplydate"));

		// 带出项目总预算和支出预算金额
		setOutBudgetAmount(project);
		// 带出项目资金来源分录
		setSourceEntry(project);
		// 控制方式非不控制时需要携带项目预算台账控制信息分录和实际占用预算台账分录到界面上来
		setControlInfoEntry(approval);
	}

	/**
	 * Copies the valid total-budget and outgoing-budget totals for the project; each field is
	 * written only when its record is found, otherwise it keeps its previous value.
	 */
	protected void setOutBudgetAmount(DynamicObject project) {
		QFilter proFilter = new QFilter("project", "=", project.getPkValue());
		proFilter.and(new QFilter("isvalid", "=", true));
		QFilter typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
		DynamicObject totalBudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudget", "totalamount",
				new QFilter[] { proFilter, typeFilter });
		if (totalBudget != null) {
			getModel().setValue("prooutbudgetsumamt", totalBudget.get("totalamount"));
		}
		typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
		DynamicObject outBudget = BusinessDataServiceHelper.loadSingle("pmas_outbudget", "totalamount",
				new QFilter[] { proFilter, typeFilter });
		if (outBudget != null) {
			getModel().setValue("outamount", outBudget.get("totalamount"));
		}
	}

	/**
	 * 编辑界面资金来源构造
	 * 
	 * @param project 项目
	 */
	protected void setSourceEntry(DynamicObject project) {
		// Existing rows are always cleared first; when no valid fund-source record exists, the
		// amount fields keep their current enabled state.
		getModel().deleteEntryData("fundsourceentry");
		QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
		projectFilter.and(new QFilter("isvalid", "=", true));
		// 获取最新的有效的资金来源
		DynamicObject[] fundSources = BusinessDataServiceHelper.load("pmas_projfundsource", "id",
				new QFilter[] { projectFilter }, "year desc");
		if (fundSources.length > 0) {
			DynamicObject fundSource = BusinessDataServiceHelper.loadSingle(fundSources[0].getPkValue(),
					EntityMetadataCache.getDataEntityType("pmas_projfundsource"));
			DynamicObjectCollection fundEntry = fundSource.getDynamicObjectCollection("fundentry");
			if (fundEntry != null && fundEntry.size() > 0) {
				getModel().batchCreateNewEntryRow("fundsourceentry", fundEntry.size());
				BigDecimal sumAmount = BigDecimal.ZERO;
				BigDecimal amount = BigDecimal.ZERO;
				// beginInit suppresses change events, so the fundsumamount and fundamount handlers
				// in propertyChanged do not fire for each copied row; updateView then shows the
				// rows.
				getModel().beginInit();
				for (int i = 0; i < fundEntry.size(); i++) {
					DynamicObject fundObject = fundEntry.get(i);
					getModel().setValue("fundsourcetype", fundObject.get("sourcetype"), i);
					getModel().setValue("fundformofinvest", fundObject.get("formofinvest"), i);
					getModel().setValue("fundsumamount", fundObject.get("amount"), i);
					getModel().setValue("fundamount", fundObject.get("currententryamt"), i);
					getModel().setValue("fundoldamount", fundObject.get("currententryamt"), i);
					getModel().setValue("entrycurrency", fundObject.get("investcurrency"), i);
					getModel().setValue("fundscale", fundObject.get("scale"), i);
					getModel().setValue("funddescription", fundObject.get("note"), i);

					// The totals are gathered during the copy, so the header can be set once after
					// the loop.
					sumAmount = sumAmount.add(fundObject.getBigDecimal("amount"));
					amount = amount.add(fundObject.getBigDecimal("currententryamt"));
				}
				getModel().endInit();
				getView().updateView("fundsourceentry");
				// 重新设置立项金额调整单上的项目总投资和本年度投资
				getModel().setValue("projectbugamt", sumAmount);
				getModel().setValue("proyearbudgetamt", amount);
				// 同步设置变更后的金额
				getModel().setValue("afterproamt", sumAmount);
				getModel().setValue("afterproyearamt", amount);
				// 将界面上的变更后项目总投资和变更后的本年度投资金额进行锁定
				setAmountEnable(false);
			} else {
				setAmountEnable(true);
			}
		}
	}

	/**
	 * 设置变更后项目总投资和变更后的本年度投资金额是否可编辑
	 * 
	 * @param enable 是否可编辑
	 */
	protected void setAmountEnable(boolean enable) {
		// Enables or disables both "after" amount fields together and then refreshes each one on
		// the client.
		getView().setEnable(enable, "afterproamt", "afterproyearamt");
		getView().updateView("afterproamt");
		getView().updateView("afterproyearamt");
	}

	/**
	 * 设置控制信息分录和实际占用预算台账分录
	 * 
	 * @param approval 项目立项单
	 */
	protected void setControlInfoEntry(DynamicObject approval) {
		// 预算控制方式为不控制时无需设置分录
		String budgetControlMode = approval.getString("budgetcontrolmode");
		// With no budget control, the control and ledger entries are neither cleared nor reloaded,
		// and the mandatory rules are left untouched.
		if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
			return;
		}

		// 根据控制方式设置必录字段和承担期间日期格式
		String splitType = approval.getString("splittype");
		setFieldMustInputAndDateMask(splitType);
		getModel().deleteEntryData("controlinfoentry");
		getModel().deleteEntryData("realbudgetentry");
		// The project was just set by projectChanged, which returns early on null, so it is
		// present here.
		DynamicObject project = (DynamicObject) getModel().getValue("project");
		QFilter qFilter = new QFilter("project", "=", project.getPkValue());
		qFilter.and(new QFilter("isvalid", "=", Boolean.TRUE));
		DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
				new QFilter[] { qFilter });
		// Control rows come from the project's valid budget-ledger record and its realbudgetentry;
		// when no record exists, no control rows are created.
		DynamicObjectCollection realInfoEntry = budgetRecord != null
				? budgetRecord.getDynamicObjectCollection("realbudgetentry")
				: null;
		if (realInfoEntry != null && realInfoEntry.size() > 0) {
			DynamicObjectCollection modifyControlInfoEntry = getModel().getEntryEntity("controlinfoentry");
			int rowIndex = 0;
			BigDecimal sumAmount = BigDecimal.ZERO;
			for (DynamicObject controlInfo : realInfoEntry) {
				// Rows are built as new objects of the entry's type and added to the collection
				// directly, which is why updateEntryCache is called afterwards.
				DynamicObject modifyControlInfo = new DynamicObject(modifyControlInfoEntry.getDynamicObjectType());
				modifyControlInfo.set("ctrloutitem", controlInfo.get("realbudgetitem"));
				modifyControlInfo.set("ctrloutitemname", controlInfo.get("realprobudgetname"));
				modifyControlInfo.set("undertakeorg", controlInfo.get("realundertakeorg"));
				modifyControlInfo.set("undertakeperiod", controlInfo.get("realundertakeperiod"));
				modifyControlInfo.set("entryproname", controlInfo.get("realproname"));
				BigDecimal underTakeAmt = controlInfo.getBigDecimal("realundertakeamt");
				sumAmount = sumAmount.add(underTakeAmt);
				modifyControlInfo.set("undertakeamt", underTakeAmt);
				modifyControlInfo.set("afterundertakeamt", underTakeAmt);
				modifyControlInfo.set("entrypronumber", controlInfo.get("realpronumber"));
				modifyControlInfo.set("entryproid", controlInfo.get("realproid"));
				// 标识是否是新增行（用来判断是否要去除不可修改属性）
				modifyControlInfo.set("isentryadd", false);
				modifyControlInfoEntry.add(modifyControlInfo);
				// 将老数据对应的分录字段进行不可编辑锁定，字段包括：预算项、预算项名称、承担组织、承担期间、立项项目
				getView().setEnable(false, rowIndex, "ctrloutitem", "ctrloutitemname", "undertakeorg", "undertakeperiod",
						"entryproname");
				rowIndex++;
			}
			// Ratios use the same formula as the afterundertakeamt handler, for example 50 of 200
			// gives 25. When the sum is not positive, the ratios stay unset.
			for (DynamicObject modifyControlInfo : modifyControlInfoEntry) {
				BigDecimal underTakeAmt = modifyControlInfo.getBigDecimal("afterundertakeamt");
				if (sumAmount.compareTo(BigDecimal.ZERO) > 0) {
					modifyControlInfo.set("undertakeratio", underTakeAmt.divide(sumAmount, 4, RoundingMode.HALF_UP)
							.multiply(BigDecimal.valueOf(100)));
				}
			}
			getModel().updateEntryCache(modifyControlInfoEntry);
			getView().updateView("controlinfoentry");
		}
		// 获取该项目在项目立项单中填写的占用预算台账分录数据
		DynamicObjectCollection realBudgetEntry = approval.getDynamicObjectCollection("realbudgetentry");
		if (realBudgetEntry != null && realBudgetEntry.size() > 0) {
			getModel().batchCreateNewEntryRow("realbudgetentry", realBudgetEntry.size());
			getModel().beginInit();
			for (int i = 0; i < realBudgetEntry.size(); i++) {
				DynamicObject realBudget = realBudgetEntry.get(i);
				getModel().setValue("realbudgetitem", realBudget.get("realbudgetitem"), i);
				getModel().setValue("realprobudgetname", realBudget.get("realprobudgetname"), i);
				getModel().setValue("realproid", realBudget.get("realproid"), i);
				getModel().setValue("realproname", realBudget.get("realproname"), i);
				getModel().setValue("realpronumber", realBudget.get("realpronumber"), i);
				getModel().setValue("realundertakeamt", realBudget.get("realundertakeamt"), i);
				getModel().setValue("realundertakeorg", realBudget.get("realundertakeorg"), i);
				getModel().setValue("realundertakeperiod", realBudget.get("realundertakeperiod"), i);
				getModel().setValue("usedamt", realBudget.get("usedamt"), i);
			}
			getModel().endInit();
			getView().updateView("realbudgetentry");
		}
	}

	/**
	 * 设置必录字段和日期控件日期格式
	 * 
	 * @param splitType 控制方式
	 */
	protected void setFieldMustInputAndDateMask(String splitType) {
		// 全额控制时预算项非必录，承担期间只能选择年
		boolean isTotalSplit = SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType);
		BasedataEdit ctrlOutItem = (BasedataEdit) this.getControl("ctrloutitem");
		ctrlOutItem.setMustInput(!isTotalSplit);
		TextEdit ctrloutitemname = (TextEdit) this.getControl("ctrloutitemname");
		ctrloutitemname.setMustInput(!isTotalSplit);
		// Only the year mask is applied here; the year-month mask is set only when the split type
		// is changed on the form.
		if (StringUtils.equals(splitType, SplitTypeEnum.TOTALAMTSPLIT.getValue())) {
			IClientViewProxy view = getView().getService(IClientViewProxy.class);
			view.invokeControlMethod("controlinfoentry", "setColEditorProp",
					new Object[] { "undertakeperiod", "mask", "YYYY" });

			getView().updateView("controlinfoentry");
		}
	}

	/**
	 * Sets each fund-source row's scale to its share of the summed fundsumamount and writes the
	 * sum to afterproamt. Example: 300 of 400 gives 0.7500000000 × 100 = 75, and an empty entry
	 * sets afterproamt to zero.
	 */
	protected void setFundSourceEntryScale() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("fundsourceentry");
		if (entryEntity.size() > 0) {
			BigDecimal sum = entryEntity.stream().map(obj -> obj.getBigDecimal("fundsumamount")).reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
			for (DynamicObject entry : entryEntity) {
				BigDecimal totalAmount = entry.getBigDecimal("fundsumamount");
				// When the total is zero or negative, every row's scale is set to zero instead of
				// dividing.
				if (sum.compareTo(BigDecimal.ZERO) > 0) {
					entry.set("fundscale",
							totalAmount.divide(sum, 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
				} else {
					entry.set("fundscale", BigDecimal.ZERO);
				}
			}
			getModel().setValue("afterproamt", sum);
			

		} else {
			getModel().setValue("afterproamt", BigDecimal.ZERO);
		}
		getModel().updateEntryCache(entryEntity);
		getView().updateView("fundsourceentry");
	}

	// 设置承担期间的日期控件格式
	private void setDateMask(String mask) {
		IClientViewProxy view = getView().getService(IClientViewProxy.class);
		view.invokeControlMethod("controlinfoentry", "setColEditorProp", new Object[] { "undertakeperiod", "mask", mask });
		getView().updateView("controlinfoentry");
	}

}

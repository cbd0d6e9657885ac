/*
 * Keeps a project approval bill's dependent fields, entry rows and totals in step as the user
 * edits it. propertyChanged reads the first change in the change set and dispatches on the field
 * key to handlers. Some handlers recompute undertaking amounts and ratios, fund-source scales and
 * budget totals with grid footers. Others fill team-member details and drive prompts about the
 * linked approval application. All handlers share the one form model, so a setValue made inside a
 * handler can fire propertyChanged again for the field it writes. The confirm prompts are answered
 * through the plugin's confirm callback under the ids "changeApply" and "syncApplyAttachment".
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;

/**
 * Form plugin built on the module's bill plugin base and registered as a click, F7-selection,
 * upload, tab-select and hyperlink listener.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin
        implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener {


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so newValue, oldValue and rowIndex all
        // describe that single change; the attachtype branch guards against a rowIndex of -1.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        // Fields whose keys start with "dynamickey_" are ignored before any dispatch.
        if (name.startsWith("dynamickey_")) {
            return;
        }
        switch (name) {
            case "indexname":
                indexNameChange(newValue, oldValue, rowIndex);
                break;
            case "approvalapply":
                approvalApplyChange(newValue, oldValue);
                break;
            case "proleader":
                // 修改项目负责人时，同步负责人联系方式
                changeProLeader((DynamicObject) newValue);
                break;
            case "projcetbugamt":
            case "proyearbudgetamt":

                // After the approval flag is updated, every control-info row is recomputed from
                // the new year budget. Under TOTALAMTSPLIT, each row's amount becomes year budget
                // × ratio / 100; under other split types the grid is only refreshed.
                setNeedApprovalValue();
                // 重新计算承建控制信息按比例拆分情况
                int rowCount = this.getModel().getEntryEntity("controlinfoentry").getRowCount();
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        calUnderTakeAmt(i);
                    }
                }
                break;
            case "proproposal":
                // 项目方案变更
                Object applyDate = this.getModel().getValue("projectapplydate");
                if (applyDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“项目申请日期”。",
                            "ProjectApprovalPlugin_120", "pmgt-pmas-formplugin", new Object[0]));
                    // The old scheme is written straight into the data entity rather than through
                    // setValue, so this branch is not entered again for the reverted value;
                    // updateView then shows the restored scheme.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    dataEntity.set("proproposal", oldValue);
                    this.getView().updateView("proproposal");
                } else {
                    changeProProposal((DynamicObject) newValue);
                    DynamicObjectCollection fundSourceEntry = this.getModel().getEntryEntity("fundsourceentry");
                    // 资金来源分录为空时金额字段可编辑
                    boolean isEnableAmount = (fundSourceEntry.size() <= 0);
                    this.getView().setEnable(isEnableAmount, "projcetbugamt", "proyearbudgetamt",
                            "sourcesumamount", "sourceamount");
                    this.getView().updateView("sourcesumamount");
                    this.getView().updateView("sourceamount");
                    this.getView().updateView("projcetbugamt");
                    this.getView().updateView("proyearbudgetamt");
                }
                break;
            case "outteampartner":
                // 对外项目组织变更时带入对应的商务伙伴
                DynamicObject partner = (DynamicObject) newValue;
                if (partner != null) {
                    // Looks up the business partner by the organisation's primary key for the same
                    // row; a cleared organisation leaves outbizpartner as it was.
                    this.getModel().setValue("outbizpartner",
                            ProjectTeamHelper.getBizPartner(partner.getPkValue()), rowIndex);
                }
                break;
            case "pro":
                handleProChangeEvent(newValue);
                break;
            case "teamuser":
                // The role is cleared before anything else, so a role chosen for the previous user
                // does not stay on the row. If the user has no admin org, teamorg and teamcompany
                // keep their previous values.
                this.getModel().setValue("teamrole", null, rowIndex);
                if (newValue == null) {
                    this.getModel().setValue("teamtelno", null, rowIndex);
                    this.getModel().setValue("teamorg", null, rowIndex);
                    this.getModel().setValue("teamcompany", null, rowIndex);
                } else {
                    DynamicObject member = (DynamicObject) newValue;
                    this.getModel().setValue("teamtelno", member.getString("phone"), rowIndex);
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                    if (mainOrg != null) {
                        this.getModel().setValue("teamorg", mainOrg, rowIndex);
                        this.getModel().setValue("teamcompany", OrgTreeUtils.getSuperCompanyOrg(((Long) mainOrg.getPkValue()).longValue()), rowIndex);
                    }
                }
                break;
            case "teamrole":
                Map<String, String> paraMap = new HashMap<>();
                paraMap.put("member", "teamuser");
                paraMap.put("role", "teamrole");
                paraMap.put("entry", "proappteamentity");
                // The helper is given the field keys through paraMap. On a duplicate user and role
                // pair, the old role is written back, which fires this case again with the old
                // value.
                boolean isUnique = ImportProjTeamUtils.isUserRoleUnique(this, rowIndex, paraMap);
                if (!isUnique) {
                    this.getModel().setValue("teamrole", changeData.getOldValue(), rowIndex);
                }
                break;
            case "ischarge":
                Boolean isCharge = (Boolean) newValue;
                // Ticking the charge flag fills the fixed role id only when no role is set yet, so
                // an existing role is never overwritten here.
                if (isCharge && (this.getModel().getValue("teamrole") == null)) {
                    this.getModel().setValue("teamrole", "05KG88CICWSH", rowIndex);
                }
                break;
            case "splittype":
                // 承建控制方式切换
                if (SplitTypeEnum.BUDGETAMTSPLIT.getValue().equals(newValue)) {
                    DynamicObjectCollection budgetOut = this.getModel().getEntryEntity("budgetout");
                    if (budgetOut.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("此控制方式下要求必须编制支出预算，请先编制支出预算。", "ProjectApprovalPlugin_116", "pmgt-pmas-formplugin", new Object[0]));
                        this.getModel().setValue("splittype", oldValue);
                    }
                }
                setControlInfoEntryVisible();
                break;
            case "undertakeamt":
                // 承建金额修改时重新计算承建比例
                calUnderTakeRatio(rowIndex);
                break;
            case "undertakeratio":
                // 承建比例修改时重新计算承建金额
                calUnderTakeAmt(rowIndex);
                break;
            case "currency":
            case "amount":
                setSourceValueAndPermission();
                break;
            case "sumamount":
            	// A fund-source total edit also changes every row's share, so the scale
            	// percentages are recomputed after the source values.
            	setSourceValueAndPermission();
				setFundSourceEntryScale();
                break;
            case "bdinamount":
                // Each budget column edit follows one pattern: the helper sums the column, the sum
                // goes into the matching header total, and the grid footer is rebuilt from the
                // header totals.
                BigDecimal totalInAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "bdinamount");
                BudgetEntryOperateHelper.setTotalAmount(totalInAmount, this.getView(), "inamount");
                setFloatButTomData("budgetin");
                break;
            case "inbudsumamount":
                totalInAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetin", "inbudsumamount");
                BudgetEntryOperateHelper.setTotalAmount(totalInAmount, this.getView(), "proinbudgetsumamt");
                setFloatButTomData("budgetin");
                break;
            case "bdoutamount":
                BigDecimal totalOutAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "bdoutamount");
                BudgetEntryOperateHelper.setTotalAmount(totalOutAmount, this.getView(), "outamount");
                setFloatButTomData("budgetout");
                break;
            case "outbudsumamount":
                totalOutAmount = BudgetEntryOperateHelper.setAmountColumnValue(this.getView(), "budgetout", "outbudsumamount");
                BudgetEntryOperateHelper.setTotalAmount(totalOutAmount, this.getView(), "prooutbudgetsumamt");
                setFloatButTomData("budgetout");
                break;
            case "accountorg":
                DynamicObject accountOrg = (DynamicObject) newValue;
                DynamicObject currency = null;
                if (accountOrg != null) {
                    // The account org's currency is copied into currencyfield, which the footers
                    // format with; clearing the org clears the currency.
                    currency = CurrencyHelper.getCurrency(Long.valueOf(accountOrg.getPkValue().toString()));
                }
                this.getModel().setValue("currencyfield", currency);
                break;
            case "outitem":
                DynamicObject budgetItemOut = (DynamicObject) this.getModel().getValue("outitem", rowIndex);
                String budgetOutItemName = (String) this.getModel().getValue("outitemname", rowIndex);
                // The item's name is filled in only when the name cell is empty, so a name the
                // user typed is kept when the item changes.
                if (StringUtils.isEmpty(budgetOutItemName)) {
                    if (budgetItemOut != null) {
                        this.getModel().setValue("outitemname", budgetItemOut.getString("name"), rowIndex);
                    }
                }
                break;
            case "initem":
                DynamicObject budgetItemIn = (DynamicObject) this.getModel().getValue("initem", rowIndex);
                String budgetItemInName = (String) this.getModel().getValue("initemname", rowIndex);
                if (StringUtils.isEmpty(budgetItemInName)) {
                    if (budgetItemIn != null) {
                        this.getModel().setValue("initemname", budgetItemIn.getString("name"), rowIndex);
                    }
                }
                break;
            case "outitemname":
                handleBudgetItemNameChangeEvent(e, BudgetSourceTypeEnum.OUT);
                break;
            case "initemname":
                handleBudgetItemNameChangeEvent(e, BudgetSourceTypeEnum.IN);
                break;
            case "inamount":
            case "outamount":
                calSummarySum();
                setMustInputBudgetStage();
                break;
            case "prooutbudgetsumamt":
            case "proinbudgetsumamt":
                calSummarySum();
                setMustInputBudgetStage();
                break;
            case "isreport":
            case "needapproval":
                isReportPropertyChange(newValue, name);
                break;
            case "keypropconfig":
                // When the key-property config is blanked, the hidden key property id and its JSON
                // on that workentity row are cleared directly on the data entity and the entry is
                // redrawn.
                if (!StringUtils.isNotBlank(newValue)) {
                    DynamicObjectCollection supervisionEntry = getModel().getDataEntity(true).getDynamicObjectCollection("workentity");
                    DynamicObject supObject = (DynamicObject) supervisionEntry.get(rowIndex);
                    supObject.set("keypropertyid", null);
                    supObject.set("keypropconfigjson", null);
                    getView().updateView("workentity");
                }
                break;
            case "sysbill":
                DynamicObject projectStage = (DynamicObject) getModel().getValue("projectstage", rowIndex);
                if (projectStage == null) {
                    // 单据阶段为空时，带入上一行单据阶段
                    projectStage = (DynamicObject) getModel().getValue("projectstage", rowIndex - 1);
                    getModel().setValue("projectstage", projectStage, rowIndex);
                }
                // 重置关键属性配置和关键属性
                getModel().setValue("keypropconfig", null, rowIndex);
                getModel().setValue("keypropertyid", null, rowIndex);
                getModel().setValue("keypropconfigjson", null, rowIndex);
                break;
            case "workitem":
                DynamicObjectCollection spvEntryEntities = getModel().getEntryEntity("workentity");
                checkWorkItem(spvEntryEntities);
                break;
            case "attachtype":
                DynamicObjectCollection attachTypeEntry = this.getModel().getEntryEntity("attachtypeentry");
                // Nothing happens for an empty entry or a row index of -1. A cleared type empties
                // the template and attachment cells; otherwise handleAttachment receives the
                // type's primary key as a string. Only the changed row is redrawn.
                if (attachTypeEntry != null && attachTypeEntry.size() > 0 && rowIndex != -1) {
                    DynamicObject attachTypeRow = attachTypeEntry.get(rowIndex);
                    if (newValue == null) {
                        attachTypeRow.set("attachtem", null);
                        attachTypeRow.set("attachmentfield", null);
                    } else {
                        DynamicObject attachType = attachTypeRow.getDynamicObject("attachtype");
                        String attachTypeId = attachType.getPkValue().toString();
                        handleAttachment(attachTypeId, attachTypeRow);
                    }
                    this.getView().updateView("attachtypeentry", rowIndex);
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Sets each fund-source row's scale to its share of the column total as a percentage, divided
	 * to 10 decimal places. For example, sumamount values 300 and 700 give a total of 1000 and
	 * scales 30 and 70. When the total is zero or negative, every scale is 0.
	 */
	protected void setFundSourceEntryScale() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("fundsourceentry");
		if (entryEntity.size() > 0) {
			BigDecimal sum = entryEntity.stream().map(obj-> obj.getBigDecimal("sumamount")).reduce(BigDecimal::add)
					.orElse(BigDecimal.ZERO);
			// Rows are changed on the entry objects themselves, so updateEntryCache and updateView
			// below push the new scales into the model cache and the grid; both run even when the
			// entry is empty.
			for (DynamicObject entry : entryEntity) {
				BigDecimal totalAmount = entry.getBigDecimal("sumamount");
				if(sum.compareTo(BigDecimal.ZERO)>0) {
					entry.set("scale", (totalAmount.divide(sum, 10, RoundingMode.HALF_UP))
							.multiply(new BigDecimal(100)));
				}else {
					entry.set("scale", BigDecimal.ZERO);
				}
					
			}
		}
		getModel().updateEntryCache(entryEntity);
		getView().updateView("fundsourceentry");
	}

    /**
     * Handles a newly selected approval application. Replacing an existing one keeps the old
     * application's key in the page cache under "oldApprovalApplyCache" for the confirm callback,
     * then asks before anything is cleared. A first selection syncs at once and then offers the
     * attachments. Clearing the application clears the proposal and unlocks the budget amounts.
     */
    private void approvalApplyChange(Object newValue, Object oldValue) {
        // 关联项目立项申请
        if (newValue != null) {
            if (oldValue != null) {
                getPageCache().put("oldApprovalApplyCache", ((DynamicObject) oldValue).getPkValue().toString());
                this.getView().showConfirm(ResManager.loadKDString("更换立项申请单，将清除所有带入信息。是否确认变更立项申请单？", "ProjectApprovalPlugin_121", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("changeApply", this));
            } else {
                syncApplyToApproval();
                showSyncApplyAttachmentTips();
            }
        } else {
            getModel().setValue("proproposal", null);
            this.getView().setEnable(true, new String[]{"projcetbugamt", "proyearbudgetamt"});
            this.getView().updateView("projcetbugamt");
            this.getView().updateView("proyearbudgetamt");
        }
    }

    private void showSyncApplyAttachmentTips() {
        DynamicObject approvalApply = (DynamicObject) getModel().getValue("approvalapply");
        // Setting proproposal from the application fires the proproposal case, which needs
        // projectapplydate to be filled.
        getModel().setValue("proproposal", approvalApply.getDynamicObject("proproposal"));
        // Attachments are read from the application's "attachmentpanel" on pmas_approval_apply;
        // the prompt appears only when at least one exists.
        List<Map<String, Object>> approvalApplyAttachment = AttachmentServiceHelper.getAttachments("pmas_approval_apply", approvalApply.getPkValue(), "attachmentpanel");
        if (approvalApplyAttachment != null && !approvalApplyAttachment.isEmpty()) {
            this.getView().showConfirm(ResManager.loadKDString("立项申请单存在附件，是否同步带入？", "ProjectApprovalPlugin_122", "pmgt-pmas-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("syncApplyAttachment", this));
        }
    }

    /**
     * Builds the footer row of a budget grid. Any entryId other than "budgetout" is treated as
     * budgetin. The year total is placed under the amount column and the project total under the
     * cumulative column, each formatted with the currency in currencyfield.
     */
    private void setFloatButTomData(String entryId) {
        EntryGrid grid = this.getView().getControl(entryId);
        DynamicObject currency = (DynamicObject) getModel().getValue("currencyfield");
        Map<String,String> floatButTomData = new HashMap<>(16);
        String amountId = "budgetout".equals(entryId) ? "bdoutamount" : "bdinamount";
        String sumAmountId = "budgetout".equals(entryId) ? "outbudsumamount" : "inbudsumamount";
        String yearSumAmtId = "budgetout".equals(entryId) ? "outamount" : "inamount";
        String proSumAmtId = "budgetout".equals(entryId) ? "prooutbudgetsumamt" : "proinbudgetsumamt";
        floatButTomData.put(amountId, CurrencyFormatUtil.getAfterFormatString(currency, getModel().getValue(yearSumAmtId)));
        floatButTomData.put(sumAmountId, CurrencyFormatUtil.getAfterFormatString(currency, getModel().getValue(proSumAmtId)));
        grid.setFloatButtomData(floatButTomData);
    }

    /**
     * 考量指标名称变更事件，作用：
     * 1、校验是否存在同名考量指标
     * 2、若可从考量属性设置中获取到考量指标填报参考值，则自动带入；
     * 未获取到（空值）时，当前考量指标的填报参考值需要填写。
     *
     * @param newValue 新值
     * @param oldValue 旧值
     * @param rowIndex 行索引
     */

    private void indexNameChange(Object newValue, Object oldValue, int rowIndex) {
        // Every other row is checked for the same indicator by primary key, skipping the edited
        // row. For example, if row 2 picks the indicator already on row 0, a tip is shown, row 2
        // reverts to its old value, and the early return leaves its reference values untouched.
        if (null != newValue) {
            Object newPK = ((DynamicObject) newValue).getPkValue();
            DynamicObjectCollection indexEntries = getModel().getEntryEntity("indexentry");
            for (int index = 0;index < indexEntries.size();index++) {
                DynamicObject indexName = ((DynamicObject) indexEntries.get(index)).getDynamicObject("indexname");
                if (index != rowIndex && indexName != null && indexName.getPkValue().equals(newPK)) {
                    getView().showTipNotification(ResManager.loadKDString("已存在同名的考量指标，请重新输入。", "ProjectApprovalPlugin_54", "pmgt-pmas-formplugin", new Object[0]));
                    getModel().setValue("indexname", oldValue, rowIndex);
                    return;
                }
            }

            // With a project-kind control setting, the standard and excellent values are copied
            // from the setting row with the same indicator and declarevalue is cleared. If no
            // setting row matches, the row keeps its previous reference values. Without a setting,
            // all three are cleared.
            DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
            if (projectKindControlSetting != null) {
                for (DynamicObject settingIndexEntry : projectKindControlSetting.getDynamicObjectCollection("indexentry")) {
                    if (settingIndexEntry.getDynamicObject("indexname").getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                        // 带入标准指标及优秀指标
                        getModel().setValue("standardindex", settingIndexEntry.get("standardindex"), rowIndex);
                        getModel().setValue("excellentindex", settingIndexEntry.get("excellentindex"), rowIndex);
                        // 清空填报标准,需单独填写
                        getModel().setValue("declarevalue", null, rowIndex);
                    }
                }
            } else {
                getModel().setValue("standardindex", null, rowIndex);
                getModel().setValue("excellentindex", null, rowIndex);
                getModel().setValue("declarevalue", null, rowIndex);
            }

        } else {
            getModel().setValue("standardindex", null, rowIndex);
            getModel().setValue("excellentindex", null, rowIndex);
            getModel().setValue("declarevalue", null, rowIndex);
        }
    }

    /**
     * Derives undertaking ratios from amounts, in a way that depends on splittype.
     */
    private void calUnderTakeRatio(int rowIndex) {
        String splitType = (String) this.getModel().getValue("splittype");
        // Under TOTALAMTSPLIT, the ratio is computed only for the edited row and is skipped when
        // the year budget is empty or zero. For example, 250 against 1000 gives 25. This setValue
        // is not inside beginInit, so it can fire the undertakeratio case, which recomputes 1000 ×
        // 25 / 100 = 250.
        if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
            // 按项目总金额拆分，承建比例=承建金额/项目年度预算金额

            BigDecimal yearBudgetAmt = (BigDecimal) this.getModel().getValue("proyearbudgetamt");
            if (yearBudgetAmt == null || yearBudgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            BigDecimal underTakeAmt = (BigDecimal) this.getModel().getValue("undertakeamt", rowIndex);
            this.getModel().setValue("undertakeratio", (underTakeAmt.divide(yearBudgetAmt, 10, RoundingMode.HALF_UP)).multiply(new BigDecimal(100)), rowIndex);
        } else {
            // 按承建预算支出拆分
            DynamicObjectCollection controlInfoEntry = this.getModel().getEntryEntity("controlinfoentry");
            // Other split types give each row its percentage share of the summed amounts across
            // all rows. The writes are bracketed by beginInit and endInit, and the whole grid is
            // redrawn once afterwards.
            BigDecimal sum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            this.getModel().beginInit();
            for (int i = 0; i < controlInfoEntry.size(); i++) {
                BigDecimal underTakeAmt = (BigDecimal) this.getModel().getValue("undertakeamt", i);
                if (sum.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("undertakeratio", BigDecimal.ZERO, i);
                } else {
                    this.getModel().setValue("undertakeratio", (underTakeAmt.divide(sum, 10, RoundingMode.HALF_UP)).multiply(new BigDecimal(100)), i);
                }

            }
            // 汇总承建比例，如果总比例不等于100，则将差额加到最后一行
            BigDecimal ratioSum = controlInfoEntry.stream().map(dyn -> dyn.getBigDecimal("undertakeratio")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal oneHundred = new BigDecimal("100");
            // The rounding remainder goes to the last row so the ratios add up to exactly 100. For
            // example, amounts 1, 1 and 1 each give 0.3333333333 × 100 = 33.3333333300, which
            // totals 99.9999999900. The last row is therefore raised by 0.0000000100 to
            // 33.3333333400. When every amount is zero, all ratios stay 0 and no remainder is
            // added.
            if (ratioSum.compareTo(oneHundred) != 0 && sum.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal balance = oneHundred.subtract(ratioSum);
                BigDecimal underTakeRatio = (BigDecimal) this.getModel().getValue("undertakeratio", controlInfoEntry.size() - 1);
                underTakeRatio = underTakeRatio.add(balance);
                this.getModel().setValue("undertakeratio", underTakeRatio, controlInfoEntry.size() - 1);
            }
            this.getModel().endInit();
            this.getView().updateView("controlinfoentry");
        }
    }

    /**
     * Derives one row's amount from its ratio, and only under TOTALAMTSPLIT. The amount is year
     * budget × ratio / 100, rounded half-up to 2 places; for example, 1000 and 33.3333333333 give
     * 333.33. Other split types only redraw the grid. This runs per row after a budget change and
     * when a ratio is edited.
     */
    private void calUnderTakeAmt(int rowIndex) {
        String splitType = (String) this.getModel().getValue("splittype");
        if (SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
            // 按项目总金额拆分，承建金额=项目年度预算金额*承建比例/100
            BigDecimal yearBudgetAmt = (BigDecimal) this.getModel().getValue("proyearbudgetamt");
            BigDecimal underTakeRatio = (BigDecimal) this.getModel().getValue("undertakeratio", rowIndex);
            this.getModel().beginInit();
            this.getModel().setValue("undertakeamt", yearBudgetAmt.multiply(underTakeRatio).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP), rowIndex);
            this.getModel().endInit();
        }
        this.getView().updateView("controlinfoentry");

    }

    /**
     * A cleared leader does nothing, so the existing contact details stay on the bill. Otherwise
     * the reloaded user is passed with the bill's data entity to setProLeaderContact.
     */
    private void changeProLeader(DynamicObject user) {
        if (user != null) {
            // 加载完整的负责人用户数据
            user =  (DynamicObject) BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
            setProLeaderContact(user, (DynamicObject) this.getModel().getDataEntity());
        }
    }
}

/*
 * Drives the project approval bill form. Before binding, it adjusts the layout for the audit entry
 * point, pins the project kind, embeds a dynamic-field sub-form and filters hidden work rows.
 * After binding, it fills attachment template names, sets and recomputes the needs-approval flag
 * from the kind's control setting, and on a new bill defaults organisations, accounting org and
 * budget stage rows. The page cache key "isinit" links the two binds: afterBindData writes "true"
 * at its end, and every later bind skips the one-time steps. The "budgetin" and "budgetout"
 * entries are summed into header totals, and whichever of a header amount or its entry column is
 * derived gets locked.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.bill.BillView;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.OrgUtil;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 项目立项
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
        UploadListener, TabSelectListener, HyperLinkClickListener {

    /**
     * Rebuilds "budgetentry" from the project kind's control setting and keeps the header
     * "budgetstage" consistent with the rebuilt rows. A null kind returns before anything, so
     * existing rows survive. Rows are deleted first, so the default read from row 0 below always
     * comes from the new rows.
     */
    private void setDefaultBudgetStage(DynamicObject projectKind) {
        if (projectKind == null) {
            return;
        }
        // 清除分录，便于重新添加预算阶段
        this.getModel().deleteEntryData("budgetentry");

        DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
        List<DynamicObject> defaultBudgets = new ArrayList<>();
        // 项目分类管控设置中未设置预算阶段时，使用所有已启用且已审核的预算阶段
        if (projectKindControlSetting == null
                || projectKindControlSetting.getDynamicObjectCollection("budgetstageentry") == null
                || projectKindControlSetting.getDynamicObjectCollection("budgetstageentry").isEmpty()) {
            // With no setting, or a null or empty "budgetstageentry", every pmbs_budgetstage
            // record that is both enabled and checked is loaded, ordered by seqno, and each
            // becomes one entry row.
            QFilter filter1 = new QFilter("enable", "=", EnableEnum.Enable);
            // 状态
            QFilter filter = new QFilter("status", "=", StatusEnum.Checked);
            DynamicObject[] budGetStages = BusinessDataServiceHelper.load("pmbs_budgetstage",
                    "id,seqno", new QFilter[] {filter1, filter}, "seqno");
            for (DynamicObject stage : budGetStages) {
                // 新增预算分录行，设置预算阶段
                int row = this.getModel().createNewEntryRow("budgetentry");
                this.getModel().setValue("budgetstages", stage.getPkValue(), row);
            }
            // defaultBudgets holds exactly the stages written into rows, so the membership check
            // below compares the header against the new entry contents.
            defaultBudgets.addAll(Arrays.asList(budGetStages));
        } else {
            // 使用【项目分类管控设置】中的预算阶段，按序号排序
            DynamicObjectCollection budGetStageEntry = projectKindControlSetting
                    .getDynamicObjectCollection("budgetstageentry");
            // Setting lines with no budgetstage are dropped, then stages sort ascending by their
            // BigDecimal seqno; for example, seqno values 3, 1, 2 produce rows in the order 1, 2,
            // 3.
            List<DynamicObject> stages = budGetStageEntry.stream()
                    .filter(o -> o.getDynamicObject("budgetstage") != null)
                    .map(o -> o.getDynamicObject("budgetstage"))
                    .sorted((o1, o2) -> o1.getBigDecimal("seqno")
                            .compareTo(o2.getBigDecimal("seqno")))
                    .collect(Collectors.toList());
            for (DynamicObject stage : stages) {
                // 新增预算分录行，设置预算阶段
                int row = this.getModel().createNewEntryRow("budgetentry");
                this.getModel().setValue("budgetstages", stage.getPkValue(), row);
            }
            defaultBudgets.addAll(stages);
        }

        // 预算阶段默认值取第一行分录的预算阶段
        DynamicObject defaultBudgetStage = (DynamicObject)this.getModel()
                .getValue("budgetstages", 0);

        // 自动填充预算阶段
        DynamicObject curBudgetStage = (DynamicObject)this.getModel().getValue("budgetstage");
        // The default is row 0, the lowest seqno. Three outcomes follow. If the header is empty,
        // it takes the default with no message. If the header stage is found among the new stages,
        // it stays. Otherwise it is replaced and a message names both stages.
        boolean isOldValueRemoved = true;
        if (curBudgetStage != null) {
            for (DynamicObject stage : defaultBudgets) {
                // Matching compares primary key values with equals, so a header stage and a loaded
                // stage with the same id count as the same stage.
                if (curBudgetStage.getPkValue().equals(stage.getPkValue())) {
                    isOldValueRemoved = false;
                    break;
                }
            }
        } else {
            isOldValueRemoved = false;
            // 当前无预算阶段时，直接设置为默认值
            this.getModel().setValue("budgetstage", defaultBudgetStage);
        }

        // 之前设置的预算阶段已不存在，自动填充为默认值，并提示用户
        if (defaultBudgetStage != null && isOldValueRemoved) {
            // Reached only when the header held a stage absent from the rebuilt list, so
            // curBudgetStage is non-null for the message text.
            this.getModel().setValue("budgetstage", defaultBudgetStage);
            this.getView().showMessage(String
                    .format(ResManager.loadKDStringExt("项目分类管控设置已发生变化。“%1$s”阶段已移除，预算阶段已设置为“%2$s”。",
                            "ProjectApprovalPlugin_117", "pmgt-pmas-formplugin", new Object[] {}), curBudgetStage.getString("name"),
                            defaultBudgetStage.getString("name")));
        }
    }

    /**
     * Runs on every bind. The "patternId" page cache entry is written for the request's current
     * org each time, and the audit layout changes below also repeat on every bind, ahead of the
     * isinit shortcut.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.getPageCache().put("patternId", ProjectPermissionHelper
                .getPatternIdByParam(Long.valueOf(RequestContext.get().getOrgId()), "orgseparate"));
        String openSource = (String)this.getView().getFormShowParameter().getCustomParam("openSource");
        // 由项目审核打开时
        if ("proAudit".equals(openSource)) {
            // With openSource "proAudit", the title panel is removed and the report and approval
            // status fields are hidden.
            Container container = (Container)this.getView().getControl("titlepanelflex");
            // 删除标题面板
            container.deleteControls(new String[] {"titlepanelflex"});

            this.getView().setVisible(Boolean.FALSE, new String[] {"isreport", "reportorg",
                "repaudstatus", "needapproval", "approvalstatus"});
        }
        // Once afterBindData has stored "isinit", later binds only re-filter work rows and skip
        // the dynamic-field, kind and auto-operation steps.
        String isInit = this.getPageCache().get("isinit");
        if (StringUtils.equals(isInit, "true")) {

            hideData();
            return;
        }
        // The dynamic-field panel appears only when the page cache holds text under
        // "cache_dynamic_field_info". It is disabled unless billStatus is "A" and the form is not
        // in view status; for example, a bill in status "A" opened for edit stays enabled, but the
        // same bill opened in VIEW is disabled.
        String info = this.getPageCache().get("cache_dynamic_field_info");
        if (StringUtils.isNotEmpty(info)) {
            this.createSpecPanel(info);
            String status = (String)this.getView().getModel().getDataEntity().get("billStatus");
            int operateStatus = this.getView().getFormShowParameter().getStatusValue();
            if (!StringUtils.equals(status, "A") || operateStatus == OperationStatus.VIEW.getValue()) {
                this.getView().setEnable(Boolean.FALSE, new String[] {"dynamicfieldoutcontainer"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"dynamicfieldoutcontainer"});
        }
        // The custom parameter "pro_kind_id" takes precedence over the kind already on the bill.
        // If neither exists, a tip asks for a kind and the rest of the method, including hideData
        // and the approval operation, is skipped.
        Object kindId = this.getView().getFormShowParameter().getCustomParam("pro_kind_id");
        if (kindId == null) {
            kindId = this.getModel().getValue("kind");
        }

        if (kindId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择项目分类。",
                    "ProjectApprovalPlugin_94", "pmgt-pmas-formplugin", new Object[] {}));
            return;
        }
        // The chosen kind is written back and locked, and parentpro is locked as soon as pro holds
        // a value.
        this.getModel().setValue("kind", kindId);
        this.getView().setEnable(Boolean.FALSE, new String[] {"kind"});
        Object pro = this.getModel().getValue("pro");
        if (pro != null) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"parentpro"});
        }

        hideData();

        // A custom parameter "operation" equal to "approval" triggers that operation right after
        // the data is bound.
        String operation = (String)this.getView().getFormShowParameter().getCustomParam("operation");
        if (StringUtils.equals(operation, "approval")) {
            getView().invokeOperation(operation);
        }
    }

    /**
     * Removes every "workentity" row whose hiddendata flag is set, by clearing the collection and
     * re-adding the kept rows in their original order. For each kept row with a non-blank,
     * non-zero keypropertyid, keypropconfig is filled with the description of the supervision
     * property loaded by that id. Both the initial path and the isinit shortcut of beforeBindData
     * call it.
     */
    public void hideData() {
        DynamicObjectCollection workCollection = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("workentity");
        if (workCollection != null && workCollection.size() > 0) {
            ArrayList<DynamicObject> workObjects = new ArrayList<>(10);
            for (DynamicObject workObject : workCollection) {
                boolean flag = workObject.getBoolean("hiddendata");
                if (!flag) {
                    String keyPropId = workObject.getString("keypropertyid");
                    if (StringUtils.isNotBlank(keyPropId) && Long.parseLong(keyPropId) != 0) {
                        SupervisePropModel spvPropModel = SupervisionPropDBHelper.getById(Long.valueOf(keyPropId));
                        workObject.set("keypropconfig", spvPropModel.getPropDesc());
                    }
                    workObjects.add(workObject);
                }
            }
            workCollection.clear();
            workCollection.addAll(workObjects);
        }
    }

    /**
     * Runs after every bind. Attachment names, needapproval enablement and its value repeat each
     * time; everything after the isinit check runs only on the first bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject bill = this.getModel().getDataEntity();
        // 附件模板另存附件id，并通过附件id查询到附件
        DynamicObjectCollection attachTypeEntry = bill.getDynamicObjectCollection("attachtypeentry");
        if (attachTypeEntry != null && attachTypeEntry.size() > 0) {
            attachTypeEntry.forEach(attachType -> {
                DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
                if (attachments.size() > 0 && ((DynamicObject)attachments.get(0)).getDynamicObject("fbasedataid") != null) {
                    AttachmentDto dto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(
                            ((DynamicObject)attachments.get(0)).getDynamicObject("fbasedataid").getLong("id"));
                    attachType.set("attachtem", dto.getFilename());
                }
            });
            getView().updateView("attachtypeentry");
        }
        // 是否需要审批
        this.getView().setEnable(getNeedApprovalEnable(), new String[] {"needapproval"});
        // 已审核单据不再重算是否需要审批
        String billStatus = (String)this.getModel().getValue("billstatus");
        if (!StringUtils.equals(StatusEnum.Checked.toString(), billStatus)) {
            setNeedApprovalValue();
        }

        // 初始化后的绑定不用再处理
        String isInit = this.getPageCache().get("isinit");
        if (StringUtils.equals(isInit, "true")) {
            return;
        }

        // 设置控制情况信息分录显隐
        setControlInfoEntryVisible();
        // 设置(投资)资金来源分录汇总信息值和可编辑性
        setSummaryValueAndPermission();

        // 非审批中状态
        boolean isApprovalStatus = (boolean)this.getModel().getValue("isapprovalstatus");
        // The entry-editing controls are hidden for any status other than StatusEnum.TempSave
        // unless isapprovalstatus is true. This method only ever hides them, never shows them
        // again.
        if (!StringUtils.equals(StatusEnum.TempSave.toString(), billStatus) && isApprovalStatus == false) {
            setProjectDetailTabApVisible(false);
        }

        // The status comes from the event source cast to BillView, so the defaults below apply
        // only to a form opened in ADDNEW status.
        BillView source = (BillView)e.getSource();
        OperationStatus status = source.getFormShowParameter().getStatus();

        // 新增时，填充组织、创建组织及部门默认值
        if (OperationStatus.ADDNEW == status) {
            setOrgCuAndDepartmentOrg();
            // 未设置核算组织时，按组织带出核算组织
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            DynamicObject accountOrg = (DynamicObject)this.getModel().getValue("accountorg");
            // accountorg is filled from CurrencyHelper.getAccountOrg for the chosen org only when
            // it is empty, and only when the returned map carries an "id".
            if (accountOrg == null) {
                Map<String, Object> orgMap = CurrencyHelper.getAccountOrg(Long.valueOf(org.getPkValue().toString()));
                if (orgMap != null && orgMap.get("id") != null) {
                    this.getModel().setValue("accountorg", orgMap.get("id"));
                }
            }

            // 预算阶段默认设置
            DynamicObject projectKind = (DynamicObject)this.getModel().getValue("kind");
            // The kind fixed in beforeBindData drives the default budget stage rows of a new bill.
            this.setDefaultBudgetStage(projectKind);

        }

        setFloatButTomData("budgetout");
        setFloatButTomData("budgetin");

        String budgetControlMode = (String)this.getModel().getValue("budgetcontrolmode");
        // setRelatedMustInput receives budgetcontrolmode as it stands after the new-bill defaults.
        this.setRelatedMustInput(budgetControlMode);
        // Storing "isinit" is what makes later binds skip their one-time steps.
        // setDataChanged(false) then clears the change mark left by the values set
        // programmatically above, so opening a bill does not count as an edit.
        this.getPageCache().put("isinit", "true");
        this.getModel().setDataChanged(false);
        String proBudgetCtrl = (String)this.getModel().getValue("probudgetctrl");
        // When probudgetctrl equals CTRL_SUMYEARBUDGET, proyearbudgetamt becomes mandatory; no
        // other case resets it to optional here.
        if (StringUtils.equals(ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue(), proBudgetCtrl)) {
            AmountEdit proYearBudgetAmt_ctrl = (AmountEdit)this.getControl("proyearbudgetamt");
            proYearBudgetAmt_ctrl.setMustInput(true);
        }
        initTeamOrg();
    }

    /**
     * Returns whether needapproval may be edited. With no kind, or no control setting, it is
     * editable. Any of absolutectrl true, projectbugamtctrl non-zero or proyearbudgetamtctrl
     * non-zero makes it read-only; these are the same three settings setNeedApprovalValue reads.
     * For example, thresholds of 0 and 0 with absolutectrl false return true.
     */
    private boolean getNeedApprovalEnable() {
        DynamicObject kind = (DynamicObject)this.getModel().getValue("kind");
        if (kind != null) {
            DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
            if (projectKindControlSetting == null) {
                return true;
            }
            boolean absoluteCtrl = projectKindControlSetting.getBoolean("absolutectrl");
            BigDecimal projectBugAmtCtrl = projectKindControlSetting
                    .getBigDecimal("projectbugamtctrl");
            BigDecimal proYearBudgetAmtCtrl = projectKindControlSetting
                    .getBigDecimal("proyearbudgetamtctrl");
            // 存在任一管控条件时，“需要审批”字段不可编辑
            if (absoluteCtrl || projectBugAmtCtrl.compareTo(BigDecimal.ZERO) != 0
                    || proYearBudgetAmtCtrl.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets needapproval from the kind's control setting; with no kind or no setting, the field is
     * left unchanged. Because && binds tighter than ||, the flag is true when absolutectrl is set,
     * or when projcetbugamt exceeds a non-zero projectbugamtctrl, or when proyearbudgetamt exceeds
     * a non-zero proyearbudgetamtctrl. For example, a threshold of 100 with an amount of 150 gives
     * true, an amount of exactly 100 gives false because the comparison is strict, and a threshold
     * of 0 is ignored whatever the amount.
     */
    private void setNeedApprovalValue() {
        DynamicObject kind = (DynamicObject)this.getModel().getValue("kind");
        if (kind != null) {
            DynamicObject projectKindControlSetting = getProjectKindControlSettingCache();
            if (projectKindControlSetting == null) {
                return;
            }
            boolean absoluteCtrl = projectKindControlSetting.getBoolean("absolutectrl");
            BigDecimal projectBugAmtCtrl = projectKindControlSetting.getBigDecimal("projectbugamtctrl");
            BigDecimal proYearBudgetAmtCtrl = projectKindControlSetting.getBigDecimal("proyearbudgetamtctrl");
            BigDecimal projectBugAmt = (BigDecimal)this.getModel().getValue("projcetbugamt");
            BigDecimal proYearBudgetAmt = (BigDecimal)this.getModel().getValue("proyearbudgetamt");
            if (absoluteCtrl
                    || projectBugAmtCtrl.compareTo(BigDecimal.ZERO) != 0 && projectBugAmt.compareTo(projectBugAmtCtrl) > 0
                    || proYearBudgetAmtCtrl.compareTo(BigDecimal.ZERO) != 0
                            && proYearBudgetAmt.compareTo(proYearBudgetAmtCtrl) > 0) {
                this.getModel().setValue("needapproval", true);
            } else {
                this.getModel().setValue("needapproval", false);
            }
        }
    }

    /**
     * 项目立项审批项目详情tab页
     */
    private void setProjectDetailTabApVisible(boolean show) {
        // Every listed key receives the same visibility; afterBindData passes only false, for
        // bills outside temp-save that are not in approval status.
        this.getView().setVisible(show, new String[] {"newsourcetypeentry", "deletesourcetypeentry",
            "newupfileentry", "deleteupfileentry", "importentry", "templateexport", "newteamentry",
            "deleteteamentry", "fromtpl_budget_out", "addbudget_budget_out", "addrow_budget_out",
            "outaddsubordinate", "inaddsubordinate", "deleterow_budget_out", "upgrade_budget_out",
            "downgrade_budget_out", "moveentryup_budget_out", "moveentrydown_budget_out",
            "importexcel_budget_out", "exportexcel_budget_out", "fromtpl_budget_in", "addbudget_budget_in",
            "addrow_budget_in", "deleterow_budget_in", "upgrade_budget_in", "downgrade_budget_in",
            "moveentryup_budget_in", "moveentrydown_budget_in", "importexcel_budget_in",
            "exportexcel_budget_in", "updateindexsetting", "indexnewentry", "indexdeleteentry"});

    }

    /**
     * Makes "dynamicfieldoutcontainer" visible and opens form pmas_dynamicfield inside it, passing
     * the cached field info and field_enable "true". beforeBindData disables the container
     * afterwards when the bill is not editable.
     */
    private void createSpecPanel(String info) {
        getView().setVisible(Boolean.TRUE, new String[] {"dynamicfieldoutcontainer"});
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "pmas_dynamicfield");
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
        parameter.getCustomParams().put("cache_dynamic_field_info", info);
        parameter.getCustomParams().put("field_enable", "true");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("dynamicfieldoutcontainer");
        getView().showForm(parameter);
    }

    /**
     * Fills org, syscreateorg and department for a new bill, with org falling back to the
     * request's current org. Only the first control view from OrgUtil.getProCtrlView is used to
     * find the org's controlling unit. An empty list, a missing ctrlview or a null unit shows an
     * error and leaves syscreateorg untouched, and an existing syscreateorg is never overwritten.
     */
    private void setOrgCuAndDepartmentOrg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
            org = (DynamicObject)this.getModel().getValue("org");
        }

        DynamicObject[] proCtrlView = OrgUtil.getProCtrlView();
        if (proCtrlView.length <= 0) {
            getView().showErrorNotification(ResManager.loadKDStringExt("请联系管理员配置基础数据控制策略和控制视图。",
                    "ProjectApprovalPlugin_95", "pmgt-pmas-formplugin", new Object[] {}));
        } else {
            Long orgCUByCtrlViewIdAndOrgId;
            if (proCtrlView[0].getDynamicObject("ctrlview") == null) {
                orgCUByCtrlViewIdAndOrgId = null;
            } else {
                long ctrlView = (long)proCtrlView[0].getDynamicObject("ctrlview").getPkValue();
                orgCUByCtrlViewIdAndOrgId = OrgUtil.getOrgCUByCtrlViewIdAndOrgId(ctrlView, (Long)org.getPkValue());
            }

            if (orgCUByCtrlViewIdAndOrgId == null) {
                getView()
                        .showErrorNotification(
                                String.format(ResManager.loadKDStringExt(
                                        "%s组织不在项目的控制视图范围内。请联系管理员配置基础数据控制策略和控制视图。",
                                        "ProjectApprovalPlugin_118",
                                        "pmgt-pmas-formplugin",
                                        new Object[] {}), org.getString("name")));
            } else {
                Object sysCreateOrg = this.getModel().getValue("syscreateorg");
                if (sysCreateOrg == null) {
                    this.getModel().setValue("syscreateorg", orgCUByCtrlViewIdAndOrgId);
                }
            }
        }

        // Runs even after the errors above. department defaults to the org itself, only when it is
        // empty and bos_org_structure has a row for that org in the filtered view.
        Object department = this.getModel().getValue("department");
        if (department == null) {
            QFilter qFilter = new QFilter("view", "=", Long.valueOf("01"));
            QFilter qFilter2 = new QFilter("org", "=", org.getPkValue());
            DynamicObject[] bosOrgStructures =
                    BusinessDataServiceHelper.load("bos_org_structure",
                            "id,org,parent,view,isctrlunit", new QFilter[] {qFilter, qFilter2});
            if (bosOrgStructures.length > 0) {
                this.getModel().setValue("department", org.getPkValue());
            }
        }

    }

    /**
     * Refreshes totals and editability of the funding and budget entries. The budgetin or
     * budgetout totals are recomputed only when the header amount is non-zero and the entry has
     * rows. Then one side of each entry is locked: with no rows, the row column bdinamount or
     * bdoutamount is disabled; with rows, the header inamount or outamount is disabled. For
     * example, inamount 0 with two budgetin rows skips the recompute but still locks inamount.
     */
    private void setSummaryValueAndPermission() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fundsourceentry");
        if (!entryEntity.isEmpty()) {
            setSourceValueAndPermission();
        }
        DynamicObjectCollection entryEntity_in = this.getModel().getEntryEntity("budgetin");
        Object inAmount = this.getModel().getValue("inamount");
        // 预算金额为0或null,不用设置
        if (!(inAmount == null || ((BigDecimal)inAmount).compareTo(BigDecimal.ZERO) == 0)) {
            if (!entryEntity_in.isEmpty()) {
                setBudGetInValueAndPermission();
            }
        }
        Object outAmount = this.getModel().getValue("outamount");
        DynamicObjectCollection entryEntity_out = this.getModel().getEntryEntity("budgetout");
        if (!(outAmount == null || ((BigDecimal)outAmount).compareTo(BigDecimal.ZERO) == 0)) {
            if (!entryEntity_out.isEmpty()) {
                setBudGetOutValueAndPermission();
            }
        }

        if (entryEntity_in.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"bdinamount"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"inamount"});
        }

        if (entryEntity_out.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"bdoutamount"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"outamount"});
        }
    }

    /**
     * Sums bdoutamount over budgetout into outamount, and outbudsumamount into prooutbudgetsumamt,
     * setting column and total enablement through BudgetEntryOperateHelper. calSummarySum is
     * called last, after both totals are written.
     */
    private void setBudGetOutValueAndPermission() {
        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "bdoutamount",
                this.getView());
        // 设置合计值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("budgetout");
        BigDecimal TotalAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "bdoutamount");
        BudgetEntryOperateHelper.setTotalAmount(TotalAmount, this.getView(), "outamount");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "outamount");
        // 项目创建预算合计金额
        BudgetEntryOperateHelper.setAmountColumnEnable("budgetout", "outbudsumamount",
                this.getView());
        BigDecimal SumAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "outbudsumamount");
        BudgetEntryOperateHelper.setTotalAmount(SumAmount, this.getView(), "prooutbudgetsumamt");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetout", "prooutbudgetsumamt");
        calSummarySum();
    }

    /**
     * Mirrors the budgetout steps for budgetin: bdinamount is summed into inamount, inbudsumamount
     * into proinbudgetsumamt, and calSummarySum runs after both.
     */
    private void setBudGetInValueAndPermission() {
        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "bdinamount", this.getView());
        // 设置合计值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("budgetin");
        BigDecimal TotalAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "bdinamount");
        BudgetEntryOperateHelper.setTotalAmount(TotalAmount, this.getView(), "inamount");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetin", "inamount");
        // 项目创建预算合计金额
        BudgetEntryOperateHelper.setAmountColumnEnable("budgetin", "inbudsumamount",
                this.getView());
        BigDecimal SumAmount = BudgetEntryOperateHelper.countTotalAmount(entryEntity, "inbudsumamount");
        BudgetEntryOperateHelper.setTotalAmount(SumAmount, this.getView(), "proinbudgetsumamt");
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), "budgetin", "proinbudgetsumamt");
        calSummarySum();
    }
}

/*
 * Handles the toolbar and entry operations of the project approval bill before the platform runs
 * them, branching on the operation key. It covers importing the project member sheet and exporting
 * its template. On save and submit it fills the project manager field, persists each work item's
 * key property configuration, and validates the supervision work items; a first submit also
 * assigns fresh supervision ids. Fund source and budget entry edits are each followed by a refresh
 * of values and field permissions and, where rows or levels change, by recomputing ratios. Other
 * operations handle stage-bounded moves and inserts of work items, a feasibility check before
 * approval, and the reject-modify flag. All branches read and write the same form data model.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.SupervisionEntryHelper;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ConclusionEnum;
import kd.pmgt.pmbs.common.enums.approval.ReportStatusEnum;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * Besides the bill plugin base, it implements the click, F7 selection, upload, tab select and
 * hyperlink listener interfaces so the form can route those events to this plugin.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener,
        UploadListener, TabSelectListener, HyperLinkClickListener {
    /**
     * Column keys of the project member template in column order; they are passed to the export
     * together with the header from getTeamHeader, so the two are paired by position.
     */
    private static final String[] COLUMNKEY = {"member", "role", "telno", "empnum", "stafftype", "note"};

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class checks run before any key-specific handling.
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate, so this method assumes every operation it
        // receives comes from a form operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IDataModel model = this.getModel();
        switch (operateKey) {
            // Opens the member import page; the rows it yields are handled later, when the page
            // closes under the callback key importPageClosed.
            case "importentry":
                // 导入excel
                Map<String, Object> params = new HashMap<>();
                // The same localized text serves as both the workbook name and the sheet name.
                params.put("fileName", ResManager.loadKDString("项目成员模板", "ProjectApprovalPlugin_37", "pmgt-pmas-formplugin", new Object[0]));
                params.put("sheetName", ResManager.loadKDString("项目成员模板", "ProjectApprovalPlugin_37", "pmgt-pmas-formplugin", new Object[0]));
                // 打开导入页面
                ImportProjTeamUtils.openImportExcelPage(this, "pmbs_projteamimportexcel", params, "importPageClosed");
                break;
            case "templateexport":
                String fileName = ResManager.loadKDString("申请项目成员模板", "ProjectApprovalPlugin_38", "pmgt-pmas-formplugin", new Object[0]);
                String sheetName = ResManager.loadKDString("申请项目成员模板", "ProjectApprovalPlugin_38", "pmgt-pmas-formplugin", new Object[0]);
                // The data array is empty, so the exported workbook holds only the header row,
                // with required columns marked from getMustFillColumn.
                JSONArray data = new JSONArray();
                String url = POIHelper.exportExcel(fileName, sheetName, getTeamHeader(), COLUMNKEY, ImportProjTeamUtils.getMustFillColumn(), data);
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("模板导出成功。", "ProjectApprovalPlugin_102", "pmgt-pmas-formplugin", new Object[0]), 3000);
                break;
            case "save":
                // beforeDoSave may cancel the save, but validateAttachment still runs afterwards
                // in either case.
                beforeDoSave(args);
                validateAttachment();
                break;
            case "submit":
                DynamicObject obj = model.getDataEntity();
                // When reporting is enabled but no report organization is set, the method returns
                // at once and skips all submit preparation and work item validation; it does not
                // cancel the event here.
                if (obj.getDynamicObject("reportorg") == null && obj.getBoolean("isreport")) {
                    return;
                }
                // Fills in the report organization before the attachment check and the later steps
                // that depend on it.
                this.replenishReportOrg();
                validateAttachment();
                // 项目类型设置
                DynamicObject projectKind = (DynamicObject) model.getValue("kind");
                // The budget stage default is derived from the chosen project kind.
                setDefaultBudgetStage(projectKind);
                // 在校验监管任务前,先更新项目管理员字段
                setProManagerField();
                // 保存基础属性配置
                setKeyPropConfigId();
                // Loads only the id of a stored approval bill with the current primary key; a null
                // result means this bill is not yet in the database.
                DynamicObject projectA = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("id", "=", obj.getPkValue())});
                // 提交时，若无当前交易数据，则表示为新增提交
                if (projectA == null) {
                    // Passing true makes the data entity include its entry rows, which the id
                    // assignment below needs.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection workEntry = dataEntity.getDynamicObjectCollection("workentity");
                    // 监管任务list
                    ArrayList<DynamicObject> works = new ArrayList<>();
                    if (workEntry != null && workEntry.size() > 0) {
                        // The ids are generated against the pmbs_workexecution entity type.
                        MainEntityType DT = EntityMetadataCache.getDataEntityType("pmbs_workexecution");
                        ORM orm = ORM.create();
                        // 得到很多个监管任务要求值，确保不重复
                        long[] ids = orm.genLongIds(DT, workEntry.size());
                        int i = 0;
                        for (DynamicObject work : workEntry) {
                            work.set("supervisionid", ids[i++]);
                            works.add(work);
                        }
                        // The same row objects are cleared and re-added, then the grid is
                        // refreshed so it shows the new supervision ids.
                        workEntry.clear();
                        workEntry.addAll(works);
                        this.getView().updateView("workentity");
                    }
                }
                // 校验监管任务
                DynamicObjectCollection workEntry = model.getEntryEntity("workentity");
                boolean checkWorkItem = this.checkWorkItem(workEntry);
                if (!checkWorkItem) {
                    args.setCancel(true);
                }
                break;
            case "newsourcetypeentry":
                // A new fund source row is added, then the values and field permissions of the
                // entry are refreshed.
                model.createNewEntryRow("fundsourceentry");
                setSourceValueAndPermission();
                break;
            case "deletesourcetypeentry":
                EntryGrid entryGrid = (EntryGrid) this.getControl("fundsourceentry");
                int[] selectRows = entryGrid.getSelectRows();
                // Without a selection the tip is shown and break skips both the permission refresh
                // and the total recalculation.
                if (selectRows.length > 0) {
                    model.deleteEntryRows("fundsourceentry", selectRows);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择资金来源数据。", "ProjectApprovalPlugin_127", "pmgt-pmas-formplugin", new Object[0]));
                    break;
                }
                setSourceValueAndPermission();
                // 修改了分录之后设置分录总计的值
                setFundSourceEntryScale();
                break;
            case "newbudgetoutentry": // 预算分配
                // Each budget branch pairs a row operation for one direction with the value and
                // permission refresh for that entry.
                this.addBudgetRow(BudgetSourceTypeEnum.OUT, "newbudgetoutentry");
                setBudGetOutValueAndPermission();
                break;
            case "outaddsubordinate":  //预算支出页签添加下属
                this.addBudgetRow(BudgetSourceTypeEnum.OUT, "outaddsubordinate");
                setBudGetOutValueAndPermission();
                break;
            case "newbudgetinentry":
                this.addBudgetRow(BudgetSourceTypeEnum.IN, "newbudgetinentry");
                setBudGetInValueAndPermission();
                break;
            case "inaddsubordinate":  //预算收入页签添加下属
                this.addBudgetRow(BudgetSourceTypeEnum.IN, "inaddsubordinate");
                setBudGetOutValueAndPermission();
                break;
            case "deletebudgetoutentry":// 删除预算分配
                // Deleting outlay rows also recomputes the ratios and resets the budget split
                // items; the income branch below only recomputes ratios.
                this.deleteBudgetRow(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                // 删除行后重新计算占比
                setFloatButTomData("budgetout");
                // 重置预算拆分项
                this.resetBudgetSplitItem();
                break;
            case "deletebudgetinentry":
                this.deleteBudgetRow(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                this.setFloatButTomData("budgetin");
                break;
            case "addbudget_budget_out": // 附属明细的添加
                this.addBudget(BudgetSourceTypeEnum.OUT);
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetOut = dataEntity.getDynamicObjectCollection("budgetout");
                // The refresh and ratio calculation run only when the outlay entry holds at least
                // one row after the add.
                if (budgetOut.size() > 0) {
                    setBudGetOutValueAndPermission();
                    setFloatButTomData("budgetout");
                }
                break;
            case "addbudget_budget_in": // 附属明细的添加
                this.addBudget(BudgetSourceTypeEnum.IN);
                DynamicObject dataEntity1 = this.getModel().getDataEntity(true);
                DynamicObjectCollection budgetIn = dataEntity1.getDynamicObjectCollection("budgetin");
                if (budgetIn.size() > 0) {
                    setBudGetInValueAndPermission();
                    this.setFloatButTomData("budgetin");
                }
                break;
            case "moveentryup_budget_out": // 上移
                // The move helpers receive the event arguments as well as the budget direction.
                moveUp(args, BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                break;
            case "moveentryup_budget_in": // 上移
                moveUp(args, BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                break;
            case "moveentrydown_budget_out": // 下移
                moveDown(args, BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                break;
            case "moveentrydown_budget_in": // 下移
                moveDown(args, BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                break;
            case "importexcel_budget_out": // 导入
                this.importBudgetExcel(BudgetSourceTypeEnum.OUT);
                dataEntity = this.getModel().getDataEntity(true);
                budgetOut = dataEntity.getDynamicObjectCollection("budgetout");
                // After an import only values and permissions are refreshed, and only when the
                // entry is not empty; ratios are not recalculated in this branch.
                if (budgetOut.size() > 0) {
                    setBudGetOutValueAndPermission();
                }
                break;
            case "importexcel_budget_in": // 导入
                this.importBudgetExcel(BudgetSourceTypeEnum.IN);
                dataEntity = this.getModel().getDataEntity(true);
                budgetIn = dataEntity.getDynamicObjectCollection("budgetin");
                if (budgetIn.size() > 0) {
                    setBudGetInValueAndPermission();
                }
                break;
            case "exportexcel_budget_out":
                // Both export branches pass false as the first argument and differ only in the
                // budget direction.
                exportExcel(false, BudgetSourceTypeEnum.OUT);
                break;
            case "exportexcel_budget_in":
                exportExcel(false, BudgetSourceTypeEnum.IN);
                break;
            case "upgrade_budget_out": //升级
                // Changing a row's level alters the hierarchy, so ratios are recomputed after the
                // refresh.
                this.upGrate(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                // 重新计算占比
                setFloatButTomData("budgetout");
                break;
            case "upgrade_budget_in": //升级
                this.upGrate(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                // 重新计算占比
                setFloatButTomData("budgetin");
                break;
            case "downgrade_budget_out": //降级
                this.downgrade(BudgetSourceTypeEnum.OUT);
                setBudGetOutValueAndPermission();
                setFloatButTomData("budgetout");
                break;
            case "downgrade_budget_in": //降级
                this.downgrade(BudgetSourceTypeEnum.IN);
                setBudGetInValueAndPermission();
                this.setFloatButTomData("budgetin");
                break;
            case "fromtpl_budget_out": //导入项目模板
                // Rows taken from a project template get the same non-empty check and refresh as
                // an Excel import.
                this.importFromTpl(BudgetSourceTypeEnum.OUT);
                dataEntity = this.getModel().getDataEntity(true);
                budgetOut = dataEntity.getDynamicObjectCollection("budgetout");
                if (budgetOut.size() > 0) {
                    setBudGetOutValueAndPermission();
                }
                break;
            case "fromtpl_budget_in": //导入项目模板
                this.importFromTpl(BudgetSourceTypeEnum.IN);
                dataEntity = this.getModel().getDataEntity(true);
                budgetIn = dataEntity.getDynamicObjectCollection("budgetin");
                if (budgetIn.size() > 0) {
                    setBudGetInValueAndPermission();
                }
                break;
            case "prokanban":
                // 项目看板按钮，查看当前项目看板，自动带入当前项目的项目看板。
                this.viewProjectKanBan(args);
                break;
            case "newsupentry": //新增工作项
                this.getModel().getDataEntity(true);
                // The project kind control setting lists the stages this kind allows; without it
                // no work item can be added and the method returns.
                DynamicObject projectKindSet = this.getProjectKindControlSettingCache();
                if (projectKindSet == null) {
                    return;
                }
                DynamicObjectCollection projectStageEntry = projectKindSet.getDynamicObjectCollection("projectstageentry");
                List<Object> objects = new ArrayList<>(10);
                // Collects the primary key of every allowed stage; each stage row is expected to
                // hold a stage reference.
                if (projectStageEntry != null && projectStageEntry.size() > 0) {
                    for (DynamicObject dy : projectStageEntry) {
                        DynamicObject projectStage = dy.getDynamicObject("projectstage");
                        objects.add(projectStage.getPkValue());
                    }
                }
                // The in filter limits the stage picker to the collected stages, and the chosen
                // stages come back under the callback key projectstageback.
                QFilter filter = new QFilter("id", "in", objects.toArray());
                ListShowParameter projectStageShowParameter = ShowFormHelper.createShowListForm("pmbs_projectstage", false);
                projectStageShowParameter.setFormId("bos_listf7");
                projectStageShowParameter.setMultiSelect(true);
                projectStageShowParameter.setCloseCallBack(new CloseCallBack(this, "projectstageback"));
                projectStageShowParameter.getListFilterParameter().setFilter(filter);
                this.getView().showForm(projectStageShowParameter);
                break;

            // Several rows may be selected, but they must all belong to one project stage.
            case "domoveentryup":
                // 上移
                EntryGrid workGrid = (EntryGrid) this.getControl("workentity");
                // 校验是否选中了分录
                boolean result = validateEntrySelect(true, "workentity");
                if (!result) {
                    return;
                }
                // 选中的行
                int[] selectEntryRows = workGrid.getSelectRows();
                // Only the current row is moved, and its stage name is used in the boundary
                // warning.
                int currentRowIndex = model.getEntryCurrentRowIndex("workentity");
                DynamicObjectCollection spvEntryEntities = model.getEntryEntity("workentity");
                // 不能同时上移项目阶段不同的行
                boolean isSameProjectStage = SupervisionEntryHelper.isSameProjectStage(selectEntryRows, spvEntryEntities, "projectstage");
                if (!isSameProjectStage) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时上移不同阶段的工作项。", "ProjectApprovalPlugin_128", "pmgt-pmas-formplugin", new Object[0]), 3000);
                    return;
                }

                // 判断是否可以上移分录
                boolean allowMove = SupervisionEntryHelper.allowEntriesMove(selectEntryRows, spvEntryEntities, "projectstage", SupervisionEntryHelper.MoveType.UP);
                DynamicObject projectStage = spvEntryEntities.get(currentRowIndex).getDynamicObject("projectstage");
                if (!allowMove) {
                    String warning = ResManager.loadKDString("该行已是“%s”的首行，无法上移。", "ProjectApprovalPlugin_129", "pmgt-pmas-formplugin", new Object[0]);
                    this.getView().showTipNotification(String.format(warning, projectStage.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsUp("workentity", new int[]{currentRowIndex});
                break;
            case "domoveentrydown":
                // 下移
                result = validateEntrySelect(true, "workentity");
                if (!result) {
                    return;
                }
                EntryGrid workGrid1 = (EntryGrid) this.getControl("workentity");
                int[] selectEntryRows1 = workGrid1.getSelectRows();
                int currentRowIndex1 = model.getEntryCurrentRowIndex("workentity");
                DynamicObjectCollection spvEntryEntities1 = model.getEntryEntity("workentity");
                // 不能同时下移项目阶段不同的行
                boolean isSameProjectStage1 = SupervisionEntryHelper.isSameProjectStage(selectEntryRows1, spvEntryEntities1, "projectstage");
                if (!isSameProjectStage1) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时下移不同阶段的工作项。", "ProjectApprovalPlugin_130", "pmgt-pmas-formplugin", new Object[0]), 3000);
                    return;
                }
                // 判断是否可以下移分录
                boolean allowMove1 = SupervisionEntryHelper.allowEntriesMove(selectEntryRows1, spvEntryEntities1, "projectstage", SupervisionEntryHelper.MoveType.DOWN);
                DynamicObject projectStage1 = spvEntryEntities1.get(currentRowIndex1).getDynamicObject("projectstage");
                if (!allowMove1) {
                    String warning = ResManager.loadKDString("该行已是“%s”的最后一行，无法下移。", "ProjectApprovalPlugin_131", "pmgt-pmas-formplugin", new Object[0]);
                    this.getView().showTipNotification(String.format(warning, projectStage1.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsDown("workentity", new int[]{currentRowIndex1});
                break;
            case "doinsertspventry":
                // 插入分录， 不控制插入的分录位置
                result = validateEntrySelect(false, "workentity");
                if (!result) {
                    return;
                }
                int currentRowIndex2 = model.getEntryCurrentRowIndex("workentity");

                // The new row goes right after the current row (current index 2 gives a new row at
                // index 3) and copies its stage, so it joins the same stage block.
                int newRowIndex = model.insertEntryRow("workentity", currentRowIndex2 + 1);
                DynamicObject currentRowObject = model.getEntryRowEntity("workentity", currentRowIndex2);
                model.setValue("projectstage", currentRowObject.getDynamicObject("projectstage"), newRowIndex);
                break;
            case "approvalsubmit":// 项目可研结论为未通过时，取消核准操作
                // Looks up the feasibility report of the bill's project; approval goes ahead when
                // no report exists or its result is anything other than failed.
                DynamicObject pro = (DynamicObject) this.getModel().getValue("pro");
                QFilter projectIdFilter = new QFilter("project", "=", pro.getPkValue());
                // Only the approvalresult field is loaded.
                DynamicObject reportBill = BusinessDataServiceHelper.loadSingle("pmfs_reportbillbase", "approvalresult", projectIdFilter.toArray());
                if (reportBill != null) {
                    String approvalResult = reportBill.getString("approvalresult");
                    if (StringUtils.equals(approvalResult,ConclusionEnum.FAILED_S.getValue())){
                        this.getView().showTipNotification(ResManager.loadKDString("“项目可研”为“未通过”，无法核准。","ProjectApprovalPlugin_132","pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }

                break;
            case "report":
                // 若申报状态为“驳回”，则标识当前为驳回修改状态
                String repaudStatus = (String) this.getModel().getValue("repaudstatus");
                if (StringUtils.equals(repaudStatus, ReportStatusEnum.REJECT.getValue())) {
                    this.getModel().setValue("isrejectmodifystatus", true);
                    this.setProjectDetailTabApVisible(true);
                    // Marking the data unchanged keeps the flag change itself from counting as an
                    // unsaved user edit.
                    this.getModel().setDataChanged(false);
                }
                break;
            case "reportsubmit":
                // 重置驳回修改状态为false
                this.getModel().setValue("isrejectmodifystatus", false);
                this.setProjectDetailTabApVisible(false);
                break;

            default:
                break;
        }
    }

    /**
     * 验证选择的分录
     *
     * @param isMutiSelected true：分录单选和多选都支持
     *                       false： 分录单选
     * @param entryName      分录标识
     * @return 选择是否有效
     */
    private boolean validateEntrySelect(boolean isMutiSelected, String entryName) {
        // Shows a tip and returns false when no row is selected, or when several rows are selected
        // but only single selection is allowed.
        EntryGrid grid = (EntryGrid) this.getControl(entryName);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的分录行。", "ProjectApprovalPlugin_133", "pmgt-pmas-formplugin", new Object[0]));
            return false;
        }
        if (selectRows.length > 1 && !isMutiSelected) {
            this.getView().showTipNotification(ResManager.loadKDString("操作不支持多选。", "ProjectApprovalPlugin_134", "pmgt-pmas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 根据项目id构建立项单据的查看参数
     */
    private BillShowParameter viewParentPro(Object pkId) {
        // Loads every approval bill linked to the project; with several matches the first one
        // returned is opened, and with none the parameter carries no primary key.
        DynamicObject[] proObject = BusinessDataServiceHelper.load("pmas_pro_approval", "id", new QFilter[]{new QFilter("pro", "=", pkId)});
        BillShowParameter showParameter = new BillShowParameter();
        if (proObject != null) {
            if (proObject.length > 0) {
                showParameter.setPkId(proObject[0].getPkValue());
            }
        }
        showParameter.setFormId("pmas_pro_approval");
        // The bill opens read-only in a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }


    private void beforeDoSave(BeforeDoOperationEventArgs args) {
        // 保存时，动态设置projectManager字段
        setProManagerField();
        // 更新基础属性
        this.setKeyPropConfigId();
        // 校验监管任务
        DynamicObjectCollection workEntry = this.getModel().getEntryEntity("workentity");
        boolean checkWorkItem = this.checkWorkItem(workEntry);
        if (!checkWorkItem) {
            args.setCancel(true);
        }
        // 校验是否是驳回修改状态，若为驳回修改状态，则直接更新交易对象并取消后续的元素校验
        boolean isrejectmodifystatus = (Boolean) this.getModel().getValue("isrejectmodifystatus");
        if (isrejectmodifystatus) {
            DynamicObject dynamicObject = getModel().getDataEntity(true);
            SaveServiceHelper.update(dynamicObject);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ProjectApprovalPlugin_64", "pmgt-pmas-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }


    /**
     * 更新基础属性id到交易数据
     */
    private void setKeyPropConfigId() {
        // For each work row with non-blank configuration JSON, the JSON is parsed into a
        // SupervisePropModel, saved, and the returned id is stored in keypropertyid.
        DynamicObjectCollection workEntry = this.getModel().getEntryEntity("workentity");
        workEntry.forEach(spvEntry -> {
            String propConfigJson = spvEntry.getString("keypropconfigjson");
            // Rows with blank JSON are left as they are and keep any earlier keypropertyid.
            if (StringUtils.isNotBlank(propConfigJson)) {
                SupervisePropModel spvPropModel = JSON.parseObject(propConfigJson, SupervisePropModel.class);
                // The configuration is saved on every call, so each save or submit writes it
                // again.
                Long propConfigId = SupervisionPropDBHelper.save(spvPropModel);
                spvEntry.set("keypropertyid", propConfigId);
            }
        });
    }


}

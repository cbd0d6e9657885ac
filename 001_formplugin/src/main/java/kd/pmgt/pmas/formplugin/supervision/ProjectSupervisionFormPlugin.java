/*
 * Backs the project supervision bill form. A new bill starts either as a revision of a given bill,
 * or from a project's latest bill with billstatus "C"; in both cases it copies that bill's
 * supervision rows and attachments and raises the version by one. Each supervision entry row holds
 * a project stage, a work item, a system bill and a key-property configuration. Toolbar operations
 * add rows for chosen stages, insert a row, or move rows within their stage, and an import
 * operation copies rows from the project kind's control setting. Key-property configs are edited
 * in a modal form and kept as JSON on the row, and they are stored for an id only when save or
 * submit passes the duplicate work-item check.
 */
package kd.pmgt.pmas.formplugin.supervision;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.SupervisionEntryHelper;
import kd.pmgt.pmbs.business.helper.SupervisionPropDBHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtBillPlugin;

/**
 * Form plugin for the supervision bill; it also acts as the hyperlink listener for the
 * supervisionentry grid, which registerListener attaches.
 */
public class ProjectSupervisionFormPlugin extends AbstractPmgtBillPlugin implements HyperLinkClickListener {

    /**
     * Shared key for the config button, the entry hyperlink field and the config form's close
     * callback; click, hyperLinkClick and closedCallBack all compare against it.
     */
    private static final String CALLBACK_SUPERVISIONCONFIG = "keypropconfig";
    /**
     * Operation key that afterDoOperation reacts to by importing supervision rows from the project
     * kind control setting.
     */
    private static final String IMPROTPROJECTKIND = "improtprojectkind";
    /**
     * Operation that opens the multi-select project stage list; the picked stages come back under
     * PROJECTSTAGEBACKID.
     */
    private static final String OPERATE_NEW_SUPERVISIONENTRY = "newsupentry";
    /**
     * Operation keys handled in beforeDoOperation: insert one row below the current row, and move
     * the selected rows up or down within their stage.
     */
    private static final String OPERATE_DOINSERTSPVENTRY = "doinsertspventry";
    private static final String OPERATE_DOMOVEENTRYUP = "domoveentryup";
    private static final String OPERATE_DOMOVEENTRYDOWN = "domoveentrydown";
    private static final String PROJECTSTAGEBACKID = "projectstageback";
    /**
     * Callback id of the "importing clears existing rows" confirm, matched in confirmCallBack.
     */
    private static final String IMPROTPROJECTKINDCALLBACK = "improtprojectkindcallback";

    // 操作（工具栏里）
    private static final String OPERATE_SAVE = "save";
    private static final String OPERATE_SUBMIT = "submit";

    /**
     * Attachment panel key used for both the source bill and the target bill when files are copied
     * into a new version.
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // A primary key is assigned at creation so that the attachment copy below has a target pk
        // before the bill is first saved.
        getModel().setValue("id", ORM.create().genLongId(getModel().getDataEntityType()));

        FormShowParameter parameter = this.getView().getFormShowParameter();

        //基于id构成修订单
        Object id = parameter.getCustomParam("id");

        // Passing true returns the entity with its entries, so supervisionentry can be appended to
        // directly.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        //带orgId跳转时，使用编制组织
        Object orgId = parameter.getCustomParam("orgId");

        // Three ways in: an "id" param revises that bill; otherwise a "projectId" param starts
        // from the project and copies from its latest bill with status "C" if one exists; with
        // neither param, only the org below may be set.
        if (id != null) {

            //加载被修订的督导单
            DynamicObject latestSuperVision = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("pmas_projectsupervision"));
            // The version is read before the copy so the new bill can take the next number.
            Object version = latestSuperVision.get("version");

            dataEntity.set("project", latestSuperVision.getDynamicObject("project"));
            dataEntity.set("projectkind", latestSuperVision.getDynamicObject("projectkind"));

            //初始化项目跟踪关系数据
            setSuperVisionEntry(dataEntity, latestSuperVision);

            // The new version is the source version plus one, e.g. source version 2 gives 3, and
            // the new bill is marked as the latest version.
            dataEntity.set("version", Float.parseFloat(version.toString()) + 1);
            dataEntity.set("latestversion", Boolean.TRUE);

            //复制附件至新版本
            FileAttachmentHelper.copyFileFromAToB("pmas_projectsupervision", latestSuperVision.getPkValue(), ATTACHMENTPANEL,
                    "pmas_projectsupervision", dataEntity.getPkValue(), ATTACHMENTPANEL);

        } else {

            // Both params are parsed with Long.valueOf on their string form, so they must hold
            // numeric ids.
            Object project = parameter.getCustomParam("projectId");
            Object projectKind = parameter.getCustomParam("projectkind");

            if (project != null) {
                //设置项目名称
                DynamicObject projectObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(project.toString()), EntityMetadataCache.getDataEntityType("bd_project"));
                dataEntity.set("project", projectObject);
                // The project kind is applied only when a project is also passed.
                if (projectKind != null) {
                    DynamicObject proKind = BusinessDataServiceHelper.loadSingle(Long.valueOf(projectKind.toString()), EntityMetadataCache.getDataEntityType("bd_projectkind"));
                    dataEntity.set("projectkind", proKind);
                }
                //判断当前项目下是否存在"C"的最新修订版
                QFilter proFilter = new QFilter("project.id", "=", Long.valueOf(project.toString()));
                QFilter latestFilter = new QFilter("latestversion", "=", Boolean.TRUE);
                QFilter statusFilter = new QFilter("billstatus", "=", "C");
                // The lookup loads only the version field; a match is then reloaded in full so its
                // entry rows are available.
                DynamicObject[] supervisions = BusinessDataServiceHelper.load("pmas_projectsupervision", String.join(",", "version"),
                        new QFilter[]{proFilter, latestFilter, statusFilter});
                // If several bills match, the first one returned is the copy source.
                if (supervisions.length > 0) {
                    DynamicObject superVision = supervisions[0];
                    superVision = BusinessDataServiceHelper.loadSingle(superVision.getPkValue(), EntityMetadataCache.getDataEntityType("pmas_projectsupervision"));
                    //初始化项目跟踪关系数据
                    setSuperVisionEntry(dataEntity, superVision);
                    BigDecimal version = superVision.getBigDecimal("version");
                    dataEntity.set("version", Float.parseFloat(version.toString()) + 1);

                    //复制附件至新版本
                    FileAttachmentHelper.copyFileFromAToB("pmas_projectsupervision", superVision.getPkValue(), ATTACHMENTPANEL,
                            "pmas_projectsupervision", dataEntity.getPkValue(), ATTACHMENTPANEL);
                }
                //设置最新版本
                dataEntity.set("latestversion", Boolean.TRUE);
            }
        }
        // orgId is applied last in every branch, so it overrides any org set above.
        if(orgId != null){
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, EntityMetadataCache.getDataEntityType("bos_org"));
            dataEntity.set("org", org);
        }
    }

    /**
     * Appends to the target's supervisionentry one new row for each source row, copying stage,
     * work item, key flag, system bill, key property id, supervisionid and estimated end time.
     * Existing target rows are kept. The key-property description and JSON are not copied;
     * afterBindData later fills the description from keypropertyid.
     */
    public void setSuperVisionEntry(DynamicObject dataEntity, DynamicObject latestSuperVision) {

        DynamicObjectCollection superVisionEntry = dataEntity.getDynamicObjectCollection("supervisionentry");
        DynamicObjectType dt = superVisionEntry.getDynamicObjectType();

        DynamicObjectCollection latestSpvEntry = latestSuperVision.getDynamicObjectCollection("supervisionentry");
        for (DynamicObject latestSpvEntryObj : latestSpvEntry) {
            DynamicObject spvObject = new DynamicObject(dt);
            spvObject.set("projectstage", latestSpvEntryObj.getDynamicObject("projectstage"));
            spvObject.set("workitem", latestSpvEntryObj.getString("workitem"));
            spvObject.set("keyitem", latestSpvEntryObj.getBoolean("keyitem"));
            spvObject.set("sysbill", latestSpvEntryObj.getDynamicObject("sysbill"));
            spvObject.set("keypropertyid", latestSpvEntryObj.getString("keypropertyid"));
            spvObject.set("supervisionid", latestSpvEntryObj.getString("supervisionid"));
            spvObject.set("estimateendtime", latestSpvEntryObj.getDate("estimateendtime"));
            superVisionEntry.add(spvObject);
        }
    }

    /**
     * Wires the config button to click and the supervisionentry grid hyperlinks to hyperLinkClick.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CALLBACK_SUPERVISIONCONFIG);
        EntryGrid workEntity = getControl("supervisionentry");
        workEntity.addHyperClickListener(this);
    }

    /**
     * Dispatches on the operation key. Save and submit are cancelled when there are duplicate work
     * items, and the new-entry case is cancelled when no project is chosen. The move and insert
     * cases show a tip and return without cancelling.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        final IDataModel model = this.getModel();
        switch (operateKey) {
            case OPERATE_SAVE:
            case OPERATE_SUBMIT:
                //检查工作项，若工作项、项目阶段重复，则提示报错
                DynamicObjectCollection workEntry = this.getModel().getEntryEntity("supervisionentry");
                // checkEntry may cancel the operation; configs are stored only when it does not,
                // so a save that fails the check writes no config records.
                this.checkEntry(args,workEntry);
                if (!args.isCancel()) {
                    // Stores each edited config JSON and writes the returned id into keypropertyid
                    // before the bill itself is saved.
                    this.setKeyPropConfigId();
                }
                break;
            case OPERATE_NEW_SUPERVISIONENTRY:
                // 工程阶段选择多选F7框
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                //获取项目的阶段.
                DynamicObject project = (DynamicObject) dataEntity.get("project");
                if (project != null) {
                    // Stage choices come from the project's pmas_prostatus records; their stage
                    // ids build the filter on the stage list.
                    DynamicObject[] projectStatus = BusinessDataServiceHelper.load("pmas_prostatus", "projectstage",
                            new QFilter[]{new QFilter("project.id", "=", project.getPkValue())});
                    List<Object> objects = new ArrayList<>(10);
                    if (projectStatus != null && projectStatus.length > 0) {
                        for (DynamicObject dy : projectStatus) {
                            DynamicObject projectStage = (DynamicObject) dy.get("projectstage");
                            if (projectStage != null) {
                                objects.add(projectStage.getPkValue());
                            }
                        }
                    }
                    // If the project has no status records with a stage, the "in" filter is given
                    // no ids.
                    QFilter filter = new QFilter("id", "in", objects.toArray());
                    ListShowParameter projectStageShowParameter =
                            ShowFormHelper.createShowListForm("pmbs_projectstage", Boolean.FALSE);
                    projectStageShowParameter.setFormId("bos_listf7");
                    projectStageShowParameter.setMultiSelect(true);
                    // The selected stages return to closedCallBack under PROJECTSTAGEBACKID.
                    projectStageShowParameter.setCloseCallBack(new CloseCallBack(this, PROJECTSTAGEBACKID));
                    projectStageShowParameter.getListFilterParameter().setFilter(filter);
                    this.getView().showForm(projectStageShowParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择项目。",
                            "ProjectSupervisionFormPlugin_14", "pmgt-pmas-formplugin"));
                    args.setCancel(true);
                }
                break;
            case OPERATE_DOMOVEENTRYUP:

                EntryGrid workGrid = this.getControl("supervisionentry");
                // Moving needs at least one selected row; several rows may be selected.
                if (!this.validateEntrySelect(true, "supervisionentry")) {
                    return;
                }
                int[] selectEntryRows = workGrid.getSelectRows();
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("supervisionentry");
                DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("supervisionentry");
                // All selected rows must share one project stage, and allowEntriesMove must allow
                // the move inside that stage's block; the stage name in the tip comes from the
                // current row.
                boolean isSameProjectStage = SupervisionEntryHelper.isSameProjectStage(selectEntryRows, spvEntryEntities, "projectstage");
                if (!isSameProjectStage) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时上移不同阶段的工作项。。",
                            "ProjectSupervisionFormPlugin_15", "pmgt-pmas-formplugin"), 3000);
                    return;
                }
                boolean allowMove = SupervisionEntryHelper.allowEntriesMove(selectEntryRows, spvEntryEntities, "projectstage", SupervisionEntryHelper.MoveType.UP);
                DynamicObject projectStage = (DynamicObject) spvEntryEntities.get(currentRowIndex).get("projectstage");
                if (!allowMove) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("该行已是“%s”的首行，无法上移。",
                            "ProjectSupervisionFormPlugin_16", "pmgt-pmas-formplugin"), projectStage.getString("name")), 3000);
                    return;
                }
                // 操作实体
                ((IEntryOperate) model).moveEntryRowsUp("supervisionentry", selectEntryRows);
                break;
            case OPERATE_DOMOVEENTRYDOWN:
                //先判断是否选中分录行
                if (!this.validateEntrySelect(true, "supervisionentry")) {
                    return;
                }
                EntryGrid workGrid1 = this.getControl("supervisionentry");
                int[] selectEntryRows1 = workGrid1.getSelectRows();
                int currentRowIndex1 = this.getModel().getEntryCurrentRowIndex("supervisionentry");
                DynamicObjectCollection spvEntryEntities1 = this.getModel().getEntryEntity("supervisionentry");
                boolean isSameProjectStage1 = SupervisionEntryHelper.isSameProjectStage(selectEntryRows1, spvEntryEntities1, "projectstage");
                if (!isSameProjectStage1) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法同时下移不同阶段的工作项。",
                            "ProjectSupervisionFormPlugin_17", "pmgt-pmas-formplugin"), 3000);
                    return;
                }
                boolean allowMove1 = SupervisionEntryHelper.allowEntriesMove(selectEntryRows1, spvEntryEntities1, "projectstage", SupervisionEntryHelper.MoveType.DOWN);
                DynamicObject projectStage1 = (DynamicObject) spvEntryEntities1.get(currentRowIndex1).get("projectstage");
                if (!allowMove1) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("该行已是“%s”的最后一行，无法下移。",
                            "ProjectSupervisionFormPlugin_18", "pmgt-pmas-formplugin"), projectStage1.getString("name")), 3000);
                    return;
                }
                ((IEntryOperate) model).moveEntryRowsDown("supervisionentry", selectEntryRows1);
                break;
            case OPERATE_DOINSERTSPVENTRY:
                // Insert needs exactly one selected row; a selection of two is rejected.
                if (!this.validateEntrySelect(false, "supervisionentry")) {
                    return;
                }
                int currentRowIndex2 = this.getModel().getEntryCurrentRowIndex("supervisionentry");
                // The new row goes directly below the current one and takes its project stage, so
                // it joins the same stage group; e.g. current row 2 gives a new row 3 with row 2's
                // stage.
                int newRowIndex = this.getModel().insertEntryRow("supervisionentry", currentRowIndex2 + 1);
                DynamicObject currentRowObject = this.getModel().getEntryRowEntity("supervisionentry", currentRowIndex2);
                this.getModel().setValue("projectstage", currentRowObject.getDynamicObject("projectstage"), newRowIndex);
                break;
        }
    }

    /**
     * Cancels the operation when checkWorkItem reports a duplicate; a null or empty collection
     * passes unchecked.
     */
    public void checkEntry(BeforeDoOperationEventArgs args,DynamicObjectCollection workCollection) {
        if(workCollection != null && workCollection.size() > 0){
            if (!checkWorkItem(workCollection)) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The toolbar button opens the config form with editing enabled.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, CALLBACK_SUPERVISIONCONFIG)) {
            this.showSpvConfigForm(true);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // A hyperlink on the keypropconfig field opens the same form with spv_enable_update set to
        // "false".
        if (StringUtils.equals(CALLBACK_SUPERVISIONCONFIG, fieldName)) {
            this.showSpvConfigForm(false);
        }
    }

    /**
     * Returns false with a tip when no row is selected, or when more than one is selected and
     * isMutiSelected is false; e.g. two selected rows pass for a move but fail for insert.
     */
    private boolean validateEntrySelect(boolean isMutiSelected, String entryName) {
        EntryGrid grid = this.getControl(entryName);
        int[] selectRows = grid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中要执行的分录行。",
                    "ProjectSupervisionFormPlugin_8", "pmgt-pmas-formplugin"));
            return false;
        } else if (selectRows.length > 1 && !isMutiSelected) {
            this.getView().showTipNotification(ResManager.loadKDString("操作不支持多选。",
                    "ProjectSupervisionFormPlugin_19", "pmgt-pmas-formplugin"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fills each row's keypropconfig description from its stored keypropertyid, since rows built
     * from another bill carry only the id; blank or zero ids are skipped.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection supervisionEntry = dataEntity.getDynamicObjectCollection("supervisionentry");
        if (supervisionEntry != null && supervisionEntry.size() > 0) {
            for (DynamicObject supervision : supervisionEntry) {
                String keyPropId = supervision.getString("keypropertyid");
                if (StringUtils.isNotBlank(keyPropId) && Long.parseLong(keyPropId) != 0l) {
                    SupervisePropModel spvPropModel = SupervisionPropDBHelper.getById(Long.valueOf(keyPropId));
                    supervision.set("keypropconfig", spvPropModel.getPropDesc());
                }
            }
            // The grid is refreshed only when there were rows to fill.
            this.getView().updateView("supervisionentry");
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object id = parameter.getCustomParam("id");
        // When revising, createorg is taken from the source bill and locked.
        if (id != null) {
            DynamicObject latestSuperVision = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("pmas_projectsupervision"));
            this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
            this.getModel().setValue("createorg", latestSuperVision.get("createorg"));
        }
        // Any bill past version one also has createorg locked, e.g. version 2 compares greater
        // than 1.
        BigDecimal version = this.getModel().getDataEntity().getBigDecimal("version");
        if (version.compareTo(BigDecimal.ONE) > 0) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
        }
    }

    /**
     * Requires a system bill and throws a business exception if none is set. If the bill's
     * pmbs_spvprop record is not configurable, it shows a tip. Otherwise it opens
     * pmbs_supervisepropcond modally with the bill pk, the current row's stored id and JSON, the
     * project id (an empty string when no project) and the edit flag as a string.
     */
    private void showSpvConfigForm(final boolean enableUpdate) {
        DynamicObject sysBill = (DynamicObject) this.getModel().getValue("sysbill");
        if (sysBill == null) {
            throw new KDBizException(ResManager.loadKDString("请选择系统单据。",
                    "ProjectSupervisionFormPlugin_20", "pmgt-pmas-formplugin"));
        } else {
            // The pmbs_spvprop record is loaded by the system bill's own pk.
            DynamicObject superviableProp = BusinessDataServiceHelper.loadSingle(sysBill.getPkValue(), "pmbs_spvprop");
            boolean configurable = superviableProp.getBoolean("configurable");
            if (!configurable) {
                String msg = String.format(ResManager.loadKDString("%s单据暂不支持设置关键属性。",
                        "ProjectSupervisionFormPlugin_11", "pmgt-pmas-formplugin"), superviableProp.getDynamicObject("sysbill").getString("name"));
                this.getView().showTipNotification(msg);
            } else {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("supervisionentry");
                DynamicObject currentEntry = this.getModel().getEntryRowEntity("supervisionentry", currentRowIndex);
                String spvPk = currentEntry.getString("keypropertyid");
                String spvJson = currentEntry.getString("keypropconfigjson");
                DynamicObject project = (DynamicObject) this.getModel().getDataEntity(true).get("project");
                String projectId = "";
                if (project != null) {
                    projectId = project.getPkValue().toString();
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("pmbs_supervisepropcond");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("spv_prop_bill_pk", sysBill.getPkValue());
                formShowParameter.setCustomParam("spv_prop_pk", spvPk);
                formShowParameter.setCustomParam("spv_prop_json", spvJson);
                formShowParameter.setCustomParam("spv_project_id", projectId);
                formShowParameter.setCustomParam("spv_enable_update", String.valueOf(enableUpdate));
                // The chosen config returns to closedCallBack under CALLBACK_SUPERVISIONCONFIG.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SUPERVISIONCONFIG));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = ((FormOperate) e.getSource()).getOperateKey();
        // After the import operation, looks up the pmbs_prokindctrlsetting of the bill's project
        // kind and shows a tip if there is none.
        if (IMPROTPROJECTKIND.equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject kind = (DynamicObject) dataEntity.get("projectkind");
            // This first query fetches only the id; the record is then reloaded in full so its
            // spventryentity rows can be read.
            DynamicObject projectKind = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "id", new QFilter[]{
                    new QFilter("projectkind.id", "=", kind.getPkValue())});
            if (projectKind == null) {
                this.getView().showTipNotification(ResManager.loadKDString("项目分类未设置“项目阶段工作督导”。",
                        "ProjectSupervisionFormPlugin_23", "pmgt-pmas-formplugin"));
                return;
            }
            projectKind = BusinessDataServiceHelper.loadSingle(projectKind.getPkValue(), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
            DynamicObjectCollection spvEntry = projectKind.getDynamicObjectCollection("spventryentity");
            DynamicObjectCollection superVisionEntry = dataEntity.getDynamicObjectCollection("supervisionentry");
            // Existing rows trigger a confirm, and the import then continues in confirmCallBack;
            // an empty entry imports straight away.
            if (superVisionEntry != null && superVisionEntry.size() > 0) {
                //询问导入数据会清空现有数据，是否继续
                this.getView().showConfirm(ResManager.loadKDString("引入项目分类督导将清空现有数据。是否继续？",
                        "ProjectSupervisionFormPlugin_21", "pmgt-pmas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IMPROTPROJECTKINDCALLBACK, this));
            } else {
                this.importSupervision(spvEntry, superVisionEntry);
            }
        }
    }

    /**
     * Appends one supervision row per spventryentity row, mapping spvprojectstage to projectstage
     * and keypropconfigid to keypropertyid. The description is filled when that id is non-blank
     * and non-zero. The rows are then sorted by stage and the grid refreshed. A null or empty
     * source adds nothing and shows the not-set tip.
     */
    public void importSupervision(DynamicObjectCollection spvEntry, DynamicObjectCollection superVisionEntry) {
        DynamicObjectType DT = superVisionEntry.getDynamicObjectType();
        if (spvEntry != null && spvEntry.size() > 0) {
            for (DynamicObject dy : spvEntry) {
                DynamicObject supervision = new DynamicObject(DT);
                supervision.set("projectstage", (DynamicObject) dy.get("spvprojectstage"));
                supervision.set("workitem", dy.getString("workitem"));
                supervision.set("keyitem", dy.getBoolean("keyitem"));
                supervision.set("sysbill", dy.get("sysbill"));
                supervision.set("keypropertyid", dy.getString("keypropconfigid"));
                // A zero id counts as no config, the same rule afterBindData uses.
                if (StringUtils.isNotBlank(dy.getString("keypropconfigid")) && Long.parseLong(dy.getString("keypropconfigid")) != 0l) {
                    SupervisePropModel spvPropModel = SupervisionPropDBHelper.getById(Long.valueOf(dy.getString("keypropconfigid")));
                    supervision.set("keypropconfig", spvPropModel.getPropDesc());
                }
                superVisionEntry.add(supervision);
            }
            sortSupervisionEntry(superVisionEntry,DT);
            this.getView().updateView("supervisionentry");
            this.getView().showSuccessNotification(ResManager.loadKDString("项目分类督导已成功引入。",
                    "ProjectSupervisionFormPlugin_22", "pmgt-pmas-formplugin"));

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("项目分类未设置“项目阶段工作督导”。",
                    "ProjectSupervisionFormPlugin_23", "pmgt-pmas-formplugin"));
        }
    }

    /**
     * 根据项目阶段排序
     */
    public void sortSupervisionEntry(DynamicObjectCollection superVisionEntry,DynamicObjectType DT) {
        // Rebuilds the collection in the order sortSpvEntry returns. Each row is recreated from
        // the listed fields only, so any other field on a row is left at its default.
        List<DynamicObject> sortedEntries = SupervisionEntryHelper.sortSpvEntry("projectstage", superVisionEntry);
        // 清空原有集合
        superVisionEntry.clear();
        sortedEntries.forEach(entry -> {
            //按新的顺序添加新数据
            DynamicObject newEntry = new DynamicObject(DT);
            newEntry.set("projectstage", entry.get("projectstage"));
            newEntry.set("workitem", entry.get("workitem"));
            newEntry.set("keyitem", entry.get("keyitem"));
            newEntry.set("sysbill", entry.get("sysbill"));
            newEntry.set("keypropertyid", entry.get("keypropertyid"));
            newEntry.set("keypropconfig", entry.get("keypropconfig"));
            newEntry.set("hiddendata", entry.get("hiddendata"));
            newEntry.set("keypropconfigjson", entry.get("keypropconfigjson"));
            newEntry.set("supervisionid", entry.get("supervisionid"));
            newEntry.set("estimateendtime", entry.get("estimateendtime"));
            superVisionEntry.add(newEntry);
        });
        // 更新实体集合
        this.getModel().updateEntryCache(superVisionEntry);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Both callbacks read the return data as a list selection; null means the form closed
        // without a result.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        switch (actionId) {
            case CALLBACK_SUPERVISIONCONFIG:
                if (returnData != null) {
                    // Only the first returned item is used, and its primary key value carries the
                    // whole config model. The description is shown and the JSON is kept until save
                    // turns it into an id.
                    SupervisePropModel spvPropModel = (SupervisePropModel) returnData.get(0).getPrimaryKeyValue();
                    int currentRowIndex = this.getModel().getEntryCurrentRowIndex("supervisionentry");
                    DynamicObject currentEntry = this.getModel().getEntryRowEntity("supervisionentry", currentRowIndex);
                    currentEntry.set("keypropconfig", spvPropModel.getPropDesc());
                    currentEntry.set("keypropconfigjson", JSON.toJSONString(spvPropModel));
                    this.getView().updateView("supervisionentry");
                }
                break;
            case PROJECTSTAGEBACKID:
                // 工作项分组，获取工程阶段的F7框返回
                DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("supervisionentry");
                if (returnData != null) {
                    // Adds one row for each selected stage, loaded by pk and with hiddendata set
                    // to false, then sorts so the new rows join their stage groups; e.g. picking
                    // two stages adds two rows with empty work items.
                    Object[] selectedPk = returnData.getPrimaryKeyValues();
                    for (Object pk : selectedPk) {
                        //可以直接修改分录集合的内容
                        DynamicObject insertObject = entryEntities.addNew();
                        DynamicObject projectStage =
                                BusinessDataServiceHelper.loadSingle(Long.valueOf(pk.toString()), "pmbs_projectstage");
                        insertObject.set("projectstage", projectStage);
                        insertObject.set("hiddendata", Boolean.FALSE);
                    };

                    //根据项目阶段排序一次
                    DynamicObjectType DT = entryEntities.getDynamicObjectType();
                    sortSupervisionEntry(entryEntities,DT);

                    this.getView().updateView("supervisionentry");
                }
                break;
        }
    }

    //询问导入数据会清空现有数据，是否继续
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // On Yes to the import question, the project kind setting is loaded again the same way
        // afterDoOperation does it. All current rows are then cleared before importing, so the old
        // rows are fully replaced.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(IMPROTPROJECTKINDCALLBACK.equals(callBackId)){
            if(messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0){
                DynamicObject supervision = this.getModel().getDataEntity();
                DynamicObject projectKind = (DynamicObject) supervision.get("projectkind");
                DynamicObject projectKindSet = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting","id",new QFilter[]{
                        new QFilter("projectkind.id","=",projectKind.getPkValue())});
                projectKindSet = BusinessDataServiceHelper.loadSingle(projectKindSet.getPkValue(), EntityMetadataCache.getDataEntityType("pmbs_prokindctrlsetting"));
                DynamicObjectCollection spvEntry = projectKindSet.getDynamicObjectCollection("spventryentity");
                DynamicObjectCollection superVisionEntry = supervision.getDynamicObjectCollection("supervisionentry");
                superVisionEntry.clear();
                this.importSupervision(spvEntry, superVisionEntry);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model unchanged so closing the form is not treated as leaving unsaved edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置关键属性配置的数据库主键
     */
    private void setKeyPropConfigId() {
        // Rows without JSON keep their keypropertyid. Rows with JSON get the id that
        // SupervisionPropDBHelper.save returns, on each save or submit.
        DynamicObjectCollection workEntry = this.getModel().getEntryEntity("supervisionentry");
        workEntry.forEach(spvEntry -> {
            String propConfigJson = spvEntry.getString("keypropconfigjson");
            if (StringUtils.isNotBlank(propConfigJson)) {
                SupervisePropModel spvPropModel = JSON.parseObject(propConfigJson, SupervisePropModel.class);
                Long propConfigId = SupervisionPropDBHelper.save(spvPropModel);
                spvEntry.set("keypropertyid", propConfigId);
            }
        });
    }

    /**
     * 处理属性值变化的逻辑
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change in the set is read; its row index drives all three cases.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        switch (name) {
            case "keypropconfig":
                // Clearing the description also clears the stored id and JSON, so the next save
                // writes no config for that row.
                if (StringUtils.isBlank(newValue)) {
                    DynamicObjectCollection supervisionEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("supervisionentry");
                    DynamicObject supObject = supervisionEntry.get(rowIndex);
                    supObject.set("keypropertyid", null);
                    supObject.set("keypropconfigjson", null);
                    this.getView().updateView("supervisionentry");
                }
                break;
            case "sysbill":
                //获取某行的项目阶段
                DynamicObject projectStage = (DynamicObject) this.getModel().getValue("projectstage", rowIndex);
                if (projectStage == null) {
                    projectStage = (DynamicObject) this.getModel().getValue("projectstage", rowIndex - 1);
                    this.getModel().setValue("projectstage", projectStage, rowIndex);
                }
                // Any key-property config belonged to the old system bill, so description, id and
                // JSON are all reset.
                this.getModel().setValue("keypropconfig", null, rowIndex);
                this.getModel().setValue("keypropertyid", null, rowIndex);
                this.getModel().setValue("keypropconfigjson", null, rowIndex);
                break;
            case "workitem":
                DynamicObjectCollection spvEntryEntities = this.getModel().getEntryEntity("supervisionentry");
                //工作项不能重名
                this.checkWorkItem(spvEntryEntities);
                break;
        }
    }

    /**
     * 检查工作项是否重复
     */
    private boolean checkWorkItem(DynamicObjectCollection spvEntryEntities) {
        // Groups rows that have both a work item text in the current language and a stage by the
        // stage's name, so different stages sharing a name are checked together. A group fails
        // when its distinct item count is below its size; e.g. stage A with items X, Y, X gives 3
        // vs 2, so a tip names A and false is returned. Each failing stage gets its own tip. The
        // one-element array lets the lambda record the result.
        boolean[] workItemOk = {true};
        Map<String, List<DynamicObject>> SpvEntryMaps = spvEntryEntities.stream()
                //过滤出work item不为空的信息
                .filter(entry -> StringUtils.isNotBlank(getLocaleStringByLang(entry)))
                //过滤出项目阶段不为空的数据
                .filter(entry -> entry.getDynamicObject("projectstage") != null)
                .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("projectstage").getString("name")));
        SpvEntryMaps.forEach((projectStageName, spvEntities) -> {
            int originalSize = spvEntities.size();
            //根据当前语言环境获取workitem
            long distinctCount = spvEntities.stream()
                    .map(spvEntry -> getLocaleStringByLang(spvEntry))
                    .filter(Objects::nonNull)
                    .distinct()
                    .count();
            if (originalSize != distinctCount) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("项目阶段“%s”存在同名工作项，请重新输入。",
                        "ProjectSupervisionFormPlugin_10", "pmgt-pmas-formplugin"), projectStageName), 3000);
                workItemOk[0] = false;
            }
        });
        return workItemOk[0];
    }

    //获取workitem的值
    private String getLocaleStringByLang(DynamicObject spvEntry) {
        // Picks the zh_CN or zh_TW value for those languages and the English value for any other.
        // Blank checks and duplicate checks therefore see only that one language; e.g. two rows
        // that differ only in their zh_CN text count as duplicates when the language is English.
        ILocaleString workItemLocale = spvEntry.getLocaleString("workitem");
        String workItem;
        final Lang lang = RequestContext.get().getLang();
        if("zh_CN".equals(lang.name())){
            workItem = workItemLocale.getLocaleValue_zh_CN();
        }else if("zh_TW".equals(lang.name())){
            workItem = workItemLocale.getLocaleValue_zh_TW();
        }else{
            workItem = workItemLocale.getLocaleValue_en();
        }
        return workItem;
    }
}

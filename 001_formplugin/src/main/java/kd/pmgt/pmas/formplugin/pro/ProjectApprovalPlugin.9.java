/*
 * Form plugin for the project approval bill that takes results from child dialogs and writes them
 * into the bill's model. closedCallBack branches on the action id to handlers for: team import
 * from a spreadsheet, user picks, budget item and template import into the out and in budget tree
 * entries, the project leader pick, supervision config, project stage picks and attachment types.
 * The out and in budgets share the same handlers, and a BudgetSourceTypeEnum picks which set of
 * field keys is used. changeProProposal copies a chosen project proposal's values, fund sources
 * and indexes into the bill. Most handlers end by refreshing the fields or entries they touched.
 */
package kd.pmgt.pmas.formplugin.pro;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.SupervisionEntryHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BudgetEntryOperateHelper;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * Of the listener interfaces it declares, the shown body only overrides closedCallBack. Every
 * dialog result arrives there, keyed by the action id the dialog was opened with, and the private
 * methods below do the work for each case.
 */
public class ProjectApprovalPlugin extends AbstractPmasBillPlugin implements ClickListener, BeforeF7SelectListener, UploadListener, TabSelectListener, HyperLinkClickListener {
    /**
     * 项目团队导入字段
     */
    private static final String[] COLUMNKEY = {"member", "role", "telno", "empnum", "stafftype", "note"};
    /**
     * Holds the same keys as COLUMNKEY plus failmsg. It goes to
     * ImportProjTeamUtils.finishImportApp with the failure header, so failed rows carry one extra
     * column.
     */
    private static final String[] FAIL_COLUMNKEY = {"member", "role", "telno", "empnum", "stafftype", "note", "failmsg"};

    /**
     * Runs the base class handling first, then branches on the action id. Ids with no case fall to
     * default and change nothing. Each branch reads e.getReturnData(), and most return early when
     * it is null, which leaves the bill unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId){
            case "importPageClosed":
                // The import page returns a URL string that importProjTeamExcel reads as the
                // workbook. A null or blank string means there is nothing to parse, so the method
                // returns.
                String url = (String) e.getReturnData();
                if(url == null || "".equals(url.trim())) return;
                //解析并返回数据
                String colHash = POIHelper.stringArrayToHash(COLUMNKEY);
                JSONArray jsonArray = POIHelper.importProjTeamExcel(url,colHash);
                ImportProjTeamUtils.finishImportApp(jsonArray,getModel(),getView(),getFailHeader(),FAIL_COLUMNKEY);
                break;
            case "back_userf7":
                // This is the user picker result. The team row the picker was opened from is
                // replaced by one new team row for each selected user.
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
                if(returnData == null) return;
                DynamicObjectCollection teamEntry = this.getView().getModel().getEntryEntity("proappteamentity");
                // The row index is read from the page cache under rowindex, so it must be stored
                // before the picker returns, because parseInt throws on a missing value. For
                // example, with rowindex 2 and three users picked, row 2 is removed and the new
                // rows land at indexes 2, 3 and 4, ahead of the rows that followed it.
                String s = getPageCache().get("rowindex");
                int selectedRowIndex = Integer.parseInt(s);
                teamEntry.remove(selectedRowIndex);
                // Rows are built and added while the model is in init mode, between beginInit and
                // endInit. The model cache and the entry cache are updated afterwards, and then
                // the whole view is refreshed.
                getView().getModel().beginInit();
                for (int i = 0; i < returnData.size(); i++) {
                    DynamicObject rowObject = new DynamicObject(teamEntry.getDynamicObjectType());
                    ListSelectedRow selectedRow = returnData.get(i);
                    // Only id, name and phone are loaded for each user, and phone fills teamtelno.
                    DynamicObject bos_user = BusinessDataServiceHelper
                            .loadSingle(selectedRow
                                    .getPrimaryKeyValue(), "bos_user", "id,name,phone");
                    rowObject.set("teamuser", bos_user);
                    rowObject.set("teamtelno", bos_user.get("phone"));
                    // Org and company are filled only when the user has an admin org; otherwise
                    // the row keeps just the user and phone. teamcompany is the company org above
                    // that admin org, as found by OrgTreeUtils.
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) bos_user.getPkValue());
                    if (mainOrg != null) {
                        rowObject.set("teamorg", mainOrg);
                        rowObject.set("teamcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                    }
                    // The offset i keeps the picked users in picker order, starting at the
                    // position of the removed row.
                    teamEntry.add(i + selectedRowIndex, rowObject);
                    System.out.println(bos_user.get("name").toString());
                }
                getView().getModel().endInit();
                getModel().updateCache();
                getModel().updateEntryCache(teamEntry);
                getView().updateView();
                break;
            // Budget item import, template import and budget upload come in out and in pairs that
            // differ only in the BudgetSourceTypeEnum they pass on.
            case "close_callback_importbudgetitem_out":
                importBudgetCloseCallback(e, BudgetSourceTypeEnum.OUT);
                break;
            case "close_callback_importbudgetitem_in":
                importBudgetCloseCallback(e, BudgetSourceTypeEnum.IN);
                break;
            case "close_callback_from_tpl_out":
                importFromTplCallBack(e, BudgetSourceTypeEnum.OUT);
                break;
            case "close_callback_from_tpl_in":
                importFromTplCallBack(e, BudgetSourceTypeEnum.IN);
                break;

            // After uploadBudget has run, setFloatButTomData is called with the matching entry
            // key, budgetout or budgetin.
            case "uploadbudgetout":
                uploadBudget(e, BudgetSourceTypeEnum.OUT);
                setFloatButTomData("budgetout");
                break;
            case "uploadbudgetin":
                uploadBudget(e, BudgetSourceTypeEnum.IN);
                setFloatButTomData("budgetin");
                break;
            case "callback_proleader":
                proLeaderCloseCallBack(e);
                break;
            case "supervisionconfig":
                // Only the first selected row is used, and its primary key value is itself a
                // SupervisePropModel rather than an id. The current workentity row gets the
                // model's description as the shown text in keypropconfig and the whole model as
                // JSON in keypropconfigjson, so the two fields change together.
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)e.getReturnData();
                if(listSelectedRowCollection != null) {
                    SupervisePropModel spvPropModel =
                            (SupervisePropModel)listSelectedRowCollection.get(0).getPrimaryKeyValue();
                    int currentRowIndex = getModel().getEntryCurrentRowIndex("workentity");
                    DynamicObject currentEntry = getModel().getEntryRowEntity("workentity", currentRowIndex);
                    //设置 keypropconfig的显示值
                    currentEntry.set("keypropconfig", spvPropModel.getPropDesc());
                    //设置 keypropconfigjson的值
                    currentEntry.set("keypropconfigjson", JSON.toJSONString(spvPropModel));
                    getView().updateView("workentity");
                }
                break;
            case "projectstageback":
                ListSelectedRowCollection projstageRowCollection = (ListSelectedRowCollection)e.getReturnData();
                // Each picked project stage gets a new workentity row with hiddendata set to
                // false. After that, the whole entry is sorted by projectstage and rebuilt.
                DynamicObjectCollection entryEntities = getModel().getEntryEntity("workentity");
                if(projstageRowCollection != null) {
                    Object[] selectedPk = projstageRowCollection.getPrimaryKeyValues();
                    for(Object pk : selectedPk) {
                        DynamicObject insertObject = entryEntities.addNew();
                        DynamicObject projectStage = BusinessDataServiceHelper.loadSingle(pk.toString(),
                                "pmbs_projectstage");
                        insertObject.set("projectstage", projectStage);
                        insertObject.set("hiddendata", false);
                    }
                    //排序
                    DynamicObjectType DT = entryEntities.getDynamicObjectType();
                    // The sorted list is taken before deleteEntryData clears the entry, so the old
                    // rows can still be read while copying. Each row is copied into a new object
                    // of the same type with nine fields, and any other field on a row is not
                    // carried into the rebuilt entry.
                    List<DynamicObject> sortedEntries = SupervisionEntryHelper.sortSpvEntry("projectstage", entryEntities);
                    getModel().deleteEntryData("workentity");
                    DynamicObjectCollection newEntities = new DynamicObjectCollection();
                    sortedEntries.forEach(entry -> {
                        DynamicObject newEntry = new DynamicObject(DT);
                        newEntry.set("projectstage", entry.get("projectstage"));
                        newEntry.set("workitem", entry.get("workitem"));
                        newEntry.set("keyitem", entry.get("keyitem"));
                        newEntry.set("sysbill", entry.get("sysbill"));
                        newEntry.set("keypropertyid", entry.get("keypropertyid"));
                        newEntry.set("keypropconfig", entry.get("keypropconfig"));
                        newEntry.set("hiddendata", entry.get("hiddendata"));
                        newEntry.set("keypropconfigjson", entry.get("keypropconfigjson"));
                        newEntry.set("estimateendtime", entry.get("estimateendtime"));
                        newEntities.add(newEntry);
                    });
                    // The rebuilt collection is pushed with updateEntryCache rather than added row
                    // by row, and then only workentity is refreshed.
                    getModel().updateEntryCache(newEntities);
                    getView().updateView("workentity");
                }
                break;

            case "attachtype":
                // This is the attachment type picker. The first selected row's key is the
                // pmbs_attachtype id, which is applied to the current attachtypeentry row, and
                // only that row is refreshed.
                ListSelectedRowCollection map = (ListSelectedRowCollection) e.getReturnData();
                if(map == null) return;
                int currentRowIndex = getModel().getEntryCurrentRowIndex("attachtypeentry");
                DynamicObject currentEntry = getModel().getEntryRowEntity("attachtypeentry",currentRowIndex);
                ListSelectedRow selRow = map.get(0);
                String attachTypeId = selRow.getPrimaryKeyValue().toString();
                handleAttachment(attachTypeId,currentEntry);
                this.getView().updateView("attachtypeentry",currentRowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the attachment type on the row and copies only the first attachment of that type into
     * the row's attachmentfield, with its file name in attachtem. If that first attachment entry
     * has no fbasedataid, the method returns right after clearing attachmentfield, so attachtem
     * keeps its previous value.
     */
    private void handleAttachment(String attachTypeId, DynamicObject currentEntry){
        DynamicObjectCollection attachTemField = currentEntry.getDynamicObjectCollection("attachmentfield");//附件模板字段
        DynamicObject attachType = BusinessDataServiceHelper.loadSingle(attachTypeId,"pmbs_attachtype");//附件类型
        currentEntry.set("attachtype",attachType);
        DynamicObjectCollection attachments = attachType.getDynamicObjectCollection("attachmentfield");
        // A type with no attachments, or with a null collection, clears both attachtem and
        // attachmentfield on the row.
        if(attachments !=null && attachments.size()>0){
            attachTemField.clear();
            if(attachments.get(0).getDynamicObject("fbasedataid") == null) return;
            long attachId = attachments.get(0).getDynamicObject("fbasedataid").getLong("id");
            DynamicObject attachmentObj = BusinessDataServiceHelper.loadSingle(attachId, "bd_attachment");//附件

            //将附件传给附件管理
            if (attachmentObj != null) {
                // The attachment row is added only if the bd_attachment record loads. The template
                // name is read through AttachmentFieldServiceHelper by the same id either way.
                DynamicObject item = attachTemField.addNew();
                item.set("fbasedataid",attachmentObj);
            }
            AttachmentDto dto = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(attachId);
            currentEntry.set("attachtem",dto.getFilename());//设置附件模板的名字

        }else{
            //清空数据
            currentEntry.set("attachtem",null);
            currentEntry.set("attachmentfield",null);
        }
    }

    /**
     * 变更项目建议书 赋值字段，导入预算来源字段
     */
    protected void changeProProposal(DynamicObject newValue) {

        // Fund sources, sourceamount and indexes are cleared and sourceamount is re-enabled before
        // anything else. So a null newValue leaves those parts empty and copies nothing.
        getModel().deleteEntryData("fundsourceentry");
        getModel().setValue("sourceamount", BigDecimal.ZERO);
        getModel().deleteEntryData("indexentry");
        getView().setEnable(true, new String[]{"sourceamount"});

        if (newValue != null) {
            Object pkValue = newValue.getPkValue();
            // 项目建议书
            DynamicObject proProposal = BusinessDataServiceHelper.loadSingle(pkValue, "pmim_projectproposal");
            if (proProposal != null) {
                getModel().setValue("proproposal", proProposal.getPkValue());
                // 总投资预算金额
                getModel().setValue("projcetbugamt", proProposal.getBigDecimal("proinvestbudappamt"));
                // 设置预算依据为存在的第一个
                setProBudgetBase(pkValue);
                // 如果项目名称不存在，项目名称赋值
                if (getModel().getValue("billname") == null) {
                    getModel().setValue("billname", proProposal.getString("billname"));
                }
                // 项目建设
                getModel().setValue("buildnature", proProposal.get("buildnature"));
                // 项目投资方向
                getModel().setValue("investdirection", proProposal.get("investdirection"));
                // 投资性质
                getModel().setValue("investkind", proProposal.get("investkind"));
                // 是否为境外投资项目
                getModel().setValue("overseapro", proProposal.get("overseapro"));
                // 产业分类
                getModel().setValue("industrykind", proProposal.get("projectstatus"));
                // 所属行业
                getModel().setValue("industry", proProposal.get("industry"));
                // 是否属于负面清单
                getModel().setValue("pronegativelist", proProposal.get("pronegativelist"));
                // 资金来源
                DynamicObjectCollection proposalSourceEntry = proProposal.getDynamicObjectCollection("sourceentry");
                // sumFunSourceAmt starts as the proposal's projcetbugamt and keeps that value when
                // the proposal has no source rows. With source rows it restarts at zero and adds
                // up sourceentry_amount. For example, rows of 100 and 50 give a sourcesumamount of
                // 150, whatever projcetbugamt holds.
                BigDecimal sumFunSourceAmt = proProposal.getBigDecimal("projcetbugamt");
                if (proposalSourceEntry.size() > 0) {
                    sumFunSourceAmt = BigDecimal.ZERO;
                    for (DynamicObject source : proposalSourceEntry) {
                        int row = getModel().createNewEntryRow("fundsourceentry");
                        getModel().setValue("sourcetype", source.get("sourceentry_fundresource"), row);
                        getModel().setValue("formofinvest", source.get("sourceentry_formofinvest"), row);
                        // Only sumamount and currency are written in init mode. Sourcetype,
                        // formofinvest, scale, funddescription and amount are set outside it.
                        getModel().beginInit();
                        getModel().setValue("sumamount", source.get("sourceentry_amount"), row);
                        getModel().setValue("currency", source.get("sourceentry_currency"), row);
                        sumFunSourceAmt = sumFunSourceAmt.add(source.getBigDecimal("sourceentry_amount"));
                        getModel().endInit();
                        getModel().setValue("scale", source.get("sourceentry_scale"), row);
                        getModel().setValue("funddescription", source.get("sourceentry_remark"), row);
                        getModel().setValue("amount", source.get("currententryamt"), row);
                    }
                }
                // 本次可使用资金
                BigDecimal sourceAmount = proProposal.getBigDecimal("yearbugapprovalamt");
                // The proposal's yearbugapprovalamt feeds both proyearbudgetamt and sourceamount.
                getModel().setValue("proyearbudgetamt", sourceAmount);
                getModel().setValue("sourceamount", sourceAmount);
                getModel().setValue("sourcesumamount", sumFunSourceAmt);

                // Only the four touched controls are refreshed, one at a time, not the whole view.
                getView().updateView("fundsourceentry");
                getView().updateView("sourceamount");
                getView().updateView("sourcesumamount");
                getView().updateView("proyearbudgetamt");

                // These writes run after the earlier copies of the same fields, so their values
                // are the ones kept. buildnature is always set to new, and industrykind,
                // investkind, overseapro, investdirection and industry are set again through typed
                // getters.
                getModel().setValue("buildnature", "new");
                getModel().setValue("industrykind", proProposal.getDynamicObject("projectstatus"));
                getModel().setValue("investkind", proProposal.getString("investkind"));
                getModel().setValue("overseapro", proProposal.getBoolean("overseapro"));
                getModel().setValue("investdirection", proProposal.getString("investdirection"));
                getModel().setValue("industry", proProposal.getDynamicObject("industry"));

                // 导入绩效指标
                DynamicObjectCollection proposalIndexEntry = proProposal.getDynamicObjectCollection("indexentity");
                // Each row of the proposal's indexentity becomes one indexentry row with its name,
                // declared, standard and excellent values. An empty collection adds no rows.
                for (DynamicObject index : proposalIndexEntry) {
                    int row = getModel().createNewEntryRow("indexentry");
                    getModel().setValue("indexname", index.get("indexname"), row);
                    getModel().setValue("declarevalue", index.get("declarevalue"), row);
                    getModel().setValue("standardindex", index.get("standardindex"), row);
                    getModel().setValue("excellentindex", index.get("excellentindex"), row);
                }
            }
        }
    }
    /**
     * Loads every pmim_budgetbase record linked to the proposal and sets bugproname to the one
     * with the earliest year. The strict greater-than test keeps the first loaded record on a tie,
     * and with no records bugproname is set to null. For example, with records for years B, A and
     * C where A is earliest, the loop keeps B, switches to A, and C does not replace it.
     */
    private void setProBudgetBase(Object pkValue) {
        QFilter proProposalFilter = new QFilter("proproposal.id", "=", pkValue);
        DynamicObject[] budgetBaseArray = BusinessDataServiceHelper.load("pmim_budgetbase", "proproposal,year", new QFilter[]{proProposalFilter});
        DynamicObject firstDateBudgetBase = null;
        for (DynamicObject budgetBase : budgetBaseArray) {
            if (firstDateBudgetBase == null || firstDateBudgetBase.getDate("year").compareTo(budgetBase.getDate("year")) > 0) {
                firstDateBudgetBase = budgetBase;
            }
        }
        getModel().setValue("bugproname", firstDateBudgetBase);
    }
    /**
     * 项目负责人信息导入
     */
    private void proLeaderCloseCallBack(ClosedCallBackEvent e) {
        // Only the first selected user is used. It is written straight onto the data entity as
        // proleader, and setProLeaderContact then copies the phone and refreshes the view.
        ListSelectedRowCollection userObjCollection = (ListSelectedRowCollection) e.getReturnData();
        if (userObjCollection != null) {
            Object userPkValue = userObjCollection.get(0).getPrimaryKeyValue();
            DynamicObject proApprove = getModel().getDataEntity();
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userPkValue, "bos_user");
            proApprove.set("proleader", user);
            setProLeaderContact(user, proApprove);
        }
    }

    /**
     * 导入项目负责人时，负责人联系方式字段赋值
     */
    private void setProLeaderContact(DynamicObject user, DynamicObject proApprovel) {
        // leaderconttype gets the user's phone string. The whole view is refreshed here, which
        // also covers the proleader value the caller set directly on the entity.
        proApprovel.set("leaderconttype", user.getString("phone"));
        this.getView().updateView();
    }
    /**
     * 从模板导入回调
     */
    private void importFromTplCallBack(ClosedCallBackEvent e, BudgetSourceTypeEnum sourceTypeEnum) {
        // Each key is chosen by the source type: out maps to budgetout, outitemname, bdoutamount
        // and so on, and in maps to the matching in keys.
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId=  isBudgetOutOperate(sourceTypeEnum) ?  "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String sumAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outbudsumamount" : "inbudsumamount";
        String budgetItemId =  isBudgetOutOperate(sourceTypeEnum) ?  "outitem"
                : "initem";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ?  "outdescription"
                : "indescription";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String proTotalAmountId= isBudgetOutOperate(sourceTypeEnum) ? "prooutbudgetsumamt" : "proinbudgetsumamt";

        ListSelectedRowCollection tplRowCollection = (ListSelectedRowCollection) e.getReturnData();
        if (tplRowCollection == null || tplRowCollection.isEmpty()) {
            return;
        }
        Object tplId = tplRowCollection.get(0).getPrimaryKeyValue();
        // Only the first chosen template is loaded. fillTreeEntryByTemplate fills the entry tree
        // from it using the name, description and item keys.
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pmbs_budgettpl");
        BudgetEntryOperateHelper.fillTreeEntryByTemplate(tpl, entryId, this.getView(), budgetNameId,descriptionId,budgetItemId);

        // After filling, the amount and sum columns get their enable state, then both totals are
        // reset to zero, then both totals get their enable state, in that order.
        BudgetEntryOperateHelper.setAmountColumnEnable(entryId, amountId, this.getView());
        BudgetEntryOperateHelper.setAmountColumnEnable(entryId, sumAmountId, this.getView());
        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), totalAmountId);
        BudgetEntryOperateHelper.setTotalAmount(BigDecimal.ZERO, this.getView(), proTotalAmountId);
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, totalAmountId);
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, proTotalAmountId);
    }

    /**
     * 导入预算项回调
     */
    private void importBudgetCloseCallback(ClosedCallBackEvent e, BudgetSourceTypeEnum sourceTypeEnum) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String budgetNameId=  isBudgetOutOperate(sourceTypeEnum) ?  "outitemname" : "initemname";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String sumAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outbudsumamount" : "inbudsumamount";

        String budgetItemId =  isBudgetOutOperate(sourceTypeEnum) ?  "outitem"
                : "initem";
        String descriptionId = isBudgetOutOperate(sourceTypeEnum) ?  "outdescription"
                : "indescription";
        String totalAmountId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String proTotalAmountId= isBudgetOutOperate(sourceTypeEnum) ? "prooutbudgetsumamt" : "proinbudgetsumamt";

        // Selected row positions are turned into row ids before anything is inserted, because
        // inserting a subtree under one row shifts the indexes of the rows after it. Each id is
        // looked up again with findRowIndexById just before its insert.
        TreeEntryGrid treeEntryGrid = getControl(entryId);
        int[] selectRows = treeEntryGrid.getSelectRows();
        ArrayList<Object> selectRowIds = new ArrayList<>(10);
        for (int index : selectRows) {
            selectRowIds.add(this.getModel().getEntryRowEntity(entryId, index).getPkValue());
        }
        //导入预算数据
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) e.getReturnData();
        // A null result returns after the selection was read, without changing the entry.
        if (listSelectedRowCollection == null) {
            return;
        }
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        // The chosen item keys are built into one tree. With no row selected, each root node is
        // filled into the entry through fillRootNode. With rows selected, the whole tree is
        // inserted under every selected row that is still found, and that row is expanded.
        Tree budgetItemTree = BudgetEntryOperateHelper.buildBudgetItemTree(primaryKeyValues);
        if (selectRows.length == 0) {
            List<TreeNode> allRootNode = budgetItemTree.getAllRootNode();
            if (allRootNode != null) {
                for (TreeNode rootNode : budgetItemTree.getAllRootNode()) {
                    BudgetEntryOperateHelper.fillRootNode(this.getView(), entryId, budgetItemId,budgetNameId,descriptionId,rootNode);
                }
            }
        } else {
            for (Object rowId : selectRowIds) {
                int row = BudgetEntryOperateHelper.findRowIndexById(rowId, getModel().getEntryEntity(entryId));
                // A row id that is no longer found gives -1, and that row is skipped.
                if (row != -1) {
                    BudgetEntryOperateHelper.insertBudgetItemTree(this.getView(), entryId, budgetItemId,budgetNameId,descriptionId,budgetItemTree, row);
                    // 展开当前节点
                    treeEntryGrid.expand(row);
                }
            }
        }
        // Unlike the template import, the totals are not reset to zero here; only the enable
        // states of the amount columns and totals are set again.
        BudgetEntryOperateHelper.setAmountColumnEnable(entryId, amountId, this.getView());
        BudgetEntryOperateHelper.setAmountColumnEnable(entryId, sumAmountId, this.getView());
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, totalAmountId);
        BudgetEntryOperateHelper.setTotalAmountEnable(this.getView(), entryId, proTotalAmountId);
    }

    /**
     * Picks the out or in entry and amount keys from the source type and adds a row through the
     * helper, passing true and the operation name unchanged.
     */
    private void addBudgetRow(BudgetSourceTypeEnum sourceTypeEnum, String operationName) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String amountId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        BudgetEntryOperateHelper.addRow(this.getView(), entryId, amountId, true, operationName);
    }

    /**
     * Picks the entry, year amount and year total keys from the source type, and deletes through
     * the helper with this plugin as the form. The callback id also differs by side, so a callback
     * can tell an out delete from an in delete.
     */
    private void deleteBudgetRow(BudgetSourceTypeEnum sourceTypeEnum) {
        String entryId = isBudgetOutOperate(sourceTypeEnum) ? "budgetout" : "budgetin";
        String yearAmtId = isBudgetOutOperate(sourceTypeEnum) ? "bdoutamount" : "bdinamount";
        String yearTotalAmtId = isBudgetOutOperate(sourceTypeEnum) ? "outamount" : "inamount";
        String callBackId = isBudgetOutOperate(sourceTypeEnum) ? "callback_delete_budget_out_row" : "callback_delete_budget_in_row";
        BudgetEntryOperateHelper.deleteRow(this, entryId, yearAmtId,yearTotalAmtId,callBackId,true);
    }

}

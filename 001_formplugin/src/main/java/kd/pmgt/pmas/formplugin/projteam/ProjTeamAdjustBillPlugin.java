/*
 * Drives a project-team adjustment bill. When first bound with a project, it copies the project's
 * current internal and external members into before grids (nowteamentry, outnowteamentry) and into
 * identical after grids (chdteamentry, outchdteamentry). Users record joins, departures, role
 * changes and charger changes as rows in chteamentry and chteamouterentry. Toolbar operations,
 * pickers and field-change checks create those rows and validate them against the before grid and
 * each other. On save, submit and the two update operations, the after grids are rebuilt from the
 * before grids by replaying the adjustment rows in order. Page-cache entries guard the one-time
 * team copy and carry the member picker's row index to its close callback.
 */
package kd.pmgt.pmas.formplugin.projteam;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

/**
 * Registers itself in registerListener as the before-F7 listener for three fields, so
 * beforeF7Select below handles the member, role and external-partner pickers. Every override here
 * except propertyChanged calls the base bill plugin's implementation first.
 */
public class ProjTeamAdjustBillPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(ProjTeamAdjustBillPlugin.class);
    /**
     * Operation keys compared with FormOperate.getOperateKey(). The outer-team keys (outmemberout,
     * outchangerole, updateoutchdentry) act on the external grids and the rest act on the internal
     * ones. DELCHMEMBER_OP is matched in beforeDoOperation but adds no handling.
     */
    private static final String MEMBEROUT_OP = "memberout";
    private static final String CHANGROLE_OP = "changrole";
    private static final String SETCHARGER_OP = "setcharger";
    private static final String ADDMEMBER_OP = "addmember";
    private static final String DELCHMEMBER_OP = "delchmember";
    private static final String UPDATECHDENTRY_OP = "updatechdentry";
    /**
     * Field keys of the Excel columns, in the same order as getHeaders(). The template export
     * writes these columns and the import builds its column hash from them, so adding a column
     * means changing both arrays at the same position.
     */
    private static final String[] COLUMNKEY = {"member", "role", "telno", "empnum", "stafftype", "note"};
    /**
     * The same keys plus failmsg. They are paired position by position with getFailHeaders() when
     * finishImport reports the rows that failed to import.
     */
    private static final String[] FAIL_COLUMNKEY = {"member", "role", "telno", "empnum", "stafftype", "note", "failmsg"};
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    private static final String UPDATEOUTCHDENTRY_OP = "updateoutchdentry";
    private static final String OUTMEMBEROUT_OP = "outmemberout";
    private static final String OUTCHANGEROLE_OP = "outchangerole";
    /**
     * Close-callback action id for the member picker. beforeF7Select registers it, and
     * closedCallBack uses it to replace the cached row with the picked users.
     */
    private static final String BACK_USERF7 = "back_userf7";
    /**
     * Page-cache key for the chteamentry row that was current when the member picker opened.
     * closedCallBack reads it back with Integer.parseInt, so it must hold a decimal int string.
     */
    private static final String SELECTED_MEMBER_CUREENT_ROW_INDEX = "rowindex";

    /**
     * Six captions for the template's header row, aligned index by index with COLUMNKEY. Resource
     * keys _26 to _31 supply the localised text.
     */
    private String[] getHeaders() {
        String[] headers = new String[]{
                ResManager.loadKDString("姓名", "ProjTeamAdjustBillPlugin_26", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("角色", "ProjTeamAdjustBillPlugin_27", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("联系电话", "ProjTeamAdjustBillPlugin_28", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("工号", "ProjTeamAdjustBillPlugin_29", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("人员类型", "ProjTeamAdjustBillPlugin_30", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("备注", "ProjTeamAdjustBillPlugin_31", "pmgt-pmas-formplugin")
        };
        return headers;
    }

    /**
     * Seven captions, the six from getHeaders() plus one for the failure message, aligned index by
     * index with FAIL_COLUMNKEY.
     */
    private String[] getFailHeaders() {
        String[] headers = new String[]{
                ResManager.loadKDString("姓名", "ProjTeamAdjustBillPlugin_26", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("角色", "ProjTeamAdjustBillPlugin_27", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("联系电话", "ProjTeamAdjustBillPlugin_28", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("工号", "ProjTeamAdjustBillPlugin_29", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("人员类型", "ProjTeamAdjustBillPlugin_30", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("备注", "ProjTeamAdjustBillPlugin_31", "pmgt-pmas-formplugin"),
                ResManager.loadKDString("导入失败提示", "ProjTeamAdjustBillPlugin_32", "pmgt-pmas-formplugin")
        };
        return headers;
    }

    /**
     * Without these registrations beforeF7Select would not run for chrole, chmember or
     * outchpartner. The role picker could then open before a member is chosen, and the member
     * picker would skip both the org-range filter and the row-replacing close callback.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseDataEdit = this.getControl("chrole");
        baseDataEdit.addBeforeF7SelectListener(this);
        BasedataEdit memberBaseDataEdit = this.getControl("chmember");
        memberBaseDataEdit.addBeforeF7SelectListener(this);
        BasedataEdit outPartner = this.getControl("outchpartner");
        outPartner.addBeforeF7SelectListener(this);
    }

    /**
     * Fills a new adjustment from the project's live team, then refreshes the org columns and
     * locks the creating org.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // isInit is set only after the project's team has been copied in, so a later bind of the
        // same page returns here instead of appending the same members again. When no projectId
        // was passed, the flag is never set and the rest of the method runs on every bind.
        String isInit = getPageCache().get("isInit");
        if (isInit != null && isInit.equals("true")) {
            return;
        }
        // These parameters come from the page that opened this bill. Any of them may be absent, in
        // which case the step below that depends on it is skipped.
        Object project = getView().getFormShowParameter().getCustomParam("projectId");
        Object orgId = getView().getFormShowParameter().getCustomParam("orgId");
        Object projectTeamId = getView().getFormShowParameter().getCustomParam("projTeamId");
        // The org is defaulted from orgId only when it is empty, so an org already on the bill is
        // kept.
        Object value = this.getModel().getValue("org");
        if (value == null) {
            this.getModel().setValue("org", orgId);
        }
        if (project != null) {
            this.getModel().setValue("project", project);
            // The project id is parsed from its string form, so the parameter must hold a numeric
            // id or Long.valueOf throws NumberFormatException.
            QFilter filter = new QFilter("project", "=", Long.valueOf(project.toString()));
            // Each current member is written twice: to the before grid in this loop and to the
            // after grid in the next. Until adjustments are replayed, the after grid therefore
            // equals the before grid. A project with no current members leaves both grids empty.
            DynamicObject[] outMembers = BusinessDataServiceHelper.load("pmas_nowteam", "id,project,seqno,member,ischarge,role,telno,description", new QFilter[]{filter});
            for (DynamicObject member : outMembers) {
                int rowIndex = this.getModel().createNewEntryRow("nowteamentry");
                DynamicObject person = member.getDynamicObject("member");
                this.getModel().setValue("member", person, rowIndex);
                this.getModel().setValue("role", member.get("role"), rowIndex);
                this.getModel().setValue("telno", member.get("telno"), rowIndex);
                this.getModel().setValue("ischargepre", member.get("ischarge"), rowIndex);
                this.getModel().setValue("note", member.get("description"), rowIndex);

                // Org and company come from the member's administrative org and that org's
                // superior company. A member without an administrative org leaves both columns
                // empty, and a row without a member skips the lookup.
                if (person != null) {
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) person.getPkValue());
                    if (mainOrg != null) {
                        this.getModel().setValue("entryorg", mainOrg, rowIndex);
                        this.getModel().setValue("entrycompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex);
                    }
                }
            }
            // The same copy goes into the after grid, under the chd-prefixed field names that
            // initChdEntry and updateChdEntry later rebuild and update.
            for (DynamicObject member : outMembers) {
                int rowIndex = this.getModel().createNewEntryRow("chdteamentry");
                DynamicObject person = member.getDynamicObject("member");
                this.getModel().setValue("chdmember", person, rowIndex);
                this.getModel().setValue("chdrole", member.get("role"), rowIndex);
                this.getModel().setValue("chdtelno", member.get("telno"), rowIndex);
                this.getModel().setValue("ischargechd", member.get("ischarge"), rowIndex);
                this.getModel().setValue("chdnote", member.get("description"), rowIndex);
                if (person != null) {
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) person.getPkValue());
                    if (mainOrg != null) {
                        this.getModel().setValue("chdorg", mainOrg, rowIndex);
                        this.getModel().setValue("chdcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()), rowIndex);
                    }
                }
            }
            // External members go through the same two-grid copy before the flag is set, so they
            // are also copied only once.
            doOuterNowTeamdatas(project);
            this.getPageCache().put("isInit", "true");
        }
        // type is set to the adjust value on every bind that gets past the flag check. The
        // read-back below therefore sees that value and disables createorg.
        this.getModel().setValue("type", BillTypeEnum.ADJUST.getValue());
        // Recomputes org and company for the three internal grids, which also refreshes the rows
        // of a bill that is being reopened.
        this.initTeamOrg();
        // createorg is taken from the bill whose id came in as projTeamId, loaded as
        // pmas_teamadjust.
        if (projectTeamId != null) {
            DynamicObject projectTeam = BusinessDataServiceHelper.loadSingle(projectTeamId, "pmas_teamadjust");
            this.getModel().setValue("createorg", projectTeam.get("createorg"));
        }
        String type = this.getModel().getDataEntity().getString("type");
        if (BillTypeEnum.ADJUST.getValue().equals(type)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});
        }
    }


    /**
     * Copies the project's external members into outnowteamentry and then outchdteamentry, using
     * the same two passes as the internal team. Here the member is a text value rather than a user
     * reference, and the role is held both as text and as an object.
     */
    private void doOuterNowTeamdatas(Object project) {
        QFilter filter = new QFilter("project", "=", Long.valueOf(project.toString()));
        // The source entity's field keys end in bizparter, while the grid fields end in
        // bizpartner. Each key must stay as written on its own side of the copy.
        DynamicObject[] outMembers = BusinessDataServiceHelper.load("pmas_outnowteam", String.join(",", "project, seqno, member, role, telno, description,outpartner,roleobj,outbizparter", "outbizparter"),
            new QFilter[]{filter});
        for (DynamicObject outMember : outMembers) {
            int rowIndex = this.getModel().createNewEntryRow("outnowteamentry");
            this.getModel().setValue("outmember", outMember.get("member"), rowIndex);
            this.getModel().setValue("outrole", outMember.get("role"), rowIndex);
            this.getModel().setValue("outtelno", outMember.get("telno"), rowIndex);
            this.getModel().setValue("outnote", outMember.get("description"), rowIndex);
            this.getModel().setValue("outpartner", outMember.get("outpartner"), rowIndex);
            this.getModel().setValue("outbizpartner", outMember.get("outbizparter"), rowIndex);
            this.getModel().setValue("outroleobj", outMember.get("roleobj"), rowIndex);
        }

        for (DynamicObject outMember : outMembers) {
            int rowIndex = this.getModel().createNewEntryRow("outchdteamentry");
            this.getModel().setValue("outchdmember", outMember.get("member"), rowIndex);
            this.getModel().setValue("outchdrole", outMember.get("role"), rowIndex);
            this.getModel().setValue("outchdtelno", outMember.get("telno"), rowIndex);
            this.getModel().setValue("outchdnote", outMember.get("description"), rowIndex);
            this.getModel().setValue("outchdpartner", outMember.get("outpartner"), rowIndex);
            this.getModel().setValue("outchdbizpartner", outMember.get("outbizparter"), rowIndex);
            this.getModel().setValue("outchdroleobj", outMember.get("roleobj"), rowIndex);
        }
    }


    /**
     * Handles two picker closes: the Excel import page and the member picker. Any other action id
     * is ignored after the base call.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "importPageClosed":
                // The import page returns the uploaded file's url. A null or blank url means
                // nothing was uploaded, and the import stops here.
                String url = (String) evt.getReturnData();
                if (url == null || "".equals(url.trim())) {
                    return;
                }
                // The column hash built from COLUMNKEY tells the parser which field each column
                // fills. finishImport then writes the parsed rows into the model and reports
                // failures using the seven fail columns.
                String colhash = POIHelper.stringArrayToHash(COLUMNKEY);
                JSONArray jsonArray = POIHelper.importProjTeamExcel(url, colhash);
                ImportProjTeamUtils.finishImport(jsonArray, this.getModel(), this.getView(), getFailHeaders(), FAIL_COLUMNKEY);
                break;
            case BACK_USERF7:
                // A null return means the picker was closed without a choice, and the grid is left
                // untouched.
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if (returnData == null) {
                    break;
                }
                DynamicObjectCollection teamEntry = this.getView().getModel().getEntryEntity("chteamentry");
                // The row index cached by beforeF7Select is parsed back. That row is removed and
                // one IN row per picked user is inserted from the same position, in picker order.
                // Example: picking three users on row 2 puts them at rows 2, 3 and 4 and moves the
                // old row 3 to row 5.
                String rowIndexText = this.getPageCache().get(SELECTED_MEMBER_CUREENT_ROW_INDEX);
                int selectedRowIndex = Integer.parseInt(rowIndexText);
                teamEntry.remove(selectedRowIndex);
                getView().getModel().beginInit();
                for (int i = 0; i < returnData.size(); i++) {
                    // Rows are built on the entry collection directly, not through setValue, so
                    // the chmember handler in propertyChanged does not run. Its phone and org work
                    // is therefore repeated here.
                    DynamicObject rowObject = new DynamicObject(teamEntry.getDynamicObjectType());
                    ListSelectedRow selectedRow = returnData.get(i);
                    // Only id, name and phone are loaded for each picked user; phone fills the
                    // contact column.
                    DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bos_user", "id,name,phone");
                    rowObject.set("chmember", bos_user);
                    rowObject.set("chtelno", bos_user.get("phone"));
                    rowObject.set("changetype", TeamAdjustTypeEnum.IN);
                    // A user without an administrative org leaves chorg and chcompany empty on the
                    // new row.
                    DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) bos_user.getPkValue());
                    if (mainOrg != null) {
                        rowObject.set("chorg", mainOrg);
                        rowObject.set("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                    }
                    teamEntry.add(i + selectedRowIndex, rowObject);
                }
                getView().getModel().endInit();
                // The collection was changed behind the model, so the model cache, the entry cache
                // and the grid view all have to be refreshed. Otherwise the inserted rows would
                // not reach the page.
                getModel().updateCache();
                getModel().updateEntryCache(teamEntry);
                getView().updateView("chteamentry");
                break;
            default:
                break;
        }
    }

    /**
     * Runs before each form operation, and reads the selections of both before grids first. The
     * member-level branches refuse with a tip and return at the first conflict. Rows already
     * handled earlier in the same loop keep the adjustment rows they were given.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        EntryGrid nowEntries = this.getView().getControl("nowteamentry");
        int[] selectRows = nowEntries.getSelectRows();
        EntryGrid outNowEntries = this.getView().getControl("outnowteamentry");
        int[] outSelectRows = outNowEntries.getSelectRows();
        switch (operateKey) {
            // Import needs a project first. The import page reports back through closedCallBack
            // under importPageClosed.
            case "importentry":
                Object project = this.getModel().getValue("project");
                if (project == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择项目再导入Excel。", "ProjTeamAdjustBillPlugin_42", "pmgt-pmas-formplugin"));
                    return;
                }
                Map<String, Object> params = new HashMap<>(8);
                params.put("fileName", ResManager.loadKDString("项目成员模板", "ProjTeamAdjustBillPlugin_39", "pmgt-pmas-formplugin"));
                params.put("sheetName", ResManager.loadKDString("项目成员模板", "ProjTeamAdjustBillPlugin_39", "pmgt-pmas-formplugin"));
                ImportProjTeamUtils.openImportExcelPage(this, "pmbs_projteamimportexcel", params, "importPageClosed");
                break;
            // An empty data array exports a template that holds only the header row, with the
            // mandatory columns taken from ImportProjTeamUtils.
            case "templateexport":
                String fileName = ResManager.loadKDString("申请项目成员模板", "ProjTeamAdjustBillPlugin_40", "pmgt-pmas-formplugin");
                String sheetName = ResManager.loadKDString("申请项目成员模板", "ProjTeamAdjustBillPlugin_40", "pmgt-pmas-formplugin");
                JSONArray data = new JSONArray();
                String url = POIHelper.exportExcel(fileName, sheetName, getHeaders(), COLUMNKEY, ImportProjTeamUtils.getMustFillColumn(), data);
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("模板导出成功。", "ProjTeamAdjustBillPlugin_50", "pmgt-pmas-formplugin"), 3000);
                break;
            // Works through each selected member in turn. It refuses if a role change from this
            // role or an OUT row already exists. It drops any pending REMOVECHARGER row, then
            // refuses if a SETCHARGER row exists. Otherwise it appends an OUT row that copies the
            // member's data from the before grid.
            case MEMBEROUT_OP:
                if (selectRows.length > 0) {
                    for (int index : selectRows) {
                        DynamicObject nowEntry = this.getModel().getEntryRowEntity("nowteamentry", index);
                        DynamicObject memeber = nowEntry.getDynamicObject("member");
                        DynamicObject role = nowEntry.getDynamicObject("role");
                        if (isOldRoleChangeExists(memeber, role, true)) {
                            this.getView().showTipNotification(ResManager.loadKDString("人员角色调换后无法调出，请先删除“角色调整”。", "ProjTeamAdjustBillPlugin_51", "pmgt-pmas-formplugin"));
                            return;
                        }
                        // isUnique counts the OUT rows that already exist for this member and
                        // role; any count above 0 means the departure is already recorded.
                        int unique = isUnique(memeber, role, TeamAdjustTypeEnum.OUT.getValue());
                        if (unique > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s。已存在调出。", "ProjTeamAdjustBillPlugin_52", "pmgt-pmas-formplugin"), memeber == null ? "" : memeber.getString("name"), role == null ? "" : role.getString("name")));
                            return;
                        }
                        // Deleting a row shifts the later indexes, so the SETCHARGER row is
                        // searched for only after the deletion, by a fresh scan.
                        int removeChargerIndex = findChRowIndex(memeber, role, TeamAdjustTypeEnum.REMOVECHARGER.getValue());
                        if (removeChargerIndex != -1) {
                            this.getModel().deleteEntryRow("chteamentry", removeChargerIndex);
                        }
                        int setChargerIndex = findChRowIndex(memeber, role, TeamAdjustTypeEnum.SETCHARGER.getValue());
                        if (setChargerIndex != -1) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已做过设为负责人调整，无法调出。", "ProjTeamAdjustBillPlugin_2", "pmgt-pmas-formplugin"), memeber == null ? "" : memeber.getString("name"), role == null ? "" : role.getString("name")));
                            return;
                        }
                        // The new row is filled inside beginInit/endInit, so the field-change
                        // handlers do not re-validate or reset it while it is half filled.
                        // updateView then shows the row, and the copied fields are locked against
                        // editing.
                        this.getModel().beginInit();
                        int row = this.getModel().createNewEntryRow("chteamentry");
                        this.getModel().setValue("chmember", nowEntry.get("member"), row);
                        this.getModel().setValue("chtelno", nowEntry.get("telno"), row);
                        this.getModel().setValue("changetype", TeamAdjustTypeEnum.OUT, row);
                        this.getModel().setValue("ischargech", nowEntry.get("ischargepre"), row);
                        this.getModel().setValue("chrole", nowEntry.get("role"), row);
                        this.getModel().setValue("chorg", nowEntry.get("entryorg"), row);
                        this.getModel().setValue("chcompany", nowEntry.get("entrycompany"), row);
                        this.getView().setEnable(Boolean.FALSE, row, new String[]{"chmember", "chrole", "prerole", "changetype", "ischargech"});
                        this.getModel().endInit();
                        this.getView().updateView("chteamentry");
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的调整前人员。", "ProjTeamAdjustBillPlugin_53", "pmgt-pmas-formplugin"));
                    return;
                }
                break;
            // External counterpart of memberout. Members and roles are matched as text, and only
            // the role-change and duplicate-OUT checks apply, because external rows carry no
            // charger flag.
            case OUTMEMBEROUT_OP:
                if (outSelectRows.length > 0) {
                    for (int index : outSelectRows) {
                        DynamicObject nowEntry = this.getModel().getEntryRowEntity("outnowteamentry", index);
                        String memeber = nowEntry.getString("outmember");
                        String role = nowEntry.getString("outrole");
                        if (isOutOldRoleChangeExists(memeber, role, true)) {
                            this.getView().showTipNotification(ResManager.loadKDString("人员角色调换后无法调出，请先删除“角色调整”。", "ProjTeamAdjustBillPlugin_51", "pmgt-pmas-formplugin"));
                            return;
                        }
                        int unique = isOutUnique(memeber, role, TeamAdjustTypeEnum.OUT.getValue());
                        if (unique > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s。已存在调出。", "ProjTeamAdjustBillPlugin_52", "pmgt-pmas-formplugin"), memeber, role));
                            return;
                        }
                        // The external OUT row keeps the role both as text in outchrole and as an
                        // object in outchroleobj; updateOutChdEntry later finds the after-grid row
                        // by the object.
                        int row = this.getModel().createNewEntryRow("chteamouterentry");
                        this.getModel().setValue("outchmember", nowEntry.get("outmember"), row);
                        this.getModel().setValue("outchtelno", nowEntry.get("outtelno"), row);
                        this.getModel().setValue("outchangetype", TeamAdjustTypeEnum.OUT, row);
                        this.getModel().setValue("outchrole", nowEntry.get("outrole"), row);
                        this.getModel().setValue("outchpartner", nowEntry.get("outpartner"), row);
                        this.getModel().setValue("outchbizpartner", nowEntry.get("outbizpartner"), row);
                        this.getModel().setValue("outchroleobj", nowEntry.get("outroleobj"), row);
                        this.getView().setEnable(Boolean.FALSE, row, new String[]{"outchmember", "outchrole", "outchtelno", "outchpreroleobj", "outchangetype"});
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的调整前人员。", "ProjTeamAdjustBillPlugin_53", "pmgt-pmas-formplugin"));
                    return;
                }
                break;
            // Starts a role change for each selected member, refusing members with an OUT row or
            // an existing change from this role. A pending SETCHARGER or REMOVECHARGER row becomes
            // its combined RC_ type: its role moves to prerole and chrole is cleared and unlocked,
            // so one row carries both changes. SETCHARGER wins if both rows exist. Otherwise a new
            // ROLECHANGE row is added, with chrole left for the user to fill.
            case CHANGROLE_OP:
                if (selectRows.length > 0) {
                    for (int index : selectRows) {
                        DynamicObject nowEntry = this.getModel().getEntryRowEntity("nowteamentry", index);
                        DynamicObject memeber = nowEntry.getDynamicObject("member");
                        DynamicObject role = nowEntry.getDynamicObject("role");
                        int unique = isUnique(memeber, role, TeamAdjustTypeEnum.OUT.getValue());
                        if (unique > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。已存在调出记录，无法更换角色，请先删除调出。", "ProjTeamAdjustBillPlugin_54", "pmgt-pmas-formplugin"), memeber == null ? " " : memeber.getString("name"), role == null ? " " : role.getString("name")));
                            return;
                        }
                        if (isOldRoleChangeExists(memeber, role, true)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，原角色：%2$s，已存在角色变更。", "ProjTeamAdjustBillPlugin_5", "pmgt-pmas-formplugin"), memeber == null ? " " : memeber.getString("name"), role == null ? " " : role.getString("name")));
                            return;
                        }
                        // Both lookups match the current role as chrole together with the type, so
                        // they find only the charger rows that setcharger added for this exact
                        // role.
                        int setChargerIndex = findChRowIndex(memeber, role, TeamAdjustTypeEnum.SETCHARGER.getValue());
                        int removeChargerIndex = findChRowIndex(memeber, role, TeamAdjustTypeEnum.REMOVECHARGER.getValue());
                        if (setChargerIndex != -1) {
                            // The combined row keeps its charger flag; only its type, its prior
                            // role and its new role change.
                            getModel().setValue("changetype", TeamAdjustTypeEnum.RC_SETCHARGER, setChargerIndex);
                            getModel().setValue("chrole", null, setChargerIndex);
                            getModel().setValue("prerole", role, setChargerIndex);
                            getView().setEnable(Boolean.TRUE, setChargerIndex, "chrole");
                        } else if (removeChargerIndex != -1) {
                            getModel().setValue("changetype", TeamAdjustTypeEnum.RC_REMOVECHARGER, removeChargerIndex);
                            getModel().setValue("chrole", null, removeChargerIndex);
                            getModel().setValue("prerole", role, removeChargerIndex);
                            getView().setEnable(Boolean.TRUE, removeChargerIndex, "chrole");
                        } else {
                            int row = this.getModel().createNewEntryRow("chteamentry");
                            this.getModel().setValue("chmember", nowEntry.get("member"), row);
                            this.getModel().setValue("chtelno", nowEntry.get("telno"), row);
                            this.getModel().setValue("changetype", TeamAdjustTypeEnum.ROLECHANGE, row);
                            this.getModel().setValue("prerole", nowEntry.get("role"), row);
                            this.getModel().setValue("chorg", nowEntry.get("entryorg"), row);
                            this.getModel().setValue("chcompany", nowEntry.get("entrycompany"), row);
                            this.getView().setEnable(Boolean.FALSE, row, new String[]{"chmember", "prerole", "changetype"});
                            // The charger flag is copied in init mode because the ischargech
                            // handler would turn a ticked ROLECHANGE row into RC_SETCHARGER. That
                            // would treat an existing charger as newly appointed.
                            this.getModel().beginInit();
                            this.getModel().setValue("ischargech", nowEntry.get("ischargepre"), row);
                            this.getModel().endInit();
                            this.getView().updateView("ischargech", row);
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的调整前人员。", "ProjTeamAdjustBillPlugin_53", "pmgt-pmas-formplugin"));
                    return;
                }
                break;
            // External role change, with the same refusals as outmemberout in the reverse order.
            // The new ROLECHANGE row keeps the old role as text in outchprerole and as an object
            // in outchpreroleobj, and leaves the new role object for the user.
            case OUTCHANGEROLE_OP:
                if (outSelectRows.length > 0) {
                    for (int index : outSelectRows) {
                        DynamicObject nowEntry = this.getModel().getEntryRowEntity("outnowteamentry", index);
                        String memeber = nowEntry.getString("outmember");
                        String role = nowEntry.getString("outrole");
                        int unique = isOutUnique(memeber, role, TeamAdjustTypeEnum.OUT.getValue());
                        if (unique > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。已存在调出记录，无法更换角色，请先删除调出。", "ProjTeamAdjustBillPlugin_54", "pmgt-pmas-formplugin"), memeber, role));
                            return;
                        }
                        if (isOutOldRoleChangeExists(memeber, role, true)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，原角色：%2$s，已存在角色变更。", "ProjTeamAdjustBillPlugin_5", "pmgt-pmas-formplugin"), memeber, role));
                            return;
                        }
                        int row = this.getModel().createNewEntryRow("chteamouterentry");
                        this.getModel().setValue("outchmember", nowEntry.get("outmember"), row);
                        this.getModel().setValue("outchtelno", nowEntry.get("outtelno"), row);
                        this.getModel().setValue("outchangetype", TeamAdjustTypeEnum.ROLECHANGE, row);
                        this.getModel().setValue("outchprerole", nowEntry.get("outrole"), row);
                        this.getModel().setValue("outchpartner", nowEntry.get("outpartner"), row);
                        this.getModel().setValue("outchbizpartner", nowEntry.get("outbizpartner"), row);
                        this.getModel().setValue("outchpreroleobj", nowEntry.get("outroleobj"), row);
                        this.getView().setEnable(Boolean.FALSE, row, new String[]{"outchmember", "outchpreroleobj", "outchangetype"});
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的调整前人员。", "ProjTeamAdjustBillPlugin_53", "pmgt-pmas-formplugin"));
                    return;
                }
                break;
            // These four operations rebuild both after grids from the before grids and the
            // adjustment rows, so what is saved or submitted matches the adjustment rows at that
            // moment.
            case UPDATEOUTCHDENTRY_OP:
            case UPDATECHDENTRY_OP:
            case "save":
            case "submit":
                initChdEntry();
                initOutChdEntry();
                break;
            // Toggles the charger for exactly one selected member. For a current charger it
            // records a removal; otherwise it records an appointment. An appointment is allowed
            // only while chargerCount() finds no charger left after the pending adjustments. A row
            // that already has this role as its prior role absorbs either change as an RC_ type
            // instead of a new row being added.
            case SETCHARGER_OP:
                if (selectRows.length == 1) {
                    DynamicObject nowEntry = this.getModel().getEntryRowEntity("nowteamentry", selectRows[0]);
                    // The branch follows the member's charger flag in the before grid, not any
                    // pending adjustment row.
                    boolean isCharge = nowEntry.getBoolean("ischargepre");
                    DynamicObject member = nowEntry.getDynamicObject("member");
                    DynamicObject role = nowEntry.getDynamicObject("role");
                    int uniqueCount = isUnique(member, role, TeamAdjustTypeEnum.OUT.getValue());
                    if (isCharge) {
                        if (uniqueCount > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("项目管理员已调出团队，无法取消。", "ProjTeamAdjustBillPlugin_55", "pmgt-pmas-formplugin"));
                            return;
                        }
                        // A second removal for the same member and role is refused rather than
                        // recorded twice.
                        int removeChargerCount = isUnique(member, role, TeamAdjustTypeEnum.REMOVECHARGER.getValue());
                        if (removeChargerCount > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("项目管理员已取消。", "ProjTeamAdjustBillPlugin_56", "pmgt-pmas-formplugin"));
                            return;
                        }
                        // The two-argument lookup matches prerole, so it finds a role-change row
                        // that was started from this member's current role.
                        int chRowIndex = findChRowIndex(member, role);
                        if (chRowIndex != -1) {
                            // The flag is cleared before the type is set. For a ROLECHANGE row,
                            // the ischargech handler already moves it to RC_REMOVECHARGER because
                            // the member was charger in the prior role, and the next line sets the
                            // same type explicitly.
                            this.getModel().setValue("ischargech", false, chRowIndex);
                            this.getModel().setValue("changetype", TeamAdjustTypeEnum.RC_REMOVECHARGER, chRowIndex);
                        } else {
                            int row = this.getModel().createNewEntryRow("chteamentry");
                            this.getModel().setValue("changetype", TeamAdjustTypeEnum.REMOVECHARGER, row);
                            this.getModel().setValue("ischargech", false, row);
                            this.getModel().setValue("chmember", member, row);
                            this.getModel().setValue("chrole", role, row);
                            this.getModel().setValue("chtelno", member.getString("phone"), row);
                            DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                            if (mainOrg != null) {
                                this.getModel().setValue("chorg", mainOrg);
                                this.getModel().setValue("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                            }
                            this.getView().setEnable(Boolean.FALSE, row, new String[]{"changetype", "ischargech", "chmember", "chrole", "prerole", "ischargech"});
                        }
                    } else {
                        if (uniqueCount > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。已调出团队，设置项目管理员操作无效。", "ProjTeamAdjustBillPlugin_57", "pmgt-pmas-formplugin"), member.getString("name"), role.getString("name")));
                            return;
                        }
                        int setChargerCount = isUnique(member, role, TeamAdjustTypeEnum.SETCHARGER.getValue());
                        if (setChargerCount > 0) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s。已设为项目管理员。", "ProjTeamAdjustBillPlugin_58", "pmgt-pmas-formplugin"), member.getString("name"), role.getString("name")));
                            return;
                        }
                        // Example: the current charger has a REMOVECHARGER row and nobody has been
                        // appointed, so chargerCount() is 0 and this appointment goes ahead. If
                        // another SETCHARGER row existed, the count would be 1 and the tip below
                        // would be shown instead.
                        if (chargerCount() < 1) {
                            int chRowIndex = findChRowIndex(member, role);
                            if (chRowIndex != -1) {
                                this.getModel().setValue("ischargech", true, chRowIndex);
                                this.getModel().setValue("changetype", TeamAdjustTypeEnum.RC_SETCHARGER, chRowIndex);
                                return;
                            }
                            int row = this.getModel().createNewEntryRow("chteamentry");
                            this.getModel().setValue("changetype", TeamAdjustTypeEnum.SETCHARGER, row);
                            this.getModel().setValue("chmember", member, row);
                            this.getModel().setValue("chrole", role, row);
                            this.getModel().setValue("ischargech", true, row);
                            this.getModel().setValue("chtelno", member.getString("phone"), row);
                            DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                            if (mainOrg != null) {
                                this.getModel().setValue("chorg", mainOrg);
                                this.getModel().setValue("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                            }
                            this.getView().setEnable(Boolean.FALSE, row, new String[]{"changetype", "ischargech", "chmember", "chrole", "prerole", "ischargech"});
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("先取消当前项目管理员，再进行“设为项目管理员”操作。", "ProjTeamAdjustBillPlugin_59", "pmgt-pmas-formplugin"));
                            return;
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行后，可进行取消或设为项目管理员操作。", "ProjTeamAdjustBillPlugin_60", "pmgt-pmas-formplugin"));
                    return;
                }
                break;
            // Deleting adjustment rows needs no checks here, because the after grid is rebuilt
            // from the remaining rows on save, submit or update.
            case DELCHMEMBER_OP:
                break;
            default:
                break;
        }
    }


    /**
     * After addmember, the row index is read from the grid's entry state under the key row and
     * unboxed to an int. That row's type and prior role are locked, while its charger tick stays
     * editable.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case ADDMEMBER_OP:
                EntryGrid nowEntries = this.getView().getControl("chteamentry");
                int curRow = (int) nowEntries.getEntryState().getState().get("row");
                this.getView().setEnable(Boolean.FALSE, curRow, new String[]{"changetype", "prerole"});
                this.getView().setEnable(Boolean.TRUE, curRow, new String[]{"ischargech"});
                break;
            default:
                break;
        }
    }

    /**
     * Only the first change in the change set is used, so its row index identifies the row that
     * was edited.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        switch (name) {
            // Any edit to the type, prior role or role re-runs the row checks. A conflict clears
            // chrole, which fires this handler again; that second pass stops because a null role
            // makes isUnique return 0.
            case "changetype":
            case "prerole":
            case "chrole":
                checkAjustUnique(rowIndex);
                break;
            // A new member invalidates the chosen role, so chrole is cleared after the check.
            // Clearing the member also clears the phone, org and company.
            case "chmember":
                checkAjustUnique(rowIndex);
                getModel().setValue("chrole", null, rowIndex);
                if (newValue == null) {
                    this.getModel().setValue("chtelno", null, rowIndex);
                    this.getModel().setValue("chorg", null, rowIndex);
                    this.getModel().setValue("chcompany", null, rowIndex);
                    return;
                }
                DynamicObject member = (DynamicObject) newValue;
                String phone = member.getString("phone");
                this.getModel().setValue("chtelno", phone, rowIndex);
                // Org and company come from the member's administrative org, as in the other
                // lookups; a member without one leaves them unchanged.
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    this.getModel().setValue("chorg", mainOrg);
                    this.getModel().setValue("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                }
                break;
            // Keeps changetype in step with the tick. IN and IN_SETCHARGER swap with the tick.
            // Ticking a ROLECHANGE row gives RC_SETCHARGER; unticking RC_SETCHARGER or ticking
            // RC_REMOVECHARGER returns it to ROLECHANGE. Unticking a ROLECHANGE row gives
            // RC_REMOVECHARGER only if the member was charger in the prior role. Other types keep
            // their value, and each change to changetype re-runs the row checks.
            case "ischargech":
                Boolean isCharger = (Boolean) newValue;
                // The default role is applied only when the tick is set and no role has been
                // chosen yet; setting chrole also re-runs the row checks.
                if (isCharger && null == getModel().getValue("chrole")) {
                    // 未选角色时带出默认角色
                    getModel().setValue("chrole", "05KG88CICWSH", rowIndex);
                }
                DynamicObject rowEntity = getModel().getEntryRowEntity("chteamentry", rowIndex);
                String changeType = rowEntity.getString("changetype");
                if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
                    if (isCharger) {
                        this.getModel().setValue("changetype", TeamAdjustTypeEnum.IN_SETCHARGER.getValue(), rowIndex);
                    }
                } else if (TeamAdjustTypeEnum.IN_SETCHARGER.getValue().equals(changeType)) {
                    if (!isCharger) {
                        this.getModel().setValue("changetype", TeamAdjustTypeEnum.IN.getValue(), rowIndex);
                    }
                } else if (TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue().equals(changeType)) {
                    if (isCharger) {
                        this.getModel().setValue("changetype", TeamAdjustTypeEnum.ROLECHANGE.getValue(), rowIndex);
                    }
                } else if (TeamAdjustTypeEnum.RC_SETCHARGER.getValue().equals(changeType)) {
                    if (!isCharger) {
                        this.getModel().setValue("changetype", TeamAdjustTypeEnum.ROLECHANGE.getValue(), rowIndex);
                    }
                } else if (TeamAdjustTypeEnum.ROLECHANGE.getValue().equals(changeType)) {
                    // Example: a member who was charger in R1 has a ROLECHANGE from R1 to R2, and
                    // unticking the charger gives RC_REMOVECHARGER. For a member who was not
                    // charger in R1, the row stays ROLECHANGE.
                    if (isCharger) {
                        this.getModel().setValue("changetype", TeamAdjustTypeEnum.RC_SETCHARGER.getValue(), rowIndex);
                    } else {
                        boolean isOldCharger = isOldCharger(rowEntity.getDynamicObject("chmember"), rowEntity.getDynamicObject("prerole"));
                        if (isOldCharger) {
                            this.getModel().setValue("changetype", TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue(), rowIndex);
                        }
                    }
                }
                break;
            // Choosing a project fills the project leader and the contact number from the helper's
            // team record for that project. Clearing the project, or choosing one with no such
            // record, leaves both fields as they were.
            case "project":
                DynamicObject projectObj = (DynamicObject) newValue;
                if (projectObj == null) {
                    break;
                }
                DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(projectObj.getPkValue());
                if (nowTeamObj != null) {
                    this.getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
                    this.getModel().setValue("leaderconttype", nowTeamObj.getString("telno"));
                }
                break;

            // Picking an external partner fills its business partner on the same row; clearing the
            // partner leaves the old business partner in place.
            case "outchpartner":
                DynamicObject partner = (DynamicObject) newValue;
                if (partner != null) {
                    this.getModel().setValue("outchbizpartner", ProjectTeamHelper.getBizPartner(partner.getPkValue()), rowIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the internal after grid: it is cleared, refilled from the before grid, and then
     * each adjustment row is applied in grid order by updateChdEntry. Example: the before grid
     * holds A in R1 as charger, and the rows are ROLECHANGE A from R1 to R2 and IN B R3. The after
     * grid then holds A in R2, still charger, and B in R3.
     */
    private void initChdEntry() {
        getModel().deleteEntryData("chdteamentry");
        DynamicObjectCollection members = getModel().getEntryEntity("nowteamentry");
        for (DynamicObject member : members) {
            int rowIndex = this.getModel().createNewEntryRow("chdteamentry");
            this.getModel().setValue("chdmember", member.get("member"), rowIndex);
            this.getModel().setValue("chdrole", member.get("role"), rowIndex);
            this.getModel().setValue("ischargechd", member.get("ischargepre"), rowIndex);
            this.getModel().setValue("chdtelno", member.get("telno"), rowIndex);
            this.getModel().setValue("chdnote", member.get("note"), rowIndex);
            this.getModel().setValue("chdorg", member.get("entryorg"), rowIndex);
            this.getModel().setValue("chdcompany", member.get("entrycompany"), rowIndex);
        }

        int rowCount = this.getModel().getEntryRowCount("chteamentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamentry", i);
            String changeType = rowEntity.getString("changetype");
            DynamicObject member = rowEntity.getDynamicObject("chmember");
            DynamicObject role = rowEntity.getDynamicObject("chrole");
            DynamicObject preRole = rowEntity.getDynamicObject("prerole");
            // Adjustment rows lacking a type or a member carry nothing to apply and are skipped.
            if (changeType == null || member == null) {
                continue;
            }
            updateChdEntry(rowEntity, changeType, member, role, preRole);
        }
    }

    /**
     * External counterpart of initChdEntry. Members are compared as text, and roles are matched by
     * the role object rather than by the text role.
     */
    private void initOutChdEntry() {
        getModel().deleteEntryData("outchdteamentry");
        DynamicObjectCollection members = getModel().getEntryEntity("outnowteamentry");
        for (DynamicObject member : members) {
            int rowIndex = this.getModel().createNewEntryRow("outchdteamentry");
            this.getModel().setValue("outchdmember", member.get("outmember"), rowIndex);
            this.getModel().setValue("outchdrole", member.get("outrole"), rowIndex);
            this.getModel().setValue("outchdtelno", member.get("outtelno"), rowIndex);
            this.getModel().setValue("outchdnote", member.get("outnote"), rowIndex);
            this.getModel().setValue("outchdroleobj", member.get("outroleobj"), rowIndex);
            this.getModel().setValue("outchdpartner", member.get("outpartner"), rowIndex);
            this.getModel().setValue("outchdbizpartner", member.get("outbizpartner"), rowIndex);
        }

        int rowCount = this.getModel().getEntryRowCount("chteamouterentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamouterentry", i);
            String changeType = rowEntity.getString("outchangetype");
            String member = rowEntity.getString("outchmember");
            DynamicObject role = rowEntity.getDynamicObject("outchroleobj");
            DynamicObject preRole = rowEntity.getDynamicObject("outchpreroleobj");
            if (changeType == null || member == null) {
                continue;
            }
            updateOutChdEntry(rowEntity, changeType, member, role, preRole);
        }
    }

    /**
     * Counts the chargers the team would have once the pending adjustments apply. The first
     * charger in the before grid counts as 1 unless its member and role have a REMOVECHARGER or
     * OUT row, or an RC_REMOVECHARGER row with that role as prior role. Each SETCHARGER,
     * RC_SETCHARGER and IN_SETCHARGER row then adds 1.
     */
    private long chargerCount() {
        long chargerOutCount = 0;
        DynamicObjectCollection nowEntries = this.getModel().getEntryEntity("nowteamentry");
        Optional<DynamicObject> first = nowEntries.stream().filter(o -> o.getBoolean("ischargepre")).findFirst();
        DynamicObject oldCharger = new DynamicObject();
        if (first.isPresent()) {
            oldCharger = first.get();
            // The first charger row must hold both a member and a role, because their primary keys
            // are read without null checks.
            Object memberPk = oldCharger.getDynamicObject("member").getPkValue();
            Object rolePk = oldCharger.getDynamicObject("role").getPkValue();
            DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamentry");
            Long count = entries.stream().filter(o ->
                    (o.getDynamicObject("chrole") != null && o.getDynamicObject("chrole").getPkValue().equals(rolePk))
                            && (o.getDynamicObject("chmember") != null && o.getDynamicObject("chmember").getPkValue().equals(memberPk))
                            && TeamAdjustTypeEnum.REMOVECHARGER.getValue().equals(o.getString("changetype"))
            ).count();
            Long count1 = entries.stream().filter(o ->
                    (o.getDynamicObject("chrole") != null && o.getDynamicObject("chrole").getPkValue().equals(rolePk))
                            && (o.getDynamicObject("chmember") != null && o.getDynamicObject("chmember").getPkValue().equals(memberPk))
                            && TeamAdjustTypeEnum.OUT.getValue().equals(o.getString("changetype"))
            ).count();
            Long count2 = entries.stream().filter(o ->
                    (o.getDynamicObject("prerole") != null && o.getDynamicObject("prerole").getPkValue().equals(rolePk))
                            && (o.getDynamicObject("chmember") != null && o.getDynamicObject("chmember").getPkValue().equals(memberPk))
                            && TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue().equals(o.getString("changetype"))
            ).count();
            // Example: one REMOVECHARGER row for the old charger gives count + count1 + count2 =
            // 1, so the old charger no longer counts. With one IN_SETCHARGER row added, the result
            // is 0 + 1 = 1.
            if (count + count1 + count2 < 1) {
                chargerOutCount = 1;
            }
            // Appointment rows are counted for any member and role, since each one would add a
            // charger.
            Long count3 = entries.stream().filter(o -> TeamAdjustTypeEnum.SETCHARGER.getValue().equals(o.getString("changetype"))).count();
            Long count4 = entries.stream().filter(o -> TeamAdjustTypeEnum.RC_SETCHARGER.getValue().equals(o.getString("changetype"))).count();
            Long count5 = entries.stream().filter(o -> TeamAdjustTypeEnum.IN_SETCHARGER.getValue().equals(o.getString("changetype"))).count();
            chargerOutCount = chargerOutCount + count3 + count4 + count5;
            return chargerOutCount;
        }
        return chargerOutCount;
    }

    /**
     * Validates one adjustment row against the other rows and the before grid. On a conflict it
     * clears chrole and shows a tip, so the user has to pick the role again.
     */
    private void checkAjustUnique(int changeRow) {
        DynamicObject rowEntity = getModel().getEntryRowEntity("chteamentry", changeRow);
        String changeType = rowEntity.getString("changetype");
        DynamicObject member = rowEntity.getDynamicObject("chmember");
        DynamicObject role = rowEntity.getDynamicObject("chrole");
        DynamicObject preRole = rowEntity.getDynamicObject("prerole");
        // The count includes this row, so 1 means no other row has the same member, role and type,
        // and anything above 1 is a duplicate. A count of 0 means a field is still empty, and
        // nothing is checked.
        int isUnique = isUnique(member, role, changeType);
        if (isUnique == 0) {
            // 无相同人员、角色、调整类型的记录，无需校验
        } else if (isUnique != 1) {
            // 同一人员、角色、调整类型不能重复
            this.getModel().setValue("chrole", null, changeRow);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在。", "ProjTeamAdjustBillPlugin_13", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
            return;
        } else if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
            if (isExists(member, role)) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s。角色：%2$s。当前团队已存在，无法新增。", "ProjTeamAdjustBillPlugin_61", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            int unique = isUnique(member, role, TeamAdjustTypeEnum.ROLECHANGE.getValue());
            if (unique != 0) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在更换角色类型，无法新增。", "ProjTeamAdjustBillPlugin_15", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
        } else if (TeamAdjustTypeEnum.OUT.getValue().equals(changeType)) {
            int inCount = isUnique(member, role, TeamAdjustTypeEnum.IN.getValue());
            if (inCount != 0) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在增加类型，无法调整。", "ProjTeamAdjustBillPlugin_16", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            int changeCount = isUnique(member, role, TeamAdjustTypeEnum.ROLECHANGE.getValue());
            if (changeCount != 0) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在更换角色类型，无法调整。", "ProjTeamAdjustBillPlugin_17", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            if (isOldRoleChangeExists(member, role, false)) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，原角色：%2$s，已存在更换角色类型，无法调整。", "ProjTeamAdjustBillPlugin_18", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            if (!isExists(member, role)) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，当前团队不存在，无法调整。", "ProjTeamAdjustBillPlugin_19", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            if (isOldRoleChangeExists(member, role, false)) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，原角色：%2$s，已存在更换角色类型，无法调整。", "ProjTeamAdjustBillPlugin_18", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
        } else if (TeamAdjustTypeEnum.ROLECHANGE.getValue().equals(changeType)) {
            int inCount = isUnique(member, role, TeamAdjustTypeEnum.IN.getValue());
            if (inCount != 0) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在增加类型，无法调整。", "ProjTeamAdjustBillPlugin_16", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            int outCount = isUnique(member, role, TeamAdjustTypeEnum.OUT.getValue());
            if (outCount != 0) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在调出类型，无法调整。", "ProjTeamAdjustBillPlugin_20", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            if (isExists(member, role)) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，当前团队已存在，无法调整。", "ProjTeamAdjustBillPlugin_21", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            if (!isExists(member, preRole)) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，当前团队不存在，无法调整。", "ProjTeamAdjustBillPlugin_19", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            int count = isUnique(member, preRole, TeamAdjustTypeEnum.OUT.getValue());
            if (count != 0) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在调出类型，无法调整。", "ProjTeamAdjustBillPlugin_20", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
            int oldRoleChangeCount = isOldRoleChangeCount(member, preRole);
            if (oldRoleChangeCount > 1) {
                this.getModel().setValue("chrole", null, changeRow);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已存在角色变更类型，无法调整。", "ProjTeamAdjustBillPlugin_22", "pmgt-pmas-formplugin"), member == null ? "" : member.getString("name"), role == null ? "" : role.getString("name")));
                return;
            }
        }
    }

    /**
     * Applies one adjustment to the after grid. Joins add a row and departures delete the matching
     * row. Role changes and the RC_ types find the row by the prior role, while plain charger
     * changes find it by the role. When no row matches, the adjustment is skipped without a
     * message; an unrecognised type shows a tip.
     */
    private void updateChdEntry(DynamicObject rowEntity, String changeType, DynamicObject member, DynamicObject role, DynamicObject preRole) {
        if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
            int row = this.getModel().createNewEntryRow("chdteamentry");
            this.getModel().setValue("chdmember", member, row);
            this.getModel().setValue("chdrole", role, row);
            updateChdTeamEntryOtherInfo(rowEntity, row);
        } else if (TeamAdjustTypeEnum.OUT.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, role);
            if (rowIndex != -1) {
                this.getModel().deleteEntryRow("chdteamentry", rowIndex);
            }
        } else if (TeamAdjustTypeEnum.ROLECHANGE.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, preRole);
            if (rowIndex != -1) {
                this.getModel().setValue("chdrole", role, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else if (TeamAdjustTypeEnum.SETCHARGER.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, role);
            if (rowIndex != -1) {
                this.getModel().setValue("ischargechd", true, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else if (TeamAdjustTypeEnum.REMOVECHARGER.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, role);
            if (rowIndex != -1) {
                this.getModel().setValue("ischargechd", false, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else if (TeamAdjustTypeEnum.IN_SETCHARGER.getValue().equals(changeType)) {
            int row = this.getModel().createNewEntryRow("chdteamentry");
            this.getModel().setValue("ischargechd", true, row);
            this.getModel().setValue("chdmember", member, row);
            this.getModel().setValue("chdrole", role, row);
            updateChdTeamEntryOtherInfo(rowEntity, row);
        } else if (TeamAdjustTypeEnum.RC_SETCHARGER.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, preRole);
            if (rowIndex != -1) {
                this.getModel().setValue("ischargechd", true, rowIndex);
                this.getModel().setValue("chdrole", role, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else if (TeamAdjustTypeEnum.RC_REMOVECHARGER.getValue().equals(changeType)) {
            int rowIndex = findChdRowIndex(member, preRole);
            if (rowIndex != -1) {
                this.getModel().setValue("ischargechd", false, rowIndex);
                this.getModel().setValue("chdrole", role, rowIndex);
                updateChdTeamEntryOtherInfo(rowEntity, rowIndex);
            }
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("未知的调整类型：%s。", "ProjTeamAdjustBillPlugin_48", "pmgt-pmas-formplugin"), changeType));
        }

    }

    /**
     * 用调整明细行更新调整后人员的其他信息
     */
    protected void updateChdTeamEntryOtherInfo(DynamicObject rowEntity, int rowIndex) {
        // Values from the adjustment row overwrite the values copied from the before grid, so an
        // empty phone or note on the adjustment row clears the after-grid value.
        this.getModel().setValue("chdtelno", rowEntity.getString("chtelno"), rowIndex);
        this.getModel().setValue("chdnote", rowEntity.get("chnote"), rowIndex);
        this.getModel().setValue("chdorg", rowEntity.get("chorg"), rowIndex);
        this.getModel().setValue("chdcompany", rowEntity.get("chcompany"), rowIndex);

    }

    /**
     * External counterpart that handles only IN, OUT and ROLECHANGE; any other type shows the
     * unknown-type tip. Rows are found by the member text and the role object.
     */
    private void updateOutChdEntry(DynamicObject rowEntity, String changeType, String member, DynamicObject role, DynamicObject preRole) {
        if (TeamAdjustTypeEnum.IN.getValue().equals(changeType)) {
            int row = this.getModel().createNewEntryRow("outchdteamentry");
            this.getModel().setValue("outchdmember", member, row);
            this.getModel().setValue("outchdtelno", rowEntity.getString("outchtelno"), row);
            this.getModel().setValue("outchdnote", rowEntity.get("outchnote"), row);
            this.getModel().setValue("outchdpartner", rowEntity.get("outchpartner"), row);
            this.getModel().setValue("outchdbizpartner", rowEntity.get("outchbizpartner"), row);
            this.getModel().setValue("outchdroleobj", role, row);
        } else if (TeamAdjustTypeEnum.OUT.getValue().equals(changeType)) {
            int rowIndex = findOutChdRowIndex(member, role);
            if (rowIndex != -1) {
                this.getModel().deleteEntryRow("outchdteamentry", rowIndex);
            }
        } else if (TeamAdjustTypeEnum.ROLECHANGE.getValue().equals(changeType)) {
            int rowIndex = findOutChdRowIndex(member, preRole);
            if (rowIndex != -1) {
                // 调整明细生成调整后人员信息 更新
                this.getModel().setValue("outchdtelno", rowEntity.getString("outchtelno"), rowIndex);
                this.getModel().setValue("outchdnote", rowEntity.get("outchnote"), rowIndex);
                this.getModel().setValue("outchdpartner", rowEntity.get("outchpartner"), rowIndex);
                this.getModel().setValue("outchdbizpartner", rowEntity.get("outchbizpartner"), rowIndex);
                this.getModel().setValue("outchdroleobj", role, rowIndex);
            }
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("未知的调整类型：%s。", "ProjTeamAdjustBillPlugin_48", "pmgt-pmas-formplugin"), changeType));
        }
    }

    /**
     * True when the before grid has a row with this member and role that is flagged as charger; a
     * null member or role gives false.
     */
    private boolean isOldCharger(DynamicObject member, DynamicObject role) {
        boolean isOldCharger = false;
        if (member == null || role == null) {
            return isOldCharger;
        }
        DynamicObjectCollection entryies = this.getModel().getEntryEntity("nowteamentry");
        long count = entryies.stream().filter(rowEntity -> member.equals(rowEntity.getDynamicObject("member"))
                && role.equals(rowEntity.getDynamicObject("role"))
                && rowEntity.getBoolean("ischargepre")).count();
        if (count > 0) {
            isOldCharger = true;
        }
        return isOldCharger;
    }

    /**
     * Returns the first adjustment row whose member and prior role match, or -1 when either
     * argument is null or nothing matches. It is used to find a role change that was started from
     * a given role.
     */
    private int findChRowIndex(DynamicObject member, DynamicObject preRole) {
        int rowIndex = -1;
        if (member == null || preRole == null) {
            return rowIndex;
        }
        int rowCount = this.getModel().getEntryRowCount("chteamentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamentry", i);
            if (member.equals(rowEntity.getDynamicObject("chmember")) && preRole.equals(rowEntity.getDynamicObject("prerole"))) {
                rowIndex = i;
                break;
            }
        }
        return rowIndex;
    }

    /**
     * Returns the first adjustment row with this member, new role and type, or -1. Each row
     * scanned before a match must have a changetype, since it is dereferenced.
     */
    private int findChRowIndex(DynamicObject member, DynamicObject role, String changeType) {
        int rowIndex = -1;
        if (member == null || role == null) {
            return rowIndex;
        }
        int rowCount = this.getModel().getEntryRowCount("chteamentry");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("chteamentry", i);
            if (member.equals(rowEntity.getDynamicObject("chmember"))
                    && role.equals(rowEntity.getDynamicObject("chrole"))
                    && rowEntity.getString("changetype").equals(changeType)) {
                rowIndex = i;
                break;
            }
        }
        return rowIndex;
    }

    /**
     * Finds the first after-grid row for the member. A null role matches only rows whose role is
     * empty, and a non-null role matches that role. Returns -1 for a null member or when nothing
     * matches.
     */
    private int findChdRowIndex(DynamicObject member, DynamicObject role) {
        int rowIndex = -1;
        if (member == null) {
            return rowIndex;
        }
        int rowCount = this.getModel().getEntryRowCount("chdteamentry");
        if (member != null && role == null) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("chdteamentry", i);
                if (member.equals(rowEntity.getDynamicObject("chdmember")) && rowEntity.getDynamicObject("chdrole") == null) {
                    rowIndex = i;
                    break;
                }
            }
        }
        if (member != null && role != null) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("chdteamentry", i);
                if (member.equals(rowEntity.getDynamicObject("chdmember")) && role.equals(rowEntity.getDynamicObject("chdrole"))) {
                    rowIndex = i;
                    break;
                }
            }
        }
        return rowIndex;
    }

    /**
     * The same search over the external after grid, comparing members as text and roles through
     * equalsRole.
     */
    private int findOutChdRowIndex(String member, DynamicObject role) {
        int rowIndex = -1;
        if (member == null) {
            return rowIndex;
        }
        int rowCount = this.getModel().getEntryRowCount("outchdteamentry");
        if (role == null) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("outchdteamentry", i);
                if (member.equals(rowEntity.getString("outchdmember")) && rowEntity.getDynamicObject("outchdroleobj") == null) {
                    rowIndex = i;
                    break;
                }
            }
        }
        if (role != null) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("outchdteamentry", i);
                if (member.equals(rowEntity.getString("outchdmember")) && equalsRole(role, rowEntity.getDynamicObject("outchdroleobj"))) {
                    rowIndex = i;
                    break;
                }
            }
        }
        return rowIndex;
    }

    /**
     * 对比角色是否相等
     */
    protected boolean equalsRole(DynamicObject role, DynamicObject targetRole) {
        boolean isCompare;
        // Two nulls count as equal; otherwise both must be present with equal primary keys, so two
        // separately loaded objects for one role compare equal.
        if (role == null && targetRole == null) {
            isCompare = true;
        } else {
            isCompare = role != null && targetRole != null && role.getPkValue().equals(targetRole.getPkValue());
        }
        return isCompare;
    }

    /**
     * Returns how many adjustment rows have this member, role and type, not a boolean, and returns
     * 0 when any argument is null. Callers test the result for 0, 1 or more.
     */
    private int isUnique(DynamicObject member, DynamicObject role, String changeType) {
        int isUnique = 0;
        if (member == null || role == null || changeType == null) {
            return isUnique;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamentry");
        Long count = entries.stream().filter(o -> member.equals(o.getDynamicObject("chmember"))
                && role.equals(o.getDynamicObject("chrole"))
                && changeType.equals(o.getString("changetype"))).count();
        isUnique = count.intValue();
        return isUnique;
    }

    /**
     * External version that compares member, role and type as text on chteamouterentry; the role
     * is matched against outchrole, the text form of the role.
     */
    private int isOutUnique(String member, String role, String changeType) {
        int isUnique = 0;
        if (member == null || role == null || changeType == null) {
            return isUnique;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamouterentry");
        Long count = entries.stream().filter(o -> member.equals(o.getString("outchmember"))
                && role.equals(o.getString("outchrole"))
                && changeType.equals(o.getString("outchangetype"))).count();
        isUnique = count.intValue();
        return isUnique;
    }

    /**
     * Tells whether adjustment rows already change the member away from this prior role, matching
     * member and role by name. With isFromPre true any match counts; with false, more than one
     * match is needed. Example: a single such row gives true when called from memberout, but false
     * when called from checkAjustUnique.
     */
    private boolean isOldRoleChangeExists(DynamicObject member, DynamicObject prerole, boolean isFromPre) {
        boolean isExists = false;
        long count = -1;
        DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamentry");
        // The four branches cover every null combination, so count is set before the comparison
        // below. A null argument matches rows whose own field is empty.
        if (member == null && prerole == null) {
            count = entries.stream().filter(o -> o.getString("chmember") == null
                    && o.getString("prerole") == null).count();
        }
        if (member == null && prerole != null) {
            count = entries.stream().filter(o -> {
                if (o.getDynamicObject("prerole") != null) {
                    return (o.getString("chmember") == null
                            && prerole.getString("name").equals(o.getDynamicObject("prerole").getString("name")));
                }
                return false;
            }).count();
        }
        if (member != null && prerole == null) {
            count = entries.stream().filter(o -> member.getString("name").equals(o.getDynamicObject("chmember").getString("name"))
                    && o.getString("prerole") == null).count();
        }
        if (member != null && prerole != null) {
            count = entries.stream().filter(o -> {
                if (o.getDynamicObject("prerole") != null) {
                    return (member.getString("name").equals(o.getDynamicObject("chmember").getString("name"))
                            && prerole.getString("name").equals(o.getDynamicObject("prerole").getString("name")));
                }
                return false;
            }).count();
        }
        if (isFromPre && count > 0) {
            isExists = true;
        }
        if (!isFromPre && count > 1) {
            isExists = true;
        }
        return isExists;
    }

    /**
     * The same rule for external rows, comparing the member and the prior role as text with
     * equals.
     */
    private boolean isOutOldRoleChangeExists(String member, String prerole, boolean isFromPre) {
        boolean isExists = false;
        long count = -1;
        DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamouterentry");
        if (member == null && prerole == null) {
            count = entries.stream().filter(o -> o.getString("outchmember") == null
                    && o.getString("outchprerole") == null).count();
        }
        if (member == null && prerole != null) {
            count = entries.stream().filter(o -> o.getString("outchmember") == null
                    && prerole.equals(o.getString("outchprerole"))).count();
        }
        if (member != null && prerole == null) {
            count = entries.stream().filter(o -> member.equals(o.getString("outchmember"))
                    && o.getString("outchprerole") == null).count();
        }
        if (member != null && prerole != null) {
            count = entries.stream().filter(o -> member.equals(o.getString("outchmember"))
                    && prerole.equals(o.getString("outchprerole"))).count();
        }
        if (isFromPre && count > 0) {
            isExists = true;
        }
        if (!isFromPre && count > 1) {
            isExists = true;
        }
        return isExists;
    }

    /**
     * Counts adjustment rows of any type with this member and prior role, including the row being
     * checked; returns 0 when either argument is null.
     */
    private int isOldRoleChangeCount(DynamicObject member, DynamicObject prerole) {
        int count = 0;
        if (member == null || prerole == null) {
            return count;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("chteamentry");
        long count1 = entries.stream().filter(o -> member.equals(o.getDynamicObject("chmember"))
                && prerole.equals(o.getDynamicObject("prerole"))).count();
        count = (int) count1;
        return count;
    }

    /**
     * True when the before grid has this member in this role. A null member or role also returns
     * true, so a half-filled pair is treated as present.
     */
    private boolean isExists(DynamicObject member, DynamicObject role) {
        boolean isExists = true;
        if (member == null || role == null) {
            return isExists;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("nowteamentry");
        long count = entries.stream().filter(o -> member.equals(o.getDynamicObject("member"))
                && role.equals(o.getDynamicObject("role"))).count();
        if (count < 1) {
            isExists = false;
        }
        return isExists;
    }

    /**
     * Adjusts each picker before it opens; the current chteamentry row is taken to be the row
     * being edited.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("chteamentry");

        switch (key) {
            // The member picker opens with its quick filter shown. When the helper returns a
            // filter, the list is limited to users in orgs the current user may manage for this
            // app and entity. The row index is cached and the close callback registered so
            // closedCallBack can replace that row with the chosen users.
            case "chmember":
                // 展开F7界面的快速过滤，并设置F7显示样式
                param.setShowQuickFilter(true);
                param.setF7Style(3);
                //账号已经授权具有管理权的组织范围
                QFilter qFilter = UserOrgRangeHelper.loadUserOrgRangesByPermOrg(RequestContext.get().getUserId(),
                        this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
                if (qFilter != null) {
                    param.getListFilterParameter().getQFilters().add(qFilter);
                }
                getPageCache().put(SELECTED_MEMBER_CUREENT_ROW_INDEX, String.valueOf(curRowIndex));
                e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, BACK_USERF7));
                break;
            // Roles can be picked only once the row has a member; otherwise the picker is
            // cancelled with a tip.
            case "chrole":
                DynamicObject member = (DynamicObject) this.getModel().getValue("chmember", curRowIndex);
                if (member == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择人员。", "ProjTeamAdjustBillPlugin_62", "pmgt-pmas-formplugin"));
                    e.setCancel(true);
                }
                break;
            case "outchpartner":
                ProjectTeamHelper.beforeF7OutPartner(e.getFormShowParameter());
                break;
            default:
                break;
        }
    }


    /**
     * For a new bill with a project, copies attachments into attachmentpanel from the project's
     * newest adjust-type bill. When there is no such bill, they come from the team bill passed as
     * projTeamId.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认带出上次申请的附件
        Object projectTeamId = this.getView().getFormShowParameter().getCustomParam("projTeamId");
        Object projectId = this.getView().getFormShowParameter().getCustomParam("projectId");
        if (projectId != null) {
            // 查询该项目最近一张调整单
            QFilter filter = new QFilter("project", "=", Long.valueOf(projectId.toString()));
            QFilter billTypeFilter = new QFilter("type", "=", BillTypeEnum.ADJUST.getValue());
            // Sorted by createtime descending and limited to one, so teams holds at most the
            // newest adjust bill; only its primary key is used before the full reload.
            DynamicObject[] teams = BusinessDataServiceHelper.load("pmas_teamadjust", "", new QFilter[]{filter, billTypeFilter}, "createtime desc", 1);
            // The new bill gets its id now so the copied attachments can be tied to its primary
            // key before the first save.
            this.getModel().setValue("id", ORM.create().genLongId(this.getModel().getDataEntityType()));
            String destinationFormId = this.getView().getFormShowParameter().getFormId();
            Object destinationBillId = this.getModel().getDataEntity().getPkValue();
            if (teams.length == 1) {
                // 1.1 复制附件
                DynamicObject team = BusinessDataServiceHelper.loadSingle(teams[0].getPkValue(), "pmas_teamadjust");
                // The source form id is taken from the entity type's string form.
                String sourceBillFormId = team.getDynamicObjectType().toString();
                Object sourceBillId = team.getPkValue();
                FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
            } else if (teams.length == 0 && projectTeamId != null) {
                // 1.2 复制附件
                DynamicObject projectTeam = BusinessDataServiceHelper.loadSingle(projectTeamId, "pmas_team");
                String sourceBillFormId = projectTeam.getDynamicObjectType().toString();
                Object sourceBillId = projectTeam.getPkValue();
                FileAttachmentHelper.copyFileFromAToB(sourceBillFormId, sourceBillId, ATTACHMENTPANEL, destinationFormId, destinationBillId, ATTACHMENTPANEL);
            }
        }
    }

    // 团队人员的人员组织
    protected void initTeamOrg() {
        // Rewrites org and company on every row of the three internal grids from each member's
        // current administrative org. It then pushes the changed collections to the cache and the
        // grids. Rows without a member, or whose member has no such org, keep their values.
        DynamicObjectCollection teamEntries = this.getView().getModel().getEntryEntity("nowteamentry");
        DynamicObjectCollection chTeamEntries = this.getView().getModel().getEntryEntity("chteamentry");
        DynamicObjectCollection chdTeamEntries = this.getView().getModel().getEntryEntity("chdteamentry");
        for (DynamicObject teamEntry : teamEntries) {
            DynamicObject member = teamEntry.getDynamicObject("member");
            if (member != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    teamEntry.set("entryorg", mainOrg);
                    teamEntry.set("entrycompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                }
            }
        }
        for (DynamicObject teamEntry : chTeamEntries) {
            DynamicObject member = teamEntry.getDynamicObject("chmember");
            if (member != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    teamEntry.set("chorg", mainOrg);
                    teamEntry.set("chcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                }
            }
        }
        for (DynamicObject teamEntry : chdTeamEntries) {
            DynamicObject member = teamEntry.getDynamicObject("chdmember");
            if (member != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    teamEntry.set("chdorg", mainOrg);
                    teamEntry.set("chdcompany", OrgTreeUtils.getSuperCompanyOrg((Long) mainOrg.getPkValue()));
                }
            }
        }
        // The entries were set directly on the collections, so the caches and views must be
        // refreshed or the grids would show stale values.
        this.getModel().updateEntryCache(teamEntries);
        this.getModel().updateEntryCache(chTeamEntries);
        this.getModel().updateEntryCache(chdTeamEntries);
        this.getView().updateView("nowteamentry");
        this.getView().updateView("chteamentry");
        this.getView().updateView("chdteamentry");
    }

    /**
     * 单据状态不是暂存时，关闭前不校验数据变更
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // billstatus must hold a value, because equals is called on it.
        if (!getModel().getValue("billstatus").equals(StatusEnum.TEMPSAVE.getValue())) {
            e.setCheckDataChange(false);
        }
    }
}

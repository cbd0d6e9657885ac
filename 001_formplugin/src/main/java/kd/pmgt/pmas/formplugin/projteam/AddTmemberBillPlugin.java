/*
 * Handles a bill form for adding members to a project team. Each member row gets its phone and
 * internal organization from the chosen user, and a member/role pair is kept unique. A second open
 * bill for the same project and applicant is refused. Choosing a member through the F7 list takes
 * two events: beforeF7Select saves the current row index in the page cache and sends the close
 * result to closedCallBack, which replaces that row with one row per selected user. Excel import
 * and template export start in beforeDoOperation, with a confirmation through confirmCallBack when
 * entries already exist. The uploaded file is read back in closedCallBack, and the isapplybill
 * flag changes how new bills and leaderless projects are treated.
 */
package kd.pmgt.pmas.formplugin.projteam;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.common.utils.ImportProjTeamUtils;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.business.helper.UserOrgRangeHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

import org.apache.commons.collections4.CollectionUtils;

public class AddTmemberBillPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Operation key for Excel import; also used as the confirmation callback id, so
     * beforeDoOperation and confirmCallBack must agree on it.
     */
    private final static String IMPORTENTRY_OP = "importentry";
    private final static String TEMPLATEEXPORT_OP = "templateexport";
    /**
     * Entry field keys in Excel column order; index i pairs with header[i] for the exported
     * template, and the same array builds the column hash used when reading an upload.
     */
    private final static String[] COLUMNKEY = { "member", "role", "telno", "empnum", "stafftype","note" };
    /**
     * The import keys plus failmsg, paired index by index with failHeader when failed rows are
     * reported back by finishImportAdd.
     */
    private final static String[] FAIL_COLUMNKEY = { "member", "role", "telno", "empnum", "stafftype","note", "failmsg" };
    private static String[] header = null;
    private static String[] failHeader = null;
    private static String[] FAIL_CHAR_COLUMNKEY = null;
    
    /**
     * Close-callback id that sends the member F7 result to the BACK_USERF7 branch of
     * closedCallBack.
     */
    private final static String BACK_USERF7 = "back_userf7";
    /**
     * Page-cache key under which beforeF7Select stores the current member row index as a decimal
     * string, for closedCallBack to parse.
     */
    private final static String SELECTED_MEMBER_CUREENT_ROW_INDEX = "rowindex";
    
    static {
        // Localized column titles built once at class load; header must stay aligned with
        // COLUMNKEY and failHeader with FAIL_COLUMNKEY, because each pair is passed side by side
        // and matched by position.
        header = new String[] {
                ResManager.loadKDString("姓名","AddTmemberBillPlugin_0", "pmgt-pmas-formplugin", new Object[0]), 
                ResManager.loadKDString("角色","AddTmemberBillPlugin_1", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("联系电话","AddTmemberBillPlugin_2", "pmgt-pmas-formplugin", new Object[0]), 
                ResManager.loadKDString("工号","AddTmemberBillPlugin_3", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("人员类型","AddTmemberBillPlugin_24", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("备注","AddTmemberBillPlugin_4", "pmgt-pmas-formplugin", new Object[0])
        };
        failHeader = new String[] {
                ResManager.loadKDString("姓名","AddTmemberBillPlugin_0", "pmgt-pmas-formplugin", new Object[0]), 
                ResManager.loadKDString("角色","AddTmemberBillPlugin_1", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("联系电话","AddTmemberBillPlugin_2", "pmgt-pmas-formplugin", new Object[0]), 
                ResManager.loadKDString("工号","AddTmemberBillPlugin_3", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("人员类型","AddTmemberBillPlugin_24", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("备注","AddTmemberBillPlugin_4", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("导入失败提示","AddTmemberBillPlugin_5", "pmgt-pmas-formplugin", new Object[0]) 
        };
        FAIL_CHAR_COLUMNKEY = new String[] {
                ResManager.loadKDString("姓名*","AddTmemberBillPlugin_25", "pmgt-pmas-formplugin", new Object[0]), 
                ResManager.loadKDString("角色","AddTmemberBillPlugin_1", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("联系电话","AddTmemberBillPlugin_2", "pmgt-pmas-formplugin", new Object[0]), 
                ResManager.loadKDString("工号","AddTmemberBillPlugin_3", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("人员类型","AddTmemberBillPlugin_24", "pmgt-pmas-formplugin", new Object[0]),
                ResManager.loadKDString("备注","AddTmemberBillPlugin_4", "pmgt-pmas-formplugin", new Object[0]),
                "failmsg" 
        };
    }
    
    /**
     * Returns a one-element list holding the same localized name title as header[0]; it is passed
     * to exportExcel together with the template headers.
     */
    private List<String> getMustFillColumn() {
        List<String> mustFillColumn = Collections.singletonList(ResManager.loadKDString("姓名","AddTmemberBillPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
        return mustFillColumn;
    }
    
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTeamOrg();
    }
        
    /**
     * Refreshes insideorg and insidecompany on every member row after binding, so a loaded bill
     * shows each user's current admin org and the company above it. Rows without a member are
     * skipped.
     */
    protected void initTeamOrg() {
        DynamicObjectCollection teamEntries = this.getView().getModel().getEntryEntity("tmemberentry");
        for(DynamicObject teamEntry:teamEntries){
            DynamicObject member = teamEntry.getDynamicObject("member");
            if(member==null) continue;
            // When the lookup returns null, the row keeps whatever insideorg and insidecompany it
            // already held.
            DynamicObject adminOrg = ProjectTeamHelper.getUserAdminOrgId((Long)member.getPkValue());
            if(adminOrg!=null) {
                teamEntry.set("insideorg", adminOrg);
                teamEntry.set("insidecompany", OrgTreeUtils.getSuperCompanyOrg((Long)adminOrg.getPkValue()));
            }
        }
        // The values were written straight onto the entry objects rather than through setValue, so
        // the entry cache and the grid view are refreshed by hand afterwards.
        this.getModel().updateEntryCache(teamEntries);
        this.getView().updateView("tmemberentry");
    }

    /**
     * Registers this plugin as the F7 listener for the four fields that beforeF7Select handles:
     * role, project, member and outpartner.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit teamRole = (BasedataEdit) this.getControl("role");
        teamRole.addBeforeF7SelectListener(this);
        BasedataEdit project = (BasedataEdit) this.getControl("project");
        project.addBeforeF7SelectListener(this);
        BasedataEdit teamMember = (BasedataEdit) this.getControl("member");
        teamMember.addBeforeF7SelectListener(this);
        BasedataEdit outPartner = (BasedataEdit) this.getControl("outpartner");
        outPartner.addBeforeF7SelectListener(this);
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
        case "importPageClosed":
            String url = (String) evt.getReturnData();
            // A null or blank file address from the import page ends handling with no change to
            // the entries.
            if (url == null || "".equals(url.trim()))
                return;
            String colhash = POIHelper.stringArrayToHash(COLUMNKEY);
            JSONArray jsonArray = POIHelper.importProjTeamExcel(url, colhash);
            // Rows that fail are reported using failHeader and FAIL_COLUMNKEY, which carry the
            // extra failmsg column.
            ImportProjTeamUtils.finishImportAdd(jsonArray, getModel(), this.getView(), failHeader, FAIL_COLUMNKEY);
            break;
        case BACK_USERF7:
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            // A null result means the F7 closed without a selection, so the row is left untouched.
            if(returnData==null) break;
            
            DynamicObjectCollection teamEntry = this.getView().getModel().getEntryEntity("tmemberentry");
            //删除现在选择的分录数据，根据选择的内容增行
            String s = this.getPageCache().get(SELECTED_MEMBER_CUREENT_ROW_INDEX);
            // Relies on beforeF7Select having stored the row index before the F7 opened; the
            // stored string is parsed back into the entry position.
            int selectedRowIndex = Integer.parseInt(s);
            // The row the user was editing is removed and refilled by the loop below, so one
            // chosen user replaces it in place and several chosen users expand it.
            teamEntry.remove(selectedRowIndex);
            
            this.getView().getModel().beginInit();
            for(int i=0;i<returnData.size();i++) {
                // Each new row is a fresh object of the entry's own type, so it carries the same
                // fields as existing rows.
                DynamicObject rowObject = new DynamicObject(teamEntry.getDynamicObjectType());
                ListSelectedRow selectedRow = returnData.get(i);
                // Only id, name and phone are loaded, which is enough for the member field and the
                // telno copy on the next lines.
                DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bos_user", "id,name,phone");
                rowObject.set("member", bos_user);
                // Phone and organization are filled here by hand, mirroring the member branch of
                // propertyChanged, because the rows are built directly instead of through
                // setValue.
                rowObject.set("telno", bos_user.get("phone"));
                DynamicObject adminOrg = ProjectTeamHelper.getUserAdminOrgId((Long)bos_user.getPkValue());
                if (adminOrg != null) {
                    rowObject.set("insideorg", adminOrg);
                    rowObject.set("insidecompany", OrgTreeUtils.getSuperCompanyOrg((Long) adminOrg.getPkValue()));
                }
                
                // Inserting at i+selectedRowIndex keeps the selection order. Example: editing row
                // 2 and choosing three users gives rows 2, 3 and 4, and the rows formerly after
                // row 2 shift to 5 onward.
                teamEntry.add(i+selectedRowIndex, rowObject);
            }
            this.getView().getModel().endInit();
            // Cache and view are refreshed after endInit so the rebuilt entry collection is what
            // the page shows.
            this.getModel().updateCache();
            this.getModel().updateEntryCache(teamEntry);
            this.getView().updateView();
            break;
        default:
            break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
        case IMPORTENTRY_OP:
            Object project = this.getModel().getValue("project");
            // Without a project the tip is shown and handling returns without opening the import
            // page.
            if (project == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择项目再导入Excel。","AddTmemberBillPlugin_27", "pmgt-pmas-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection teamMamberEntrys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("tmemberentry");
            DynamicObjectCollection outTeamMamberEntrys = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("outtmemberentry");
            // Only when both the internal and outside member grids are empty does the import page
            // open straight away; otherwise the user must confirm first.
            if (CollectionUtils.isEmpty(teamMamberEntrys) && CollectionUtils.isEmpty(outTeamMamberEntrys)) {
                Map<String, Object> params = new HashMap<>();
                params.put("fileName", ResManager.loadKDString("申请项目成员模板","AddTmemberBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
                params.put("sheetName", ResManager.loadKDString("申请项目成员模板","AddTmemberBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
                ImportProjTeamUtils.openImportExcelPage(this, "pmbs_projteamimportexcel", params,
                        "importPageClosed");
            } else {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(IMPORTENTRY_OP, this);
                getView().showConfirm(ResManager.loadKDString("导入操作将清空申请明细分录内容，是否继续？","AddTmemberBillPlugin_32", "pmgt-pmas-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                // The operation is cancelled here; if the user answers Yes, confirmCallBack opens
                // the same import page with the same callback id.
                args.setCancel(true);
            }
            break;
        case TEMPLATEEXPORT_OP:
            String fileName = ResManager.loadKDString("申请项目成员模板","AddTmemberBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]);
            String sheetName = ResManager.loadKDString("申请项目成员模板","AddTmemberBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]);
            // An empty data array makes the exported file carry only the header row.
            JSONArray data = new JSONArray();
            String url = POIHelper.exportExcel(fileName,sheetName, header, COLUMNKEY, getMustFillColumn(),data);
            this.getView().download(url);
            // The success notice stays for 3000 ms.
            this.getView().showSuccessNotification(ResManager.loadKDString("模板导出成功。","AddTmemberBillPlugin_28", "pmgt-pmas-formplugin", new Object[0]), 3000);
            break;
        default:
            break;
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(IMPORTENTRY_OP, messageBoxClosedEvent.getCallBackId())) {
            // Any answer other than Yes does nothing, so the import cancelled in beforeDoOperation
            // stays cancelled.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                Map<String, Object> params = new HashMap<>();
                params.put("fileName", ResManager.loadKDString("申请项目成员模板","AddTmemberBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
                params.put("sheetName", ResManager.loadKDString("申请项目成员模板","AddTmemberBillPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
                ImportProjTeamUtils.openImportExcelPage(this, "pmbs_projteamimportexcel", params,
                        "importPageClosed");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // The current row of tmemberentry is read once and used by both the member and role
        // branches.
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("tmemberentry");
        switch (key) {
        case "member":
            param.setF7Style(3);
            // Extra filters go into the list's existing filter collection, which narrows the rows
            // the F7 offers.
            List<QFilter> qFilterList = param.getListFilterParameter().getQFilters();
            // 加载管辖范围过滤条件
            long currUserId = RequestContext.get().getCurrUserId();
            QFilter qFilter = UserOrgRangeHelper.loadUserOrgRangesByPermOrg(String.valueOf(currUserId),
                    this.getView().getFormShowParameter().getAppId(), this.getView().getEntityId());
            // A null range filter means no scope restriction is added for the current user.
            if (qFilter != null) {
                qFilterList.add(qFilter);
            }
            
            // The row index is saved before the F7 opens because closedCallBack runs in a later
            // request and reads it back from the page cache.
            this.getPageCache().put(SELECTED_MEMBER_CUREENT_ROW_INDEX, String.valueOf(curRowIndex));
            e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, BACK_USERF7));
            break;
        case "role":
            // A role can be picked only once the same row has a member; otherwise the F7 is
            // cancelled with a tip.
            DynamicObject member = (DynamicObject) this.getModel().getValue("member", curRowIndex);
            if (member == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择人员。","AddTmemberBillPlugin_33", "pmgt-pmas-formplugin", new Object[0]));
                e.setCancel(true);
            }
            break;
        case "project":
            // Project selection is refused until the header org is set.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务组织，再选择项目。","AddTmemberBillPlugin_34", "pmgt-pmas-formplugin", new Object[0]));
                e.setCancel(true);
            }
            break;
        case "outpartner":
            // Filter setup for the outside partner list is handed to ProjectTeamHelper.
            ProjectTeamHelper.beforeF7OutPartner(e.getFormShowParameter());
            break;
        default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        long userId = RequestContext.get().getCurrUserId();
        // The current user becomes the applicant on every new bill.
        this.getModel().setValue("applicant", userId);
        boolean isApplyBill = (boolean) this.getModel().getValue("isapplybill");
        // When isapplybill is false, the new bill starts with one member row filled with the
        // current user and that user's phone.
        if (!isApplyBill) {
            int row = this.getModel().createNewEntryRow("tmemberentry");
            DynamicObject bos_user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            this.getModel().setValue("member", userId, row);
            this.getModel().setValue("telno", bos_user.get("phone"), row);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled, so its row index decides which entry row is
        // updated.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int curIndex = changeData.getRowIndex();
        switch (name) {
        case "member":
            // Role is cleared on every member change, so a role chosen for the previous person
            // never stays on the row.
            this.getModel().setValue("role", null, curIndex);
            if (newValue == null) {
                this.getModel().setValue("telno", null, curIndex);
                
                this.getModel().setValue("insideorg", null, curIndex);
                this.getModel().setValue("insidecompany", null, curIndex);
                
            } else {
                DynamicObject member = (DynamicObject) newValue;
                this.getModel().setValue("telno", member.getString("phone"), curIndex);
                DynamicObject adminOrg = ProjectTeamHelper.getUserAdminOrgId((Long)member.getPkValue());
                // With no admin org found, the row's previous insideorg and insidecompany are left
                // as they were.
                if(adminOrg!=null) {
                    this.getModel().setValue("insideorg", adminOrg, curIndex);
                    DynamicObject orgTeam = OrgTreeUtils.getSuperCompanyOrg((Long)(adminOrg.getPkValue()));
                    this.getModel().setValue("insidecompany", orgTeam, curIndex);
                }
                
            }
            break;
        case "role":
            Map<String, String> paraMap = new HashMap<>();
            paraMap.put("member", "member");
            paraMap.put("role", "role");
            paraMap.put("entry", "tmemberentry");
            // Uniqueness of the member/role pair in tmemberentry is checked through the field keys
            // in paraMap; a duplicate makes the role revert to its old value.
            boolean isUnique = ImportProjTeamUtils.isUserRoleUnique(this, curIndex, paraMap);
            if (!isUnique) {
                this.getModel().setValue("role", changeData.getOldValue(), curIndex);
            }
            break;
        case "project":
            // A null project, including one cleared below, does nothing in this branch.
            if (newValue != null) {
                DynamicObject applicant = (DynamicObject) this.getModel().getValue("applicant");
                boolean exists = isExists((DynamicObject) newValue, applicant,
                        getModel().getDataEntity().getPkValue().toString());
                // A duplicate open bill clears the project straight away and skips the leader
                // lookup.
                if (exists) {
                    this.getModel().setValue("project", null);
                    break;
                }
                DynamicObject project = (DynamicObject) newValue;
                DynamicObject[] nowTeamObjs = ProjectApprovalHelper.getNowTeamManager(project.getPkValue());
                // The member of the first team manager returned becomes proleader.
                if(nowTeamObjs.length>0) {
                    DynamicObject nowTeamObj = nowTeamObjs[0];
                    this.getModel().setValue("proleader", nowTeamObj.getDynamicObject("member"));
                }else {
                    boolean isApplyBill = (boolean) this.getModel().getValue("isapplybill");
                    // Only when isapplybill is false does a project without a team manager get
                    // rejected after a 5000 ms tip. When it is true, the project stays and
                    // proleader is left unchanged.
                    if(isApplyBill==false) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前项目无“项目负责人”，无法提交申请。请联系项目经理配置“项目负责人”。","AddTmemberBillPlugin_35", "pmgt-pmas-formplugin", new Object[0]),5000);
                        this.getModel().setValue("project", null);
                    }
                    
                }
            }
            break;
        case "applicant":
            if (newValue != null) {
                DynamicObject project = (DynamicObject) this.getModel().getValue("project");
                // Mirrors the project branch: changing the applicant reruns the duplicate check
                // against the project already chosen.
                boolean exists = isExists(project, (DynamicObject) newValue,
                        getModel().getDataEntity().getPkValue().toString());
                if (exists) {
                    this.getModel().setValue("applicant", null);
                }
            }
            break;
        case "outpartner":
            DynamicObject partner = (DynamicObject)newValue;
            // A cleared partner leaves outbizparter unchanged; a chosen partner sets it on the
            // same row.
            if (partner != null) {
                this.getModel().setValue("outbizparter", ProjectTeamHelper.getBizPartner(partner.getPkValue()), curIndex);
            }
            break;
        }
    }

    /**
     * Looks for another bill of the same kind for the same project and applicant that is not yet
     * audited, and shows a tip when one exists. It returns false at once if either the project or
     * the applicant is missing. Example: applicant A already has an unaudited bill for project P;
     * a new bill choosing P for A finds it and returns true.
     */
    private boolean isExists(DynamicObject project, DynamicObject applicant, String billid) {
        boolean isExists = false;
        String projectId = project == null ? null : project.getPkValue().toString();
        if (StringUtils.isEmpty(projectId) || applicant == null)
            return false;

        boolean isApplyBill = (boolean) this.getModel().getValue("isapplybill");

        QFilter filter = new QFilter("project", "=", Long.valueOf(projectId));
        filter.and("applicant", "=", applicant.getPkValue());
        // Bills in CHECKED status are ignored, so an audited bill never blocks a new one.
        filter.and("billstatus", "!=", StatusEnum.CHECKED.getValue());
        // The bill being edited is excluded, so re-saving or re-selecting on the same bill does
        // not count against itself.
        filter.and("id", "!=", Long.valueOf(billid));
        // Only bills with the same isapplybill flag are compared, so the two bill kinds do not
        // block each other.
        filter.and("isapplybill", "=", Boolean.valueOf(isApplyBill));

        DynamicObject[] load = BusinessDataServiceHelper.load("pmas_addtmemberbill", "id,billname,billno,billstatus",
                new QFilter[] { filter });

        // Any match at all counts; the tip names the applicant and this form's display name.
        if (load.length > 0) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("“%1$s”已完成项目的%2$s单，状态为待审核，请勿重复申请。","AddTmemberBillPlugin_36", "pmgt-pmas-formplugin", new Object[0]),
                            applicant.getString("name"),
                            this.getModel().getDataEntityType().getDisplayName()),
                    5000);

            isExists = true;
        }
        return isExists;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
}

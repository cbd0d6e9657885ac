/*
 * Drives a team-member change request form that has an internal member entry (tmemberentry) and an
 * external member entry (outtmemberentry). At registration, listeners are attached to the role and
 * outpartner lookups so that beforeF7Select can filter or block them. Before an operation runs,
 * the delete operations are cancelled for rows flagged as original. The setrole operation opens a
 * modal role picker, and closedCallBack writes the chosen role into the selected rows that have a
 * member. Member and role edits go through isUserRoleUnique, which reverts an edit that repeats a
 * member-and-role pair on the internal entry; member edits also fill the phone number, and partner
 * edits fill the business partner.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;

/**
 * 项目团队成员变更申请：申请人提交的行不可删除；
 * 明细中人员与角色的组合唯一。
 */
public class AddTmemberBatchBillPlugin extends AbstractPmasBillPlugin implements BeforeF7SelectListener {

    /**
     * Operation key that opens the role picker; the picker's close is matched in closedCallBack by
     * SETROLE_CALLBACKID.
     */
    private static final String SETROLE_OP = "setrole";
    private static final String SETROLE_CALLBACKID = "setrolecallback";
    /**
     * Delete-row operation for the external entry; it is handled like "deleteentry" but reads
     * outtmemberentry and outisoriginal.
     */
    private static final String OP_DELETEENTRY_OUT = "deleteentry_out";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.registerListener(e);
        // Both lookups send their before-selection events to beforeF7Select, which tells them
        // apart by property name.
        BasedataEdit teamRole = (BasedataEdit) getControl("role");
        teamRole.addBeforeF7SelectListener(this);


        BasedataEdit partner = (BasedataEdit) getControl("outpartner");
        partner.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        // The current row of the internal entry is used, so the role check below looks at the
        // member on that row.
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("tmemberentry");
        switch (key) {
            case "role": {
                DynamicObject member = (DynamicObject) this.getModel().getValue("member", curRowIndex);
                // A role cannot be picked on a row without a member, so the lookup is cancelled
                // and a tip is shown.
                if (member == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中人员。",
                            "AddTmemberBatchBillPlugin_0", "pmgt-pmas-formplugin", new Object[0]));
                    e.setCancel(true);
                }

                break;
            }
            case "outpartner": {

                // The filtering of the partner list is left entirely to ProjectTeamHelper.
                ProjectTeamHelper.beforeF7OutPartner(e.getFormShowParameter());

                break;
            }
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
            case "deleteentry":
                // 申请人提交的原始行不可删除。
                EntryGrid entriGrid = (EntryGrid) this.getView().getControl("tmemberentry");
                // The selected indices are zero-based.
                int[] selectRows = entriGrid.getSelectRows();
                List<Integer> cantRemove = new ArrayList<>();
                for (int row : selectRows) {
                    // The isoriginal flag marks rows the applicant submitted.
                    Boolean isOriginal = (Boolean) this.getModel().getValue("isoriginal", row);
                    if (isOriginal) {
                        cantRemove.add(row);
                    }
                }
                if (cantRemove.size() > 0) {
                    // Row numbers are shown one-based, so selected indices 0 and 2 are listed as
                    // "1,3". Cancelling the operation means no selected row is deleted, including
                    // rows that are not flagged.
                    String index = cantRemove.stream().map(o -> (o + 1) + "").collect(Collectors.joining(","));
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行是申请人提交的内容，不可删除。如有需要，请与申请人沟通修改申请单。", "AddTmemberBatchBillPlugin_5", "pmgt-pmas-formplugin", new Object[0]), index));
                    args.setCancel(true);
                }

                break;
            case OP_DELETEENTRY_OUT:

                // 申请人提交的原始行不可删除。
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("outtmemberentry");
                int[] selRows = entryGrid.getSelectRows();
                List<Integer> cantRemoveLst = new ArrayList<>();
                for (int row : selRows) {
                    Boolean isOriginal = (Boolean) this.getModel().getValue("outisoriginal", row);
                    if (isOriginal) {
                        cantRemoveLst.add(row);
                    }
                }
                if (cantRemoveLst.size() > 0) {
                    String index = cantRemoveLst.stream().map(o -> (o + 1) + "").collect(Collectors.joining(","));
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行是申请人提交的内容，不可删除。如有需要，请与申请人沟通修改申请单。", "AddTmemberBatchBillPlugin_5", "pmgt-pmas-formplugin", new Object[0]), index));
                    args.setCancel(true);
                }

                break;
            case SETROLE_OP:
                EntryGrid gird = (EntryGrid) this.getControl("tmemberentry");
                // When nothing is selected, only a five-second tip is shown and the picker is not
                // opened; the operation itself is not cancelled.
                int[] selectedRows = gird.getEntryState().getSelectedRows();
                if(selectedRows.length==0){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择申请明细行。", "AddTmemberBatchBillPlugin_6", "pmgt-pmas-formplugin", new Object[0]),5000);
                    break;
                }

                // The permission user-role records of the selected members are loaded. The ids of
                // their assigned roles are passed to the pmas_setrole form under "roles", and
                // records with no role are skipped.
                List<Long> selectUserIds = getSelectUserIds(selectedRows);
                DynamicObject[] userRoles = BusinessDataServiceHelper.load("perm_userrole", "user,role,role.name", new QFilter[]{new QFilter("user", "in", selectUserIds)});
                List<String> roles = Arrays.stream(userRoles).filter(o -> o.getDynamicObject("role") != null).map(o -> o.getDynamicObject("role").getPkValue().toString()).collect(Collectors.toList());
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("formId", "pmas_setrole");
                hashMap.put("roles", roles);

                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(hashMap);
                // The callback id ties the picker's close back to closedCallBack, where the chosen
                // role is applied.
                showParameter.setCloseCallBack(new CloseCallBack(this, SETROLE_CALLBACKID));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Collects the primary keys of the members on the given internal rows and skips rows with no
     * member. The cast expects each key to be a Long.
     */
    private List<Long> getSelectUserIds(int[] selectedRows) {

        List<Long> memberIds = new ArrayList<>(10);
        for (int row : selectedRows) {
            DynamicObject rowMember = (DynamicObject) this.getModel().getValue("member", row);
            if (rowMember != null) {
                memberIds.add((Long) rowMember.getPkValue());
            }
        }
        return memberIds;
    }

    private List<String> querySelectMemberIds(List<Long> entryIds) {

        String collect = entryIds.stream().map(Object::toString).collect(Collectors.joining(","));
        String selectMember = "select fmemberid from t_pmas_addtmemberentry where fentryid in (" + collect + ")";
        List<String> fmemberids = DB.query(new DBRoute(EntityMetadataCache.getDataEntityType("pmas_addtmemberbill").getDBRouteKey()), selectMember, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> memberids = new ArrayList<>(10);
                while (rs.next()) {
                    memberids.add(rs.getObject("fmemberid").toString());
                }
                return memberids;
            }
        });
        return fmemberids;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case SETROLE_CALLBACKID:
                // Null return data means the picker closed without a choice, so nothing is
                // changed.
                DynamicObject setRoleObj = (DynamicObject) closedCallBackEvent.getReturnData();
                if(setRoleObj==null) break;
                String roleId = setRoleObj.getPkValue().toString();
                EntryGrid gird = (EntryGrid) this.getControl("tmemberentry");
                // The selection is read again when the picker closes, so the rows selected at that
                // moment receive the role. Rows without a member are skipped, which matches the
                // rule the role lookup enforces.
                int[] selectedRows = gird.getEntryState().getSelectedRows();
                for(int row:selectedRows){
                    DynamicObject member = (DynamicObject) this.getModel().getValue("member",row);
                    if(member!=null){
                        this.getModel().setValue("role",roleId,row);
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is examined, and its row index is used for every
        // read and write below.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int curIndex = changeData.getRowIndex();
        switch (name) {
            case "member":
                // The role is captured before the check because isUserRoleUnique clears the role
                // on a duplicate. Restoring it here keeps the row's role while the member goes
                // back to its old value.
                DynamicObject curRole = (DynamicObject) this.getModel().getValue("role", curIndex);
                if (!isUserRoleUnique(curIndex)) {
                    // 人员与角色重复时恢复原人员
                    this.getModel().setValue("member", changeData.getOldValue(), curIndex);
                    this.getModel().setValue("role", curRole, curIndex);
                } else {
                    // The phone number follows the member: it is cleared when the member is
                    // removed and is otherwise copied from the member's phone.
                    if (newValue == null) {
                        this.getModel().setValue("telno", null, curIndex);
                    } else {
                        DynamicObject member = (DynamicObject) newValue;
                        this.getModel().setValue("telno", member.getString("phone"), curIndex);
                    }
                }
                break;
            case "role":
                // 角色人员重复做校验
                if (!isUserRoleUnique(curIndex)) {
                    // On a duplicate, isUserRoleUnique has already set the role to null, so this
                    // puts back the previous role.
                    this.getModel().setValue("role", changeData.getOldValue(), curIndex);
                }
                break;
            case "outpartner":
                DynamicObject partner=(DynamicObject)newValue;
                // Only a non-null partner updates outbizparter; clearing the partner leaves the
                // business partner as it was.
                if(partner!=null){
                    this.getModel().setValue("outbizparter", ProjectTeamHelper.getBizPartner(partner.getPkValue()),curIndex);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false only when the row has both a member and a role and more than one internal row
     * carries that same pair; the count includes the row itself. For example, if rows 0 and 3 both
     * hold member A with role R, checking row 3 counts 2 and returns false. If either value is
     * null, the result is true.
     */
    private boolean isUserRoleUnique(int changeIndex) {
        boolean isUnique = true;
        DynamicObject member = (DynamicObject) this.getModel().getValue("member", changeIndex);
        DynamicObject role = (DynamicObject) this.getModel().getValue("role", changeIndex);
        DynamicObjectCollection entries = this.getModel().getEntryEntity("tmemberentry");
        // 得到人员重复的角色信息
        if (member != null) {
            // Member and role are matched by primary key, and rows whose member is null never
            // match.
            List<DynamicObject> members = entries.stream().filter(o -> member.getPkValue().equals(o.getDynamicObject("member") == null ? null : o.getDynamicObject("member").getPkValue())).collect(Collectors.toList());
            if (role != null) {
                long count = members.stream().filter(o -> role.getPkValue().equals(o.getDynamicObject("role") == null ? null : o.getDynamicObject("role").getPkValue())).count();
                if (count > 1) {
                    isUnique = false;
                }
            }
        }

        if (role != null) {
            // Runs the same pair count again, this time starting from the rows that hold this
            // role.
            List<DynamicObject> members = entries.stream().filter(o -> role.getPkValue().equals(o.getDynamicObject("role") == null ? null : o.getDynamicObject("role").getPkValue())).collect(Collectors.toList());
            if (member != null) {
                long count = members.stream().filter(o -> member.getPkValue().equals(o.getDynamicObject("member") == null ? null : o.getDynamicObject("member").getPkValue())).count();
                if (count > 1) {
                    isUnique = false;
                }
            }
        }
        // When the result is false, both member and role are non-null, so their names can be read
        // for the tip. On failure the row's role is also cleared before returning, and callers
        // restore the values they need.
        if (!isUnique) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("人员：%1$s，角色：%2$s，已在申请明细中。", "AddTmemberBatchBillPlugin_4", "pmgt-pmas-formplugin", new Object[0]), member.getString("name"), role.getString("name")));
            this.getModel().setValue("role", null, changeIndex);
        }

        return isUnique;
    }
}

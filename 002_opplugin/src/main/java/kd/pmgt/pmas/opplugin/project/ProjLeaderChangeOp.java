/*
 * Runs the "changeleader" operation inside the operation transaction. For each bill it reads the
 * new and original leaders and their contact numbers, loads the referenced project, and picks one
 * of two paths. If the project already has a team bill of type NEW, the original leader's
 * current-team row is deleted, the new leader is added to the current team, and a team adjustment
 * bill is generated from snapshots of the team taken before those changes. Otherwise it saves a
 * checked team bill and one current-team row for the new leader, and no adjustment bill is made.
 */
package kd.pmgt.pmas.opplugin.project;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.projadjust.ChLeaderGenerateTeamAdjust;
import kd.pmgt.pmas.business.helper.projadjust.GenerateParam;
import kd.pmgt.pmas.business.helper.projadjust.GenerateParamBuilder;
import kd.pmgt.pmas.business.helper.projadjust.IGenerateTeamAdjust;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;

public class ProjLeaderChangeOp extends AbstractOperationServicePlugIn {

    /**
     * Only this operation key triggers the leader change; any other key reaching this plugin
     * leaves the entities untouched.
     */
    private static final String OPERATION_CHANGELEADER = "changeleader";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        String operationKey = e.getOperationKey();
        if (StringUtils.equals(OPERATION_CHANGELEADER, operationKey)) {
            // Bills are handled one at a time in array order, and one bill's outcome does not
            // affect the next.
            for (DynamicObject obj : e.getDataEntities()) {
                this.changeProjLeader(obj);
            }
        }

    }

    private void changeProjLeader(DynamicObject obj) {
        // Either leader may be null; a null original leader makes the later deletion step do
        // nothing.
        DynamicObject nowLeaderObj = obj.getDynamicObject("nowleader");
        String nowTelNo = obj.getString("nowleadertelno");
        DynamicObject oriLeaderObj = obj.getDynamicObject("orileader");
        String oriTelNo = obj.getString("orileadertelno");
        Object projectID = obj.get("project");
        // The raw project field value is used as the primary key; if no bd_project record is
        // found, the bill is skipped without any error.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectID, "bd_project");

        if (projectObj == null) {
            return;
        }
        // 是否已存在新建类型的项目团队
        Boolean exsitsProjectTeam = exsitsProjectTeam(projectObj);
        // 存在项目团队，生成调配单
        if (exsitsProjectTeam) {
            // 删除原负责人的现行团队成员，生成新负责人的现行团队成员及调配单
            createTeamAdjust(projectObj, oriLeaderObj, oriTelNo, nowLeaderObj, nowTelNo);
        }
        // 不存在项目团队，直接生成项目团队，现行团队，不生成调配单
        else {
            createProjectTeam(projectObj, nowLeaderObj, nowTelNo);
        }
    }

    private void createTeamAdjust(DynamicObject projectObj, DynamicObject oriLeaderObj, String oriTelNo,
        DynamicObject nowLeaderObj, String nowTelNo) {

        // Both snapshots are taken before the deletion and insertion below, so the adjustment bill
        // receives the team as it stood before this change. Moving them later would drop the
        // original leader from the "before" state.
        DynamicObject[] preNowTeamMenbers = ProjectApprovalHelper.getNowTeamMenbers(projectObj);
        DynamicObject[] preOutNowTeamMenbers = ProjectApprovalHelper.getOutNowTeamMenbers(projectObj);

        // 删除现行团队负责人
        delLeaderFromNowTeam(projectObj, oriLeaderObj, oriTelNo, TeamAdjustDescEnum.CHANGE_LEADER);
        // 判断新负责人如果原本已经在项目团队中则不需要新增
        boolean existsProjLeader = ProjectApprovalHelper.existsProjLeader(nowLeaderObj, projectObj);
        // When the new leader is already in the team, the method returns after the original
        // leader's row is deleted. No new current-team row and no adjustment bill are created in
        // that case.
        if (existsProjLeader) {
            return;
        }
        // 生成项目现行团队成员(成员，类型，说明)
        Boolean saveResult = ProjectApprovalHelper.createnNowTeam(projectObj, nowLeaderObj, nowTelNo,
            TeamAdjustDescEnum.CHANGE_LEADER, true);
        // The adjustment bill is generated only when saving the new current-team row reports
        // success; a false result leaves the original leader removed with no adjustment bill.
        if (saveResult) {
            GenerateParam generateParam = GenerateParamBuilder.generateParam().withProjectObj(projectObj)
                .withPreNowTeamMenbers(preNowTeamMenbers).withPreOutNowTeamMenbers(preOutNowTeamMenbers)
                .withProjLeaderObj(nowLeaderObj).withOriProjLeaderObj(oriLeaderObj).withTelNo(nowTelNo)
                .withOriTelNo(oriTelNo).build();
            // 生成调配单(成员，类型，说明)
            IGenerateTeamAdjust generateTeamAdjust = new ChLeaderGenerateTeamAdjust();
            // The adjustment receives both leaders, both contact numbers and the pre-change
            // snapshots, and is tagged with the change-leader description.
            generateTeamAdjust.generateTeamAdjust(generateParam, TeamAdjustDescEnum.CHANGE_LEADER);
        }
    }

    /**
     * Builds the project's first team bill, already in checked status with type NEW, whose single
     * entry is the new leader. It then saves a matching current-team row. Creator, modifier and
     * auditor are all set to the current user, each with the current time.
     */
    private void createProjectTeam(DynamicObject projectObj, DynamicObject nowLeaderObj, String nowTelNo) {

        DynamicObject projTeamObj = BusinessDataServiceHelper.newDynamicObject("pmas_team");
        projTeamObj.set("project", projectObj);
        projTeamObj.set("billstatus", StatusEnum.CHECKED.getValue());
        projTeamObj.set("type", BillTypeEnum.NEW);
        projTeamObj.set("proleader", nowLeaderObj);
        projTeamObj.set("leaderconttype", nowTelNo);
        // The cached reload replaces the parameter, so the org and name read here and the project
        // reference on the current-team row below all come from the cached object.
        projectObj = BusinessDataServiceHelper.loadSingleFromCache(projectObj.getPkValue(), "bd_project");
        projTeamObj.set("org", projectObj.getDynamicObject("pmascreateorg"));
        // The bill number is the project name followed by a localized suffix. For example, a
        // project named "Bridge A" gives "Bridge A_项目团队" with the default resource text.
        String number =
            String.format(ResManager.loadKDString("%s_项目团队", "ProjLeaderChangeOp_1", "pmgt-pmas-opplugin", new Object[0]),
                projectObj.get("name"));
        projTeamObj.set("billno", number);

        projTeamObj.set("description", TeamAdjustDescEnum.CHANGE_LEADER.getDesc());
        projTeamObj.set("creator", RequestContext.get().getCurrUserId());
        projTeamObj.set("createtime", TimeServiceHelper.now());
        projTeamObj.set("modifier", RequestContext.get().getCurrUserId());
        projTeamObj.set("modifytime", TimeServiceHelper.now());
        projTeamObj.set("auditor", RequestContext.get().getCurrUserId());
        projTeamObj.set("auditdate", TimeServiceHelper.now());
        projTeamObj.set("issys", 1);
        long userMainOrgId = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
        // The creating org is set only when the current user's main org id is non-zero; a zero id
        // leaves createorg empty.
        if (userMainOrgId != 0) {
            DynamicObject org =
                BusinessDataServiceHelper.loadSingle(Long.valueOf(userMainOrgId), "bos_org");
            projTeamObj.set("createorg", org);

        }

        // The new team gets exactly one entry: the new leader, with the leader role from the
        // helper, the new contact number and ischarge set to 1.
        DynamicObjectCollection teamEntrys = projTeamObj.getDynamicObjectCollection("teamentry");
        DynamicObject teamMember = teamEntrys.addNew();
        teamMember.set("member", nowLeaderObj);
        DynamicObject projLeaderRoleObj = ProjectApprovalHelper.getProjLeaderRoleObj();
        teamMember.set("role", projLeaderRoleObj);
        teamMember.set("telno", nowTelNo);
        teamMember.set("note", TeamAdjustDescEnum.CHANGE_LEADER.getDesc());
        teamMember.set("ischarge", 1);
        // The team bill is saved on its own before the current-team row is built; the two records
        // are written by separate save calls.
        SaveServiceHelper.save(new DynamicObject[] {projTeamObj});
        // 自动生成现行团队
        DynamicObject nowTeamObj = BusinessDataServiceHelper.newDynamicObject("pmas_nowteam");
        nowTeamObj.set("project", projectObj);
        nowTeamObj.set("seqno", -1);
        nowTeamObj.set("member", nowLeaderObj);
        nowTeamObj.set("role", projLeaderRoleObj);
        nowTeamObj.set("telno", nowTelNo);
        nowTeamObj.set("description", TeamAdjustDescEnum.CHANGE_LEADER.getDesc());
        nowTeamObj.set("ischarge", 1);
        SaveServiceHelper.save(new DynamicObject[] {nowTeamObj});
    }

    /**
     * Only team bills of type NEW for this project count, and only their ids are loaded. The
     * result is true when at least one is found, and false for a null or empty result.
     */
    private static Boolean exsitsProjectTeam(DynamicObject projectObj) {
        DynamicObject[] projectTeams = BusinessDataServiceHelper.load("pmas_team", "id",
            new QFilter[] {new QFilter("project", "=", projectObj.getPkValue())
                .and(new QFilter("type", "=", BillTypeEnum.NEW))});
        return (projectTeams != null && projectTeams.length > 0);
    }

    /**
     * Removal goes through the "delete" operation on pmas_nowteam, not a direct data delete, so
     * that operation's configured processing applies to the row.
     */
    private static void delLeaderFromNowTeam(DynamicObject projectObj, DynamicObject projleaderObj, String telNo,
        TeamAdjustDescEnum descEnum) {

        // A null leader or project, or a leader with no current-team row for the project, returns
        // without deleting anything.
        if (projleaderObj == null || projectObj == null) {
            return;
        }
        DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(projleaderObj, projectObj);
        if (nowTeamObj == null) {
            return;
        }
        // 删除现行团队负责人
        OperationServiceHelper.executeOperate("delete", "pmas_nowteam", new DynamicObject[] {nowTeamObj},
            OperateOption.create());
    }

}

/*
 * Shows a read-only summary of one project's team in four entry grids: current internal members,
 * the internal adjustment history, current external parties, and the external adjustment history.
 * On bind it reads the project id from the show parameters, loads all four grids and hides one of
 * the two toolbar bars depending on whether any row exists. Each history list merges checked
 * team-adjustment bills with checked and audited member-add bills, sorted newest audit date first,
 * and marks some rows in colour. Changing the project field reloads or clears the grids. The
 * newteam and adjustteam operations check existing team bills before opening a new team or
 * team-adjust form in a new tab.
 */
package kd.pmgt.pmas.formplugin.projteam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmas.business.helper.ProjectTeamHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasBillPlugin;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;
import kd.pmgt.pmbs.common.utils.OrgTreeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @description: 项目团队汇总查看
 **/
public class ProjTeamViewUIPlugin extends AbstractPmasBillPlugin {

    /**
     * Operation keys matched against FormOperate.getOperateKey() in beforeDoOperation; any other
     * key falls through to the default branch and is not handled here.
     */
    private static final String NEWTEAM_OP = "newteam";
    private static final String ADJUSTTEAM_OP = "adjustteam";
    /**
     * Toolbar keys; beforeBindData hides exactly one of the two, so only the create bar or only
     * the adjust bar stays visible.
     */
    private static final String BAR_NEWTEAM = "bar_newteam";
    private static final String BAR_ADJUST = "bar_adjust";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller passes the project id under "projectId"; when it is absent, null is passed to
        // both loaders and their filters compare project with null.
        Object project = this.getView().getFormShowParameter().getCustomParam("projectId");
        // Going through toString accepts the id as a Long or as a numeric string; a non-numeric
        // string makes Long.valueOf throw NumberFormatException.
        Long projectPk = project != null ? Long.valueOf(project.toString()) : null;
        // 项目团队
        loadData(projectPk);
        // 外部相关方
        loadOutData(projectPk);
        //按钮栏
        // [原项目团队、调整后项目团队]
        DynamicObjectCollection members = this.getModel().getDataEntity().getDynamicObjectCollection("nowteamentry");
        DynamicObjectCollection adjustEntries = this.getModel().getDataEntity().getDynamicObjectCollection("chteamentry");
        // [外部相关原方、外部相关调整后相关方]
        DynamicObjectCollection outMembers = this.getModel().getDataEntity().getDynamicObjectCollection("outnowteamentry");
        DynamicObjectCollection outAdjustEntries = this.getModel().getDataEntity().getDynamicObjectCollection("outchteamentry");

        // Runs after both loaders, so it sees the freshly filled grids. Example: a project with a
        // single external-party row and nothing else counts as non-empty, so the create bar is
        // hidden and the adjust bar stays visible.
        if(members.size()<1&&adjustEntries.size()<1&&outMembers.size()<1&&outAdjustEntries.size()<1){
            // 显示创建项目团队
            this.getView().setVisible(false,BAR_ADJUST);
        }else {
            // 显示变更项目团队
            this.getView().setVisible(false,BAR_NEWTEAM);
        }
    }

    /**
     * 外部相关方加载
     */
     private void loadOutData(Object project){
         // Both external grids are emptied first so that a reload from propertyChanged replaces
         // the rows instead of appending to the previous project's rows.
         this.getModel().deleteEntryData("outnowteamentry");
         this.getModel().deleteEntryData("outchteamentry");
         QFilter filter = new QFilter("project", "=", project);
         // 项目相关方变更信息表
         DynamicObjectCollection outMembers = QueryServiceHelper.query("pmas_outnowteam",
                 "project, seqno, member, role, telno, description,outpartner,roleobj,outbizparter", new QFilter[]{filter}, "seqno");

         // Each row of the query result, in seqno order, becomes one new grid row; field names are
         // mapped one to one, with description going to outnote and outbizparter to outbizpartner.
         for(DynamicObject member:outMembers){
             int rowIndex =this.getModel().createNewEntryRow("outnowteamentry");
             this.getModel().setValue("outmember", member.get("member"), rowIndex);
             this.getModel().setValue("outrole", member.get("role"), rowIndex);
             this.getModel().setValue("outtelno", member.get("telno"), rowIndex);
             this.getModel().setValue("outnote", member.get("description"), rowIndex);
             this.getModel().setValue("outroleobj", member.get("roleobj"), rowIndex);
             this.getModel().setValue("outpartner", member.get("outpartner"), rowIndex);
             this.getModel().setValue("outbizpartner", member.get("outbizparter"), rowIndex);
         }
         // 默认加载当前相关方数据
         // 查询外部相关方调整,外部相关方调整根据项目 + 过会 排序
         List<HashMap<String, Object>> outAdjustEntries = getOutAdjustEntries(project);

         // The grid control is fetched once so rows can be coloured while they are created.
         EntryGrid entryGrid = (EntryGrid) this.getControl("outchteamentry");
         for(HashMap<String, Object>entryAdjust:outAdjustEntries){
             int rowIndex=this.getModel().createNewEntryRow("outchteamentry");
             String outAdjustMember = (String) entryAdjust.get("outchmember");
             this.getModel().setValue("outchmember", outAdjustMember, rowIndex);
             this.getModel().setValue("outchrole", entryAdjust.get("outchrole"), rowIndex);
             this.getModel().setValue("outchtelno", entryAdjust.get("outchtelno"), rowIndex);
             this.getModel().setValue("outchnote", entryAdjust.get("outchnote"), rowIndex);
             this.getModel().setValue("outchchangetype", entryAdjust.get("outchchangetype"), rowIndex);
             this.getModel().setValue("outdate", entryAdjust.get("outdate"), rowIndex);

             this.getModel().setValue("outprerole", entryAdjust.get("outprerole"), rowIndex);
             this.getModel().setValue("outchpartner", entryAdjust.get("outchpartner"), rowIndex);
             this.getModel().setValue("outchbizpartner", entryAdjust.get("outchbizpartner"), rowIndex);
             this.getModel().setValue("outchroleobj", entryAdjust.get("outchroleobj"), rowIndex);
             this.getModel().setValue("outpreroleobj", entryAdjust.get("outpreroleobj"), rowIndex);
             // Colouring depends on the current external members loaded just above, so this loop
             // has to run after that one.
             if(checkIsLastAdjust(outMembers,entryAdjust,outAdjustEntries)){
                 // 标识当前行一样的为蓝色
                 entryGrid.setRowBackcolor("#00FFFF", new int[] {rowIndex});
             }
         }

    }

    /**
     * 判断最新调整
     * 每一个，最新和原始
     */
    private boolean checkIsLastAdjust(DynamicObjectCollection outMembers,HashMap<String, Object> entryAdjust, List<HashMap<String, Object>> outAdjustEntries){
        // Returns true only when the member named in this row also appears by name among the
        // current external parties and this row's date equals the latest date among all history
        // rows with the same name. Example: "A" is current and has rows dated 1 March and 5 March;
        // only the 5 March row is true, and rows tied on that latest date are all true.
        String outAdjustMember = (String) entryAdjust.get("outchmember");
        // 筛选过滤出同名的调整记录
        outAdjustEntries = outAdjustEntries.stream().filter(item -> StringUtils.equals((String) item.get("outchmember"), outAdjustMember)).collect(Collectors.toList());
        // With no current external parties, no history row can be coloured.
        if (CollectionUtils.isEmpty(outMembers)){
            return false;
        }else {
            // 判断这行调整人是不是原始人员
            boolean exists = outMembers.stream().anyMatch(outManObj -> StringUtils.equals(outManObj.getString("member"), outAdjustMember));
            if (exists){
                // Dates are compared as epoch milliseconds, and a missing date counts as 0. If
                // every row for a member has no date, all of them equal the maximum of 0 and are
                // all coloured.
                long maxOutdata = outAdjustEntries.stream().mapToLong(item -> {
                    if (item.get("outdate") == null) {
                        return 0L;
                    } else {
                        // 将date类型MAP中映射为Long类型
                        return ((Date) item.get("outdate")).getTime();
                    }
                }).max().getAsLong();

                // 当前生效行
                long currentOutDate = entryAdjust.get("outdate") == null ? 0L : ((Date) entryAdjust.get("outdate")).getTime();
                // A BigDecimal comparison of two longs returns 0 exactly when the millisecond
                // values are equal.
                return new BigDecimal(currentOutDate).compareTo( new BigDecimal(maxOutdata)) == 0;
            }else {
                return false;
            }

        }

    }
    /**
     * 查询外部相关方调整并排序
     */
    private List<HashMap<String, Object>> getOutAdjustEntries(Object project) {
        // Builds one map per external history row, keyed by the grid field names that loadOutData
        // writes.
        List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
        // The last four field names are joined without the chteamouterentry prefix.
        String selectors = "id,auditdate,type,description,chteamouterentry,chteamouterentry.id,chteamouterentry.outchmember,chteamouterentry.outchrole,"+
                "chteamouterentry.outchtelno,chteamouterentry.outchnote," +
                "chteamouterentry.outchangetype,chteamouterentry.outchprerole,"+
                String.join(",","outchpreroleobj", "outchroleobj","outchpartner","outchbizpartner");

        QFilter filter1 = new QFilter("project", "=", project);
        QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
        QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());

        // The load is already ordered by auditdate descending, but the final order comes from the
        // sort at the end, after the add-bill rows are merged in.
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");

        // Every entry row is stamped with its parent bill's audit date, so all rows of one bill
        // share a date.
        for (DynamicObject obj : adjusts) {
            Object auditDate = obj.get("auditdate");
            DynamicObjectCollection outTeamEntries = obj.getDynamicObjectCollection("chteamouterentry");
            for(DynamicObject entry:outTeamEntries){
                HashMap<String, Object> outMemberMap = new HashMap<>();
                outMemberMap.put("outchmember",  entry.getString("outchmember"));
                outMemberMap.put("outchrole",  entry.getString("outchrole"));
                outMemberMap.put("outchtelno", entry.get("outchtelno"));
                outMemberMap.put("outchnote", entry.get("outchnote"));
                // The source field outchangetype is stored under outchchangetype, which is the
                // grid field name.
                outMemberMap.put("outchchangetype", entry.get("outchangetype"));
                outMemberMap.put("outdate", auditDate);
                outMemberMap.put("outprerole", entry.get("outchprerole"));

                outMemberMap.put("outchpartner",entry.get("outchpartner"));
                outMemberMap.put("outpreroleobj",entry.get("outchpreroleobj"));
                outMemberMap.put("outchroleobj",entry.get("outchroleobj"));
                outMemberMap.put("outchbizpartner",entry.get("outchbizpartner"));
                adjustEntries.add(outMemberMap);
            }
        }
        // 查表，外部相关方申请新增，查询已审核行

        QFilter proFilter = new QFilter("project", "=", project);
        // A member-add bill counts only when both its bill status is checked and its audit status
        // is audited.
        proFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        proFilter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());

        DynamicObject[] addTeamBills = BusinessDataServiceHelper.load("pmas_addtmemberbill", "id,billstatus,auditstatus,auditdate,applytime,project,opinion," +
                "outtmemberentry.id,outtmemberentry.outmember,outtmemberentry.outrole,outtmemberentry.outtelno,outtmemberentry.outnote,"+
                String.join(",","outroleobj", "outpartner","outbizparter"), new QFilter[]{proFilter});
        // Add-bill rows always get the APPLY_IN change type and have no previous role or previous
        // role object keys, so those cells are set to null in the grid.
        for(DynamicObject addmember:addTeamBills){
            Object auditDate = addmember.get("auditdate");
            DynamicObjectCollection outMemberEntries = addmember.getDynamicObjectCollection("outtmemberentry");
            for(DynamicObject entry:outMemberEntries){
                HashMap<String, Object> memberMap = new HashMap<>();
                memberMap.put("outchmember", entry.get("outmember"));
                memberMap.put("outchrole", entry.get("outrole"));
                memberMap.put("outchtelno", entry.get("outtelno"));
                memberMap.put("outchnote", entry.get("outnote"));
                memberMap.put("outchchangetype", TeamAdjustTypeEnum.APPLY_IN.getValue());
                memberMap.put("outdate", auditDate);


                memberMap.put("outchroleobj",entry.get("outroleobj"));
                memberMap.put("outchpartner",entry.get("outpartner"));
                memberMap.put("outchbizpartner",entry.get("outbizparter"));
                adjustEntries.add(memberMap);
            }

        }

        // 查询结果逆序排列
        adjustEntries = adjustEntries.stream().sorted(Comparator.comparing((HashMap<String, Object> item) -> (Date) item.get("outdate")).reversed()).collect(Collectors.toList());

        return adjustEntries;
    }

    /**
     * 加载数据，并排序调整记录
     */
    private void loadData(Object project) {
        // Clears both internal grids before refilling them for the same reason as in loadOutData.
        this.getModel().deleteEntryData("nowteamentry");
        this.getModel().deleteEntryData("chteamentry");
        // set without its change event: propertyChanged "project" would run loadData again inside this one (rows twice)
        this.getModel().beginInit();
        this.getModel().setValue("project", project);
        this.getModel().endInit();
        // When the helper returns a team object, the leader and leader phone fields come from its
        // member and telno. Otherwise those fields are not touched and keep their earlier values.
        DynamicObject nowTeamObj = ProjectApprovalHelper.getNowTeamObj(project);
        if(nowTeamObj != null){
            this.getModel().setValue("projleader", nowTeamObj.getDynamicObject("member"));
            this.getModel().setValue("proleadertelno", nowTeamObj.getString("telno"));
        }
        QFilter filter = new QFilter("project", "=", project);
        // A full load is used here instead of a query so that member is a DynamicObject whose
        // primary key can be read below.
        DynamicObject[] members  = BusinessDataServiceHelper.load(
                "pmas_nowteam",
                "id,project,seqno,member,ischarge,role,telno,description",
                new QFilter[]{filter},
                "seqno");

        for (DynamicObject member : members) {
            int rowIndex = this.getModel().createNewEntryRow("nowteamentry");
            this.getModel().setValue("member", member.get("member"), rowIndex);
            this.getModel().setValue("role", member.get("role"), rowIndex);
            this.getModel().setValue("telno", member.get("telno"), rowIndex);
            this.getModel().setValue("ischarge", member.get("ischarge"), rowIndex);
            this.getModel().setValue("note", member.get("description"), rowIndex);
            // For each row with a person, the organisation is the user's admin org from
            // ProjectTeamHelper, and the company is its superior company org from OrgTreeUtils.
            // Both casts expect Long primary keys.
            DynamicObject person = member.getDynamicObject("member");
            if (person != null) {
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) person.getPkValue());
                if (mainOrg != null) {
                    this.getModel().setValue("entryorg", mainOrg, rowIndex);
                    this.getModel().setValue("entrycompany", OrgTreeUtils.getSuperCompanyOrg(((Long) mainOrg.getPkValue()).longValue()), rowIndex);

                }
            }
        }

        // 查询调整记录已经审核过并且生效的，根据项目 + 过会 排序
        List<HashMap<String, Object>> adjustEntries = getAdjustEntries(project);

        EntryGrid entryGrid = (EntryGrid) this.getControl("chteamentry");
        for(HashMap<String, Object>entry:adjustEntries){
            int rowIndex=this.getModel().createNewEntryRow("chteamentry");
            DynamicObject member = (DynamicObject) entry.get("chmember");
            DynamicObject role = (DynamicObject) entry.get("chrole");
            this.getModel().setValue("chmember", member, rowIndex);
            this.getModel().setValue("chrole", role, rowIndex);
            this.getModel().setValue("chtelno", entry.get("chtelno"), rowIndex);
            this.getModel().setValue("chnote", entry.get("chnote"), rowIndex);
            this.getModel().setValue("ischargech", entry.get("ischargech"), rowIndex);
            this.getModel().setValue("chchangetype", entry.get("chchangetype"), rowIndex);
            this.getModel().setValue("date", entry.get("date"), rowIndex);
            this.getModel().setValue("prerole", entry.get("prerole"), rowIndex);
            // checkIsNowMember reads the nowteamentry rows filled above, so the current team must
            // be loaded before the history. A history row is coloured whenever its member is on
            // the current team, so several rows for one person can all be coloured.
            if(checkIsNowMember(member)){
                // 标识当前行一样的为蓝色
                entryGrid.setRowBackcolor("#00FFFF", new int[] {rowIndex});
            }
            // The organisation and company cells are taken from the member's current admin org
            // lookup, not from the values stored on the bill.
            if(member != null){
                DynamicObject mainOrg = ProjectTeamHelper.getUserAdminOrgId((Long) member.getPkValue());
                if (mainOrg != null) {
                    this.getModel().setValue("chorg", mainOrg, rowIndex);
                    this.getModel().setValue("chcompany", OrgTreeUtils.getSuperCompanyOrg(((Long) mainOrg.getPkValue()).longValue()), rowIndex);
                }
            }
        }
    }

    /**
     * 查询相关方调整并排序
     */
    @NotNull
    private List<HashMap<String, Object>> getAdjustEntries(Object project) {
        // Mirrors getOutAdjustEntries for internal members: the same bill filters and merge, but
        // the map values are member and role objects and the date key is "date".
        List<HashMap<String, Object>> adjustEntries = new ArrayList<>();
        String selectors = "id,auditdate,type,description,chteamentry,chteamentry.id,chteamentry.chmember,chteamentry.chrole," +
                "chteamentry.ischargech,chteamentry.chtelno,chteamentry.chnote," +
                "chteamentry.changetype,chteamentry.prerole,"+
                 String.join(",", "chorg", "chcompany");
        QFilter filter1 = new QFilter("project", "=", project);
        QFilter filter2 = new QFilter("type", "=", BillTypeEnum.ADJUST);
        QFilter filter3 = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());

        DynamicObject[] adjusts = BusinessDataServiceHelper.load("pmas_teamadjust", selectors, new QFilter[]{filter1, filter2, filter3}, "auditdate desc");
        for (DynamicObject obj : adjusts) {
            Object auditDate = obj.get("auditdate");
            DynamicObjectCollection teamEntries = obj.getDynamicObjectCollection("chteamentry");
            for(DynamicObject entry:teamEntries){
                DynamicObject member = entry.getDynamicObject("chmember");
                DynamicObject role = entry.getDynamicObject("chrole");
                HashMap<String, Object> memberMap = new HashMap<>();
                memberMap.put("chmember", member);
                memberMap.put("chrole", role);
                memberMap.put("chtelno", entry.get("chtelno"));
                memberMap.put("chnote", entry.get("chnote"));
                memberMap.put("ischargech", entry.get("ischargech"));
                // The source field changetype is stored under chchangetype, which is the grid
                // field name.
                memberMap.put("chchangetype", entry.get("changetype"));
                memberMap.put("date", auditDate);
                memberMap.put("prerole", entry.get("prerole"));
                memberMap.put("chorg", entry.get("chorg"));
                memberMap.put("chcompany", entry.get("chcompany"));
                adjustEntries.add(memberMap);
            }
        }
        // 查表，相关方申请新增，查询已审核行

        QFilter proFilter = new QFilter("project", "=", project);
        proFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        proFilter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());

        DynamicObject[] addTeamBills = BusinessDataServiceHelper.load("pmas_addtmemberbill", "id,billstatus,auditstatus,auditdate,applytime,project,opinion," +
                "tmemberentry.id,tmemberentry.member,tmemberentry.role,tmemberentry.telno,tmemberentry.note,"+
                String.join(",", "insideorg", "insidecompany"), new QFilter[]{proFilter});

        // Every internal add-bill row is stamped with the bill's audit date and the APPLY_IN
        // change type.
        for(DynamicObject addmember:addTeamBills){
            Object auditDate = addmember.get("auditdate");
            DynamicObjectCollection memberEntries = addmember.getDynamicObjectCollection("tmemberentry");
            for(DynamicObject entry:memberEntries){
                DynamicObject member = entry.getDynamicObject("member");
                DynamicObject role = entry.getDynamicObject("role");
                HashMap<String, Object> memberMap = new HashMap<>();
                memberMap.put("chmember", member);
                memberMap.put("chrole", role);
                memberMap.put("chtelno", entry.get("telno"));
                memberMap.put("chnote", entry.get("note"));
                // A member added through an add bill is never marked as in charge and has no
                // previous role.
                memberMap.put("ischargech", false);
                memberMap.put("chchangetype",  TeamAdjustTypeEnum.APPLY_IN.getValue());
                memberMap.put("date", auditDate);
                memberMap.put("prerole", null);
                memberMap.put("chorg", entry.get("insideorg"));
                memberMap.put("chcompany", entry.get("insidecompany"));
                adjustEntries.add(memberMap);
            }

        }
        // 查询结果逆序排列
        adjustEntries = adjustEntries.stream().sorted(Comparator.comparing((HashMap<String, Object> item) -> (Date) item.get("date")).reversed()).collect(Collectors.toList());

        return adjustEntries;
    }

    /**
     * Returns true when any current-team grid row has a member with the same primary key; a null
     * member returns false without reading the grid.
     */
    private boolean checkIsNowMember(DynamicObject member) {
        if(member == null){
            return false;
        }
        DynamicObjectCollection entries = this.getModel().getEntryEntity("nowteamentry");
        long count = entries.stream().filter(row -> member.getPkValue().equals(row.getDynamicObject("member").getPkValue())).count();
        return count > 0;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate to read which toolbar operation was triggered.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The project is read from the model, so it reflects the latest project-field change, or
        // null when no project is chosen.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        switch (operateKey) {
            // A new team is refused when any pmas_team bill exists for the project, whatever its
            // status. Otherwise the pmas_team form opens in add mode with the project id passed as
            // "projectId".
            case NEWTEAM_OP:
                // With no project, only a tip is shown and no form is opened.
                if (project == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择项目。", "ProjTeamViewUIPlugin_4", "pmgt-pmas-formplugin", new Object[0]));

                } else {
                    QFilter filter = new QFilter("project", "=", project.getPkValue());
                    DynamicObjectCollection teams = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter});
                    if (teams.size() > 0) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("项目团队已创建。", "ProjTeamViewUIPlugin_8", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("formId", "pmas_team");
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                    showParameter.setCustomParam("projectId", project.getPkValue());
                    // The form opens in a new main tab in add-new status, not as a modal dialog.
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    this.getView().showForm(showParameter);
                }
                break;
            // Adjustment needs at least one pmas_team bill for the project and none in status A or
            // B; only then is pmas_teamadjust opened in add mode.
            case ADJUSTTEAM_OP:
                if (project == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择项目。", "ProjTeamViewUIPlugin_4", "pmgt-pmas-formplugin", new Object[0]));

                } else {
                    QFilter filter1 = new QFilter("project", "=", project.getPkValue());
                    DynamicObjectCollection teams1 = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter1});
                    if (teams1.size() < 1) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请先创建项目团队。", "ProjTeamViewUIPlugin_9", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // Status names are taken from BillStatus constants A and B and matched against
                    // billstatus with an "in" filter.
                    String statusA = BillStatus.A.name();
                    String statusB = BillStatus.B.name();
                    QFilter filter2 = new QFilter("billstatus", "in", Arrays.asList(statusA, statusB));
                    QFilter filter3 = new QFilter("project", "=", project.getPkValue());
                    // Example: if a project has one audited team bill and one bill still in status
                    // B, this query returns one row, so the operation is cancelled with a tip.
                    DynamicObjectCollection teams2 = QueryServiceHelper.query("pmas_team", "id,billname,billno,billstatus", new QFilter[]{filter2, filter3});
                    if (teams2.size() > 0) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请先审核已存在的未审核调整团队或团队。", "ProjTeamViewUIPlugin_7", "pmgt-pmas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("formId", "pmas_teamadjust");
                    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                    showParameter.setCustomParam("projectId", project.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    this.getView().showForm(showParameter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, which is enough for the single-value
        // project field handled below.
        ChangeData changeData = e.getChangeSet()[0];
        String name = e.getProperty().getName();
        Object newValue = changeData.getNewValue();
        switch (name) {
            // A new project reloads all four grids. loadData sets the project inside beginInit and
            // endInit, so that set does not fire this handler again.
            case "project":
               DynamicObject project = (DynamicObject) newValue;
                if (project != null) {
                    loadData(project.getPkValue());
                    loadOutData(project.getPkValue());
                } else {
                    // Clearing the project empties all four grids; the toolbar bars keep whatever
                    // visibility they had after binding.
                    this.getModel().deleteEntryData("nowteamentry");
                    this.getModel().deleteEntryData("chteamentry");
                    this.getModel().deleteEntryData("outnowteamentry");
                    this.getModel().deleteEntryData("outchteamentry");
                }
                break;
            default:
                break;
        }
    }


}

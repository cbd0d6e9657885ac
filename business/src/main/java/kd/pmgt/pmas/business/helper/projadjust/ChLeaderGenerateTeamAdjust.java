// Change-leader team adjustment: an audited, generated pmas_teamadjust recording the old leader out and the new leader in as person in charge, with the team before and after.
package kd.pmgt.pmas.business.helper.projadjust;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustDescEnum;
import kd.pmgt.pmbs.common.enums.TeamAdjustTypeEnum;

/**
 * Builds one team-adjustment bill from the parameters in four parts: the header, the team before
 * the change, the change rows, and the team after the change. It then saves everything with a
 * single call at the end.
 */
public class ChLeaderGenerateTeamAdjust implements IGenerateTeamAdjust {

    private static final String TEAM_ADJUST = "pmas_teamadjust";

    public ChLeaderGenerateTeamAdjust() {
    }

    @Override
    public void generateTeamAdjust(GenerateParam param, TeamAdjustDescEnum desc) {
        DynamicObject project = param.getProjectObj();
        // Without a project or a new leader nothing is built or saved. A missing old leader only
        // drops the "out" change row.
        if (project == null || param.getProjLeaderObj() == null) {
            return;
        }
        // Reloads the full bd_project record, so that the name and pmascreateorg read below come
        // from the stored project rather than the object passed in.
        project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
        // A null desc becomes an empty text, used for the header description and every change and
        // after-team note.
        String description = desc == null ? "" : desc.getDesc();
        DynamicObject leaderRole = ProjectApprovalHelper.getProjLeaderRoleObj();
        DynamicObject oriLeader = param.getOriProjLeaderObj();
        // the old leader's row that the change removed from the current team
        DynamicObject removedRow = leaderRow(param.getPreNowTeamMenbers(), oriLeader);

        // A single timestamp feeds the bill number, createtime, modifytime and auditdate, so all
        // four agree to the second.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject(TEAM_ADJUST);
        adjust.set("project", project);
        adjust.set("type", BillTypeEnum.ADJUST.getValue());
        // The bill is stored already audited, with the current user as creator, modifier and
        // auditor.
        adjust.set("billstatus", StatusEnum.CHECKED.getValue());
        // The number is the project name, the localised team-adjustment text and a 14-digit
        // timestamp to the second. Two bills made for the same project within one second get the
        // same number.
        adjust.set("billno", String.format(ResManager.loadKDString("%1$s_团队调整_%2$s", "ChLeaderGenerateTeamAdjust_1",
            "pmgt-pmas-business"), text(project, "name"), new SimpleDateFormat("yyyyMMddHHmmss").format(now)));
        adjust.set("proleader", param.getProjLeaderObj());
        // The leader's contact field takes the new leader's telephone number.
        adjust.set("leaderconttype", param.getTelNo());
        adjust.set("org", project.getDynamicObject("pmascreateorg"));
        adjust.set("createorg", project.getDynamicObject("pmascreateorg"));
        adjust.set("description", description);
        adjust.set("issys", Boolean.TRUE);
        adjust.set("creator", userId);
        adjust.set("modifier", userId);
        adjust.set("auditor", userId);
        adjust.set("createtime", now);
        adjust.set("modifytime", now);
        adjust.set("auditdate", now);

        // the team before the change
        DynamicObjectCollection nowRows = adjust.getDynamicObjectCollection("nowteamentry");
        // Copies every pre-change member unchanged, including the old leader's row that the change
        // removes.
        for (DynamicObject member : param.getPreNowTeamMenbers()) {
            DynamicObject row = nowRows.addNew();
            row.set("member", member.getDynamicObject("member"));
            row.set("role", member.getDynamicObject("role"));
            row.set("telno", member.getString("telno"));
            row.set("ischargepre", member.getBoolean("ischarge"));
            row.set("note", member.getString("description"));
        }
        addOuterMembers(adjust.getDynamicObjectCollection("outnowteamentry"), "out", param.getPreOutNowTeamMenbers());

        // the change: old leader out, new leader in as person in charge
        DynamicObjectCollection changeRows = adjust.getDynamicObjectCollection("chteamentry");
        // The "out" row is written only when the old leader was found in the team. Its current and
        // previous role are both the role from that removed row.
        if (removedRow != null) {
            DynamicObject out = changeRows.addNew();
            out.set("chmember", oriLeader);
            out.set("chrole", removedRow.getDynamicObject("role"));
            out.set("prerole", removedRow.getDynamicObject("role"));
            out.set("chtelno", param.getOriTelNo());
            out.set("ischargech", Boolean.FALSE);
            out.set("changetype", TeamAdjustTypeEnum.OUT.getValue());
            out.set("chnote", description);
        }
        // The new leader's "in" row is always added, with the project-leader role and the
        // in-charge flag.
        DynamicObject in = changeRows.addNew();
        in.set("chmember", param.getProjLeaderObj());
        in.set("chrole", leaderRole);
        in.set("chtelno", param.getTelNo());
        in.set("ischargech", Boolean.TRUE);
        in.set("changetype", TeamAdjustTypeEnum.IN_SETCHARGER.getValue());
        in.set("chnote", description);

        // the team after the change
        DynamicObjectCollection afterRows = adjust.getDynamicObjectCollection("chdteamentry");
        for (DynamicObject member : param.getPreNowTeamMenbers()) {
            // Only the one removed row is skipped, matched by its row pk. Any other rows of the
            // old leader stay in the after-team.
            if (removedRow != null && removedRow.getPkValue().equals(member.getPkValue())) {
                continue;
            }
            DynamicObject row = afterRows.addNew();
            row.set("chdmember", member.getDynamicObject("member"));
            row.set("chdrole", member.getDynamicObject("role"));
            row.set("chdtelno", member.getString("telno"));
            row.set("ischargechd", member.getBoolean("ischarge"));
            row.set("chdnote", member.getString("description"));
        }
        // The new leader is appended after the kept members as the person in charge.
        DynamicObject leaderAfter = afterRows.addNew();
        leaderAfter.set("chdmember", param.getProjLeaderObj());
        leaderAfter.set("chdrole", leaderRole);
        leaderAfter.set("chdtelno", param.getTelNo());
        leaderAfter.set("ischargechd", Boolean.TRUE);
        leaderAfter.set("chdnote", description);
        // Outer parties are copied the same way into the after-team entry as into the before-team
        // entry, since the change does not touch them.
        addOuterMembers(adjust.getDynamicObjectCollection("outchdteamentry"), "outchd", param.getPreOutNowTeamMenbers());
        SaveServiceHelper.save(new DynamicObject[] {adjust});
    }

    // The leader's row of the team before the change: the in-charge row first, as ProjectApprovalHelper.getNowTeamObj picks it.
    private static DynamicObject leaderRow(DynamicObject[] members, DynamicObject leader) {
        // With no old leader there is no row to remove.
        if (leader == null) {
            return null;
        }
        DynamicObject found = null;
        for (DynamicObject member : members) {
            DynamicObject user = member.getDynamicObject("member");
            if (user == null || !user.getPkValue().equals(leader.getPkValue())) {
                continue;
            }
            // An in-charge row wins at once; otherwise the first matching row is kept. Example:
            // rows [A not in charge, A in charge] return the second row, and rows [A not in
            // charge, A not in charge] return the first.
            if (member.getBoolean("ischarge")) {
                return member;
            }
            if (found == null) {
                found = member;
            }
        }
        return found;
    }

    private static String text(DynamicObject obj, String key) {
        Object value = obj.get(key);
        // Multilingual values give the text of the current locale; other values use toString, and
        // null gives an empty text.
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? "" : value.toString();
    }

    /** The outer parties, unchanged, as rows of an entry whose field keys start with the prefix ("out", "outchd"). */
    private static void addOuterMembers(DynamicObjectCollection rows, String prefix, DynamicObject[] members) {
        for (DynamicObject member : members) {
            DynamicObject row = rows.addNew();
            // Member and role are copied as text, while partner, role object and business partner
            // are copied as objects.
            row.set(prefix + "member", member.getString("member"));
            row.set(prefix + "role", member.getString("role"));
            row.set(prefix + "telno", member.getString("telno"));
            row.set(prefix + "note", member.getString("description"));
            row.set(prefix + "partner", member.getDynamicObject("outpartner"));
            row.set(prefix + "roleobj", member.getDynamicObject("roleobj"));
            row.set(prefix + "bizpartner", member.getDynamicObject("outbizparter"));
        }
    }
}

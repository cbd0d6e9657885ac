/*
 * Tests the team operations of an approved project through Host. seed builds one org, two users, a
 * leader role and a worker role, a project, and an audited approval (billstatus C) of that
 * project. Helpers make a team bill, or an add-member request for the second user. The tests run
 * operations on pmas_team, pmas_teamadjust, pmas_addtmemberbill and pmas_addtmemberbatch, then
 * read pmas_nowteam, pmas_outnowteam and the approval's promanager to see what the operations
 * built or removed. errors joins every message, so failures show them and checks can look for
 * parts of the text.
 */
package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

// Jobs M7 (ProjTeamOp) and M8 (AddTmemberOp, TeamMemberRoleOp): team bills of an approved project and the current team they build.
class TeamOpsTest {
    /**
     * user is the logged-in user and the leader in the team bills. other is the person that
     * add-member requests ask for, and it also applies for them.
     */
    private DynamicObject user;
    private DynamicObject other;
    private DynamicObject project;
    private DynamicObject approval;
    private DynamicObject leader;
    private DynamicObject worker;

    @BeforeEach
    void seed() {
        // Resets Host first, so rows seeded by earlier tests do not collide with these.
        Host.reset();
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        user = Host.seed("bos_user", "number", "U1", "name", "User one", "phone", "111");
        other = Host.seed("bos_user", "number", "U2", "name", "User two", "phone", "222");
        // Logs in with both the user and the org keys, so operations see user as the current user.
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        // Seeded with the same key that ProjectApprovalHelper uses as the leader role, so tests
        // can compare role keys with that text.
        leader = Host.seed("perm_role", "id", "05KG88CICWSH", "number", "R1", "name", "Leader");
        worker = Host.seed("perm_role", "id", "ROLE2", "number", "R2", "name", "Worker");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "org", org);
        // The project's approval, already audited. Team audits write the person in charge into its
        // promanager field.
        approval = Host.seed("pmas_pro_approval", "billno", "P1", "org", org, "pro", project, "billstatus", "C");
    }

    /**
     * Builds a team for the project with one internal row (user, leader role, in charge, telno)
     * and one external row, both added to the entry collections before the save. The stored row is
     * returned.
     */
    private DynamicObject team(String status) {
        DynamicObject t = Host.seed("pmas_team", "billno", "T1", "project", project, "type", "NEW", "billstatus", status);
        DynamicObject row = t.getDynamicObjectCollection("teamentry").addNew();
        row.set("member", user);
        row.set("role", leader);
        row.set("ischarge", true);
        row.set("telno", "111");
        DynamicObject out = t.getDynamicObjectCollection("outerteamentry").addNew();
        out.set("outerteamuser", "Outsider");
        out.set("outteamrole", "Advisor");
        return Host.save(t);
    }

    /**
     * Builds a request to add other to the project. applyBill sets isapplybill, and role may be
     * null to exercise the missing-role check.
     */
    private DynamicObject request(String status, boolean applyBill, DynamicObject role) {
        DynamicObject b = Host.seed("pmas_addtmemberbill", "billno", "A1", "project", project, "applicant", other,
                "isapplybill", applyBill, "billstatus", status);
        DynamicObject row = b.getDynamicObjectCollection("tmemberentry").addNew();
        row.set("member", other);
        row.set("role", role);
        row.set("telno", "222");
        return Host.save(b);
    }

    /** All messages of the result and its validators, joined. */
    private static String errors(OperationResult r) {
        // Each message is followed by "|", so contains checks can match one message inside the
        // joined text, which also serves as the failure message.
        StringBuilder all = new StringBuilder();
        r.getAllErrorInfo().forEach(i -> all.append(i.getMessage()).append('|'));
        // Validator messages live in the validate result, separate from the result's own errors,
        // so both lists are read.
        r.getValidateResult().getAllErrorInfo().forEach(i -> all.append(i.getMessage()).append('|'));
        return all.toString();
    }

    /**
     * Host.rows gives the rows of pmas_nowteam; each is loaded again by key so that references
     * such as member and role can be read.
     */
    private List<DynamicObject> nowTeam() {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject r : Host.rows("pmas_nowteam")) {
            rows.add(Host.load("pmas_nowteam", r.getPkValue()));
        }
        return rows;
    }

    @Test
    void m7_auditNewTeamBuildsCurrentTeamAndManagersAndUnauditRemovesIt() {
        // A NEW team in billstatus B; its audit is expected to build the current team from the
        // bill's rows.
        DynamicObject t = team("B");
        OperationResult r = Host.operate("audit", "pmas_team", t.getPkValue());
        assertTrue(r.isSuccess(), errors(r));
        List<DynamicObject> now = nowTeam();
        assertEquals(1, now.size());
        assertEquals(user.getPkValue(), now.get(0).getDynamicObject("member").getPkValue());
        // The role kept in the current team is the leader role, compared by its text key.
        assertEquals("05KG88CICWSH", now.get(0).getDynamicObject("role").getPkValue());
        assertTrue(now.get(0).getBoolean("ischarge"));
        // The external row is copied as plain text into member and role of pmas_outnowteam.
        DynamicObject out = Host.load("pmas_outnowteam", Host.rows("pmas_outnowteam").get(0).getPkValue());
        assertEquals("Outsider", out.getString("member"));
        assertEquals("Advisor", out.getString("role"));
        DynamicObject app = Host.load("pmas_pro_approval", approval.getPkValue());
        // The in-charge member becomes the first entry of the approval's promanager; fbasedataid
        // holds the referenced user.
        assertEquals(user.getPkValue(), app.getDynamicObjectCollection("promanager").get(0).getDynamicObject("fbasedataid").getPkValue());

        // Unaudit is expected to empty both current-team tables and the approval's promanager.
        r = Host.operate("unaudit", "pmas_team", t.getPkValue());
        assertTrue(r.isSuccess(), errors(r));
        assertTrue(Host.rows("pmas_nowteam").isEmpty());
        assertTrue(Host.rows("pmas_outnowteam").isEmpty());
        assertTrue(Host.load("pmas_pro_approval", approval.getPkValue()).getDynamicObjectCollection("promanager").isEmpty());
    }

    @Test
    void m7_auditAdjustmentRebuildsTeamFromAfterChangeAndUnauditRestoresSnapshot() {
        // An ADJUST bill: nowteamentry holds the team before the change and chdteamentry the team
        // after it.
        DynamicObject adj = Host.seed("pmas_teamadjust", "billno", "TA1", "project", project, "type", "ADJUST", "billstatus", "B");
        DynamicObject before = adj.getDynamicObjectCollection("nowteamentry").addNew();
        before.set("member", user);
        before.set("role", leader);
        before.set("ischargepre", true);
        DynamicObject after = adj.getDynamicObjectCollection("chdteamentry").addNew();
        after.set("chdmember", other);
        after.set("chdrole", worker);
        after.set("ischargechd", true);
        Host.save(adj);
        // The current team is seeded to match the before rows, so the test can see the audit
        // replace it and the unaudit bring it back.
        Host.seed("pmas_nowteam", "project", project, "member", user, "role", leader, "ischarge", true);

        assertTrue(Host.operate("audit", "pmas_teamadjust", adj.getPkValue()).isSuccess());
        List<DynamicObject> now = nowTeam();
        assertEquals(1, now.size());
        assertEquals(other.getPkValue(), now.get(0).getDynamicObject("member").getPkValue());
        assertEquals("ROLE2", now.get(0).getDynamicObject("role").getPkValue());

        // Unaudit is expected to rebuild the current team from the before rows, with user back in
        // charge and back in promanager.
        OperationResult r = Host.operate("unaudit", "pmas_teamadjust", adj.getPkValue());
        assertTrue(r.isSuccess(), errors(r));
        now = nowTeam();
        assertEquals(1, now.size());
        assertEquals(user.getPkValue(), now.get(0).getDynamicObject("member").getPkValue());
        assertTrue(now.get(0).getBoolean("ischarge"));
        DynamicObject app = Host.load("pmas_pro_approval", approval.getPkValue());
        assertEquals(user.getPkValue(), app.getDynamicObjectCollection("promanager").get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    @Test
    void m7_unauditAdjustmentKeepsOuterPartysBusinessPartner() {
        // External rows with a business partner on both sides of the adjustment. After audit and
        // unaudit, the restored external row must still carry that partner.
        DynamicObject partner = Host.seed("bd_bizpartner", "number", "BP1", "name", "Partner A");
        DynamicObject adj = Host.seed("pmas_teamadjust", "billno", "TA1", "project", project, "type", "ADJUST", "billstatus", "B");
        DynamicObject before = adj.getDynamicObjectCollection("outnowteamentry").addNew();
        before.set("outmember", "Pete");
        before.set("outbizpartner", partner);
        DynamicObject after = adj.getDynamicObjectCollection("outchdteamentry").addNew();
        after.set("outchdmember", "Pete");
        after.set("outchdbizpartner", partner);
        Host.save(adj);

        assertTrue(Host.operate("audit", "pmas_teamadjust", adj.getPkValue()).isSuccess());
        OperationResult r = Host.operate("unaudit", "pmas_teamadjust", adj.getPkValue());
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject out = Host.load("pmas_outnowteam", Host.rows("pmas_outnowteam").get(0).getPkValue());
        assertEquals("Pete", out.getString("member"));
        // The current external team stores the partner in a field spelled outbizparter, unlike
        // outbizpartner on the bills.
        assertEquals(partner.getPkValue(), out.getDynamicObject("outbizparter").getPkValue());
    }

    @Test
    void m7_checksRefuseSecondTeamEmptyTeamEmptyAdjustmentAndUnauditWithLaterBills() {
        // The project already has team T1, so saving a second NEW team for it is expected to fail
        // with the "already created" message.
        DynamicObject t = team("A");
        DynamicObject second = Host.seed("pmas_team", "billno", "T2", "project", project, "type", "NEW");
        OperationResult r = Host.operate("save", "pmas_team", second.getPkValue());
        assertTrue(errors(r).contains("已创建团队"), errors(r));

        // A team for a new project P2 with no rows; its submit is expected to be refused for
        // having no members.
        DynamicObject empty = Host.seed("pmas_team", "billno", "T3", "type", "NEW",
                "project", Host.seed("bd_project", "number", "P2", "name", "Project two"));
        r = Host.operate("submit", "pmas_team", empty.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("团队无成员"), errors(r));

        // An adjustment with no before or after rows; submit is expected to require at least one
        // adjustment row.
        DynamicObject adj = Host.seed("pmas_teamadjust", "billno", "TA1", "project", project, "type", "ADJUST");
        r = Host.operate("submit", "pmas_teamadjust", adj.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("调整明细(内部人员或者外部)需至少有一行调整记录"), errors(r));

        // T1 is marked audited while adjustment TA1 of the same project exists, so its unaudit is
        // expected to be refused.
        t.set("billstatus", "C");
        Host.save(t);
        r = Host.operate("unaudit", "pmas_team", t.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("调整单已存在"), errors(r));

        // P2 gets an audited team and an audited add-member request; the request alone is expected
        // to block the team's unaudit.
        DynamicObject p2 = empty.getDynamicObject("project");
        DynamicObject other2 = Host.seed("pmas_team", "billno", "T4", "project", p2, "type", "NEW", "billstatus", "C");
        Host.seed("pmas_addtmemberbill", "billno", "A9", "project", p2, "billstatus", "C", "auditstatus", "AUDITED");
        r = Host.operate("unaudit", "pmas_team", other2.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("审核同意的添加团队成员单"), errors(r));
    }

    @Test
    void m8_submitAuditAddsMembersToCurrentTeam() {
        // Submitting the request is expected to set auditstatus to AUDITING.
        DynamicObject b = request("A", false, worker);
        OperationResult r = Host.operate("submit", "pmas_addtmemberbill", b.getPkValue());
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("AUDITING", Host.load("pmas_addtmemberbill", b.getPkValue()).getString("auditstatus"));

        // The audit runs on pmas_addtmemberbatch with the request's key, and the request row is
        // what changes.
        r = Host.operate("audit", "pmas_addtmemberbatch", b.getPkValue());
        assertTrue(r.isSuccess(), errors(r));
        DynamicObject stored = Host.load("pmas_addtmemberbill", b.getPkValue());
        assertEquals("AUDITED", stored.getString("auditstatus"));
        assertEquals("C", stored.getString("billstatus"));
        List<DynamicObject> now = nowTeam();
        assertEquals(1, now.size());
        assertEquals(other.getPkValue(), now.get(0).getDynamicObject("member").getPkValue());
        assertEquals("ROLE2", now.get(0).getDynamicObject("role").getPkValue());
        // A member added by request is not in charge and takes the project of the request.
        assertFalse(now.get(0).getBoolean("ischarge"));
        assertEquals(project.getPkValue(), now.get(0).getDynamicObject("project").getPkValue());
    }

    @Test
    void m8_rejectClosesRequestOnceAndUnsubmitClearsAuditStatus() {
        // A submitted request (B, AUDITING). Unsubmit is expected to leave auditstatus blank.
        DynamicObject b = request("B", false, worker);
        b.set("auditstatus", "AUDITING");
        Host.save(b);
        assertTrue(Host.operate("unsubmit", "pmas_addtmemberbill", b.getPkValue()).isSuccess());
        assertTrue(StringUtils.isBlank(Host.load("pmas_addtmemberbill", b.getPkValue()).getString("auditstatus")));

        // A direct reject is expected to close the request (billstatus C), mark it REJECTED and
        // record the current user as auditor.
        assertTrue(Host.operate("direcreject", "pmas_addtmemberbatch", b.getPkValue()).isSuccess());
        DynamicObject stored = Host.load("pmas_addtmemberbill", b.getPkValue());
        assertEquals("C", stored.getString("billstatus"));
        assertEquals("REJECTED", stored.getString("auditstatus"));
        assertEquals(user.getPkValue(), stored.getDynamicObject("auditor").getPkValue());

        // Rejecting the same request again is expected to fail, because it is now closed.
        OperationResult r = Host.operate("direcreject", "pmas_addtmemberbatch", b.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("为已审核状态，无法驳回"), errors(r));
    }

    @Test
    void m8_submitRefusesEmptyAndDuplicateRequests() {
        // A request with no detail rows; submit is expected to ask for at least one row.
        DynamicObject empty = Host.seed("pmas_addtmemberbill", "billno", "A0", "project", project, "applicant", user);
        OperationResult r = Host.operate("submit", "pmas_addtmemberbill", empty.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("请至少填写一行申请明细"), errors(r));

        // An earlier request for the same member and role exists, so submitting the second one is
        // expected to be refused as a repeat.
        request("B", false, worker);
        DynamicObject again = request("A", false, worker);
        r = Host.operate("submit", "pmas_addtmemberbill", again.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("请勿重复申请"), errors(r));
    }

    @Test
    void m8_auditRefusesMemberAlreadyInTeamAndMissingRole() {
        // other already sits in the current team, so auditing a request to add other is expected
        // to fail.
        Host.seed("pmas_nowteam", "project", project, "member", other, "role", worker);
        DynamicObject b = request("B", true, worker);
        OperationResult r = Host.operate("audit", "pmas_addtmemberbatch", b.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("在项目团队中已存在"), errors(r));

        // A request row with no role; the audit is expected to report the empty role.
        DynamicObject noRole = request("B", true, null);
        r = Host.operate("audit", "pmas_addtmemberbatch", noRole.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(errors(r).contains("的角色不能为空"), errors(r));
    }

    @Test
    void m8_rejectRefusesEveryAuditedBillOfTheBatch() {
        // Two requests that are both already audited. Rejecting the batch is expected to report A2
        // by its bill number and to leave its auditstatus unchanged.
        DynamicObject a1 = Host.seed("pmas_addtmemberbill", "billno", "A1", "applicant", other, "billstatus", "C", "auditstatus", "AUDITED");
        DynamicObject a2 = Host.seed("pmas_addtmemberbill", "billno", "A2", "applicant", other, "billstatus", "C", "auditstatus", "AUDITED");
        OperationResult r = Host.operate("direcreject", "pmas_addtmemberbatch", a1.getPkValue(), a2.getPkValue());
        assertTrue(errors(r).contains("“A2”为已审核状态"), errors(r));
        assertEquals("AUDITED", Host.load("pmas_addtmemberbill", a2.getPkValue()).getString("auditstatus"));
    }
}

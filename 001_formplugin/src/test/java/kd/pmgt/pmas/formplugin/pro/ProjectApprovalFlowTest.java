/*
 * Drives the approval bill pmas_pro_approval through its workflow node plug-ins and its audit,
 * then reads the results back from stored rows. Before every test, seed() clears the host and
 * seeds one org and one logged-in user, a project kind and a control view for bd_project. It also
 * seeds the proposal stage and two project statuses, plus one approval in status B. made() resaves
 * that approval as audited with a report org, runs the report or approval-submit operation and
 * returns the single audit bill it produced. The workflow tests pass that audit bill to
 * Host.workflow. The audit test instead opens the bill form, invokes audit and checks the
 * bd_project it creates.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Jobs A35 (workflow node plug-ins of the approval's audit processes) and A36 (ProjectConvertPlugin, run by the
// convert rule pmas_pro_approval -> bd_project when the audit of an approval creates its system project).
class ProjectApprovalFlowTest {
    private DynamicObject org;
    private DynamicObject user;
    /**
     * Rebuilt before every test; the approval's bill number P001 and name Bridge are what the
     * audit test expects on the created project.
     */
    private DynamicObject approval;

    @BeforeEach
    void seed() {
        // Reset comes first so rows left by an earlier test cannot break the counts asserted
        // later, such as exactly one audit bill or exactly one project.
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        user = Host.seed("bos_user", "number", "U1", "name", "User one");
        // The approval info strings checked below begin with this org's name, and the begin-node
        // text lists this user's name first.
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        DynamicObject kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        DynamicObject view = Host.seed("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin");
        // bd_project gets control view 1, in which O1 is marked as a control unit.
        Host.seed("bd_basedataview", "basedata", "bd_project", "ctrlview", view);
        Host.seed("bos_org_structure", "view", view, "org", org, "isctrlunit", true);
        // Stage and statuses are seeded with fixed ids 2010, 1010 and 1020 alongside their
        // numbers.
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        Host.seed("bd_projectstatus", "id", 1010L, "number", "APPROVAL_IN", "name", "In approval");
        Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC", "name", "Approved");
        // Status B with budget control mode NOTCONTROL is the starting point; made() moves it to C
        // before any operation.
        approval = Host.seed("pmas_pro_approval", "billno", "P001", "billname", "Bridge", "billstatus", "B",
            "org", org, "syscreateorg", org, "kind", kind, "budgetcontrolmode", "NOTCONTROL");
    }

    /**
     * Reloads the stored row rather than reading the seeded object, so the value the plug-ins
     * wrote is what gets compared.
     */
    private String approvalInfo() {
        return Host.load("pmas_pro_approval", approval.getPkValue()).getString("approvalinfo");
    }

    /** The upper audit bill the approval's operation made (its workflow process started on submit). */
    private Object made(String opKey, String auditForm) {
        // needapproval is false only for "report". The tests pair "report" with pmas_proj_audit
        // and "approvalsubmit" with pmas_pro_app_audit.
        approval.set("reportorg", org);
        approval.set("billstatus", "C");
        approval.set("needapproval", !"report".equals(opKey));
        // Saved before the operation, which is handed only the pk.
        Host.save(approval);
        OperationResult r = Host.operate(opKey, "pmas_pro_approval", approval.getPkValue());
        // On failure, the message joins every validation error with the operation's own message.
        assertTrue(r.isSuccess(), String.valueOf(r.getValidateResult().getAllErrorInfo()) + r.getMessage());
        List<DynamicObject> audits = Host.rows(auditForm);
        // Exactly one audit bill must exist, so a second one made by the same operation would fail
        // here.
        assertEquals(1, audits.size());
        return audits.get(0).getPkValue();
    }

    @Test
    void a35_beginNodeStampsNodeOnApproval() {
        Object audit = made("report", "pmas_proj_audit");
        DynamicObject second = Host.seed("bos_user", "number", "U2", "name", "User two");

        // Runs the begin-node plug-in on node "Check" with two participants, the logged-in user
        // first and U2 second.
        Host.workflow("pmas_proj_audit", audit, "ProAuditAndApprovalBeginWorkFlowNodePlugin", "Check", null,
            (Long) user.getPkValue(), (Long) second.getPkValue());

        // The expected text is the org name, node name, participant names joined by "_" and
        // today's month-day, separated by two spaces. For example, on 5 March it is "Org one
        // Check  User one_User two  03-05".
        String day = new SimpleDateFormat("MM-dd").format(new Date());
        assertEquals("Org one  Check  User one_User two  " + day, approvalInfo());
    }

    @Test
    void a35_endAndFinishNodesCarryCommentToApproval() {
        Object audit = made("approvalsubmit", "pmas_pro_app_audit");

        // The end node is given the comment "Agreed" on node Check, then the finish plug-in runs
        // on node End with no comment.
        Host.workflow("pmas_pro_app_audit", audit, "ProAuditAndApprovalEndWorkFlowNodePlugin", "Check", "Agreed");
        Host.workflow("pmas_pro_app_audit", audit, "ProAuditAndApprovalFinishWorkFlowPlugin", "End", null);

        assertEquals("Agreed", Host.load("pmas_pro_app_audit", audit).getString("wfappcomment"));
        // After both plug-ins, the approval info is just the org name and the carried comment.
        assertEquals("Org one  Agreed", approvalInfo());
    }

    @Test
    void a36_auditCreatesProjectWithBitIndexAndControlStrategy() {
        // A control strategy of "5" for bd_project under O1; the created project must carry the
        // same value.
        Host.seed("bd_bddefctrlstrtgy", "basedataid", "bd_project", "createorg", org, "ctrlstrategy", "5");
        FormDriver f = Host.open("pmas_pro_approval", approval.getPkValue(), null);

        // Audit is invoked through the opened form (no custom params), not through Host.operate.
        OperationResult r = f.invoke("audit");

        assertTrue(r.isSuccess(), String.valueOf(r.getValidateResult().getAllErrorInfo()) + r.getMessage());
        List<DynamicObject> projects = Host.rows("bd_project");
        assertEquals(1, projects.size());
        DynamicObject project = Host.load("bd_project", projects.get(0).getPkValue());
        assertEquals("Bridge", project.getString("name"));
        assertEquals("P001", project.getString("number"));
        assertEquals("5", project.getString("ctrlstrategy"));
        // The first project created gets bit index 1.
        assertEquals(1L, project.getLong("bitindex"));
        // The project's sourcedata points back at itself, and the approval's pro field is reloaded
        // to show it now references the new project.
        assertEquals(project.getPkValue(), project.getDynamicObject("sourcedata").getPkValue());
        assertEquals(project.getPkValue(), Host.load("pmas_pro_approval", approval.getPkValue()).getDynamicObject("pro").getPkValue());
    }
}

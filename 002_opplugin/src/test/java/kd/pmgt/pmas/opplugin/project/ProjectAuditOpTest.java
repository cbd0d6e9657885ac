/*
 * Tests the operations of the upper-level approval bill: submit and unsubmit, audit and unaudit,
 * report to a further level, fail, and reject. It also checks how each one writes back to the
 * approval, the project status records, the team and the budget ledger. Each test seeds a lower
 * org where the user logs in and an upper org, plus a proposal stage and the project statuses 1010
 * and 1020. It also seeds an audited approval with budget control off that reports to the upper
 * org. reported() runs the approval's report operation to create the first audit bill. app() and
 * audit() reload the approval or an audit bill by key, so assertions read saved state.
 */
package kd.pmgt.pmas.opplugin.project;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

// Jobs C3–C6: the op plug-ins of the upper-level approval bill pmas_proj_audit, on a bill made by the approval's report op.
class ProjectAuditOpTest {
    private DynamicObject org;
    private DynamicObject upper;
    private DynamicObject user;
    private DynamicObject pro;
    private DynamicObject approval;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        upper = Host.seed("bos_org", "number", "O2", "name", "Upper org");
        user = Host.seed("bos_user", "number", "U1", "name", "User one");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        // The fixed ids 2010, 1010 and 1020 are the keys the assertions compare against, so they
        // must not be generated.
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        Host.seed("bd_projectstatus", "id", 1010L, "number", "APPROVAL_IN", "name", "In approval");
        Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC", "name", "Approved");
        DynamicObject kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        pro = Host.seed("bd_project", "number", "P1", "name", "Project one");
        // With budget control set to NOTCONTROL, no budget records are involved. The fail test
        // switches it to CONTROLANDOCCUPY before reporting.
        approval = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "Approval one", "kind", kind, "org", org,
            "reportorg", upper, "pro", pro, "billstatus", "C", "budgetcontrolmode", "NOTCONTROL");
    }

    // The approval's report op makes the first-level audit bill (submitted: the form has a workflow).
    private DynamicObject reported() {
        assertTrue(Host.operate("report", "pmas_pro_approval", approval.getPkValue()).isSuccess());
        // Takes the first audit row, which is the only one until a bill reports further.
        return Host.rows("pmas_proj_audit").get(0);
    }

    private DynamicObject app() {
        return Host.load("pmas_pro_approval", approval.getPkValue());
    }

    private DynamicObject audit(Object pk) {
        return Host.load("pmas_proj_audit", pk);
    }

    @Test
    void c3_submitWritesProStatusAndUnsubmitRemovesIt() {
        DynamicObject bill = reported();
        // The reported bill is already submitted (B), and that submit wrote one project status
        // record at status 1010 for the approval's project.
        assertEquals("B", audit(bill.getPkValue()).getString("billstatus"));
        List<DynamicObject> status = Host.rows("pmas_prostatus");
        assertEquals(1, status.size());
        DynamicObject record = Host.load("pmas_prostatus", status.get(0).getPkValue());
        assertEquals(1010L, record.getDynamicObject("projectstatus").getPkValue());
        assertEquals(pro.getPkValue(), record.getDynamicObject("project").getPkValue());

        // Unsubmit deletes that status record and returns the bill to A.
        assertTrue(Host.operate("unsubmit", "pmas_proj_audit", bill.getPkValue()).isSuccess());
        assertTrue(Host.rows("pmas_prostatus").isEmpty());
        assertEquals("A", audit(bill.getPkValue()).getString("billstatus"));
    }

    @Test
    void c4_finalAuditPassesApproval() {
        DynamicObject bill = reported();
        // A final audit moves the bill to C and sets the approval's report status to PASS. The
        // approval's own prostatus stays 1010, while the status record moves to 1020. A system
        // team is also created for the project.
        OperationResult r = Host.operate("audit", "pmas_proj_audit", bill.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("C", audit(bill.getPkValue()).getString("billstatus"));
        assertEquals("PASS", app().getString("repaudstatus"));
        assertEquals(1010L, app().getDynamicObject("prostatus").getPkValue());
        DynamicObject record = Host.load("pmas_prostatus", Host.rows("pmas_prostatus").get(0).getPkValue());
        assertEquals(1020L, record.getDynamicObject("projectstatus").getPkValue());
        DynamicObject team = Host.load("pmas_team", Host.rows("pmas_team").get(0).getPkValue());
        assertEquals(pro.getPkValue(), team.getDynamicObject("project").getPkValue());
        assertTrue(team.getBoolean("issys"));

        // with the form's process switched off, the audit is undone
        Host.disableProcess("pmas_proj_audit");
        // Unaudit reverses what the audit wrote: the bill goes back to A, the approval back to
        // IS_REPORT, and the status record is removed.
        r = Host.operate("unaudit", "pmas_proj_audit", bill.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("A", audit(bill.getPkValue()).getString("billstatus"));
        assertEquals("IS_REPORT", app().getString("repaudstatus"));
        assertTrue(Host.rows("pmas_prostatus").isEmpty());
    }

    @Test
    void c6_reportMakesSubmittedNextLevelAndItsAuditPassesBoth() {
        DynamicObject top = Host.seed("bos_org", "number", "O3", "name", "Top org");
        DynamicObject first = audit(reported().getPkValue());
        // Setting canreport and a reporting org makes this level one that reports further. Its
        // audit therefore leaves the approval at IS_REPORT and creates no team.
        first.set("canreport", true);
        first.set("reportingorg", top);
        Host.save(first);
        assertTrue(Host.operate("audit", "pmas_proj_audit", first.getPkValue()).isSuccess());
        assertEquals("IS_REPORT", app().getString("repaudstatus"));
        assertTrue(Host.rows("pmas_team").isEmpty());

        // Reporting this level sets its own reportstatus to IS_REPORT and creates a second audit
        // bill.
        assertTrue(Host.operate("report", "pmas_proj_audit", first.getPkValue()).isSuccess());
        assertEquals("IS_REPORT", audit(first.getPkValue()).getString("reportstatus"));
        DynamicObject second = null;
        // The second bill is found as whichever audit row does not have the first bill's key.
        for (DynamicObject row : Host.rows("pmas_proj_audit")) {
            if (!row.getPkValue().equals(first.getPkValue())) {
                second = audit(row.getPkValue());
            }
        }
        assertNotNull(second);
        // The new level belongs to the top org and keeps the upper org as proorg. It links back to
        // the first bill through lastproauditid and to the approval through project, both stored
        // as string keys, and it starts submitted.
        assertEquals(top.getPkValue(), second.getDynamicObject("org").getPkValue());
        assertEquals(upper.getPkValue(), second.getDynamicObject("proorg").getPkValue());
        assertEquals(String.valueOf(first.getPkValue()), second.getString("lastproauditid"));
        assertEquals(String.valueOf(approval.getPkValue()), second.getString("project"));
        assertEquals("B", second.getString("billstatus"));

        // Auditing the top level passes both the first bill's reportstatus and the approval's
        // report status.
        assertTrue(Host.operate("audit", "pmas_proj_audit", second.getPkValue()).isSuccess());
        assertEquals("PASS", audit(first.getPkValue()).getString("reportstatus"));
        assertEquals("PASS", app().getString("repaudstatus"));
    }

    @Test
    void c4_unauditRefusedForReportedWorkflowBillInApproval() {
        DynamicObject bill = audit(reported().getPkValue());
        // Only canreport is set here. After audit and report, the unaudit fails with three
        // separate messages, checked by membership rather than order, and the bill stays C.
        bill.set("canreport", true);
        Host.save(bill);
        assertTrue(Host.operate("audit", "pmas_proj_audit", bill.getPkValue()).isSuccess());
        assertTrue(Host.operate("report", "pmas_proj_audit", bill.getPkValue()).isSuccess());

        OperationResult r = Host.operate("unaudit", "pmas_proj_audit", bill.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.getMessages().contains("已有关联的上级审批单，不允许反审核。"), r.toString());
        assertTrue(r.getMessages().contains("工作流审批通过的单据，不可反审核。"), r.toString());
        assertTrue(r.getMessages().contains("审批结论为“审批中”的单据，不可反审核。"), r.toString());
        assertEquals("C", audit(bill.getPkValue()).getString("billstatus"));
    }

    @Test
    void c5_failReturnsOccupationAndAuditsBill() {
        DynamicObject a = app();
        // Switches the approval to CONTROLANDOCCUPY. It then adds a submitted budget record tied
        // to the approval by relatebillid, with an unreturned occupation of 100 under it, before
        // the report runs.
        a.set("budgetcontrolmode", "CONTROLANDOCCUPY");
        Host.save(a);
        DynamicObject record = Host.seed("pmco_budgetrecord", "billno", "R1", "billstatus", "B",
            "relatebillid", String.valueOf(approval.getPkValue()));
        DynamicObject held = Host.seed("pmbs_budgetoccupy", "type", "occupy", "recordid", record.getPkValue(),
            "amount", new BigDecimal("100"), "returned", false);
        DynamicObject bill = reported();

        // Fail sets the approval to FAIL and audits the bill to C, with the logged-in user as
        // auditor and an audit date. It also returns the occupation with returnoperation
        // unsubmitoccupy and puts the budget record back to A.
        assertTrue(Host.operate("fail", "pmas_proj_audit", bill.getPkValue()).isSuccess());
        assertEquals("FAIL", app().getString("repaudstatus"));
        DynamicObject failed = audit(bill.getPkValue());
        assertEquals("C", failed.getString("billstatus"));
        assertEquals(user.getPkValue(), failed.getDynamicObject("auditor").getPkValue());
        assertNotNull(failed.getDate("auditdate"));
        DynamicObject ledger = Host.load("pmbs_budgetoccupy", held.getPkValue());
        assertTrue(ledger.getBoolean("returned"));
        assertEquals("unsubmitoccupy", ledger.getString("returnoperation"));
        assertEquals("A", Host.load("pmco_budgetrecord", record.getPkValue()).getString("billstatus"));
    }

    @Test
    void c5_rejectMarksApprovalRejected() {
        DynamicObject bill = reported();
        // Reject marks the approval REJECT and, like fail, leaves the audit bill at C.
        assertTrue(Host.operate("reject", "pmas_proj_audit", bill.getPkValue()).isSuccess());
        assertEquals("REJECT", app().getString("repaudstatus"));
        assertEquals("C", audit(bill.getPkValue()).getString("billstatus"));
    }
}

/*
 * Drives `ProAppAuditOp` on ratification bills through audit, unaudit, report, fail and nopass,
 * and checks what each writes to the approval, the project and the budget ledgers. `seed` logs a
 * user in under `org`. It seeds a project stage and two project statuses with fixed ids, plus an
 * audited approval whose org reports to `upper`. `submitted()` seeds a first-level bill for
 * `upper` and submits it, so every test starts from a submitted bill. `app()` and `bill()` reload
 * from Host so each assertion sees the saved state.
 */
package kd.pmgt.pmas.opplugin.project;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

// Job D3: ProAppAuditOp on the ratification bill pmas_pro_app_audit (audit, unaudit, report, fail, nopass).
class ProAppAuditOpTest {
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
        // Fixed ids let the assertions compare status keys with the literals 1010 and 1020.
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        Host.seed("bd_projectstatus", "id", 1010L, "number", "APPROVAL_IN", "name", "In approval");
        Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC", "name", "Approved");
        DynamicObject kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        pro = Host.seed("bd_project", "number", "P1", "name", "Project one");
        approval = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "Approval one", "kind", kind, "org", org,
            "reportorg", upper, "pro", pro, "billstatus", "C", "needapproval", true, "budgetcontrolmode", "NOTCONTROL");
    }

    // The first-level ratification bill as the approval's approvalsubmit makes it, submitted (the form has a workflow).
    private DynamicObject submitted(Object... keyValues) {
        // The five head pairs fill the first ten slots and the caller's pairs follow.
        Object[] kv = new Object[keyValues.length + 10];
        // The bill belongs to `upper`, is reported from `org`, links to the approval and starts at
        // A before submit.
        Object[] head = {"billno", "H1", "org", upper, "lastreportorg", org, "proapp", approval, "billstatus", "A"};
        System.arraycopy(head, 0, kv, 0, 10);
        System.arraycopy(keyValues, 0, kv, 10, keyValues.length);
        DynamicObject bill = Host.seed("pmas_pro_app_audit", kv);
        assertTrue(Host.operate("submit", "pmas_pro_app_audit", bill.getPkValue()).isSuccess());
        return bill;
    }

    private DynamicObject app() {
        return Host.load("pmas_pro_approval", approval.getPkValue());
    }

    private DynamicObject bill(Object pk) {
        return Host.load("pmas_pro_app_audit", pk);
    }

    @Test
    void d3_finalAuditRatifiesApproval() {
        DynamicObject b = submitted();
        OperationResult r = Host.operate("audit", "pmas_pro_app_audit", b.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("C", bill(b.getPkValue()).getString("billstatus"));
        // After the final audit the approval is PASS, while the approval and the project hold
        // status 1010. The status record holds 1020, and one team row exists.
        assertEquals("PASS", app().getString("approvalstatus"));
        assertEquals(1010L, app().getDynamicObject("prostatus").getPkValue());
        assertEquals(1010L, Host.load("bd_project", pro.getPkValue()).getDynamicObject("prostatus").getPkValue());
        DynamicObject record = Host.load("pmas_prostatus", Host.rows("pmas_prostatus").get(0).getPkValue());
        assertEquals(1020L, record.getDynamicObject("projectstatus").getPkValue());
        assertEquals(1, Host.rows("pmas_team").size());

        // with the form's process switched off, the audit is undone
        Host.disableProcess("pmas_pro_app_audit");
        r = Host.operate("unaudit", "pmas_pro_app_audit", b.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("A", bill(b.getPkValue()).getString("billstatus"));
        // The unaudit removes the status record written by the audit and returns the bill to A.
        assertTrue(Host.rows("pmas_prostatus").isEmpty());
    }

    @Test
    void d3_reportMakesSubmittedNextLevelAndItsAuditPassesBoth() {
        DynamicObject top = Host.seed("bos_org", "number", "O3", "name", "Top org");
        // With `isreport` set and a higher report org, auditing the first level leaves the
        // approval status empty.
        DynamicObject first = submitted("isreport", true, "reportorg", top);
        assertTrue(Host.operate("audit", "pmas_pro_app_audit", first.getPkValue()).isSuccess());
        assertEquals("", app().getString("approvalstatus"));

        // Report marks the first bill ONGOING and creates one more bill, found as the only other
        // row. That bill belongs to the top org, is reported from `upper`, points back to the
        // first bill and the same approval, and arrives at status B.
        assertTrue(Host.operate("report", "pmas_pro_app_audit", first.getPkValue()).isSuccess());
        assertEquals("ONGOING", bill(first.getPkValue()).getString("reportstatus"));
        DynamicObject second = null;
        for (DynamicObject row : Host.rows("pmas_pro_app_audit")) {
            if (!row.getPkValue().equals(first.getPkValue())) {
                second = bill(row.getPkValue());
            }
        }
        assertNotNull(second);
        assertEquals(top.getPkValue(), second.getDynamicObject("org").getPkValue());
        assertEquals(upper.getPkValue(), second.getDynamicObject("lastreportorg").getPkValue());
        assertEquals(first.getPkValue(), second.get("lastauditid"));
        assertEquals(approval.getPkValue(), second.getDynamicObject("proapp").getPkValue());
        assertTrue(second.getString("billname").startsWith("Approval one的核准审批"));
        assertEquals("B", second.getString("billstatus"));

        // Auditing the second level marks both the first bill's report status and the approval
        // PASS.
        assertTrue(Host.operate("audit", "pmas_pro_app_audit", second.getPkValue()).isSuccess());
        assertEquals("PASS", bill(first.getPkValue()).getString("reportstatus"));
        assertEquals("PASS", app().getString("approvalstatus"));
    }

    @Test
    void d3_failReturnsOccupationAndAuditsBill() {
        DynamicObject a = app();
        // In occupy mode, a budget record at B holds an unreturned 100, tied to the approval by
        // `relatebillid`.
        a.set("budgetcontrolmode", "CONTROLANDOCCUPY");
        Host.save(a);
        DynamicObject record = Host.seed("pmco_budgetrecord", "billno", "R1", "billstatus", "B",
            "relatebillid", String.valueOf(approval.getPkValue()));
        DynamicObject held = Host.seed("pmbs_budgetoccupy", "type", "occupy", "recordid", record.getPkValue(),
            "amount", new BigDecimal("100"), "returned", false);
        DynamicObject b = submitted();

        // Fail sets the approval to FAIL, audits the bill with the logged-in user as auditor,
        // returns the 100 occupation and sets the record back to A.
        assertTrue(Host.operate("fail", "pmas_pro_app_audit", b.getPkValue()).isSuccess());
        assertEquals("FAIL", app().getString("approvalstatus"));
        DynamicObject failed = bill(b.getPkValue());
        assertEquals("C", failed.getString("billstatus"));
        assertEquals(user.getPkValue(), failed.getDynamicObject("auditor").getPkValue());
        assertTrue(Host.load("pmbs_budgetoccupy", held.getPkValue()).getBoolean("returned"));
        assertEquals("A", Host.load("pmco_budgetrecord", record.getPkValue()).getString("billstatus"));
    }

    @Test
    void d3_nopassThenUnauditRefused() {
        DynamicObject b = submitted();
        // Nopass sets NO_PASS. With the process still on, unaudit is refused with both messages at
        // once and the bill stays at C.
        assertTrue(Host.operate("nopass", "pmas_pro_app_audit", b.getPkValue()).isSuccess());
        assertEquals("NO_PASS", app().getString("approvalstatus"));

        OperationResult r = Host.operate("unaudit", "pmas_pro_app_audit", b.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.getMessages().contains("工作流审批通过的单据，不允许反审核。"), r.toString());
        assertTrue(r.getMessages().contains("审批结论为“不通过”的单据，不可反审核。"), r.toString());
        assertEquals("C", bill(b.getPkValue()).getString("billstatus"));
    }
}

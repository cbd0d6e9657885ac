/*
 * Drives the submit, audit and unaudit operations of the approval application form through Host
 * and checks the refusals and warnings that come back. Each test starts from a reset Host with one
 * logged-in user and org, one project kind, and one project proposal whose approved total is 100
 * and annual amount is 10. apply() then seeds the bill with the chosen amounts and status.
 * status() reloads the bill, so the assertions see what the operation saved rather than the seeded
 * object.
 */
package kd.pmgt.pmas.opplugin.project;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

// Job E4: the op plug-in of the approval application pmas_approval_apply (ProApprovalApplyOp).
class ProApprovalApplyOpTest {
    private static final String FORM = "pmas_approval_apply";
    private DynamicObject kind;
    private DynamicObject proposal;

    @BeforeEach
    void seed() {
        // Clears everything the previous test seeded, so row counts and message lists start from
        // an empty store.
        Host.reset();
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        Host.login((Long) Host.seed("bos_user", "number", "U1", "name", "User one").getPkValue(), (Long) org.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        // The proposal's 100 and 10 are the limits that the kind-control tests exceed with a total
        // of 150 and an annual amount of 20.
        proposal = Host.seed("pmim_projectproposal", "billno", "PP1", "proinvestbudappamt", new BigDecimal("100"),
            "yearbugapprovalamt", new BigDecimal("10"));
    }

    /**
     * Every bill gets billno A1, which is why the expected messages name A1.
     */
    private DynamicObject apply(String total, String annual, String status) {
        return Host.seed(FORM, "billno", "A1", "group", kind, "proproposal", proposal, "totalamount", new BigDecimal(total),
            "annualamount", new BigDecimal(annual), "billstatus", status);
    }

    /**
     * Reloads by primary key instead of reading the seeded object, because the operation works on
     * its own loaded copy.
     */
    private String status(DynamicObject bill) {
        return Host.load(FORM, bill.getPkValue()).getString("billstatus");
    }

    @Test
    void e4_submitRefusesAnnualAboveTotal() {
        // An annual amount of 200 against a total of 100 fails even with no kind control setting,
        // and the bill stays in status A.
        DynamicObject bill = apply("100", "200", "A");
        OperationResult r = Host.operate("submit", FORM, bill.getPkValue());
        assertFalse(r.isSuccess());
        assertEquals(Collections.singletonList("单据“A1”的项目立项申请中，年度金额不得超过项目立项申请总金额。"), r.getMessages());
        assertEquals("A", status(bill));
    }

    @Test
    void e4_strictKindControlRefusesAmountsAboveProposal() {
        // Under STRICT_CONTROL both breaches, 150 > 100 and 20 > 10, are joined into one message
        // with a newline, and the submit fails.
        Host.seed("pmbs_prokindctrlsetting", "projectkind", kind, "proposalctrlapplyamt", "STRICT_CONTROL");
        DynamicObject bill = apply("150", "20", "A");
        OperationResult r = Host.operate("submit", FORM, bill.getPkValue());
        assertFalse(r.isSuccess());
        assertEquals(Collections.singletonList("“项目立项申请总金额”超过项目建议书中的“项目投资预算批复总额”，无法提交。\n"
            + "“项目立项申请年度金额”超过项目建议书的“年度投资预算批复总额”，无法提交。"), r.getMessages());
    }

    @Test
    void e4_reminderKindControlWarnsAndSubmits() {
        // Under REMINDER_CONTROL the same two breaches become one warning message, but the submit
        // succeeds and the bill moves to B.
        Host.seed("pmbs_prokindctrlsetting", "projectkind", kind, "proposalctrlapplyamt", "REMINDER_CONTROL");
        DynamicObject bill = apply("150", "20", "A");
        OperationResult r = Host.operate("submit", FORM, bill.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(Collections.singletonList("“项目立项申请总金额”超过项目建议书的“项目投资预算批复总额”，是否继续？\n"
            + "“项目立项申请年度金额”超过项目建议书的“年度投资预算批复总额”，是否继续？"), r.getMessages());
        assertEquals("B", status(bill));
    }

    @Test
    void e4_unauditRefusedWhileReferenced() {
        // The bill starts submitted (B). The first audit and unaudit pass has no referencing
        // bills, so both succeed and the bill returns to A.
        DynamicObject bill = apply("100", "10", "B");
        assertTrue(Host.operate("audit", FORM, bill.getPkValue()).isSuccess());
        assertTrue(Host.operate("unaudit", FORM, bill.getPkValue()).isSuccess());
        assertEquals("A", status(bill));

        assertTrue(Host.operate("submit", FORM, bill.getPkValue()).isSuccess());
        assertTrue(Host.operate("audit", FORM, bill.getPkValue()).isSuccess());
        // Three bills in other forms now point at the audited application. The unaudit fails with
        // one message per referencing form, in this order, and the bill stays C.
        Host.seed("pmas_pro_approval", "billno", "P1", "approvalapply", bill);
        Host.seed("pmfs_projectreport", "billno", "R1", "project", bill);
        Host.seed("pmfs_selfresearch", "billno", "S1", "project", bill);
        OperationResult r = Host.operate("unaudit", FORM, bill.getPkValue());
        assertFalse(r.isSuccess());
        assertEquals(Arrays.asList("单据“A1”已被项目立项单引用，无法反审核。", "单据“A1”已被项目可研申报引用，无法反审核。",
            "单据“A1”已被项目自研请示引用，无法反审核。"), r.getMessages());
        assertEquals("C", status(bill));
    }
}

/*
 * Runs the submit, unsubmit, audit and delete operations of the in, total and out budget forms. It
 * checks their effect on validity flags, project status, project budget perform rows, budget
 * records and the occupation ledger. seed() builds a project, a feasibility stage with id 2020,
 * status 1010, one budget stage and one item. It also builds an audited approval of 1000 under
 * overall strict control. budget() saves a bill of any of the three forms with one tree row
 * holding the full total. outBudget() extends that with one control row and one real row. Bills of
 * all three forms are read back through pmas_budget, and ledger() loads every pmbs_budgetoccupy
 * row.
 */
package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

// Jobs I7–I9: the op plug-ins of the in, total and out budgets (InBudgetOp, TotalBudgetBillOp, OutBudgetOp, OutBudgetSubmitOp).
class BudgetOpsTest {
    /**
     * One date is shared by bills, control rows, real rows and balances, so they all match on
     * period.
     */
    private static final Date YEAR = new GregorianCalendar(2026, 0, 1).getTime();
    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject stage;
    private DynamicObject item;
    private DynamicObject approval;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User one").getLong("id"), org.getLong("id"));
        Host.seed("pmbs_projectstage", "id", 2020L, "number", "FEASIBILITYSTUDYSTAGE_S", "name", "Feasibility");
        Host.seed("bd_projectstatus", "id", 1010L, "number", "APPROVAL_IN", "name", "In approval");
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org);
        stage = Host.seed("pmbs_budgetstage", "number", "PREINSTALL_2", "name", "Preset", "seqno", 1);
        item = Host.seed("pmbs_budgetitem", "number", "BI1", "name", "Works");
        // projcetbugamt 1000 is the approval amount that the total-budget check compares against,
        // as the 1200 versus 1000 message shows.
        approval = Host.seed("pmas_pro_approval", "billno", "A1", "pro", project, "org", org, "billstatus", "C",
            "projcetbugamt", new BigDecimal("1000"), "probudgetctrl", "CTRL_OVERALLBUDGET",
            "projectctrlbudget", "STRICT_CTRL", "overallctrlyear", "UN_CTRL");
    }

    /**
     * Seeds totalamount and totalyearamt both equal to total and proapprovalamt 1000, plus one
     * tree row carrying the full total for the single item. status and valid let a test set up
     * either an earlier valid version or the bill under test.
     */
    private DynamicObject budget(String formId, String billno, String status, boolean valid, String total) {
        DynamicObject b = Host.seed(formId, "billno", billno, "project", project, "org", org, "budgetstage", stage,
            "billstatus", status, "isvalid", valid, "type", "NEW", "version", BigDecimal.ONE, "year", YEAR,
            "totalamount", new BigDecimal(total), "totalyearamt", new BigDecimal(total), "proapprovalamt", new BigDecimal("1000"));
        DynamicObject row = b.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("budgetitem", item);
        row.set("budgetitemname", "Works");
        row.set("budgetamount", new BigDecimal(total));
        return Host.save(b);
    }

    /**
     * Every out budget from this helper is OUT2, unsaved (A) and not valid. With a total of 100,
     * the control row's 100 at ratio 100 and the real row's 100 match it. The unequal-split cases
     * break that match by raising totalyearamt.
     */
    private DynamicObject outBudget(String mode, String total) {
        DynamicObject b = budget("pmas_outbudget", "OUT2", "A", false, total);
        b.set("budgetcontrolmode", mode);
        b.set("splittype", "BUDGETAMTSPLIT");
        DynamicObject ctrl = b.getDynamicObjectCollection("controlinfoentry").addNew();
        ctrl.set("ctrlbudgetitem", item);
        ctrl.set("ctrlbudgetitemname", "Works");
        ctrl.set("undertakeorg", org);
        ctrl.set("undertakeperiod", YEAR);
        ctrl.set("entryproname", "Budget project");
        ctrl.set("currentamt", new BigDecimal("100"));
        ctrl.set("currentratio", new BigDecimal("100"));
        DynamicObject real = b.getDynamicObjectCollection("realbudgetentry").addNew();
        real.set("realbudgetitem", item);
        real.set("realundertakeorg", org);
        real.set("realundertakeperiod", YEAR);
        real.set("realundertakeamt", new BigDecimal("100"));
        return Host.save(b);
    }

    private DynamicObject load(Object pk) {
        return Host.load("pmas_budget", pk);
    }

    private List<DynamicObject> ledger() {
        // Loads every ledger row, since the filter is null, reading only the listed fields.
        return Arrays.asList(BusinessDataServiceHelper.load("pmbs_budgetoccupy",
            "id,type,amount,returned,relatebillid", null));
    }

    @Test
    void i7_inBudgetSubmitMarksFeasibilityStageAndUnsubmitClearsIt() {
        // Submit writes one status record for the project at status 1010 and stage 2020, and
        // unsubmit removes it again.
        DynamicObject in = budget("pmas_inbudget", "IN1", "A", false, "100");
        assertTrue(Host.operate("submit", "pmas_inbudget", in.getPkValue()).isSuccess());
        DynamicObject status = Host.load("pmas_prostatus", Host.rows("pmas_prostatus").get(0).getPkValue());
        assertEquals(1010L, status.getDynamicObject("projectstatus").getPkValue());
        assertEquals(2020L, status.getDynamicObject("projectstage").getPkValue());
        assertTrue(Host.operate("unsubmit", "pmas_inbudget", in.getPkValue()).isSuccess());
        assertTrue(Host.rows("pmas_prostatus").isEmpty());
    }

    @Test
    void i7_inBudgetAuditMakesValidVersionAndProjectBudget() {
        // Auditing the submitted IN2 clears isvalid on the earlier valid IN1 and sets it on IN2.
        // It then writes a project budget perform row with source IN for 100 on the item.
        DynamicObject old = budget("pmas_inbudget", "IN1", "C", true, "50");
        DynamicObject in = budget("pmas_inbudget", "IN2", "B", false, "100");
        assertTrue(Host.operate("audit", "pmas_inbudget", in.getPkValue()).isSuccess());
        assertFalse(load(old.getPkValue()).getBoolean("isvalid"));
        assertTrue(load(in.getPkValue()).getBoolean("isvalid"));
        DynamicObject perform = Host.load("pmas_projectbudgetperform", Host.rows("pmas_projectbudgetperform").get(0).getPkValue());
        assertEquals("IN", perform.getString("sourcetype"));
        assertEquals(item.getPkValue(), perform.getDynamicObject("budgetitem").getPkValue());
        assertEquals(0, new BigDecimal("100").compareTo(perform.getBigDecimal("budgetamount")));
    }

    @Test
    void i7_inBudgetNeedsProject() {
        // Seeded without a project or any rows, so the submit is refused with the missing-project
        // message.
        DynamicObject in = Host.seed("pmas_inbudget", "billno", "IN1", "billstatus", "A");
        OperationResult r = Host.operate("submit", "pmas_inbudget", in.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.getMessages().contains("请选择项目。"), r.toString());
    }

    @Test
    void i8_totalSubmitRefusedAboveApprovalOrWithPendingTotal() {
        // 1200 exceeds the approval's 1000, so the submit is refused with both amounts printed to
        // four decimals.
        DynamicObject total = budget("pmas_totalbudget", "T1", "A", false, "1200");
        OperationResult r = Host.operate("submit", "pmas_totalbudget", total.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.getMessages().contains("项目预算金额1200.0000超项目立项金额1000.0000，系统不允许提交。"), r.toString());

        // T0 is still submitted (B), so T2 is refused even though 900 is within 1000, and T0 keeps
        // its status.
        DynamicObject pending = budget("pmas_totalbudget", "T0", "B", false, "900");
        DynamicObject next = budget("pmas_totalbudget", "T2", "A", false, "900");
        r = Host.operate("submit", "pmas_totalbudget", next.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.getMessages().contains("请先审核通过已提交状态的总体预算单据“T0”，再提交。"), r.toString());
        assertEquals("B", load(pending.getPkValue()).getString("billstatus"));
    }

    @Test
    void i8_totalAuditMakesValidVersionAndProjectBudget() {
        // Same versioning as the in budget: T1 loses validity, T2 gains it, and the perform row
        // has source TOTAL and amount 800.
        DynamicObject old = budget("pmas_totalbudget", "T1", "C", true, "500");
        DynamicObject total = budget("pmas_totalbudget", "T2", "B", false, "800");
        assertTrue(Host.operate("audit", "pmas_totalbudget", total.getPkValue()).isSuccess());
        assertFalse(load(old.getPkValue()).getBoolean("isvalid"));
        assertTrue(load(total.getPkValue()).getBoolean("isvalid"));
        DynamicObject perform = Host.load("pmas_projectbudgetperform", Host.rows("pmas_projectbudgetperform").get(0).getPkValue());
        assertEquals("TOTAL", perform.getString("sourcetype"));
        assertEquals(0, new BigDecimal("800").compareTo(perform.getBigDecimal("budgetamount")));
    }

    @Test
    void i8_batchSubmitChecksEveryTotal() {
        DynamicObject first = budget("pmas_totalbudget", "T1", "A", false, "1200");
        DynamicObject second = budget("pmas_totalbudget", "T2", "A", false, "1200");
        // Both bills exceed 1000. The batch fails and the second bill also stays A, so the check
        // runs on every bill in the batch.
        assertFalse(Host.operate("submit", "pmas_totalbudget", first.getPkValue(), second.getPkValue()).isSuccess());
        assertEquals("A", load(second.getPkValue()).getString("billstatus"));
    }

    @Test
    void i8_batchAuditLeavesOneValidTotal() {
        DynamicObject first = budget("pmas_totalbudget", "T1", "B", false, "500");
        DynamicObject second = budget("pmas_totalbudget", "T2", "B", false, "800");
        // Auditing two submitted totals in one batch leaves only the second, T2, valid.
        assertTrue(Host.operate("audit", "pmas_totalbudget", first.getPkValue(), second.getPkValue()).isSuccess());
        assertFalse(load(first.getPkValue()).getBoolean("isvalid"));
        assertTrue(load(second.getPkValue()).getBoolean("isvalid"));
    }

    @Test
    void i9_adjustModeSubmitOccupiesUnsubmitReturnsAuditAdjusts() {
        // A balance of 1000 for the same org, item and period covers the 100 the out budget needs.
        Host.seed("pmbs_budgetbalance", "org", org, "budgetitem", item, "period", YEAR, "amount", new BigDecimal("1000"));
        DynamicObject out = outBudget("CONTROLANDADJUST", "100");
        // Submit in adjust mode creates one submitted budget record keyed to the out budget and
        // one occupy ledger row of 100.
        OperationResult r = Host.operate("submit", "pmas_outbudget", out.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject record = Host.load("pmco_budgetrecord", Host.rows("pmco_budgetrecord").get(0).getPkValue());
        assertEquals("B", record.getString("billstatus"));
        assertEquals(String.valueOf(out.getPkValue()), record.getString("relatebillid"));
        assertEquals(1, ledger().size());
        assertEquals("occupy", ledger().get(0).getString("type"));
        assertEquals(0, new BigDecimal("100").compareTo(ledger().get(0).getBigDecimal("amount")));

        // Unsubmit returns the occupation and puts the record back to A, but the record itself is
        // kept and reused by the next submit.
        assertTrue(Host.operate("unsubmit", "pmas_outbudget", out.getPkValue()).isSuccess());
        assertTrue(ledger().get(0).getBoolean("returned"));
        assertEquals("A", Host.load("pmco_budgetrecord", record.getPkValue()).getString("billstatus"));

        assertTrue(Host.operate("submit", "pmas_outbudget", out.getPkValue()).isSuccess());
        // After resubmitting, audit moves the record to C and valid and makes the out budget
        // valid. It also returns every non-adjust ledger row and writes one adjust row of 100.
        r = Host.operate("audit", "pmas_outbudget", out.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        record = Host.load("pmco_budgetrecord", record.getPkValue());
        assertEquals("C", record.getString("billstatus"));
        assertTrue(record.getBoolean("isvalid"));
        assertTrue(load(out.getPkValue()).getBoolean("isvalid"));
        DynamicObject adjust = null;
        for (DynamicObject row : ledger()) {
            if ("adjust".equals(row.getString("type"))) {
                adjust = row;
            } else {
                assertTrue(row.getBoolean("returned"));
            }
        }
        assertNotNull(adjust);
        assertEquals(0, new BigDecimal("100").compareTo(adjust.getBigDecimal("amount")));
    }

    @Test
    void i9_submitRefusedOnShortBalanceMissingRowsOrUnequalSplit() {
        // A balance of 50 against 100 makes the submit fail with a short-balance message and
        // creates no budget record.
        Host.seed("pmbs_budgetbalance", "org", org, "budgetitem", item, "period", YEAR, "amount", new BigDecimal("50"));
        DynamicObject out = outBudget("CONTROLANDADJUST", "100");
        OperationResult r = Host.operate("submit", "pmas_outbudget", out.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.toString().contains("预算余额不足"), r.toString());
        assertTrue(Host.rows("pmco_budgetrecord").isEmpty());

        DynamicObject occupy = outBudget("CONTROLANDOCCUPY", "100");
        // In occupy mode, a bill with no real budget rows is refused with the message asking for
        // the detail rows first.
        occupy.getDynamicObjectCollection("realbudgetentry").clear();
        Host.save(occupy);
        r = Host.operate("submit", "pmas_outbudget", occupy.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.toString().contains("该项目企业预算控制方式为“受控，立项时占用”，请先填写明细支出预算项金额，再提交。"), r.toString());

        DynamicObject unequal = outBudget("CONTROLANDOCCUPY", "100");
        // totalyearamt 200 against a split of 100 is refused as unequal, and the bill stays A.
        unequal.set("totalyearamt", new BigDecimal("200"));
        Host.save(unequal);
        r = Host.operate("submit", "pmas_outbudget", unequal.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.getMessages().contains("预算分摊金额与立项年度金额不相等，请修正。"), r.toString());
        assertEquals("A", load(unequal.getPkValue()).getString("billstatus"));
    }

    @Test
    void i9_occupyModeAuditWithoutEarlierBudgetRecord() {
        // No balance and no earlier record for the approval are seeded, yet in occupy mode both
        // submit and audit succeed and the new record ends at C.
        DynamicObject out = outBudget("CONTROLANDOCCUPY", "100");
        assertTrue(Host.operate("submit", "pmas_outbudget", out.getPkValue()).isSuccess());
        OperationResult r = Host.operate("audit", "pmas_outbudget", out.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        assertEquals("C", Host.load("pmco_budgetrecord", Host.rows("pmco_budgetrecord").get(0).getPkValue()).getString("billstatus"));
    }

    @Test
    void i9_batchSubmitChecksEveryOutBudget() {
        DynamicObject free = outBudget("NOTCONTROL", "100");
        DynamicObject first = outBudget("CONTROLANDOCCUPY", "100");
        DynamicObject second = outBudget("CONTROLANDOCCUPY", "100");
        for (DynamicObject b : Arrays.asList(first, second)) {
            b.set("totalyearamt", new BigDecimal("200"));
            Host.save(b);
        }
        // In one batch, the NOTCONTROL bill reaches B while both bills with 200 against a 100
        // split stay A. The batch result itself is not asserted.
        Host.operate("submit", "pmas_outbudget", free.getPkValue(), first.getPkValue(), second.getPkValue());
        assertEquals("B", load(free.getPkValue()).getString("billstatus"));
        assertEquals("A", load(first.getPkValue()).getString("billstatus"));
        assertEquals("A", load(second.getPkValue()).getString("billstatus"));
    }

    @Test
    void i9_deleteRemovesBudgetRecord() {
        DynamicObject out = outBudget("CONTROLANDADJUST", "100");
        assertTrue(Host.operate("submit", "pmas_outbudget", out.getPkValue()).isSuccess());
        // After submit and unsubmit one record remains, and delete removes both that record and
        // the budget.
        assertTrue(Host.operate("unsubmit", "pmas_outbudget", out.getPkValue()).isSuccess());
        assertEquals(1, Host.rows("pmco_budgetrecord").size());
        assertTrue(Host.operate("delete", "pmas_outbudget", out.getPkValue()).isSuccess());
        assertTrue(Host.rows("pmco_budgetrecord").isEmpty());
        assertTrue(Host.rows("pmas_budget").isEmpty());
    }

    @Test
    void i9_occupyModeMovesOccupationFromApprovalToNewVersion() {
        // Seeds an audited, valid record from the approval with an unreturned occupation of 100,
        // plus an earlier valid out budget OUT1. With these, the submit moves the occupation: the
        // approval's row is returned, and the one unreturned row points at the new out budget.
        DynamicObject approvalRecord = Host.seed("pmco_budgetrecord", "billno", "A1", "billstatus", "C", "isvalid", true, "year", YEAR,
            "relatebillid", String.valueOf(approval.getPkValue()), "billsource", "pmas_pro_approval");
        DynamicObject held = Host.seed("pmbs_budgetoccupy", "type", "occupy", "recordid", approvalRecord.getPkValue(),
            "amount", new BigDecimal("100"), "returned", false);
        budget("pmas_outbudget", "OUT1", "C", true, "100");
        DynamicObject out = outBudget("CONTROLANDOCCUPY", "100");
        assertTrue(Host.operate("submit", "pmas_outbudget", out.getPkValue()).isSuccess());
        assertTrue(Host.load("pmbs_budgetoccupy", held.getPkValue()).getBoolean("returned"));
        DynamicObject occupied = null;
        for (DynamicObject row : ledger()) {
            if (!row.getBoolean("returned")) {
                occupied = row;
            }
        }
        assertEquals(String.valueOf(out.getPkValue()), occupied.getString("relatebillid"));

        // Audit then invalidates the approval's record, while every other budget record ends at C.
        assertTrue(Host.operate("audit", "pmas_outbudget", out.getPkValue()).isSuccess());
        assertFalse(Host.load("pmco_budgetrecord", approvalRecord.getPkValue()).getBoolean("isvalid"));
        for (DynamicObject record : Host.rows("pmco_budgetrecord")) {
            if (!record.getPkValue().equals(approvalRecord.getPkValue())) {
                assertEquals("C", Host.load("pmco_budgetrecord", record.getPkValue()).getString("billstatus"));
            }
        }
    }
}

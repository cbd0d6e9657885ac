/*
 * Drives the op plug-in of the approval amount change through `Host.operate` and checks the data
 * it leaves behind. `seed` builds an audited approval (total 1000, year 400) and its valid budget
 * record, with one real row of 400 and an unreturned occupation of 400. `bill()` builds a change
 * raising the year amount to 500 and the total to 1200, with one control row and one real row.
 * `record()` finds the budget record tied to a bill, `held()` lists a record's unreturned
 * occupations and `amount()` compares decimals by value. Together they show how occupation moves
 * between the last record and the change's own record, which validator messages appear, and what
 * audit writes.
 */
package kd.pmgt.pmas.opplugin.project;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

// Job G4: op plug-in ApprovalAmtModifyOp of the approval amount change pmas_approval_amtmodify (submit, unsubmit, audit, delete).
class ApprovalAmtModifyOpTest {
    private DynamicObject org;
    private DynamicObject item;
    private DynamicObject project;
    private DynamicObject approval;
    /**
     * The approval's current budget record. Tests check whether its occupation is returned or
     * still held after each operation.
     */
    private DynamicObject lastRecord;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        item = Host.seed("pmbs_budgetitem", "number", "I1", "name", "Item one");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "org", org);
        approval = Host.seed("pmas_pro_approval", "billno", "P1", "billname", "Approval one", "org", org, "pro", project,
            "billstatus", "C", "projcetbugamt", new BigDecimal("1000"), "proyearbudgetamt", new BigDecimal("400"));
        // the approval's valid budget record and the 400 it occupies
        lastRecord = Host.seed("pmco_budgetrecord", "billno", "P1", "project", project, "isvalid", true, "billstatus", "C",
            "billsource", "pmas_pro_approval", "relatebillid", String.valueOf(approval.getPkValue()));
        // Same item and org as the rows `bill()` creates, so both records share one budget
        // dimension.
        DynamicObject real = lastRecord.getDynamicObjectCollection("realbudgetentry").addNew();
        real.set("realbudgetitem", item);
        real.set("realundertakeorg", org);
        real.set("realundertakeamt", new BigDecimal("400"));
        Host.save(lastRecord);
        occupation(lastRecord, "400");
    }

    /**
     * Seeded with `returned` false so `held(record)` counts it.
     */
    private void occupation(DynamicObject record, String amount) {
        Host.seed("pmbs_budgetoccupy", "type", "occupy", "recordid", record.getPkValue(), "org", org, "budgetitem", item,
            "amount", new BigDecimal(amount), "returned", false);
    }

    /** A change of the year amount from 400 to 500, total from 1000 to 1200, in the given budget control mode. */
    private DynamicObject bill(String mode, Object... keyValues) {
        // The defaults keep `prooutbudgetsumamt` at 900. This is the floor that the validator test
        // breaks with an after-total of 800.
        DynamicObject bill = Host.seed("pmas_approval_amtmodify", "billno", "M1", "project", project, "org", org,
            "budgetcontrolmode", mode, "splittype", "BUDGETAMTSPLIT", "modifybillno", "P1", "modifyname", "Approval one",
            "projectbugamt", new BigDecimal("1000"), "afterproamt", new BigDecimal("1200"),
            "proyearbudgetamt", new BigDecimal("400"), "afterproyearamt", new BigDecimal("500"),
            "prooutbudgetsumamt", new BigDecimal("900"), "outamount", new BigDecimal("300"));
        // Key/value pairs are applied after the defaults, so they override them. A trailing key
        // without a value is skipped because the loop needs i + 1 < length.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            bill.set((String) keyValues[i], keyValues[i + 1]);
        }
        // One control row of 400 to 500 and one real row with before 400, after 500 and difference
        // 100. The after amounts sum to `afterproyearamt` 500, so the sum rule passes by default.
        DynamicObject control = bill.getDynamicObjectCollection("controlinfoentry").addNew();
        control.set("ctrloutitem", item);
        control.set("undertakeorg", org);
        control.set("entryproname", "EP");
        control.set("undertakeamt", new BigDecimal("400"));
        control.set("afterundertakeamt", new BigDecimal("500"));
        DynamicObject real = bill.getDynamicObjectCollection("realbudgetentry").addNew();
        real.set("realbudgetitem", item);
        real.set("realundertakeorg", org);
        real.set("realundertakeamt", new BigDecimal("500"));
        real.set("realbeforeamt", new BigDecimal("400"));
        real.set("realdifferenceamt", new BigDecimal("100"));
        return Host.save(bill);
    }

    private DynamicObject record(Object billPk) {
        // Scans every budget record and matches `relatebillid`, which is stored as a string,
        // against the bill key through `String.valueOf`. It returns the first match, or null when
        // the operation created no record.
        for (DynamicObject row : Host.rows("pmco_budgetrecord")) {
            DynamicObject record = Host.load("pmco_budgetrecord", row.getPkValue());
            if (String.valueOf(billPk).equals(record.getString("relatebillid"))) {
                return record;
            }
        }
        return null;
    }

    /** Active (not returned) occupation rows of a record. */
    private static List<DynamicObject> held(DynamicObject record) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : Host.rows("pmbs_budgetoccupy")) {
            DynamicObject ledger = Host.load("pmbs_budgetoccupy", row.getPkValue());
            // Matches on `recordid` read as a long against the record key, and skips rows already
            // marked returned.
            if (record.getPkValue().equals(ledger.getLong("recordid")) && !ledger.getBoolean("returned")) {
                found.add(ledger);
            }
        }
        return found;
    }

    private static void amount(String expected, Object actual) {
        // Uses `compareTo` so scale is ignored; "100" equals 100.00. The failure message shows
        // both values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void g4_submitOccupiesChangeRecordInsteadOfLastOneAndUnsubmitGivesItBack() {
        // In occupy mode, submit creates the change's own record: the change form as source,
        // status B, not yet valid, total 300. It returns the last record's 400 and holds the full
        // after amount of 500 on the new record. Unsubmit reverses this: the new record's hold is
        // returned, the last record holds 400 again and the record drops to status A.
        DynamicObject bill = bill("CONTROLANDOCCUPY");
        OperationResult r = Host.operate("submit", "pmas_approval_amtmodify", bill.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        DynamicObject record = record(bill.getPkValue());
        assertEquals("pmas_approval_amtmodify", record.getString("billsource"));
        assertEquals("B", record.getString("billstatus"));
        assertFalse(record.getBoolean("isvalid"));
        amount("300", record.get("totalamount"));
        amount("100", record.getDynamicObjectCollection("realbudgetentry").get(0).get("realdifferenceamt"));
        assertTrue(held(lastRecord).isEmpty());
        amount("500", held(record).get(0).get("amount"));

        r = Host.operate("unsubmit", "pmas_approval_amtmodify", bill.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        assertTrue(held(record).isEmpty());
        amount("400", held(lastRecord).get(0).get("amount"));
        assertEquals("A", record(bill.getPkValue()).getString("billstatus"));
    }

    @Test
    void g4_adjustModeSubmitRefusedWhenBudgetShort() {
        // With a balance row of 450 for this item and org, the adjust-mode submit fails with the
        // shortfall message. No budget record is left and the bill stays at A.
        Host.seed("pmbs_budgetbalance", "org", org, "budgetitem", item, "amount", new BigDecimal("450"));
        DynamicObject bill = bill("CONTROLANDADJUST");
        OperationResult r = Host.operate("submit", "pmas_approval_amtmodify", bill.getPkValue());
        assertFalse(r.isSuccess());
        assertTrue(r.toString().contains("预算余额不足"), r.toString());
        assertNull(record(bill.getPkValue()));
        assertEquals("A", Host.load("pmas_approval_amtmodify", bill.getPkValue()).getString("billstatus"));
    }

    @Test
    void g4_submitValidatorRefusesBadAmountsAndDuplicateChange() {
        // The after-total of 800 is below 900, the after-year amount of 200 is below its floor,
        // the control rows still sum to 500 rather than 200, and the project name is blanked. All
        // four messages must come back together.
        DynamicObject bill = bill("CONTROLANDADJUST", "afterproamt", new BigDecimal("800"),
            "afterproyearamt", new BigDecimal("200"));
        bill.getDynamicObjectCollection("controlinfoentry").get(0).set("entryproname", "");
        Host.save(bill);
        List<String> messages = Host.operate("submit", "pmas_approval_amtmodify", bill.getPkValue()).getMessages();
        assertTrue(messages.contains("“变更后项目立项金额”不允许小于“项目支出预算总金额”。"), messages.toString());
        assertTrue(messages.contains("“变更后项目立项年度金额”不允许小于“项目年度支出预算总金额”。"));
        assertTrue(messages.contains("“变更后承担金额之和”必须等于“变更后项目立项年度金额”。"));
        assertTrue(messages.contains("请选择预算项目名称。"));

        // Another change in status B on the same project makes an otherwise valid bill fail with
        // only the duplicate message.
        Host.seed("pmas_approval_amtmodify", "billno", "M0", "project", project, "billstatus", "B");
        DynamicObject good = bill("NOTCONTROL", "billno", "M2");
        messages = Host.operate("submit", "pmas_approval_amtmodify", good.getPkValue()).getMessages();
        assertEquals("[存在相同的项目金额变更单，不允许同时重复变更。]", messages.toString());
    }

    @Test
    void g4_duplicateChangeStillValidatesTheOtherBillsOfTheBatch() {
        // Batch of two. The first is refused as a duplicate, and the second (another project,
        // after-total 100 below 900) must still get its own amount message and stay at A.
        Host.seed("pmas_approval_amtmodify", "billno", "M0", "project", project, "billstatus", "B");
        DynamicObject first = bill("NOTCONTROL");
        DynamicObject other = Host.seed("bd_project", "number", "P2", "name", "Project two", "org", org);
        DynamicObject second = bill("NOTCONTROL", "billno", "M2", "project", other, "afterproamt", new BigDecimal("100"));
        List<String> messages = Host.operate("submit", "pmas_approval_amtmodify", first.getPkValue(), second.getPkValue()).getMessages();
        assertTrue(messages.contains("“变更后项目立项金额”不允许小于“项目支出预算总金额”。"), messages.toString());
        assertEquals("A", Host.load("pmas_approval_amtmodify", second.getPkValue()).getString("billstatus"));
    }

    @Test
    void g4_submitRefusesTwoSplitRowsOfTheSameDimensions() {
        DynamicObject bill = bill("CONTROLANDADJUST");
        // Both control rows get the same item, name, org, period and project name, at 250 each so
        // the sum still matches 500. Exactly one duplicate-dimension message is expected, naming
        // the item and the org.
        for (DynamicObject row : new DynamicObject[] {bill.getDynamicObjectCollection("controlinfoentry").get(0),
                bill.getDynamicObjectCollection("controlinfoentry").addNew()}) {
            row.set("ctrloutitem", item);
            row.set("ctrloutitemname", "Item one");
            row.set("undertakeorg", org);
            row.set("undertakeperiod", java.sql.Date.valueOf("2026-03-01"));
            row.set("entryproname", "EP");
            row.set("afterundertakeamt", new BigDecimal("250"));
        }
        Host.save(bill);
        List<String> messages = Host.operate("submit", "pmas_approval_amtmodify", bill.getPkValue()).getMessages();
        assertEquals(1, messages.stream().filter(m -> m.startsWith("预算分摊存在重复的维度组合：Item one预算项，Org one组织")).count(),
            messages.toString());
    }

    @Test
    void g4_auditWithEmptyNewNumberKeepsProjectNumber() {
        // An empty `modifybillno` still lets audit rename the project but leaves its number P1.
        DynamicObject bill = bill("CONTROLANDOCCUPY", "modifybillno", "", "modifyname", "Approval renamed");
        assertTrue(Host.operate("submit", "pmas_approval_amtmodify", bill.getPkValue()).isSuccess());
        assertTrue(Host.operate("audit", "pmas_approval_amtmodify", bill.getPkValue()).isSuccess());
        DynamicObject pro = Host.load("bd_project", project.getPkValue());
        assertEquals("P1", pro.getString("number"));
        assertEquals("Approval renamed", pro.getString("name"));
    }

    @Test
    void g4_auditWritesApprovalProjectFundSourceAndValidRecord() {
        // The existing valid fund source: version 1, total 1000, budget project name BP.
        DynamicObject oldFund = Host.seed("pmas_projfundsource", "project", project, "isvalid", true, "billstatus", "C",
            "version", BigDecimal.ONE, "totalamount", new BigDecimal("1000"), "budgetproname", "BP");
        DynamicObject bill = bill("CONTROLANDOCCUPY", "modifybillno", "P1X", "modifyname", "Approval renamed");
        // The fund row goes from 400 to 500, which must give a `diffamount` of 100 in the new fund
        // source.
        DynamicObject fund = bill.getDynamicObjectCollection("fundsourceentry").addNew();
        fund.set("fundsumamount", new BigDecimal("1200"));
        fund.set("fundamount", new BigDecimal("500"));
        fund.set("fundoldamount", new BigDecimal("400"));
        Host.save(bill);
        assertTrue(Host.operate("submit", "pmas_approval_amtmodify", bill.getPkValue()).isSuccess());
        OperationResult r = Host.operate("audit", "pmas_approval_amtmodify", bill.getPkValue());
        assertTrue(r.isSuccess(), r.toString());

        // Audit copies the new number and the amounts 1200 and 500 onto the approval.
        DynamicObject app = Host.load("pmas_pro_approval", approval.getPkValue());
        assertEquals("P1X", app.getString("billno"));
        amount("1200", app.get("projcetbugamt"));
        amount("500", app.get("proyearbudgetamt"));
        DynamicObject pro = Host.load("bd_project", project.getPkValue());
        assertEquals("P1X", pro.getString("number"));
        assertEquals("Approval renamed", pro.getString("name"));

        assertFalse(Host.load("pmas_projfundsource", oldFund.getPkValue()).getBoolean("isvalid"));
        DynamicObject newFund = null;
        // The new fund source is the only row other than `oldFund`, so the loop keeps it.
        for (DynamicObject row : Host.rows("pmas_projfundsource")) {
            if (!row.getPkValue().equals(oldFund.getPkValue())) {
                newFund = Host.load("pmas_projfundsource", row.getPkValue());
            }
        }
        assertNotNull(newFund);
        assertTrue(newFund.getBoolean("isvalid"));
        assertEquals("ADJUST", newFund.getString("type"));
        // Version 1 becomes 2. The total difference is 1200 - 1000 = 200, and the number is "P1" +
        // "_AMT_MODIFY_" + "2.0".
        amount("2", newFund.get("version"));
        amount("200", newFund.get("totaldiffamount"));
        assertEquals("BP", newFund.getString("budgetproname"));
        // the number of the project as the bill loaded it, before the rename
        assertEquals("P1_AMT_MODIFY_2.0", newFund.getString("billno"));
        // the audit's auditor and date, on the bill before the op plug-in ran
        assertNotNull(newFund.get("auditor"));
        assertNotNull(newFund.getDate("auditdate"));
        assertNotNull(newFund.getDate("year"));
        amount("100", newFund.getDynamicObjectCollection("fundentry").get(0).get("diffamount"));

        // After audit the change's record is valid and at C, and the last record is no longer
        // valid.
        DynamicObject record = record(bill.getPkValue());
        assertTrue(record.getBoolean("isvalid"));
        assertEquals("C", record.getString("billstatus"));
        assertFalse(Host.load("pmco_budgetrecord", lastRecord.getPkValue()).getBoolean("isvalid"));
    }

    @Test
    void g4_adjustModeOccupiesChangeOnSubmitAndAdjustsBudgetOnAudit() {
        // Adjust mode holds only the difference of 100 on the new record at submit and leaves the
        // last record's 400 in place.
        DynamicObject bill = bill("CONTROLANDADJUST");
        assertTrue(Host.operate("submit", "pmas_approval_amtmodify", bill.getPkValue()).isSuccess());
        DynamicObject record = record(bill.getPkValue());
        amount("100", held(record).get(0).get("amount"));
        amount("400", held(lastRecord).get(0).get("amount"));

        OperationResult r = Host.operate("audit", "pmas_approval_amtmodify", bill.getPkValue());
        assertTrue(r.isSuccess(), r.toString());
        assertTrue(held(record).isEmpty());
        // Audit returns that 100 and writes one ledger row of type "adjust" for 100. Its
        // `recordid` is compared with the bill key, not the record key.
        DynamicObject adjusted = null;
        for (DynamicObject row : Host.rows("pmbs_budgetoccupy")) {
            DynamicObject ledger = Host.load("pmbs_budgetoccupy", row.getPkValue());
            if ("adjust".equals(ledger.getString("type"))) {
                adjusted = ledger;
            }
        }
        assertNotNull(adjusted);
        assertEquals(bill.getPkValue(), adjusted.getLong("recordid"));
        amount("100", adjusted.get("amount"));
        assertTrue(record(bill.getPkValue()).getBoolean("isvalid"));
    }

    @Test
    void g4_deleteRemovesBudgetRecord() {
        DynamicObject bill = bill("CONTROLANDOCCUPY");
        // A budget record tied only by `relatebillid` must be removed along with the bill.
        Host.seed("pmco_budgetrecord", "billno", "M1", "relatebillid", String.valueOf(bill.getPkValue()));
        assertTrue(Host.operate("delete", "pmas_approval_amtmodify", bill.getPkValue()).isSuccess());
        assertNull(record(bill.getPkValue()));
        assertNull(Host.load("pmas_approval_amtmodify", bill.getPkValue()));
    }
}

/*
 * Tests the operations of the project approval bill, each run through Host.operate on bills seeded
 * fresh per test, then checks the stored bill and the rows other operations leave behind. The seed
 * method builds the shared base data: an org and logged-in user, a project kind with strict
 * control, a budget item, a control view for projects and project statuses with fixed ids. The
 * approval helper builds and saves a valid bill that tests adjust through key-value pairs. The run
 * and refusal helpers give each operation's outcome, and the occupation and record helpers each
 * require exactly one budget row before reading it. A bill moves from status A through B to C and
 * back, and the tests follow the budget occupation and budget record that submit creates and that
 * later operations return, validate or remove.
 */
package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.Host;

// Jobs A28–A34 of the project approval bill pmas_pro_approval: its operations run by the host with the op plug-ins
// its metadata registers (ProjectApproveOp, ProjectApproveSubmitOp, ProjectApprovalName/NumberOpPlugin,
// ProjectApproveAuditOp, ProjectApproveReportOp).
class ProjectApprovalOpsTest {
    /**
     * Org, project kind and budget item shared by every bill the approval helper builds.
     */
    private DynamicObject org;
    private DynamicObject kind;
    private DynamicObject item;

    @BeforeEach
    void seed() {
        // Starts every test from empty storage, so the row counts asserted through Host.rows only
        // see what the test itself made.
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        item = Host.seed("pmbs_budgetitem", "number", "I1", "name", "Item one");
        DynamicObject view = Host.seed("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin");
        // A control view for bd_project that submit requires;
        // submitRefusedWithoutControlViewOrCreateOrg deletes it to get the refusal.
        Host.seed("bd_basedataview", "basedata", "bd_project", "ctrlview", view);
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        // Statuses carry fixed ids because the audit tests compare the project status by the
        // strings 1010, 1020 and 1030.
        Host.seed("bd_projectstatus", "id", 1010L, "number", "APPROVAL_IN", "name", "In approval");
        Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC", "name", "Approved");
        Host.seed("bd_projectstatus", "id", 1030L, "number", "FAILED_S", "name", "Failed");
        // Strict control of the approved amount for the kind;
        // submitFromApplyOfKindWithoutControlSetting deletes this row to show submit still works
        // without it.
        Host.seed("pmbs_prokindctrlsetting", "projectkind", kind, "applyctrlapprovalamt", "STRICT_CONTROL");
    }

    /** A bill in mode CONTROLANDOCCUPY: one budget line of 100 split to the org, one work item, two indexes. */
    private DynamicObject approval(String status, Object... keyValues) {
        DynamicObject a = Host.seed("pmas_pro_approval", "billno", "P001", "billname", "Bridge", "billstatus", status,
            "org", org, "syscreateorg", org, "kind", kind, "budgetcontrolmode", "CONTROLANDOCCUPY",
            "splittype", "TOTALAMTSPLIT", "proyearbudgetamt", new BigDecimal("100"), "outamount", new BigDecimal("300"));
        // Pairs are applied after the defaults so they override them, for example billno P002; an
        // odd trailing key without a value is skipped by the i + 1 bound.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            a.set((String) keyValues[i], keyValues[i + 1]);
        }
        // One budget line of 100 for the org and item; submitRefusedWhenBudgetLineIsShort seeds a
        // balance of 50 against it.
        DynamicObject real = a.getDynamicObjectCollection("realbudgetentry").addNew();
        real.set("realbudgetitem", item);
        real.set("realundertakeorg", org);
        real.set("realundertakeperiod", new Date());
        real.set("realundertakeamt", new BigDecimal("100"));
        DynamicObject ctrl = a.getDynamicObjectCollection("controlinfoentry").addNew();
        ctrl.set("undertakeorg", org);
        ctrl.set("ctrloutitem", item);
        ctrl.set("ctrloutitemname", "Item one");
        ctrl.set("entryproname", "Bridge");
        // A ratio of 100 makes the split total 100%; tests set 60 on this row to trigger the ratio
        // refusal.
        ctrl.set("undertakeratio", new BigDecimal("100"));
        ctrl.set("undertakeamt", new BigDecimal("100"));
        a.getDynamicObjectCollection("workentity").addNew().set("workitem", "Dig");
        DynamicObject pass = a.getDynamicObjectCollection("indexentry").addNew();
        // Declared 6 against a standard of 5 gives PASS after submit, while the second row, 4
        // against 5, gives NO_PASS.
        pass.set("declarevalue", new BigDecimal("6"));
        pass.set("standardindex", new BigDecimal("5"));
        DynamicObject fail = a.getDynamicObjectCollection("indexentry").addNew();
        fail.set("declarevalue", new BigDecimal("4"));
        fail.set("standardindex", new BigDecimal("5"));
        return Host.save(a);
    }

    /**
     * Joins the validation messages with " | " and appends the result message when one is set, so
     * a single contains check finds text from either source.
     */
    private static String errors(OperationResult r) {
        return r.getValidateResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage)
            .collect(Collectors.joining(" | ")) + (r.getMessage() == null ? "" : " | " + r.getMessage());
    }

    /**
     * Asserts exactly one occupation row exists, then reloads it by its key so the fields checked
     * are the stored ones.
     */
    private static DynamicObject occupation() {
        List<DynamicObject> rows = Host.rows("pmbs_budgetoccupy");
        assertEquals(1, rows.size());
        return Host.load("pmbs_budgetoccupy", rows.get(0).getPkValue());
    }

    /**
     * Same single-row check for the budget record, which is also how tests prove that only one
     * bill wrote a record.
     */
    private static DynamicObject record() {
        List<DynamicObject> rows = Host.rows("pmco_budgetrecord");
        assertEquals(1, rows.size());
        return Host.load("pmco_budgetrecord", rows.get(0).getPkValue());
    }

    private static DynamicObject bill(DynamicObject a) {
        return Host.load("pmas_pro_approval", a.getPkValue());
    }

    private static void run(String opKey, DynamicObject a) {
        // Fails the test on an unsuccessful operation, putting the operation key and all error
        // text in the failure message.
        OperationResult r = Host.operate(opKey, "pmas_pro_approval", a.getPkValue());
        assertTrue(r.isSuccess(), opKey + ": " + errors(r));
    }

    private static String refusal(String opKey, DynamicObject a) {
        // The reverse of run: the operation must fail, and the joined error text is returned for
        // contains checks.
        OperationResult r = Host.operate(opKey, "pmas_pro_approval", a.getPkValue());
        assertFalse(r.isSuccess());
        return errors(r);
    }

    /** A submitted bill of an existing project "Old" with a leader, a fund-source row, a purpose and a proposal. */
    private DynamicObject submittedWithProject() {
        // The project shares the number P001 with the bill but is named Old, so a31 can see audit
        // rename it to the bill name Bridge.
        DynamicObject project = Host.seed("bd_project", "number", "P001", "name", "Old");
        DynamicObject leader = Host.seed("bos_user", "number", "U2", "name", "Leader");
        DynamicObject proposal = Host.seed("pmim_projectproposal", "billno", "PP1", "billstatus", "C");
        DynamicObject a = approval("A", "pro", project, "proleader", leader, "purpose", "Cross the river",
            "proproposal", proposal);
        // The bill was already saved by the approval helper, so it is saved again to store this
        // fund row before submit.
        a.getDynamicObjectCollection("fundsourceentry").addNew().set("sumamount", new BigDecimal("300"));
        Host.save(a);
        // Submit runs here so that audit, audit refusal and unaudit tests start from status B.
        run("submit", a);
        return a;
    }

    @Test
    void a29_submitRecordsBudgetOccupiesAndWritesBack() {
        // An apply in status C that is not yet marked approved, so submit can set its isapproval
        // flag.
        DynamicObject apply = Host.seed("pmas_approval_apply", "billno", "AP1", "billstatus", "C",
            "totalamount", new BigDecimal("1000"), "annualamount", new BigDecimal("100"));
        DynamicObject a = approval("A", "approvalapply", apply);

        run("submit", a);

        DynamicObject bill = bill(a);
        assertEquals("B", bill.getString("billstatus"));
        // Submit gives the work row a non-zero supervision id.
        assertNotEquals(0L, bill.getDynamicObjectCollection("workentity").get(0).getLong("supervisionid"));
        assertEquals("PASS", bill.getDynamicObjectCollection("indexentry").get(0).getString("indexwarnlight"));
        assertEquals("NO_PASS", bill.getDynamicObjectCollection("indexentry").get(1).getString("indexwarnlight"));
        // Submit marks the linked apply as approved.
        assertTrue(Host.load("pmas_approval_apply", apply.getPkValue()).getBoolean("isapproval"));
        DynamicObject record = record();
        assertEquals("pmas_pro_approval", record.getString("billsource"));
        // The record links back through the source form name and the bill key held as a string.
        assertEquals(a.getPkValue().toString(), record.getString("relatebillid"));
        assertEquals(0, new BigDecimal("300").compareTo(record.getBigDecimal("totalamount")));
        assertEquals(1, record.getDynamicObjectCollection("realbudgetentry").size());
        DynamicObject row = occupation();
        // The occupied 100 is the budget line amount, not the 300 record total, and the occupation
        // points at the record's key.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("amount")));
        assertEquals(record.getPkValue(), row.getLong("recordid"));
        assertFalse(row.getBoolean("returned"));
    }

    @Test
    void a28_saveClearsStatusOfBillWithoutStatus() {
        // The bill has no status, yet carries status 1010, which save is expected to clear.
        DynamicObject a = approval(null, "prostatus", Host.load("bd_projectstatus", 1010L));

        run("save", a);

        assertNull(bill(a).getDynamicObject("prostatus"));
        // Save also gives the status-less bill status A.
        assertEquals("A", bill(a).getString("billstatus"));
    }

    @Test
    void saveOfSubmittedBillRefusesNumberTakenUnderSameParent() {
        DynamicObject a = approval("B");
        // Alone, the submitted bill saves without objection.
        run("save", a);

        // A second bill with the same default number P001 and no parent project makes the re-save
        // of the first bill fail.
        approval("A");
        assertTrue(refusal("save", a).contains("“立项编号”、“上级项目”均已存在"));
    }

    @Test
    void submitRefusedByApprovalChecks() {
        // The apply is already marked approved, so the new bill counts as a repeated application.
        DynamicObject apply = Host.seed("pmas_approval_apply", "billno", "AP1", "isapproval", true,
            "totalamount", new BigDecimal("1000"), "annualamount", new BigDecimal("50"));
        // A project matching the bill both by number P001 and by name Bridge raises the name check
        // and the number check separately.
        Host.seed("bd_project", "number", "P001", "name", "Bridge");
        // Begin at 2000 ms after end at 1000 ms breaks the date-order rule.
        DynamicObject a = approval("A", "approvalapply", apply, "planbegindate", new Date(2000L), "planenddate", new Date(1000L));
        a.getDynamicObjectCollection("controlinfoentry").get(0).set("undertakeratio", new BigDecimal("60"));
        DynamicObject fund = a.getDynamicObjectCollection("fundsourceentry").addNew();
        // A year amount of 200 above a total of 100 on the first fund row gives the row-1 message.
        fund.set("amount", new BigDecimal("200"));
        fund.set("sumamount", new BigDecimal("100"));
        Host.save(a);

        String errors = refusal("submit", a);

        // All checks report together in one refusal rather than stopping at the first.
        assertTrue(errors.contains("计划开始日期应早于计划完成日期"), errors);
        assertTrue(errors.contains("无法提交"), errors);
        assertTrue(errors.contains("不允许重复申请立项"), errors);
        assertTrue(errors.contains("当前比例累计值应为100%"), errors);
        assertTrue(errors.contains("已存在相同名称的项目主数据"), errors);
        assertTrue(errors.contains("已存在相同编码的项目主数据"), errors);
        assertTrue(errors.contains("“资金来源”第1行：年度金额不得大于总金额"), errors);
        assertEquals("A", bill(a).getString("billstatus"));
        // A refused submit writes no budget record.
        assertTrue(Host.rows("pmco_budgetrecord").isEmpty());
    }

    @Test
    void submitFromApplyOfKindWithoutControlSetting() {
        DeleteServiceHelper.delete("pmbs_prokindctrlsetting", new QFilter[0]);
        DynamicObject apply = Host.seed("pmas_approval_apply", "billno", "AP1", "billstatus", "C",
            "totalamount", new BigDecimal("1000"), "annualamount", new BigDecimal("100"));
        run("submit", approval("A", "approvalapply", apply));
    }

    @Test
    void submitRefusesExternalMemberAlreadyInTeamWithoutPartner() {
        // The team already holds this external person with this role on the project, so the bill's
        // first outer-staff row repeats it.
        DynamicObject project = Host.seed("bd_project", "number", "P001", "name", "Old");
        DynamicObject person = Host.seed("bd_bizpartneruser", "number", "BU1", "name", "Ext");
        DynamicObject role = Host.seed("perm_role", "id", "R9", "number", "R9", "name", "Engineer");
        Host.seed("pmas_outnowteam", "project", project, "outpartner", person, "roleobj", role);
        DynamicObject a = approval("A", "pro", project);
        DynamicObject row = a.getDynamicObjectCollection("teamouterstaffentity").addNew();
        row.set("outteampartner", person);
        row.set("outroleobj", role);
        Host.save(a);
        assertTrue(refusal("submit", a).contains("项目团队-外部人员已存在与第1行重复的记录"));
    }

    @Test
    void submitRefusedWithoutControlViewOrCreateOrg() {
        DeleteServiceHelper.delete("bd_basedataview", new QFilter[0]);
        // With no control view rows at all, the refusal mentions configuring the control view.
        assertTrue(refusal("submit", approval("A")).contains("配置控制视图"));

        // The view row now exists but has no ctrlview, and the bill has no create org; the refusal
        // then names the org Org one.
        Host.seed("bd_basedataview", "basedata", "bd_project");
        assertTrue(refusal("submit", approval("A", "billno", "P002", "syscreateorg", null)).contains("Org one"));
    }

    @Test
    void submitRefusedWhenBudgetLineIsShort() {
        // A balance of 50 for the org and item is below the line of 100, so the budget check
        // refuses.
        Host.seed("pmbs_budgetbalance", "org", org, "budgetitem", item, "amount", new BigDecimal("50"));
        DynamicObject occupy = approval("A");
        assertTrue(refusal("submit", occupy).contains("预算余额不足"));
        assertEquals("A", bill(occupy).getString("billstatus"));
        // No occupation is left behind by the refused submit.
        assertTrue(Host.rows("pmbs_budgetoccupy").isEmpty());

        // The adjusting mode CONTROLANDADJUST is refused on the same shortfall, under its own
        // number and name.
        DynamicObject adjust = approval("A", "billno", "P002", "billname", "Other", "budgetcontrolmode", "CONTROLANDADJUST");
        assertTrue(refusal("submit", adjust).contains("预算余额不足"));
        assertEquals("A", bill(adjust).getString("billstatus"));
    }

    @Test
    void batchSubmitTreatsEachBillOnItsOwn() {
        // This bill is marked as needing approval; the single record asserted below shows it wrote
        // no budget record.
        DynamicObject first = approval("A", "billno", "P000", "billname", "First", "needapproval", true, "reportorg", org);
        DynamicObject wrong = approval("A", "billno", "P001", "billname", "Wrong");
        wrong.getDynamicObjectCollection("controlinfoentry").get(0).set("undertakeratio", new BigDecimal("60"));
        Host.save(wrong);
        DynamicObject good = approval("A", "billno", "P002", "billname", "Good");

        // Three keys go in one call, and each bill passes or fails on its own.
        OperationResult r = Host.operate("submit", "pmas_pro_approval", first.getPkValue(), wrong.getPkValue(), good.getPkValue());

        assertTrue(errors(r).contains("当前比例累计值应为100%"), errors(r));
        // The bill with the 60% ratio stays in A while the good bill reaches B.
        assertEquals("A", bill(wrong).getString("billstatus"));
        assertEquals("B", bill(good).getString("billstatus"));
        assertEquals(good.getPkValue().toString(), record().getString("relatebillid"));
        assertEquals("PASS", bill(good).getDynamicObjectCollection("indexentry").get(0).getString("indexwarnlight"));
        assertFalse(occupation().getBoolean("returned"));
    }

    @Test
    void a29_approvalSubmitStartsRatification() {
        DynamicObject upper = Host.seed("bos_org", "number", "O0", "name", "Upper");
        DynamicObject a = approval("C", "needapproval", true, "reportorg", upper);

        run("approvalsubmit", a);

        // Approval submit leaves billstatus at C and tracks progress in approvalstatus instead.
        assertEquals("C", bill(a).getString("billstatus"));
        assertEquals("ONGOING", bill(a).getString("approvalstatus"));
        List<DynamicObject> audits = Host.rows("pmas_pro_app_audit");
        assertEquals(1, audits.size());
        DynamicObject audit = Host.load("pmas_pro_app_audit", audits.get(0).getPkValue());
        // The ratification bill points at this bill and at the report org Upper.
        assertEquals(a.getPkValue(), audit.getDynamicObject("proapp").getPkValue());
        assertEquals(upper.getPkValue(), audit.getDynamicObject("org").getPkValue());
        // Approval submit also occupies the budget, left unreturned.
        assertFalse(occupation().getBoolean("returned"));
    }

    @Test
    void a34_reportSubmitSubmitsOccupiesAndReports() {
        DynamicObject a = approval("A", "isreport", true, "reportorg", org);

        // One operation does the submit, the occupation and the report.
        run("reportsubmit", a);

        DynamicObject b = bill(a);
        assertEquals("B", b.getString("billstatus"));
        assertEquals("IS_REPORT", b.getString("repaudstatus"));
        assertEquals(1, Host.rows("pmas_proj_audit").size());
        assertEquals(a.getPkValue().toString(), record().getString("relatebillid"));
        assertFalse(occupation().getBoolean("returned"));
    }

    @Test
    void a30_unsubmitReturnsOccupationAndClearsRecords() {
        DynamicObject apply = Host.seed("pmas_approval_apply", "billno", "AP1",
            "totalamount", new BigDecimal("1000"), "annualamount", new BigDecimal("100"));
        DynamicObject a = approval("A", "approvalapply", apply);
        run("submit", a);
        // A status row pointing at the bill, which unsubmit must remove.
        Host.seed("pmas_prostatus", "proapproval", a);

        run("unsubmit", a);

        assertEquals("A", bill(a).getString("billstatus"));
        // The occupation row is kept and marked returned rather than deleted, unlike the budget
        // record, which is removed.
        assertTrue(occupation().getBoolean("returned"));
        assertTrue(Host.rows("pmco_budgetrecord").isEmpty());
        assertTrue(Host.rows("pmas_prostatus").isEmpty());
        assertNull(bill(a).getDynamicObjectCollection("indexentry").get(0).getString("indexwarnlight"));
        // Unsubmit also clears the index lights and the apply's approved flag.
        assertFalse(Host.load("pmas_approval_apply", apply.getPkValue()).getBoolean("isapproval"));
    }

    @Test
    void a31_auditUpdatesProjectAndMakesDownstreamBills() {
        DynamicObject a = submittedWithProject();
        Object projectId = bill(a).getDynamicObject("pro").getPkValue();

        run("audit", a);

        DynamicObject b = bill(a);
        assertEquals("C", b.getString("billstatus"));
        // The bill gets status 1010 while the new status row gets 1020.
        assertEquals("1010", b.getDynamicObject("prostatus").getPkValue().toString());
        assertEquals("Bridge", Host.load("bd_project", projectId).getString("name"));
        DynamicObject status = Host.load("pmas_prostatus", Host.rows("pmas_prostatus").get(0).getPkValue());
        assertEquals("1020", status.getDynamicObject("projectstatus").getPkValue().toString());
        DynamicObject record = record();
        assertTrue(record.getBoolean("isvalid"));
        assertEquals(projectId, record.getDynamicObject("project").getPkValue());
        // Audit creates one row each of team, current team, fund source and objective from the
        // bill.
        assertEquals(1, Host.rows("pmas_team").size());
        assertEquals(1, Host.rows("pmas_nowteam").size());
        assertEquals(1, Host.rows("pmas_projfundsource").size());
        assertEquals(1, Host.rows("pmas_projectobjective").size());
        DynamicObject proposal = Host.load("pmim_projectproposal", b.getDynamicObject("proproposal").getPkValue());
        // Audit sets the linked proposal's business status to approval.
        assertEquals("approval", proposal.getString("bizstatus"));
    }

    @Test
    void a31_approvalConfirmPassesRatifiedBill() {
        DynamicObject project = Host.seed("bd_project", "number", "P001", "name", "Old");
        DynamicObject a = approval("C", "pro", project, "needapproval", true, "reportorg", org);
        // Approval submit must run first so the bill is in ratification before confirming.
        run("approvalsubmit", a);

        run("approvalconfirm", a);

        DynamicObject b = bill(a);
        assertEquals("PASS", b.getString("approvalstatus"));
        assertEquals("C", b.getString("billstatus"));
        // Confirming returns the occupation and validates the record.
        assertTrue(occupation().getBoolean("returned"));
        assertTrue(record().getBoolean("isvalid"));
    }

    @Test
    void a32_auditRefuseFailsBillAndProject() {
        DynamicObject a = submittedWithProject();

        run("auditrefuse", a);

        DynamicObject b = bill(a);
        assertEquals("C", b.getString("billstatus"));
        // Audit refusal sets status 1030 on both the bill and its project.
        assertEquals("1030", b.getDynamicObject("prostatus").getPkValue().toString());
        assertEquals("1030", Host.load("bd_project", b.getDynamicObject("pro").getPkValue())
            .getDynamicObject("prostatus").getPkValue().toString());
        assertTrue(occupation().getBoolean("returned"));
        assertFalse(record().getBoolean("isvalid"));
        // The record stays but is invalid and reset to status A.
        assertEquals("A", record().getString("billstatus"));
    }

    @Test
    void a32_approvalRefuseReturnsOccupation() {
        DynamicObject a = approval("C", "needapproval", true, "reportorg", org);
        run("approvalsubmit", a);

        run("approvalrefuse", a);

        // Refusing ratification sets FAIL, returns the occupation and resets the record to A.
        assertEquals("FAIL", bill(a).getString("approvalstatus"));
        assertTrue(occupation().getBoolean("returned"));
        assertEquals("A", record().getString("billstatus"));
    }

    @Test
    void a33_unauditRemovesGeneratedBusiness() {
        DynamicObject a = submittedWithProject();
        run("audit", a);

        run("unaudit", a);

        DynamicObject b = bill(a);
        assertEquals("A", b.getString("billstatus"));
        // Unaudit returns the occupation and deletes the record, status row, current team and fund
        // source made by audit.
        assertTrue(occupation().getBoolean("returned"));
        assertTrue(Host.rows("pmco_budgetrecord").isEmpty());
        assertTrue(Host.rows("pmas_prostatus").isEmpty());
        assertTrue(Host.rows("pmas_nowteam").isEmpty());
        assertTrue(Host.rows("pmas_projfundsource").isEmpty());
        // The proposal's business status is reset to an empty string.
        assertEquals("", Host.load("pmim_projectproposal", b.getDynamicObject("proproposal").getPkValue()).getString("bizstatus"));
    }

    @Test
    void unauditRefusedWhenReportedOrProjectHasOtherBusiness() {
        DynamicObject a = submittedWithProject();
        run("audit", a);
        DynamicObject b = bill(a);
        // A reported bill cannot be unaudited.
        b.set("repaudstatus", "IS_REPORT");
        Host.save(b);
        assertTrue(refusal("unaudit", a).contains("单据已上报"));

        b.set("repaudstatus", "");
        Host.save(b);
        // With the report flag cleared, a budget bill BUD1 on the same project blocks unaudit, and
        // the refusal names it.
        Host.seed("pmas_budget", "billno", "BUD1", "project", b.getDynamicObject("pro"));
        assertTrue(refusal("unaudit", a).contains("BUD1"));
        assertEquals("C", bill(a).getString("billstatus"));
        // After both refusals the bill is still audited and the current team row is kept.
        assertEquals(1, Host.rows("pmas_nowteam").size());
    }

    @Test
    void a34_reportMakesSubmittedUpperAudit() {
        DynamicObject upper = Host.seed("bos_org", "number", "O0", "name", "Upper");
        // An audited bill in C marked for report to the org Upper.
        DynamicObject a = approval("C", "isreport", true, "reportorg", upper);

        run("report", a);

        assertEquals("IS_REPORT", bill(a).getString("repaudstatus"));
        List<DynamicObject> audits = Host.rows("pmas_proj_audit");
        assertEquals(1, audits.size());
        DynamicObject audit = Host.load("pmas_proj_audit", audits.get(0).getPkValue());
        assertEquals(a.getPkValue(), audit.getDynamicObject("prono").getPkValue());
        assertEquals(upper.getPkValue(), audit.getDynamicObject("org").getPkValue());
        // The upper audit bill is created already submitted, in status B.
        assertEquals("B", audit.getString("billstatus"));
        // A second report is refused once repaudstatus is IS_REPORT.
        assertTrue(refusal("report", a).contains("单据已上报，无法再次上报"));
        // A bill in status B must be audited before it can be reported.
        assertTrue(refusal("report", approval("B")).contains("请先审核，再上报"));
    }
}

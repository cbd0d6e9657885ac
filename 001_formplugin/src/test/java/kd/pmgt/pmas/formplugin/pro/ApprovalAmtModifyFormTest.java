/*
 * Drives the approval amount change bill pmas_approval_amtmodify: its edit form through FormDriver
 * and its list through ListDriver. seed resets the host and builds the master data and one audited
 * approval B1 with a single real budget row. ledgers adds the project's budgets, fund source and
 * budget record. picked runs ledgers before it opens a new bill and sets the project, because
 * setting the project is what loads most values into the form. The tests then check loaded values,
 * field locks, recalculations, the merging done at save, the pickers, and the list link and
 * filter.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Jobs G1–G3: edit plug-ins and list of the approval amount change pmas_approval_amtmodify.
class ApprovalAmtModifyFormTest {
    /**
     * These fields are rebuilt by seed before every test; approval is the pk expected later as
     * proAppId.
     */
    private DynamicObject org;
    private DynamicObject kind;
    private DynamicObject currency;
    private DynamicObject item;
    private DynamicObject project;
    private DynamicObject approval;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        // The pks are cast to Long for login. The perm_userperm row grants this user the org with
        // kind "org".
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        Host.seed("perm_userperm", "user", user, "kind", "org", "org", org);
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        currency = Host.seed("bd_currency", "number", "CNY", "name", "Yuan");
        item = Host.seed("pmbs_budgetitem", "number", "I1", "name", "Item one");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "org", org);
        // B1 stores 800 in projcetbugamt and 300 in proyearbudgetamt. g1 expects the fund source
        // sums of 1000 and 400 to replace them once the project is picked.
        approval = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "Approval one", "kind", kind, "org", org,
            "pro", project, "billstatus", "C", "currencyfield", currency, "projcetbugamt", new BigDecimal("800"),
            "proyearbudgetamt", new BigDecimal("300"), "budgetcontrolmode", "CONTROLANDOCCUPY", "splittype", "BUDGETAMTSPLIT");
        // The single real row of 400 with usedamt 50 becomes the one control row. That row shows
        // afterundertakeamt 400, ratio 100 and usedamt 50.
        DynamicObject real = approval.getDynamicObjectCollection("realbudgetentry").addNew();
        real.set("realbudgetitem", item);
        real.set("realundertakeorg", org);
        real.set("realundertakeamt", new BigDecimal("400"));
        real.set("usedamt", new BigDecimal("50"));
        Host.save(approval);
    }

    /** Budgets, the fund source (1000 total, 400 this year) and the valid budget record of the project. */
    private void ledgers() {
        // The TOTAL budget of 900 is read into prooutbudgetsumamt and the OUT budget of 300 into
        // outamount.
        Host.seed("pmas_budget", "project", project, "isvalid", true, "sourcetype", "TOTAL", "totalamount", new BigDecimal("900"));
        Host.seed("pmas_budget", "project", project, "isvalid", true, "sourcetype", "OUT", "totalamount", new BigDecimal("300"));
        DynamicObject fund = Host.seed("pmas_projfundsource", "project", project, "isvalid", true, "billstatus", "C");
        // The two fund rows total 600 + 400 = 1000 and have current-year amounts 300 + 100 = 400.
        // These are the totals g1 expects.
        fundRow(fund, "600", "300");
        fundRow(fund, "400", "100");
        Host.save(fund);
        DynamicObject record = Host.seed("pmco_budgetrecord", "billno", "R1", "project", project, "isvalid", true);
        // The record row has the same item and org as B1's real row and carries realpronumber EP1
        // and realproid 77. These reach the control row's entryproid and the merged real row at
        // save.
        DynamicObject row = record.getDynamicObjectCollection("realbudgetentry").addNew();
        row.set("realbudgetitem", item);
        row.set("realprobudgetname", "Item one");
        row.set("realundertakeorg", org);
        row.set("realundertakeperiod", date(2026, 3, 1));
        row.set("realundertakeamt", new BigDecimal("400"));
        row.set("realpronumber", "EP1");
        row.set("realproid", 77L);
        Host.save(record);
    }

    private static void fundRow(DynamicObject fund, String amount, String current) {
        DynamicObject row = fund.getDynamicObjectCollection("fundentry").addNew();
        row.set("amount", new BigDecimal(amount));
        row.set("currententryamt", new BigDecimal(current));
        row.set("note", "fund " + amount);
    }

    private FormDriver picked() {
        ledgers();
        // ledgers must run before the project is set, because the project change reads those rows
        // at that moment.
        return Host.openNew("pmas_approval_amtmodify", null).set("project", project);
    }

    private static Date date(int year, int month, int day) {
        // The caller passes a 1-based month and Calendar wants a zero-based one, so date(y, 3, 1)
        // becomes month index 2.
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    private static void amount(String expected, Object actual) {
        // The check uses compareTo and not equals, so a scale difference such as 1000 against
        // 1000.00 still passes.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static Object pk(Object value) {
        // A null reference field maps to null instead of failing the cast.
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    private static String lastTip(FormDriver f) {
        // Returns null when no tip was raised, so a missing tip shows up as a failed comparison
        // and not as an index error.
        return f.notifications().isEmpty() ? null : f.notifications().get(f.notifications().size() - 1);
    }

    private static FormShowParameter last(FormDriver f) {
        return f.shownForms().get(f.shownForms().size() - 1);
    }

    @Test
    void g1_projectPickLoadsApprovalBudgetsFundSourceAndControlInfo() {
        FormDriver f = picked();
        assertEquals("B1", f.model().getValue("modifybillno"));
        assertEquals(kind.getPkValue(), pk(f.model().getValue("kind")));
        assertEquals(currency.getPkValue(), pk(f.model().getValue("currency")));
        assertEquals("CONTROLANDOCCUPY", f.model().getValue("budgetcontrolmode"));
        amount("900", f.model().getValue("prooutbudgetsumamt"));
        amount("300", f.model().getValue("outamount"));
        // the fund source's sums replace the approval's amounts and lock them
        amount("1000", f.model().getValue("projectbugamt"));
        amount("1000", f.model().getValue("afterproamt"));
        amount("400", f.model().getValue("afterproyearamt"));
        assertEquals(2, f.model().getEntryRowCount("fundsourceentry"));
        amount("300", f.model().getValue("fundoldamount", 0));
        // afterproamt stays locked while fund source rows exist. The edit test unlocks it by
        // deleting both rows.
        assertFalse(f.enabled("afterproamt"));

        DynamicObject control = f.model().getEntryRowEntity("controlinfoentry", 0);
        assertEquals(1, f.model().getEntryRowCount("controlinfoentry"));
        assertEquals(item.getPkValue(), pk(control.get("ctrloutitem")));
        amount("400", control.get("afterundertakeamt"));
        amount("100", control.get("undertakeratio"));
        assertEquals(77L, control.getLong("entryproid"));
        assertFalse(control.getBoolean("isentryadd"));
        // Row 0 came from the approval with isentryadd false, so its undertaking org is locked.
        assertFalse(f.enabled("undertakeorg", 0));
        assertTrue(f.mustInput("ctrloutitem"));
        amount("50", f.model().getValue("usedamt", 0));
    }

    @Test
    void g1_projectRefusedWithOpenChangeOrWithoutApproval() {
        ledgers();
        // An unaudited change bill M0 in status B for the same project makes the form refuse the
        // project: the value reverts to null and a tip is shown.
        Host.seed("pmas_approval_amtmodify", "billno", "M0", "project", project, "billstatus", "B");
        FormDriver f = Host.openNew("pmas_approval_amtmodify", null).set("project", project);
        assertNull(f.model().getValue("project"));
        assertEquals("存在相同项目且未审核的立项金额调整单，请前往处理。", lastTip(f));

        // P2 has no approval, so it is refused as well and the field stays empty.
        DynamicObject bare = Host.seed("bd_project", "number", "P2", "name", "Project two");
        f.set("project", bare);
        assertNull(f.model().getValue("project"));
        assertEquals("请选择项目立项的项目。", lastTip(f));
    }

    @Test
    void g1_openedBillLocksAmountsAndOldControlRows() {
        // The stored bill has one fund row, which locks both amounts. Its control rows differ only
        // in isentryadd: row 0 with false is locked and row 1 with true stays editable.
        DynamicObject bill = Host.seed("pmas_approval_amtmodify", "billno", "M1", "project", project,
            "budgetcontrolmode", "CONTROLANDOCCUPY", "splittype", "TOTALAMTSPLIT");
        bill.getDynamicObjectCollection("fundsourceentry").addNew().set("fundsumamount", new BigDecimal("10"));
        bill.getDynamicObjectCollection("controlinfoentry").addNew().set("isentryadd", false);
        bill.getDynamicObjectCollection("controlinfoentry").addNew().set("isentryadd", true);
        Host.save(bill);
        FormDriver f = Host.open("pmas_approval_amtmodify", bill.getPkValue(), null);
        assertFalse(f.enabled("afterproamt"));
        assertFalse(f.enabled("afterproyearamt"));
        assertFalse(f.mustInput("ctrloutitem"));
        assertFalse(f.enabled("undertakeperiod", 0));
        assertTrue(f.enabled("undertakeperiod", 1));
        // TOTALAMTSPLIT makes the first client call set a YYYY mask on undertakeperiod. call[2]
        // holds the field, property and value.
        Object[] call = f.view().getClientCalls().get(0);
        assertEquals("controlinfoentry", call[0]);
        assertEquals(Arrays.asList("undertakeperiod", "mask", "YYYY"), Arrays.asList((Object[]) call[2]));
    }

    @Test
    void g1_fundSourceEditsRecalculateScaleAndAmounts() {
        FormDriver f = picked();
        // Row 0's sum becomes 1600 and row 1 keeps 400, so the total is 2000 and row 0's scale is
        // 1600 / 2000 = 80. Setting row 1's year amount to 200 gives a year total of 300 + 200 =
        // 500.
        f.set("fundsourceentry", 0, "fundsumamount", new BigDecimal("1600"));
        amount("2000", f.model().getValue("afterproamt"));
        amount("80", f.model().getValue("fundscale", 0));
        f.set("fundsourceentry", 1, "fundamount", new BigDecimal("200"));
        amount("500", f.model().getValue("afterproyearamt"));

        f.selectRows("fundsourceentry", 0);
        // After row 0 is deleted only the old row 1 is left: scale 100, total 400 and year amount
        // 200. Deleting that last row unlocks afterproamt.
        assertTrue(f.invoke("deleteentry").isSuccess());
        amount("100", f.model().getValue("fundscale", 0));
        amount("400", f.model().getValue("afterproamt"));
        amount("200", f.model().getValue("afterproyearamt"));
        f.selectRows("fundsourceentry", 0);
        f.invoke("deleteentry");
        assertTrue(f.enabled("afterproamt"));
    }

    @Test
    void g1_controlInfoRecalcsAndEntryGuards() {
        FormDriver f = picked();
        f.set("controlinfoentry", 0, "afterundertakeamt", new BigDecimal("500"));
        // The difference is the new 500 minus the 400 loaded before, which gives 100.
        amount("100", f.model().getValue("differundertakeamt", 0));

        // Under BUDGETAMTSPLIT the add is refused and the row count stays 1.
        f.invoke("addcontrolinfoentry");
        assertEquals(1, f.model().getEntryRowCount("controlinfoentry"));
        assertEquals("控制方式为按预算项金额分摊时，不能新增预算项。", lastTip(f));

        // Switching to SUMSPLIT changes the mask to YYYY-MM and allows adding rows.
        f.set("splittype", "SUMSPLIT");
        List<Object[]> calls = f.view().getClientCalls();
        assertEquals(Arrays.asList("undertakeperiod", "mask", "YYYY-MM"), Arrays.asList((Object[]) calls.get(calls.size() - 1)[2]));
        assertTrue(f.invoke("addcontrolinfoentry").isSuccess());
        f.set("controlinfoentry", 1, "afterundertakeamt", new BigDecimal("500"));
        // Each row now holds 500 of 1000, so both ratios become 50.
        amount("50", f.model().getValue("undertakeratio", 0));
        amount("50", f.model().getValue("undertakeratio", 1));

        // Row 0 came from the approval and cannot be deleted. Row 1 was added by hand and can be.
        f.selectRows("controlinfoentry", 0);
        f.invoke("deletecontrolinfoentry");
        assertEquals(2, f.model().getEntryRowCount("controlinfoentry"));
        assertTrue(lastTip(f).startsWith("只能删除手工增加的行"));
        f.selectRows("controlinfoentry", 1);
        f.invoke("deletecontrolinfoentry");
        assertEquals(1, f.model().getEntryRowCount("controlinfoentry"));
    }

    @Test
    void g1_newBillNoRefusedWhenChineseOrTaken() {
        FormDriver f = picked();
        // Under CONTROLANDOCCUPY a bill number containing Chinese is refused and the value reverts
        // to B1.
        f.set("modifybillno", "编码一");
        assertEquals("B1", f.model().getValue("modifybillno"));
        assertEquals("项目受企业预算控制方式为受控时，立项编码变更不能包含中文。", lastTip(f));

        // B9 is taken by both an approval and a project and is refused. The free number B2 is
        // accepted.
        Host.seed("pmas_pro_approval", "billno", "B9", "billstatus", "A");
        Host.seed("bd_project", "number", "B9", "name", "Project nine");
        f.set("modifybillno", "B9");
        assertEquals("B1", f.model().getValue("modifybillno"));
        assertEquals("项目立项单或项目已存在该编码，请重新修改。", lastTip(f));
        f.set("modifybillno", "B2");
        assertEquals("B2", f.model().getValue("modifybillno"));
    }

    @Test
    void g1_newBillNoRefusedWhenOnlyAnApprovalHasIt() {
        FormDriver f = picked();
        // An approval alone holding B8 is enough for a refusal, even in status A and with no
        // project of that number.
        Host.seed("pmas_pro_approval", "billno", "B8", "billstatus", "A");
        f.set("modifybillno", "B8");
        assertEquals("B1", f.model().getValue("modifybillno"));
        assertEquals("项目立项单或项目已存在该编码，请重新修改。", lastTip(f));
    }

    @Test
    void g1_kanbanNeedsProjectAndBudgetBalanceOpensForBill() {
        FormDriver f = Host.openNew("pmas_approval_amtmodify", null);
        // With no project set, viewkanban only raises a tip and opens nothing.
        f.invoke("viewkanban");
        assertEquals("请先选择项目。", lastTip(f));
        assertTrue(f.shownForms().isEmpty());

        ledgers();
        f.set("project", project);
        f.invoke("viewkanban");
        FormShowParameter kanban = last(f);
        assertEquals("pmba_projectkanban", kanban.getFormId());
        // The kanban receives the project's approval pk and opens as a new main tab. The budget
        // balance opens modally with this bill's pk as a string.
        assertEquals(approval.getPkValue(), kanban.getCustomParam("proAppId"));
        assertEquals(ShowType.MainNewTabPage, kanban.getOpenStyle().getShowType());

        f.invoke("viewbudgetbalance");
        FormShowParameter balance = last(f);
        assertEquals("eb_bgavailbalance", balance.getFormId());
        assertEquals(String.valueOf(f.model().getDataEntity().getPkValue()), balance.getCustomParam("pkId"));
        assertEquals(ShowType.Modal, balance.getOpenStyle().getShowType());
    }

    @Test
    void g2_saveBuildsRealBudgetEntryMergingSameDimensions() {
        FormDriver f = picked();
        // Row 0 is raised to 500. Row 1 is added with the same item, org and budget project id 77,
        // and its period differs from row 0 only in the day.
        f.set("controlinfoentry", 0, "afterundertakeamt", new BigDecimal("500"));
        f.set("splittype", "SUMSPLIT");
        f.invoke("addcontrolinfoentry");
        f.set("controlinfoentry", 1, "ctrloutitem", item);
        f.set("controlinfoentry", 1, "undertakeorg", org);
        f.set("controlinfoentry", 1, "undertakeperiod", date(2026, 3, 20));
        f.set("controlinfoentry", 1, "entryproid", 77L);
        f.set("controlinfoentry", 1, "afterundertakeamt", new BigDecimal("100"));

        assertTrue(f.invoke("save").isSuccess());
        DynamicObjectCollection real = Host.load("pmas_approval_amtmodify", f.model().getDataEntity().getPkValue())
            .getDynamicObjectCollection("realbudgetentry");
        // Save merges both rows into one real row: 500 + 100 = 600, against 400 before, for a
        // difference of 200. EP1 is kept from the budget record.
        assertEquals(1, real.size());
        amount("600", real.get(0).get("realundertakeamt"));
        amount("400", real.get(0).get("realbeforeamt"));
        amount("200", real.get(0).get("realdifferenceamt"));
        assertEquals("EP1", real.get(0).getString("realpronumber"));
    }

    @Test
    void g2_totalSplitNeedsControlRowsAndYearAmount() {
        // This test has no project. Save is refused first because there are no control rows, then
        // because the year amount is zero, and no bill is stored.
        FormDriver f = Host.openNew("pmas_approval_amtmodify", null);
        f.set("budgetcontrolmode", "CONTROLANDOCCUPY");
        f.set("splittype", "TOTALAMTSPLIT");
        assertFalse(f.invoke("save").isSuccess());
        assertEquals("请填写预算分摊明细。", lastTip(f));

        f.invoke("addcontrolinfoentry");
        f.set("controlinfoentry", 0, "undertakeperiod", date(2026, 5, 10));
        f.set("controlinfoentry", 0, "afterundertakeamt", new BigDecimal("100"));
        assertFalse(f.invoke("save").isSuccess());
        assertEquals("项目立项年度金额不能为0。", lastTip(f));
        assertTrue(Host.rows("pmas_approval_amtmodify").isEmpty());

        f.set("proyearbudgetamt", new BigDecimal("100"));
        // Under TOTALAMTSPLIT the saved real period is moved to January of the row's year.
        assertTrue(f.invoke("save").isSuccess());
        Calendar period = Calendar.getInstance();
        period.setTime((Date) f.model().getValue("realundertakeperiod", 0));
        assertEquals(Calendar.JANUARY, period.get(Calendar.MONTH));
        assertEquals(2026, period.get(Calendar.YEAR));
    }

    @Test
    void g2_totalSplitMergesRowsOfTheSameYear() {
        FormDriver f = Host.openNew("pmas_approval_amtmodify", null);
        f.set("budgetcontrolmode", "CONTROLANDOCCUPY");
        f.set("splittype", "TOTALAMTSPLIT");
        f.set("proyearbudgetamt", new BigDecimal("100"));
        // Two rows with the same period and 50 each merge into one real row of 100.
        for (int row = 0; row < 2; row++) {
            f.invoke("addcontrolinfoentry");
            f.set("controlinfoentry", row, "undertakeperiod", date(2026, 5, 10));
            f.set("controlinfoentry", row, "afterundertakeamt", new BigDecimal("50"));
        }
        assertTrue(f.invoke("save").isSuccess());
        assertEquals(1, f.model().getEntryRowCount("realbudgetentry"));
        amount("100", f.model().getValue("realundertakeamt", 0));
    }

    @Test
    void g2_pickBudgetItemAndBudgetProject() {
        FormDriver f = Host.openNew("pmas_approval_amtmodify", null);
        f.invoke("addcontrolinfoentry");
        f.selectRows("controlinfoentry", 0);
        // Without a project the item picker only raises a tip, and the budget project picker asks
        // for the undertaking org first.
        f.click("ctrloutitemname");
        assertEquals("请先选择项目。", lastTip(f));
        f.click("entryproname");
        assertEquals("请先选择承担组织。", lastTip(f));

        ledgers();
        f.set("project", project);
        f.selectRows("controlinfoentry", 0);
        f.click("ctrloutitemname");
        FormShowParameter picker = last(f);
        assertEquals("pmas_selectbudgetentry", picker.getFormId());
        assertEquals("pmas_approval_amtmodify", picker.getCustomParam("key_formId"));
        // The picked row is returned under the action key ctrloutitemname. Its budgetitem and
        // probudgetitemname are copied onto control row 0.
        DynamicObject picked = BusinessDataServiceHelper.newDynamicObject("pmas_selectbudgetentry")
            .getDynamicObjectCollection("entryentity").addNew();
        picked.set("budgetitem", item);
        picked.set("probudgetitemname", "Item picked");
        f.closeChild("ctrloutitemname", picked);
        assertEquals(item.getPkValue(), pk(f.model().getValue("ctrloutitem", 0)));
        assertEquals("Item picked", f.model().getValue("ctrloutitemname", 0));

        f.set("controlinfoentry", 0, "undertakeorg", org);
        f.click("entryproname");
        FormShowParameter dims = last(f);
        assertEquals("eb_sharedimensiontreef7", dims.getFormId());
        assertEquals("controlinfoentry.entryproname", dims.getCustomParam("fieldNumber"));
        // The dimension filter JSON contains the quoted number of the undertaking org.
        assertTrue(((String) dims.getCustomParam("budgetfilter")).contains("\"O1\""));
        // The row returned under selectProject fills number EP2, the name and id 88 on the control
        // row.
        ListSelectedRow row = new ListSelectedRow(88L);
        row.setNumber("EP2");
        row.setName("Budget project");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        f.closeChild("selectProject", rows);
        assertEquals("EP2", f.model().getValue("entrypronumber", 0));
        assertEquals("Budget project", f.model().getValue("entryproname", 0));
        assertEquals(88L, f.model().getValue("entryproid", 0));
    }

    @Test
    void g3_listProjectLinkOpensKanbanAndKindFilterIsAuthorized() {
        // K2 is disabled with enable "0" and belongs to no bill, so the kind filter must leave it
        // out.
        DynamicObject off = Host.seed("bd_projectkind", "number", "K2", "name", "Kind off", "enable", "0");
        DynamicObject bill = Host.seed("pmas_approval_amtmodify", "billno", "M1", "project", project, "org", org, "kind", kind);
        ListDriver l = Host.openList("pmas_approval_amtmodify", null);
        l.hyperlink("project_name", bill.getPkValue());
        FormShowParameter kanban = l.shownForms().get(l.shownForms().size() - 1);
        assertEquals("pmba_projectkanban", kanban.getFormId());
        assertEquals(approval.getPkValue(), kanban.getCustomParam("proAppId"));

        BeforeFilterF7SelectEvent e = l.filterF7("kind.name", "bd_projectkind");
        assertEquals("bd_projectkind", e.getRefEntityId());
        // The last QFilter added by the F7 event restricts id to a set that holds the bill's kind
        // and not K2.
        QFilter ids = e.getQfilters().get(e.getQfilters().size() - 1);
        assertEquals("id", ids.getProperty());
        assertTrue(((java.util.Collection<?>) ids.getValue()).contains(kind.getPkValue()));
        assertFalse(((java.util.Collection<?>) ids.getValue()).contains(off.getPkValue()));
    }
}

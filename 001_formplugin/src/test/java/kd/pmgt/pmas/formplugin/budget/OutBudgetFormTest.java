/*
 * Checks the out budget form (control info entries, ratios, summary into the budget tree and
 * pickers) and submission through OutBudgetOp. seed() stores an audited approval with SUMSPLIT,
 * CONTROLANDOCCUPY, project cost control and stage1. oldBudget() stores an audited out budget
 * whose modes differ (BUDGETAMTSPLIT, CONTROLANDADJUST) and which has one control row of 100, so
 * tests can tell whether a value came from the approval or the earlier budget. openNew passes the
 * project and an optional adjustId, and addControlRow appends a filled control row.
 */
package kd.pmgt.pmas.formplugin.budget;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Jobs I3 (OutBudgetEditPlugin), I5 (SelectBudgetEntryPlugin, opened from the out budget) and I9 (OutBudgetOp on a new bill
// submitted from the form) on a project with an audited approval.
class OutBudgetFormTest {
    /**
     * Equal Date values are compared by assertEquals on "year", so all tests use this one value.
     */
    private static final Date YEAR = new GregorianCalendar(2026, 0, 1).getTime();
    private DynamicObject org;
    private DynamicObject kind;
    private DynamicObject project;
    private DynamicObject stage1;
    private DynamicObject item;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User one").getLong("id"), org.getLong("id"));
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "group", kind, "org", org);
        stage1 = Host.seed("pmbs_budgetstage", "number", "S1", "name", "Stage one", "seqno", 1);
        item = Host.seed("pmbs_budgetitem", "number", "BI1", "name", "Works");
        DynamicObject approval = Host.seed("pmas_pro_approval", "billno", "A1", "pro", project, "kind", kind, "org", org,
            "billstatus", "C", "splittype", "SUMSPLIT", "budgetcontrolmode", "CONTROLANDOCCUPY", "projectcostcontrol", true);
        approval.getDynamicObjectCollection("budgetentry").addNew().set("budgetstages", stage1);
        Host.save(approval);
    }

    /**
     * A null adjustId is stored in the map as is, and the tests expect the form to behave as a new
     * bill then.
     */
    private FormDriver openNew(Object adjustId) {
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", project.getPkValue());
        params.put("adjustId", adjustId);
        return Host.openNew("pmas_outbudget", params);
    }

    /**
     * The valid flag decides whether this budget counts as the effective version that stage
     * changes copy from.
     */
    private DynamicObject oldBudget(boolean valid) {
        DynamicObject b = Host.seed("pmas_outbudget", "billno", "OUT1", "project", project, "org", org, "budgetstage", stage1,
            "billstatus", "C", "isvalid", valid, "type", "NEW", "year", YEAR, "splittype", "BUDGETAMTSPLIT",
            "budgetcontrolmode", "CONTROLANDADJUST");
        DynamicObject row = b.getDynamicObjectCollection("controlinfoentry").addNew();
        row.set("ctrlbudgetitem", item);
        row.set("ctrlbudgetitemname", "Works");
        row.set("undertakeorg", org);
        row.set("currentamt", new BigDecimal("100"));
        row.set("currentratio", new BigDecimal("100"));
        return Host.save(b);
    }

    /**
     * The last row index is count minus one, which is the row just added. currentamt is set last
     * through f.set, after item, org and period, and the tests then read the recomputed ratios.
     */
    private void addControlRow(FormDriver f, BigDecimal amount) {
        f.invoke("addcontrolinfoentry");
        int row = f.model().getEntryRowCount("controlinfoentry") - 1;
        f.model().setValue("ctrlbudgetitem", item, row);
        f.model().setValue("undertakeorg", org, row);
        f.model().setValue("undertakeperiod", YEAR, row);
        f.set("controlinfoentry", row, "currentamt", amount);
    }

    @Test
    void i3_newBudgetTakesApprovalModesAndLayout() {
        // Without an adjust source, the modes come from the approval. Under SUMSPLIT the item is
        // required, the item name and project name are hidden, and summarybudget is shown.
        FormDriver f = openNew(null);
        assertEquals("SUMSPLIT", f.model().getValue("splittype"));
        assertEquals("CONTROLANDOCCUPY", f.model().getValue("budgetcontrolmode"));
        assertTrue((Boolean) f.model().getValue("projectcostcontrol"));
        assertTrue(f.mustInput("ctrlbudgetitem"));
        assertFalse(f.visible("ctrlbudgetitemname"));
        assertTrue(f.visible("summarybudget"));
        assertFalse(f.visible("entryproname"));
    }

    @Test
    void i3_adjustCarriesControlInfoAndGuardsItsRows() {
        // Adjusting copies year and split type from the old bill, and BUDGETAMTSPLIT makes
        // entryproname required. The old row's 100 becomes beforeamt and thisnew is false, so
        // deleting it is refused, while a row added now (index 1) can be deleted.
        DynamicObject old = oldBudget(true);
        FormDriver f = openNew(old.getPkValue());
        assertEquals(YEAR, f.model().getValue("year"));
        assertEquals("BUDGETAMTSPLIT", f.model().getValue("splittype"));
        assertTrue(f.mustInput("entryproname"));
        DynamicObjectCollection rows = f.model().getEntryEntity("controlinfoentry");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("beforeamt")));
        assertFalse(rows.get(0).getBoolean("thisnew"));
        f.selectRows("controlinfoentry", 0);
        assertFalse(f.invoke("deletecontrolinfoentry").isSuccess());
        assertEquals("无法删除非本次新增的预算控制信息。", f.notifications().get(0));
        f.invoke("addcontrolinfoentry");
        assertTrue(f.selectRows("controlinfoentry", 1).invoke("deletecontrolinfoentry").isSuccess());
        assertEquals(1, f.model().getEntryRowCount("controlinfoentry"));
    }

    @Test
    void i3_stageCarriesControlInfoOfValidBudget() {
        // With a valid budget present, choosing a year and a later stage S2 should copy its
        // control row, 100 included.
        oldBudget(true);
        FormDriver f = openNew(null);
        f.set("year", YEAR);
        f.set("budgetstage", Host.seed("pmbs_budgetstage", "number", "S2", "name", "Stage two", "seqno", 2).getPkValue());
        DynamicObjectCollection rows = f.model().getEntryEntity("controlinfoentry");
        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("currentamt")));
    }

    @Test
    void i3_secondStageChangeKeepsOneCopyOfControlInfo() {
        // A second stage change must replace the copied rows rather than add a second copy.
        oldBudget(true);
        FormDriver f = openNew(null);
        f.set("year", YEAR);
        f.set("budgetstage", Host.seed("pmbs_budgetstage", "number", "S2", "name", "Stage two", "seqno", 2).getPkValue());
        f.set("budgetstage", Host.seed("pmbs_budgetstage", "number", "S3", "name", "Stage three", "seqno", 3).getPkValue());
        assertEquals(1, f.model().getEntryRowCount("controlinfoentry"));
    }

    @Test
    void i3_ratiosSummaryAndActualOccupation() {
        // The tree is cleared so that the summary alone builds it. Ratios are amount over the sum,
        // to 8 decimals: 100/300 gives 33.33333333 and 200/300 gives 66.66666667.
        FormDriver f = openNew(null);
        f.model().deleteEntryData("treeentryentity");
        addControlRow(f, new BigDecimal("100"));
        addControlRow(f, new BigDecimal("200"));
        assertEquals(0, new BigDecimal("33.33333333").compareTo((BigDecimal) f.model().getValue("currentratio", 0)));
        assertEquals(0, new BigDecimal("66.66666667").compareTo((BigDecimal) f.model().getValue("currentratio", 1)));

        // Both control rows share one item, so the summary yields a single tree row of 300 and a
        // total of 300. Summarising again asks first, and Yes still leaves one row.
        f.invoke("summarybudget");
        DynamicObjectCollection tree = f.model().getEntryEntity("treeentryentity");
        assertEquals(1, tree.size());
        assertEquals(0, new BigDecimal("300").compareTo(tree.get(0).getBigDecimal("budgetamount")));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) f.model().getValue("totalamount")));
        f.invoke("summarybudget");
        assertEquals("summarybudget", f.confirms().get(0).getCallBackId());
        f.confirm("summarybudget", MessageBoxResult.Yes);
        assertEquals(1, f.model().getEntryRowCount("treeentryentity"));

        // Saving should fill realbudgetentry with one row of 300 for the item, the sum of both
        // control rows.
        f.set("billno", "OUT9");
        f.invoke("save");
        DynamicObjectCollection real = f.model().getEntryEntity("realbudgetentry");
        assertEquals(1, real.size());
        assertEquals(0, new BigDecimal("300").compareTo(real.get(0).getBigDecimal("realundertakeamt")));
        assertEquals(item.getPkValue(), real.get(0).getDynamicObject("realbudgetitem").getPkValue());
    }

    @Test
    void i9_newBudgetSubmittedFromFormNamesItsBudgetRecord() {
        FormDriver f = openNew(null);
        f.set("year", YEAR);
        f.model().deleteEntryData("treeentryentity");
        addControlRow(f, new BigDecimal("100"));
        // The item name is set through the model directly before the summary, so the tree row
        // built from it is named "Works".
        f.model().setValue("ctrlbudgetitemname", "Works", 0);
        f.invoke("summarybudget");
        f.set("billno", "OUT9");
        f.set("totalyearamt", new BigDecimal("100"));
        kd.bos.entity.operate.result.OperationResult r = f.invoke("submit");
        // On failure, the message shows the result and every notification collected.
        assertTrue(r.isSuccess(), r + " " + f.notifications());
        DynamicObject record = Host.load("pmco_budgetrecord", Host.rows("pmco_budgetrecord").get(0).getPkValue());
        // The stored budget record should point back to the submitted bill, with relatebillid
        // holding the bill pk as a string.
        assertEquals(String.valueOf(f.model().getDataEntity().getPkValue()), record.getString("relatebillid"));
    }

    @Test
    void i3_pickersOfControlRow() {
        DynamicObject setting = Host.seed("pmbs_prokindctrlsetting", "number", "C1", "projectkind", kind);
        setting.getDynamicObjectCollection("outtreeentryentity").addNew().set("outbudgetitem", item);
        Host.save(setting);
        FormDriver f = openNew(null);
        int row = f.model().createNewEntryRow("controlinfoentry");
        assertEquals("[(id in [" + item.getPkValue() + "])]",
            f.f7("ctrlbudgetitem", row).getListFilterParameter().getQFilters().toString());

        // Clicking entryproname with no undertaking org only notifies. Once O1 is set, it opens
        // the shared-dimension tree picker with the field path, and a budget filter whose JSON
        // holds the org number.
        f.click("entryproname");
        assertEquals("请选择承担组织。", f.notifications().get(0));
        f.model().setValue("undertakeorg", org, row);
        f.click("entryproname");
        FormShowParameter shown = f.shownForms().get(0);
        assertEquals("eb_sharedimensiontreef7", shown.getFormId());
        assertEquals("controlinfoentry.entryproname", shown.getCustomParam("fieldNumber"));
        assertTrue(((String) shown.getCustomParam("budgetfilter")).contains("\"value\":\"O1\""));
        // The picked row's pk, number and name should come back as entryproid, entrypronumber and
        // entryproname after the "selectProject" callback.
        ListSelectedRow picked = new ListSelectedRow(77L);
        picked.setNumber("BP1");
        picked.setName("Budget project");
        f.closeChild("selectProject", new ListSelectedRowCollection(Collections.singletonList(picked)));
        assertEquals("BP1", f.model().getValue("entrypronumber", row));
        assertEquals("Budget project", f.model().getValue("entryproname", row));
        assertEquals(77L, f.model().getValue("entryproid", row));
    }

    @Test
    void i5_budgetRowPickerListsRootItemsAndReturnsChoice() {
        // A root row for item "Works" gets a subordinate row. Clicking the control row's item name
        // opens the picker with this form's id as "key_formId".
        FormDriver f = openNew(null);
        f.invoke("addrow");
        f.set("treeentryentity", 0, "budgetitemname", "Works");
        f.set("treeentryentity", 0, "budgetitem", item.getPkValue());
        f.selectRows("treeentryentity", 0);
        f.invoke("addsubordinate");
        int row = f.model().createNewEntryRow("controlinfoentry");
        f.set("controlinfoentry", row, "ctrlbudgetitemname", "");
        f.click("ctrlbudgetitemname");
        FormShowParameter shown = f.shownForms().get(0);
        assertEquals("pmas_outbudget", shown.getCustomParam("key_formId"));

        // The picker lists only the root row. Confirming the selection writes the item and its
        // name back into the control row.
        FormDriver picker = f.child("pmas_selectbudgetentry");
        DynamicObjectCollection offered = picker.model().getEntryEntity("entryentity");
        assertEquals(1, offered.size());
        assertEquals("Works", offered.get(0).getString("probudgetitemname"));
        picker.selectRows("entryentity", 0).invoke("confirm");
        assertEquals(item.getPkValue(), ((DynamicObject) f.model().getValue("ctrlbudgetitem", row)).getPkValue());
        assertEquals("Works", f.model().getValue("ctrlbudgetitemname", row));
    }
}

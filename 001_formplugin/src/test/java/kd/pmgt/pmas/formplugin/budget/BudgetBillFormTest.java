/*
 * Drives the in, out and total budget bill forms through FormDriver and checks what the forms do.
 * It covers defaults taken from the project approval, stage rules, totals, tree-row tools,
 * template and Excel imports, and save and submit checks. seed() runs before each test: it resets
 * Host, logs a user in under org O1 and stores an audited approval (billstatus "C") for project P1
 * with a single budget stage entry. The helpers openNew, template and budget open a new bill for
 * that project or seed the template or stored budget a test needs first. Assertions read model
 * values, control state, shown child forms and the notifications the driver collects in order.
 */
package kd.pmgt.pmas.formplugin.budget;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Jobs I1 and I2 (BudgetBillPlugin with InBudgetEditPlugin / TotalBudgetEditPlugin) on a project with an audited approval.
class BudgetBillFormTest {
    /**
     * These fields are refilled by seed() before every test, and tests compare pk values against
     * them.
     */
    private DynamicObject org;
    private DynamicObject kind;
    private DynamicObject project;
    private DynamicObject stage1;
    private DynamicObject stage2;
    private DynamicObject item;
    private DynamicObject approval;

    @BeforeEach
    void seed() {
        // Runs before any seeding, so the row counts and pick lists a test asserts only reflect
        // what this method and the test itself store.
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        // The user row is seeded inline, and only its id is kept; the org id passed here makes O1
        // the current org for the opened forms.
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User one").getLong("id"), org.getLong("id"));
        // amtprecision 2 is why the floating grid totals are expected as "120.00" and "1,200.00".
        DynamicObject currency = Host.seed("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "group", kind, "org", org);
        // The two stages differ only in seqno (1 and 2);
        // i1_laterStageStartsFromPreviousBudgetAndRefusesEarlierStage relies on stage2 ranking
        // after stage1.
        stage1 = Host.seed("pmbs_budgetstage", "number", "S1", "name", "Stage one", "seqno", 1);
        stage2 = Host.seed("pmbs_budgetstage", "number", "S2", "name", "Stage two", "seqno", 2);
        item = Host.seed("pmbs_budgetitem", "number", "BI1", "name", "Works");
        // i2_totalAboveApprovedAmountShowsRed expects a new total budget to show proapprovalamt
        // 1000, the projcetbugamt stored here, since no stored budget exists in that test.
        approval = Host.seed("pmas_pro_approval", "billno", "A1", "billname", "Road", "pro", project, "kind", kind, "org", org,
            "billstatus", "C", "currencyfield", currency, "projcetbugamt", new BigDecimal("1000"),
            "proyearbudgetamt", new BigDecimal("300"));
        // Only stage1 is listed on the approval, so the stage picker's filter in
        // i1_stagePickerNeedsYearAndOffersApprovalStages names stage1 alone, and a new in budget
        // defaults to it.
        approval.getDynamicObjectCollection("budgetentry").addNew().set("budgetstages", stage1);
        // The entry row is added to the seeded object and then saved, so the stored approval
        // carries it.
        Host.save(approval);
    }

    /**
     * Every form opened this way receives the project's pk as "projectId", which the tests expect
     * to become the bill's project.
     */
    private FormDriver openNew(String formId) {
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", project.getPkValue());
        return Host.openNew(formId, params);
    }

    /**
     * Seeds one budget template for the project kind with a single tree row for item "Works" and
     * no amount. Tests that call this first expect a new bill of the matching sourcetype to copy
     * that row.
     */
    private DynamicObject template(String sourceType) {
        DynamicObject tpl = Host.seed("pmbs_budgettpl", "number", "T1", "name", "Tpl", "projectkind", kind, "sourcetype", sourceType);
        DynamicObject row = tpl.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("budgetitem", item);
        row.set("budgetitemname", "Works");
        return Host.save(tpl);
    }

    @Test
    void i1_newBudgetTakesProjectStageCurrencyAndTemplate() {
        template("IN");
        FormDriver f = openNew("pmas_inbudget");
        DynamicObject bill = f.model().getDataEntity();
        assertEquals("IN", bill.getString("sourcetype"));
        assertEquals("NEW", bill.getString("type"));
        assertEquals("Road-收入预算1.0", bill.getString("name"));
        assertEquals(kind.getPkValue(), bill.getDynamicObject("group").getPkValue());
        assertEquals(stage1.getPkValue(), bill.getDynamicObject("budgetstage").getPkValue());
        assertEquals("CNY", bill.getDynamicObject("currency").getString("number"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("treeentryentity");
        assertEquals(1, rows.size());
        assertEquals("Works", rows.get(0).getString("budgetitemname"));
        assertFalse(f.visible("presamount"));
    }

    /**
     * Stores a budget bill of the given form with one tree row whose budgetamount equals
     * totalamount. For example, total "500" gives a row of 500 and a header of 500. The status and
     * isvalid arguments let tests build audited, draft or superseded versions.
     */
    private DynamicObject budget(String formId, String billno, DynamicObject stage, String status, boolean valid, String total) {
        DynamicObject b = Host.seed(formId, "billno", billno, "project", project, "org", org, "budgetstage", stage,
            "billstatus", status, "isvalid", valid, "type", "NEW", "totalamount", new BigDecimal(total),
            "proapprovalamt", new BigDecimal("1000"), "year", new GregorianCalendar(2026, 0, 1).getTime());
        DynamicObject row = b.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("budgetitem", item);
        row.set("budgetitemname", "Works");
        row.set("budgetamount", new BigDecimal(total));
        return Host.save(b);
    }

    @Test
    void i1_laterStageStartsFromPreviousBudgetAndRefusesEarlierStage() {
        // An audited valid total budget at stage1 exists, so the new total budget opens with no
        // stage. Choosing stage2 brings in its 500 as both presamount and totalamount, along with
        // its row.
        budget("pmas_totalbudget", "T1", stage1, "C", true, "500");
        FormDriver f = openNew("pmas_totalbudget");
        assertNull(f.model().getValue("budgetstage"));
        f.set("budgetstage", stage2.getPkValue());
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) f.model().getValue("presamount")));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) f.model().getValue("totalamount")));
        assertEquals(1, f.model().getEntryRowCount("treeentryentity"));
        assertTrue(f.visible("presamount"));

        // Going back to stage1 raises a confirmation, and answering No keeps stage2. A fresh form
        // with no stage chosen throws instead, with a message that the chosen stage must be later
        // than the reference stage "Stage one".
        f.set("budgetstage", stage1.getPkValue());
        f.confirm("budgetstage", MessageBoxResult.No);
        assertEquals(stage2.getPkValue(), ((DynamicObject) f.model().getValue("budgetstage")).getPkValue());
        FormDriver g = openNew("pmas_totalbudget");
        Exception e = assertThrows(KDBizException.class, () -> g.set("budgetstage", stage1.getPkValue()));
        assertEquals("选择的预算阶段应大于参照阶段“Stage one”。", e.getMessage());
    }

    @Test
    void i1_adjustOpensNextVersionOfAuditedBudget() {
        // Opening with "adjustId" set to the audited budget builds version 2.0 of type ADJUST. The
        // old total of 800 becomes prevamount, and the stage and row are kept. The stage field is
        // disabled and Excel import is hidden.
        DynamicObject old = budget("pmas_totalbudget", "T1", stage1, "C", true, "800");
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", project.getPkValue());
        params.put("adjustId", old.getPkValue());
        FormDriver f = Host.openNew("pmas_totalbudget", params);
        DynamicObject bill = f.model().getDataEntity();
        assertEquals("ADJUST", bill.getString("type"));
        assertEquals("Road-总体预算2.0", bill.getString("name"));
        assertEquals(0, new BigDecimal("800").compareTo(bill.getBigDecimal("prevamount")));
        assertEquals(stage1.getPkValue(), bill.getDynamicObject("budgetstage").getPkValue());
        assertEquals(1, bill.getDynamicObjectCollection("treeentryentity").size());
        assertFalse(f.enabled("budgetstage"));
        assertFalse(f.visible("importexcel"));
    }

    @Test
    void i1_amountRollsUpAndTotalsFloat() {
        template("IN");
        FormDriver f = openNew("pmas_inbudget");
        // Editing row 0 with f.set should roll 120 up into the header total. The grid footer then
        // shows it formatted to the currency's two decimals.
        f.set("treeentryentity", 0, "budgetamount", new BigDecimal("120"));
        assertEquals(0, new BigDecimal("120").compareTo((BigDecimal) f.model().getValue("totalamount")));
        EntryGrid grid = f.view().getControl("treeentryentity");
        assertEquals("120.00", grid.getFloatButtomData().get("budgetamount"));
    }

    @Test
    void i1_saveAndSubmitChecks() {
        // IN0 is an audited but invalid 1.0 version. Save fails first because billno is empty
        // (notification 0). Once billno and year are filled, submit fails because a 1.0 version
        // already exists (notification 1).
        budget("pmas_inbudget", "IN0", stage1, "C", false, "100");
        FormDriver f = openNew("pmas_inbudget");
        assertFalse(f.invoke("save").isSuccess());
        assertEquals("请填写“单据编号”。", f.notifications().get(0));
        f.set("billno", "IN1");
        f.set("year", new GregorianCalendar(2026, 0, 1).getTime());
        assertFalse(f.invoke("submit").isSuccess());
        assertEquals("当前项目已存在1.0版本的单据。", f.notifications().get(1));
        // Only IN0 is counted under pmas_budget, so neither the failed save nor the failed submit
        // stored the new bill.
        assertEquals(1, Host.rows("pmas_budget").size());
    }

    @Test
    void i1_treeToolsAddItemsAndGuardPreviousStageRows() {
        // This control setting lists item as the only in-budget item for the kind. The addbudget
        // list is therefore filtered to that id plus enable = 1.
        DynamicObject setting = Host.seed("pmbs_prokindctrlsetting", "number", "C1", "projectkind", kind);
        setting.getDynamicObjectCollection("intreeentryentity").addNew().set("inbudgetitem", item);
        Host.save(setting);
        FormDriver f = openNew("pmas_inbudget");
        f.invoke("addrow");
        assertEquals(1, f.model().getEntryRowCount("treeentryentity"));
        f.selectRows("treeentryentity", 0);
        f.invoke("addbudget");
        ListShowParameter list = (ListShowParameter) f.shownForms().get(0);
        assertEquals("pmbs_budgetitem", list.getBillFormId());
        assertEquals("[(id in [" + item.getPkValue() + "]), (enable = 1)]", list.getListFilterParameter().getQFilters().toString());
        // Closing the child with callback "importbudgetitem" should append a row for the picked
        // item under the selected row, so the new row's pid equals row 0's pk.
        f.closeChild("importbudgetitem", new ListSelectedRowCollection(
            Collections.singletonList(new ListSelectedRow(item.getPkValue()))));
        DynamicObjectCollection rows = f.model().getEntryEntity("treeentryentity");
        assertEquals(2, rows.size());
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertEquals("Works", rows.get(1).getString("budgetitemname"));

        // Marking row 0 with ispres makes it a row carried from the previous stage. When every
        // selected row is such a row, deleterow is refused and both rows stay.
        f.model().setValue("ispres", true, 0);
        f.selectRows("treeentryentity", 0);
        assertFalse(f.invoke("deleterow").isSuccess());
        assertEquals("选中的行均为上个阶段带入的明细，不可删除，请将金额设为0。", f.notifications().get(f.notifications().size() - 1));
        assertEquals(2, f.model().getEntryRowCount("treeentryentity"));
    }

    @Test
    void i1_projectChangeAsksAndNoKeepsOldProject() {
        template("IN");
        FormDriver f = openNew("pmas_inbudget");
        DynamicObject other = Host.seed("bd_project", "number", "P2", "name", "Bridge", "group", kind, "org", org);
        f.set("project", other.getPkValue());
        assertEquals("project", f.confirms().get(0).getCallBackId());
        f.confirm("project", MessageBoxResult.No);
        assertEquals(project.getPkValue(), ((DynamicObject) f.model().getValue("project")).getPkValue());
        assertEquals(1, f.model().getEntryRowCount("treeentryentity"));
    }

    @Test
    void i1_editedBudgetRefusesProjectWithUncheckedBudget() {
        // The open bill is a draft (status A), while project P2 already has an in budget with
        // status B. Choosing P2 must throw, with a message naming "Bridge" as having unaudited
        // budget data.
        DynamicObject mine = Host.seed("pmas_inbudget", "billno", "IN1", "project", project, "org", org, "billstatus", "A");
        DynamicObject other = Host.seed("bd_project", "number", "P2", "name", "Bridge", "group", kind, "org", org);
        Host.seed("pmas_inbudget", "billno", "IN2", "project", other, "org", org, "billstatus", "B");
        FormDriver f = Host.open("pmas_inbudget", mine.getPkValue(), null);
        Exception e = assertThrows(KDBizException.class, () -> f.set("project", other.getPkValue()));
        assertEquals("项目“Bridge”存在未审核的预算数据，请重新选择。", e.getMessage());
    }

    @Test
    void i1_stagePickerNeedsYearAndOffersApprovalStages() {
        // Without a year, the stage picker returns null and asks for a year. Once a year is set,
        // it offers only the stages listed on the approval.
        FormDriver f = openNew("pmas_inbudget");
        assertNull(f.f7("budgetstage"));
        assertEquals("请选择年度。", f.notifications().get(0));
        f.set("year", new GregorianCalendar(2026, 0, 1).getTime());
        ListShowParameter p = f.f7("budgetstage");
        assertEquals("[(id in [" + stage1.getPkValue() + "])]", p.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void i2_totalAboveApprovedAmountShowsRed() {
        // The total field's font colour is expected to switch from black to red once 1200 exceeds
        // the 1000 approved amount. The grid footer follows the header total with a thousands
        // separator.
        FormDriver f = openNew("pmas_totalbudget");
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) f.model().getValue("proapprovalamt")));
        assertEquals("#000000", f.view().getControlMetadata("totalamount").get("fc"));
        f.set("totalamount", new BigDecimal("1200"));
        assertEquals("#FF0000", f.view().getControlMetadata("totalamount").get("fc"));
        EntryGrid grid = f.view().getControl("treeentryentity");
        assertEquals("1,200.00", grid.getFloatButtomData().get("budgetamount"));
    }

    @Test
    void i1_firstOutBudgetStartsFromTotalBudget() {
        // The first out budget of the project starts from the audited total budget's row and its
        // 500. Editing the row to 300 then recomputes the total from the rows.
        budget("pmas_totalbudget", "T1", stage1, "C", true, "500");
        FormDriver f = openNew("pmas_outbudget");
        assertEquals(1, f.model().getEntryRowCount("treeentryentity"));
        assertEquals(0, new BigDecimal("500").compareTo((BigDecimal) f.model().getValue("totalamount")));
        f.set("treeentryentity", 0, "budgetamount", new BigDecimal("300"));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) f.model().getValue("totalamount")));
    }

    @Test
    void i1_templateImportAndExcelRoundTrip() {
        // Row 0 becomes "Site" with 40 before export, and the export yields a URL. The template
        // import, after a Yes confirmation and the choice of the one template, replaces the rows
        // with the template's "Works" row and a total of 0.
        template("IN");
        FormDriver f = openNew("pmas_inbudget");
        f.set("treeentryentity", 0, "budgetitemname", "Site");
        f.set("treeentryentity", 0, "budgetamount", new BigDecimal("40"));
        f.invoke("exportexcel");
        String url = f.view().getUrls().get(0);

        f.invoke("importfromtpl");
        f.confirm("importfromtpl", MessageBoxResult.Yes);
        assertEquals("pmbs_budgettpl", ((ListShowParameter) f.shownForms().get(0)).getBillFormId());
        Object tpl = Host.rows("pmbs_budgettpl").get(0).getPkValue();
        f.closeChild("importfromtpl", new ListSelectedRowCollection(
            Collections.singletonList(new ListSelectedRow(tpl))));
        assertEquals("Works", f.model().getValue("budgetitemname", 0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) f.model().getValue("totalamount")));

        // The Excel import form is the second shown form (index 1), after the template list.
        // Closing it with the exported URL should restore "Site" and 40 as the only row.
        f.invoke("importexcel");
        assertEquals("pmbs_importexcel", f.shownForms().get(1).getFormId());
        f.closeChild("importexcel", url);
        assertEquals(1, f.model().getEntryRowCount("treeentryentity"));
        assertEquals("Site", f.model().getValue("budgetitemname", 0));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) f.model().getValue("totalamount")));
    }

    @Test
    void i1_downgradeMovesRowUnderSiblingUnlessFromPreviousStage() {
        // Both the selection and the current row index point at row 1. With ispres set, downgrade
        // is refused, and the message counts rows from 1 ("row 2"). Once cleared, row 1 moves
        // under row 0.
        FormDriver f = openNew("pmas_inbudget");
        f.invoke("addrow");
        f.invoke("addrow");
        f.selectRows("treeentryentity", 1);
        f.model().setEntryCurrentRowIndex("treeentryentity", 1);
        f.model().setValue("ispres", true, 1);
        assertFalse(f.invoke("downgrade").isSuccess());
        assertEquals("第2行明细来自“上个阶段”，不允许升级降级。", f.notifications().get(0));
        f.model().setValue("ispres", false, 1);
        f.invoke("downgrade");
        DynamicObjectCollection rows = f.model().getEntryEntity("treeentryentity");
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
    }

    @Test
    void i1_itemPickerNameFillAndProjectDetail() {
        // With item set as the kind's out-budget item, the row's item picker filters to its id,
        // with no enable clause unlike the addbudget list. Picking the item fills budgetitemname.
        DynamicObject setting = Host.seed("pmbs_prokindctrlsetting", "number", "C1", "projectkind", kind);
        setting.getDynamicObjectCollection("outtreeentryentity").addNew().set("outbudgetitem", item);
        Host.save(setting);
        FormDriver f = openNew("pmas_outbudget");
        f.invoke("addrow");
        assertEquals("[(id in [" + item.getPkValue() + "])]",
            f.f7("budgetitem", 0).getListFilterParameter().getQFilters().toString());
        f.set("treeentryentity", 0, "budgetitem", item.getPkValue());
        assertEquals("Works", f.model().getValue("budgetitemname", 0));
        // Viewing the project field's detail opens the bd_project bill of the bill's project.
        f.f7ViewDetail("project");
        BillShowParameter detail = (BillShowParameter) f.shownForms().get(0);
        assertEquals("bd_project", detail.getFormId());
        assertEquals(project.getPkValue(), detail.getPkId());
    }

    @Test
    void i1_usedItemGetsNoChildRow() {
        // A performance record with one performentry row for this project and item marks the item
        // as used. Adding a subordinate to a row linked to that record must throw and add no row.
        DynamicObject perform = Host.seed("pmas_projectbudgetperform", "project", project, "budgetitem", item);
        perform.getDynamicObjectCollection("performentry").addNew();
        Host.save(perform);
        FormDriver f = openNew("pmas_inbudget");
        f.invoke("addrow");
        f.model().setValue("projectbudgetitem", perform, 0);
        f.selectRows("treeentryentity", 0);
        Exception e = assertThrows(KDBizException.class, () -> f.invoke("addsubordinate"));
        assertEquals("该预算项已被使用，无法添加下级预算项。", e.getMessage());
        assertEquals(1, f.model().getEntryRowCount("treeentryentity"));
    }

    @Test
    void i1_stageFallsBackToFirstAuditedEnabledStage() {
        // The approval's stage list is emptied, so the default stage has to come from the stage
        // records. stage1 and stage2 carry no status and S0 has status A, so the audited S3 is
        // expected even though it has the highest seqno.
        approval.getDynamicObjectCollection("budgetentry").clear();
        Host.save(approval);
        Host.seed("pmbs_budgetstage", "number", "S0", "name", "Draft stage", "seqno", 0, "status", "A");
        DynamicObject audited = Host.seed("pmbs_budgetstage", "number", "S3", "name", "Stage three", "seqno", 3, "status", "C");
        FormDriver f = openNew("pmas_totalbudget");
        assertEquals(audited.getPkValue(), ((DynamicObject) f.model().getValue("budgetstage")).getPkValue());
    }
}

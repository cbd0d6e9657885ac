/*
 * Covers the approval application bill's edit form, its kind-tree list and the F7 list plug-in
 * sharing that list. The edit tests open a new bill with the kind passed as group and check
 * several behaviours: defaults, how a picked proposal fills names, amounts and fund rows, and the
 * confirm flow when the proposal changes or is cleared. They also check picker filters, fund-row
 * sums, the leader's phone, and the investment-period text derived from plan dates. The list tests
 * click and expand the kind tree under a fixed root node, check when a new bill may be made, how
 * the org filter widens the tree, and how search steps through kinds. Setup builds a company, org
 * and department chain, gives the user department dept and a phone, logs in at org, and seeds one
 * kind and a CNY currency.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Jobs E1–E3: edit form, list and F7 list of the approval application pmas_approval_apply.
class ProApprovalApplyFormTest {
    private static final String FORM = "pmas_approval_apply";
    private DynamicObject company;
    private DynamicObject org;
    private DynamicObject dept;
    private DynamicObject user;
    private DynamicObject kind;

    @BeforeEach
    void seed() {
        Host.reset();
        company = Host.seed("bos_org", "number", "C1", "name", "Company", "iscompany", true);
        org = Host.seed("bos_org", "number", "O1", "name", "Org one", "parent", company);
        dept = Host.seed("bos_org", "number", "D1", "name", "Dept one", "parent", org);
        user = Host.seed("bos_user", "number", "U1", "name", "User one", "phone", "13800000001");
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        Host.save(user);
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        Host.seed("bd_currency", "number", "CNY", "name", "Yuan");
    }

    private FormDriver openNew() {
        // The kind id goes across as a string under group, which the new bill is expected to turn
        // into its group field.
        return Host.openNew(FORM, Collections.singletonMap("group", String.valueOf(kind.getPkValue())));
    }

    /**
     * Seeds a proposal in kind with total and annual approved amounts, and one fund row per extra
     * amount. Each row's current-year amount is a tenth of its amount and its scale is 50, so
     * "400" gives a current amount of 40 and the remark r400.
     */
    private DynamicObject proposal(String total, String annual, String... rowAmounts) {
        DynamicObject p = Host.seed("pmim_projectproposal", "billno", "PP1", "billname", "Proposal one", "projectkind", kind,
            "proinvestbudappamt", new BigDecimal(total), "yearbugapprovalamt", new BigDecimal(annual), "proinplan", true,
            "investdirection", "D1");
        for (String amount : rowAmounts) {
            DynamicObject row = p.getDynamicObjectCollection("sourceentry").addNew();
            row.set("sourceentry_amount", new BigDecimal(amount));
            row.set("currententryamt", new BigDecimal(amount).divide(BigDecimal.TEN));
            row.set("sourceentry_scale", new BigDecimal("50"));
            row.set("sourceentry_remark", "r" + amount);
        }
        return Host.save(p);
    }

    private static BigDecimal dec(Object value) {
        return (BigDecimal) value;
    }

    /**
     * GregorianCalendar counts months from 0, so m - 1 turns a calendar month into its index.
     */
    private static Date day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    @Test
    void e1_newBillDefaults() {
        FormDriver f = openNew();
        assertNotNull(f.model().getValue("projectapplydate"));
        assertEquals(kind.getPkValue(), ((DynamicObject) f.model().getValue("group")).getPkValue());
        // The company is expected to resolve to the company org above the login org in the seeded
        // parent chain.
        assertEquals(company.getPkValue(), ((DynamicObject) f.model().getValue("company")).getPkValue());
        // the login org is in no structure view: the user's main department
        assertEquals(dept.getPkValue(), ((DynamicObject) f.model().getValue("org")).getPkValue());
        // Once org is placed in structure view 1, a newly opened bill takes org itself as its
        // unit.
        Host.seed("bos_org_structure", "view", 1L, "org", org);
        assertEquals(org.getPkValue(), ((DynamicObject) openNew().model().getValue("org")).getPkValue());
    }

    @Test
    void e1_savedBillKeepsItsCompanyAndUnit() {
        DynamicObject other = Host.seed("bos_org", "number", "C2", "name", "Company two", "iscompany", true);
        // A stored bill carrying another company in both fields opens with those values as saved;
        // the new-bill defaults do not overwrite them.
        DynamicObject saved = Host.seed(FORM, "billno", "A1", "group", kind, "company", other, "org", other);
        FormDriver f = Host.open(FORM, saved.getPkValue(), null);
        assertEquals(other.getPkValue(), ((DynamicObject) f.model().getValue("company")).getPkValue());
        assertEquals(other.getPkValue(), ((DynamicObject) f.model().getValue("org")).getPkValue());
    }

    @Test
    void e1_proposalFillsBill() {
        // Total 1000, annual 100 and fund rows 600 and 400. After picking, row 1 shows 40, a tenth
        // of 400, and totalamount is locked because fund rows exist.
        DynamicObject p = proposal("1000", "100", "600", "400");
        FormDriver f = openNew();
        f.set("proproposal", p.getPkValue());
        assertEquals("Proposal one", f.model().getValue("billname").toString());
        assertEquals(Boolean.TRUE, f.model().getValue("isplanpro"));
        assertEquals(0, dec(f.model().getValue("totalamount")).compareTo(new BigDecimal("1000")));
        assertEquals(0, dec(f.model().getValue("annualamount")).compareTo(new BigDecimal("100")));
        assertEquals(2, f.model().getEntryRowCount("sourceentry"));
        assertEquals(0, dec(f.model().getValue("entryannualamt", 1)).compareTo(new BigDecimal("40")));
        assertEquals("r400", f.model().getValue("entryremark", 1));
        assertFalse(f.enabled("totalamount"));
    }

    @Test
    void e1_proposalWithoutFundRowsKeepsItsAmounts() {
        // With no fund rows, the proposal's total 1000 still lands in both totalamount and
        // proinvestbudappamt.
        DynamicObject p = proposal("1000", "100");
        FormDriver f = openNew();
        f.set("proproposal", p.getPkValue());
        assertEquals(0, dec(f.model().getValue("totalamount")).compareTo(new BigDecimal("1000")));
        assertEquals(0, dec(f.model().getValue("proinvestbudappamt")).compareTo(new BigDecimal("1000")));
    }

    @Test
    void e1_switchingProposalAsksAndNoRevertsIt() {
        // p2 has no kind and no fund rows. Switching from p1 to p2 raises one confirm: Cancel puts
        // p1 back with its name, and Yes takes p2 and empties the fund rows.
        DynamicObject p1 = proposal("1000", "100", "1000");
        DynamicObject p2 = Host.seed("pmim_projectproposal", "billno", "PP2", "billname", "Proposal two",
            "proinvestbudappamt", new BigDecimal("5"), "yearbugapprovalamt", BigDecimal.ONE);
        FormDriver f = openNew();
        f.set("proproposal", p1.getPkValue());
        f.set("proproposal", p2.getPkValue());
        assertEquals(1, f.confirms().size());
        f.confirm("proproposal", MessageBoxResult.Cancel);
        assertEquals(p1.getPkValue(), ((DynamicObject) f.model().getValue("proproposal")).getPkValue());
        assertEquals("Proposal one", f.model().getValue("billname").toString());

        f.set("proproposal", p2.getPkValue());
        f.confirm("proproposal", MessageBoxResult.Yes);
        assertEquals("Proposal two", f.model().getValue("billname").toString());
        assertEquals(0, f.model().getEntryRowCount("sourceentry"));
    }

    @Test
    void e1_clearedProposalResetsToYuan() {
        DynamicObject p = proposal("1000", "100", "1000");
        FormDriver f = openNew();
        f.set("proproposal", p.getPkValue());
        // Clearing the proposal also asks. After Yes the currency falls back to the seeded CNY,
        // fund rows are cleared, isplanpro is false and totalamount is editable again.
        f.set("proproposal", null);
        f.confirm("proproposal", MessageBoxResult.Yes);
        assertEquals("CNY", ((DynamicObject) f.model().getValue("projectcurrency")).getString("number"));
        assertEquals(0, f.model().getEntryRowCount("sourceentry"));
        assertEquals(Boolean.FALSE, f.model().getValue("isplanpro"));
        assertTrue(f.enabled("totalamount"));
    }

    @Test
    void e1_pickerFilters() {
        DynamicObject p = proposal("1000", "100");
        // An annual plan row with approval state pass, project type pmim_proposalbill_f7 and the
        // proposal id is expected to put that id into the proposal picker's filter, next to the
        // kind and reportbudget conditions.
        DynamicObject plan = Host.seed("pmim_aunualinvestplan", "billno", "AP1");
        DynamicObject row = plan.getDynamicObjectCollection("inventry").addNew();
        row.set("inventry_approvalcon", "pass");
        row.set("projecttype", "pmim_proposalbill_f7");
        row.set("projectno", p.getPkValue());
        Host.save(plan);
        FormDriver f = openNew();

        ListShowParameter proposals = f.f7("proproposal");
        String filter = proposals.getListFilterParameter().getQFilters().toString();
        assertTrue(filter.contains("projectkind.id") && filter.contains("reportbudget") && filter.contains(String.valueOf(p.getPkValue())),
            filter);
        // The proposal picker also gets the kind as group and showproject false among its custom
        // params.
        assertEquals(kind.getPkValue(), proposals.getCustomParam("group"));
        assertEquals(Boolean.FALSE, proposals.getCustomParam("showproject"));

        // The project-org picker is limited to the user's department. The leader picker uses style
        // 3, filters on users' department rows and returns through callback_proleader.
        assertTrue(f.f7("projectorg").getListFilterParameter().getQFilters().toString().contains(String.valueOf(dept.getPkValue())));
        ListShowParameter leaders = f.f7("proleader");
        assertEquals(3, leaders.getF7Style());
        assertTrue(leaders.getListFilterParameter().getQFilters().toString().contains("entryentity.dpt.id"));
        assertEquals("callback_proleader", leaders.getCloseCallBack().getActionId());
    }

    @Test
    void e1_viewProposalOpensIt() {
        DynamicObject p = proposal("1000", "100");
        FormDriver f = openNew();
        f.set("proproposal", p.getPkValue());
        f.f7ViewDetail("proproposal");
        FormShowParameter shown = f.shownForms().get(f.shownForms().size() - 1);
        assertEquals("pmim_projectproposal", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void e1_fundRowsSumAndTakeCurrency() {
        FormDriver f = openNew();
        // Two new fund rows lock totalamount. Row amounts 300 and 100 give a total of 400, and row
        // 0's scale is 300 / 400 = 0.75; the one annual amount entered, 40, becomes annualamount
        // 40.
        f.invoke("newentry");
        f.invoke("newentry");
        assertFalse(f.enabled("totalamount"));
        f.set("sourceentry", 0, "entrytotalamount", new BigDecimal("300"));
        f.set("sourceentry", 1, "entrytotalamount", new BigDecimal("100"));
        f.set("sourceentry", 1, "entryannualamt", new BigDecimal("40"));
        assertEquals(0, dec(f.model().getValue("totalamount")).compareTo(new BigDecimal("400")));
        assertEquals(0, dec(f.model().getValue("entryscale", 0)).compareTo(new BigDecimal("0.75")));
        assertEquals(0, dec(f.model().getValue("annualamount")).compareTo(new BigDecimal("40")));

        DynamicObject usd = Host.seed("bd_currency", "number", "USD", "name", "Dollar");
        // A change of the bill currency is expected to reach existing fund rows, checked here on
        // row 1.
        f.set("projectcurrency", usd.getPkValue());
        assertEquals(usd.getPkValue(), ((DynamicObject) f.model().getValue("entrycurrency", 1)).getPkValue());

        // Deleting both rows unlocks totalamount and resets it to zero.
        f.selectRows("sourceentry", 0, 1);
        f.invoke("deleteentry");
        assertTrue(f.enabled("totalamount"));
        assertEquals(0, dec(f.model().getValue("totalamount")).signum());
    }

    @Test
    void e1_leaderBringsPhone() {
        FormDriver f = openNew();
        // The leader's phone goes into leaderconttype for a mobile and a landline number alike,
        // and also when the leader arrives through the picker callback.
        f.set("proleader", user.getPkValue());
        assertEquals("13800000001", f.model().getValue("leaderconttype"));

        f.set("proleader", Host.seed("bos_user", "number", "U3", "name", "User three", "phone", "021-61234567").getPkValue());
        assertEquals("021-61234567", f.model().getValue("leaderconttype"));

        DynamicObject other = Host.seed("bos_user", "number", "U2", "name", "User two", "phone", "13900000002");
        f.f7("proleader");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(other.getPkValue()));
        f.closeChild("callback_proleader", picked);
        assertEquals(other.getPkValue(), ((DynamicObject) f.model().getValue("proleader")).getPkValue());
        assertEquals("13900000002", f.model().getValue("leaderconttype"));
    }

    @Test
    void e1_planDatesGiveInvestmentPeriod() {
        FormDriver f = openNew();
        // 2026-03-10 to 2027-05-01 reads 1 year 2 months, and 2026-03-10 to 03-20 reads 0 years 1
        // month, so a partial month counts as a whole one. An end date before the begin date is
        // refused with a notice that clears both planenddate and investperiod.
        f.set("planbegindate", day(2026, 3, 10));
        f.set("planenddate", day(2027, 5, 1));
        assertEquals("1年2月", f.model().getValue("investperiod"));
        f.set("planenddate", day(2026, 3, 20));
        assertEquals("0年1月", f.model().getValue("investperiod"));
        f.set("planenddate", day(2026, 1, 1));
        assertEquals("计划完成日期不得早于计划开始日期。", f.notifications().get(0));
        assertNull(f.model().getValue("planenddate"));
        assertNull(f.model().getValue("investperiod"));
    }

    @Test
    void e1_wholeYearIsOneYearOfInvestment() {
        FormDriver f = openNew();
        // 2026-01-01 to 2026-12-31 is 11 months and 30 days; with the partial month counted up, it
        // reads 1 year 0 months.
        f.set("planbegindate", day(2026, 1, 1));
        f.set("planenddate", day(2026, 12, 31));
        assertEquals("1年0月", f.model().getValue("investperiod"));
    }

    // ---- E2, E3: the list (ProApprovalApplyListPlugin on AbstractGroupTreeListPlugin, ProApprovalApplyF7ListPlugin) ----

    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Seeds kind two under kind, so the tree has one parent with one leaf.
     */
    private DynamicObject leaf() {
        return Host.seed("bd_projectkind", "number", "K2", "name", "Kind two", "parent", kind);
    }

    private static String id(DynamicObject obj) {
        // Ids are compared as strings because tree node ids and page-cache values are strings.
        return String.valueOf(obj.getPkValue());
    }

    @Test
    void e2_kindTreeAndListByKind() {
        // Clicking ROOT lists kind as a top node with no loaded children, and expanding kind loads
        // the leaf and marks the node open. Clicking a node stores its id as focusnode_key and
        // narrows the list to that kind's bills: the leaf click shows only A1, and clicking ROOT
        // clears the focus and shows both bills.
        DynamicObject leaf = leaf();
        DynamicObject mine = Host.seed(FORM, "billno", "A1", "group", leaf, "org", org);
        Host.seed(FORM, "billno", "A2", "group", kind, "org", org);
        ListDriver l = Host.openList(FORM, null);
        // btnnew is not visible when the list first opens.
        assertFalse(l.visible("btnnew"));
        l.treeNodeClick(ROOT);
        TreeNode top = l.treeModel().getRoot().getChildren().get(0);
        assertEquals(id(kind), top.getId());
        assertTrue(top.getChildren().isEmpty());
        TreeNode expanded = l.expandNode(id(kind));
        assertTrue(expanded.getIsOpened());
        assertEquals(id(leaf), expanded.getChildren().get(0).getId());
        l.treeNodeClick(id(kind));
        l.treeNodeClick(id(leaf));
        assertEquals(id(leaf), l.pageCache().get("focusnode_key"));
        assertEquals(Collections.singletonList(mine.getPkValue()), l.pks());
        // the F7 list plug-in of the same list remembers the node
        assertEquals(id(leaf), l.pageCache().get("click_left_tree_node"));
        l.treeNodeClick(ROOT);
        assertNull(l.pageCache().get("focusnode_key"));
        assertEquals(2, l.pks().size());
    }

    @Test
    void e2_newNeedsLeafWithEnabledSetting() {
        // New is refused in four cases, each giving its notice in that order: no node chosen, the
        // parent kind chosen, the leaf chosen without a control setting, and a setting whose
        // enable is "0". The first two notices share the same text.
        DynamicObject leaf = leaf();
        ListDriver l = Host.openList(FORM, null);
        assertFalse(l.invoke("new").isSuccess());
        l.treeNodeClick(ROOT).treeNodeClick(id(kind));
        assertFalse(l.invoke("new").isSuccess());
        l.treeNodeClick(id(leaf));
        assertFalse(l.invoke("new").isSuccess());
        DynamicObject setting = Host.seed("pmbs_prokindctrlsetting", "projectkind", leaf, "enable", "0");
        assertFalse(l.invoke("new").isSuccess());
        assertEquals(Arrays.asList("请选择项目分类明细节点。", "请选择项目分类明细节点。", "请对Kind two进行项目分类管控设置，再进行操作。",
            "请启用“Kind two”的项目分类管控设置，再进行操作。"), l.notifications());
        assertTrue(l.shownForms().isEmpty());

        // Enabling the setting and giving it a bill type opens the new bill with the leaf id as
        // group and that bill type, leaving no projectKindSetting in the page cache.
        DynamicObject billType = Host.seed("bos_billtype", "number", "BT1", "name", "Apply type");
        setting.set("enable", "1");
        setting.set("proapplybilltype", billType);
        Host.save(setting);
        assertTrue(l.invoke("new").isSuccess());
        BillShowParameter shown = (BillShowParameter) l.shownForms().get(0);
        assertEquals(id(leaf), shown.getCustomParam("group"));
        assertEquals(id(billType), shown.getBillTypeId());
        assertNull(l.pageCache().get("projectKindSetting"));
    }

    @Test
    void e2_refusedNewLeavesNoBillTypeForTheNextBill() {
        // The leaf's setting is disabled but has a bill type. A refused new must not leave that
        // type behind: the bill opened next through its billno link carries none.
        DynamicObject leaf = leaf();
        DynamicObject billType = Host.seed("bos_billtype", "number", "BT1", "name", "Apply type");
        Host.seed("pmbs_prokindctrlsetting", "projectkind", leaf, "enable", "0", "proapplybilltype", billType);
        DynamicObject bill = Host.seed(FORM, "billno", "A1", "group", leaf, "org", org);
        ListDriver l = Host.openList(FORM, null);
        l.treeNodeClick(ROOT).treeNodeClick(id(kind)).treeNodeClick(id(leaf));
        assertFalse(l.invoke("new").isSuccess());
        l.hyperlink("billno", bill.getPkValue());
        assertNull(((BillShowParameter) l.shownForms().get(0)).getBillTypeId());
    }

    @Test
    void e2_orgFilterAndPickers() {
        // Kind three belongs to org two, so the tree shows one top node until the org filter picks
        // org two. After that, CLICK_ORG holds org two's id and kind three appears as the second
        // top node.
        DynamicObject other = Host.seed("bos_org", "number", "O2", "name", "Org two");
        DynamicObject theirs = Host.seed("bd_projectkind", "number", "K3", "name", "Kind three", "createorg", other);
        ListDriver l = Host.openList(FORM, null);
        assertEquals(1, l.treeNodeClick(ROOT).treeModel().getRoot().getChildren().size());
        l.filterSearch("org.name", other.getPkValue());
        assertEquals(id(other), l.pageCache().get("CLICK_ORG"));
        assertEquals(id(theirs), l.treeNodeClick(ROOT).treeModel().getRoot().getChildren().get(1).getId());
        FilterContainer container = (FilterContainer) l.view().getControl("filtercontainerap");
        // The company.name combo is expected to offer dept first, and the company and group filter
        // pickers to be limited to the dept and kind ids.
        for (FilterColumn column : container.getCommonFilterGrid().getItems()) {
            if ("company.name".equals(column.getFieldName())) {
                assertEquals(id(dept), ((CommonFilterColumn) column).getComboItems().get(0).getValue());
            }
        }
        assertTrue(l.filterF7("company.name", "bos_org").getQfilters().toString().contains(id(dept)));
        assertTrue(l.filterF7("group.name", "bd_projectkind").getQfilters().toString().contains(id(kind)));
    }

    @Test
    void e2_searchStepsThroughMatches() {
        DynamicObject leaf = leaf();
        ListDriver l = Host.openList(FORM, null);
        // A blank search gives the empty-input notice, and "two" focuses the leaf. Repeating "two"
        // with no further match gives the search-done notice, and a term matching nothing gives
        // the not-found notice; each notice lands at the next index.
        l.search(" ");
        assertEquals("检索内容不能为空。", l.notifications().get(0));
        l.search("two");
        assertEquals(id(leaf), l.pageCache().get("focusnode_key"));
        l.search("two");
        assertEquals("已完成搜索。", l.notifications().get(1));
        l.search("none");
        assertEquals("搜索已完成，未找到匹配项。", l.notifications().get(2));
    }

    @Test
    void e2_searchFindsOnlyKindsOfTheTree() {
        // Kind three exists but belongs to another org, so it is not in the tree and searching its
        // name focuses nothing.
        Host.seed("bd_projectkind", "number", "K3", "name", "Kind three",
            "createorg", Host.seed("bos_org", "number", "O2", "name", "Org two"));
        ListDriver l = Host.openList(FORM, null);
        l.search("three");
        assertNull(l.pageCache().get("focusnode_key"));
        assertEquals("搜索已完成，未找到匹配项。", l.notifications().get(0));
    }
}

/*
 * Drives the project approval bill pmas_pro_approval through Host and FormDriver: each test seeds
 * base data, opens a new or saved bill, changes fields or invokes operations in order, then
 * asserts on model values, control state, notifications, confirmations and forms shown. seed()
 * runs before every test and resets Host, so tests share no rows; it logs one user in under one
 * org and binds bd_project to a control view in which that org is a control unit. Helpers such as
 * setting, bill, apply, proposal, project, stage and template build related records for the
 * project kind. picks replays a picker's list filters through BusinessDataServiceHelper.load to
 * get the ids it would offer.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Jobs A1–A13 of the project approval bill pmas_pro_approval, run through the stand-in host.
class ProjectApprovalFormTest {
    /**
     * Filled anew by seed() for each test; org is the login org and, until a test adds more, the
     * only control unit in view.
     */
    private DynamicObject org;
    private DynamicObject user;
    private DynamicObject kind;
    private DynamicObject view;
    /**
     * Kept so a3_withoutControlViewShowsErrorAndCancelsOrgPicker can delete this binding of
     * bd_project to view.
     */
    private DynamicObject ctrlView;

    /**
     * Order matters here: reset comes first so nothing seeded by an earlier test survives, and
     * login needs the pks of the user and org seeded just above it.
     */
    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        user = Host.seed("bos_user", "number", "U1", "name", "User one", "phone", "13800000001");
        // The pks are cast to Long, so this relies on Host.seed giving bos_user and bos_org rows
        // Long keys.
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        view = Host.seed("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin");
        ctrlView = Host.seed("bd_basedataview", "basedata", "bd_project", "ctrlview", view);
        // Marking org as a control unit in view is what the org defaults and the syscreateorg
        // picker in a3 build on.
        Host.seed("bos_org_structure", "view", view, "org", org, "isctrlunit", true);
    }

    /**
     * The kind reaches a new bill only through the pro_kind_id custom parameter;
     * a2_submittedBillHidesEditButtonsAndNoKindAsksForOne opens without it and gets a prompt and a
     * null kind.
     */
    private FormDriver openNew() {
        Map<String, Object> cp = new HashMap<>();
        cp.put("pro_kind_id", kind.getPkValue());
        return Host.openNew("pmas_pro_approval", cp);
    }

    /**
     * Prepends projectkind=kind so each control setting belongs to this test's kind. For example
     * setting("a", 1) seeds the four values {"projectkind", kind, "a", 1}, which is why the array
     * is two longer than the input.
     */
    private DynamicObject setting(Object... keyValues) {
        Object[] kv = new Object[keyValues.length + 2];
        kv[0] = "projectkind";
        kv[1] = kind;
        System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
        return Host.seed("pmbs_prokindctrlsetting", kv);
    }

    /**
     * One setting with one attach type row, one work row and one index row is copied into the new
     * bill. The bill also gets probudgetctrl and overallctrlyear values that the setting does not
     * carry, one control row for the login org at ratio 100, and a leading team row for the login
     * user.
     */
    @Test
    void a1_newBillTakesKindDefaults() {
        DynamicObject stage = Host.seed("pmbs_projectstage", "number", "S1", "name", "Stage one");
        DynamicObject type = Host.seed("pmbs_attachtype", "number", "T1", "name", "Type one");
        DynamicObject index = Host.seed("bos_assistantdata_detail", "number", "I1", "name", "Index one");
        // The role is seeded under this exact id because the leader row's teamrole is later
        // checked against it.
        Host.seed("perm_role", "id", "05KG88CICWSH", "number", "R1", "name", "Leader");
        DynamicObject s = setting("budgetcontrolmode", "CONTROLANDADJUST", "projectcostcontrol", true);
        // Rows added to the seeded setting stay in memory until Host.save(s) below persists them,
        // so the save must follow all three entries.
        DynamicObject a = s.getDynamicObjectCollection("attachtypeentry").addNew();
        a.set("attachtype", type);
        DynamicObject w = s.getDynamicObjectCollection("spventryentity").addNew();
        w.set("spvprojectstage", stage);
        w.set("workitem", "Dig");
        DynamicObject i = s.getDynamicObjectCollection("indexentry").addNew();
        i.set("indexname", index);
        i.set("standardindex", new BigDecimal("5"));
        i.set("excellentindex", new BigDecimal("9"));
        Host.save(s);

        FormDriver f = openNew();
        assertEquals("CONTROLANDADJUST", f.model().getValue("budgetcontrolmode"));
        assertEquals(true, f.model().getValue("projectcostcontrol"));
        assertEquals("CTRL_SUMYEARBUDGET", f.model().getValue("probudgetctrl"));
        assertEquals("STRICT_CTRL", f.model().getValue("overallctrlyear"));
        DynamicObjectCollection ctrl = f.model().getEntryEntity("controlinfoentry");
        assertEquals(1, ctrl.size());
        assertEquals(org.getPkValue(), ctrl.get(0).getDynamicObject("undertakeorg").getPkValue());
        // compareTo is used instead of equals so that 100 and 100.00 count as the same amount.
        assertEquals(0, new BigDecimal(100).compareTo(ctrl.get(0).getBigDecimal("undertakeratio")));
        assertEquals(type.getPkValue(), f.model().getEntryEntity("attachtypeentry").get(0).getDynamicObject("attachtype").getPkValue());
        DynamicObjectCollection work = f.model().getEntryEntity("workentity");
        assertEquals(1, work.size());
        assertEquals("Dig", work.get(0).getString("workitem"));
        DynamicObjectCollection idx = f.model().getEntryEntity("indexentry");
        assertEquals(1, idx.size());
        // Only excellentindex is checked; the standard value 5 set above is not asserted.
        assertEquals(0, new BigDecimal(9).compareTo(idx.get(0).getBigDecimal("excellentindex")));
        DynamicObject lead = f.model().getEntryEntity("proappteamentity").get(0);
        assertEquals(user.getPkValue(), lead.getDynamicObject("teamuser").getPkValue());
        assertEquals("13800000001", lead.getString("teamtelno"));
        assertTrue(lead.getBoolean("ischarge"));
        assertEquals("05KG88CICWSH", lead.getDynamicObject("teamrole").getPkValue());
    }

    /**
     * Builds a head of eight values (billno B1, the kind, the org, billstatus A) and appends the
     * caller's pairs after it. A repeated key such as billstatus therefore appears twice in the
     * array.
     */
    private DynamicObject bill(Object... keyValues) {
        Object[] kv = new Object[keyValues.length + 8];
        Object[] head = {"billno", "B1", "kind", kind, "org", org, "billstatus", "A"};
        System.arraycopy(head, 0, kv, 0, 8);
        System.arraycopy(keyValues, 0, kv, 8, keyValues.length);
        return Host.seed("pmas_pro_approval", kv);
    }

    /**
     * Opening a submitted bill with openSource proAudit and operation approval hides the report
     * fields, locks kind, marks the page cache and sets isapprovalstatus. The fund-source add
     * button stays visible, unlike the plain open in the next test.
     */
    @Test
    void a2_openFromAuditLocksKindAndStartsApproval() {
        DynamicObject b = bill("billstatus", "B");
        Map<String, Object> cp = new HashMap<>();
        cp.put("openSource", "proAudit");
        cp.put("operation", "approval");
        FormDriver f = Host.open("pmas_pro_approval", b.getPkValue(), cp);
        assertFalse(f.visible("isreport"));
        assertFalse(f.visible("approvalstatus"));
        assertFalse(f.enabled("kind"));
        // The page cache holds strings, so the flag is compared with "true", not with a Boolean.
        assertEquals("true", f.pageCache().get("isinit"));
        assertEquals(true, f.model().getValue("isapprovalstatus"));
        assertTrue(f.visible("newsourcetypeentry"));
    }

    /**
     * The same submitted bill opened without custom parameters hides both edit buttons checked
     * here.
     */
    @Test
    void a2_submittedBillHidesEditButtonsAndNoKindAsksForOne() {
        DynamicObject b = bill("billstatus", "B");
        FormDriver f = Host.open("pmas_pro_approval", b.getPkValue(), new HashMap<>());
        assertFalse(f.visible("newsourcetypeentry"));
        assertFalse(f.visible("addbudget_budget_out"));

        // No pro_kind_id is passed, so the form shows the kind prompt and leaves kind null.
        FormDriver g = Host.openNew("pmas_pro_approval", new HashMap<>());
        assertTrue(g.notifications().contains("请选择项目分类。"), g.notifications().toString());
        assertNull(g.model().getValue("kind"));
    }

    /** The ids a picker would list: its entity's rows that pass its filters. */
    private static List<Object> picks(ListShowParameter p) {
        List<Object> ids = new ArrayList<>();
        // Only the id field is loaded, since callers compare pks alone, and every list filter is
        // passed as an array. p must not be null: f7 returns null for a cancelled picker, and the
        // one test that sees this never calls picks on it.
        for (DynamicObject o : BusinessDataServiceHelper.load(p.getBillFormId(), "id",
                p.getListFilterParameter().allFilters().toArray(new QFilter[0]))) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    /**
     * Reads the pk of a reference value and passes null through. Any non-null value that is not a
     * DynamicObject fails the cast.
     */
    private static Object pk(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    void a3_newBillOrgDefaultsAndOrgPickers() {
        DynamicObject cur = Host.seed("bd_currency", "number", "CNY", "name", "Yuan");
        DynamicObject company = Host.seed("bos_org", "number", "C1", "name", "Company", "iscompany", true, "currency", cur);
        org.set("parent", company);
        // The parent change is saved before the form opens, so the form can see it.
        Host.save(org);
        DynamicObject sub = Host.seed("bos_org", "number", "O2", "name", "Sub");
        Host.seed("bos_org_structure", "view", view, "org", sub, "parent", org, "isctrlunit", false);
        DynamicObject other = Host.seed("bos_org", "number", "O3", "name", "Other unit");
        Host.seed("bos_org_structure", "view", view, "org", other, "isctrlunit", true);

        FormDriver f = openNew();
        assertEquals(org.getPkValue(), pk(f.model().getValue("org")));
        assertEquals(org.getPkValue(), pk(f.model().getValue("syscreateorg")));
        assertEquals(org.getPkValue(), pk(f.model().getValue("department")));
        assertEquals(company.getPkValue(), pk(f.model().getValue("accountorg")));
        assertEquals(cur.getPkValue(), pk(f.model().getValue("currencyfield")));
        List<Object> units = picks(f.f7("syscreateorg"));
        assertTrue(units.contains(org.getPkValue()) && units.contains(sub.getPkValue()), units.toString());
        assertFalse(units.contains(other.getPkValue()));
        // Clearing accountorg also clears currencyfield, so the currency follows the account org.
        f.set("accountorg", null);
        assertNull(f.model().getValue("currencyfield"));
        // These finance-view rows and the user permission on sub are seeded after the form opened.
        // The accountorg picker must therefore read them when f7 is called, and it yields exactly
        // sub and company.
        DynamicObject finance = Host.seed("bos_org_viewschema", "id", 10L, "number", "10", "name", "Finance");
        Host.seed("bos_org_structure", "view", finance, "org", company);
        Host.seed("bos_org_structure", "view", finance, "org", sub, "parent", company);
        Host.seed("perm_userperm", "user", user, "kind", "org", "org", sub, "entitynum", "pmas_pro_approval");
        List<Object> accountOrgs = picks(f.f7("accountorg"));
        assertEquals(2, accountOrgs.size(), accountOrgs.toString());
        assertTrue(accountOrgs.contains(sub.getPkValue()) && accountOrgs.contains(company.getPkValue()));
    }

    @Test
    void a3_withoutControlViewShowsErrorAndCancelsOrgPicker() {
        DeleteServiceHelper.delete("bd_basedataview", new Object[]{ctrlView.getPkValue()});
        FormDriver f = openNew();
        assertTrue(f.notifications().contains("请联系管理员配置基础数据控制策略和控制视图。"), f.notifications().toString());
        assertNull(f.model().getValue("syscreateorg"));
        assertNull(f.f7("syscreateorg"));
        assertTrue(f.notifications().contains("请配置系统云项目控制视图。"));
        assertTrue(picks(f.f7("accountorg")).isEmpty());
    }

    /**
     * number and name both take the given name; seqno sets the order of the budget-stage rows and
     * status decides which stages qualify.
     */
    private DynamicObject stage(String name, int seqno, String status) {
        return Host.seed("pmbs_budgetstage", "number", name, "name", name, "seqno", seqno, "status", status);
    }

    /**
     * Collects the pk of one reference field per row, in row order, with null for empty cells.
     */
    private static List<Object> rowValues(FormDriver f, String entry, String field) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : f.model().getEntryEntity(entry)) {
            ids.add(pk(row.get(field)));
        }
        return ids;
    }

    @Test
    void a4_budgetStageRowsFromSettingAndPicker() {
        DynamicObject s3 = stage("S3", 3, "C");
        DynamicObject s1 = stage("S1", 1, "C");
        stage("S9", 9, "C");
        DynamicObject s = setting();
        s.getDynamicObjectCollection("budgetstageentry").addNew().set("budgetstage", s3);
        s.getDynamicObjectCollection("budgetstageentry").addNew().set("budgetstage", s1);
        Host.save(s);

        FormDriver f = openNew();
        // Arrays.asList equality checks order as well as content.
        assertEquals(java.util.Arrays.asList(s1.getPkValue(), s3.getPkValue()), rowValues(f, "budgetentry", "budgetstages"));
        assertEquals(s1.getPkValue(), pk(f.model().getValue("budgetstage")));
        List<Object> picks = picks(f.f7("budgetstage"));
        assertEquals(2, picks.size());
        assertTrue(picks.contains(s1.getPkValue()) && picks.contains(s3.getPkValue()));
        assertFalse(f.mustInput("budgetstage"));
        // An outamount of 10 makes budgetstage mandatory, where it was optional at 0.
        f.set("outamount", new BigDecimal("10"));
        assertTrue(f.mustInput("budgetstage"));
    }

    @Test
    void a4_submitReplacesRemovedStageByAllCheckedStages() {
        DynamicObject s2 = stage("S2", 2, "C");
        DynamicObject s1 = stage("S1", 1, "C");
        // Old has the lowest seqno (0) but status A, so it is left out of the replacement rows.
        DynamicObject old = stage("Old", 0, "A");
        setting();
        DynamicObject b = bill("budgetstage", old);
        FormDriver f = Host.open("pmas_pro_approval", b.getPkValue(), new HashMap<>());
        f.invoke("submit");
        assertEquals(java.util.Arrays.asList(s1.getPkValue(), s2.getPkValue()), rowValues(f, "budgetentry", "budgetstages"));
        assertEquals(s1.getPkValue(), pk(f.model().getValue("budgetstage")));
        assertTrue(f.messages().contains("项目分类管控设置已发生变化。“Old”阶段已移除，预算阶段已设置为“S1”。"), f.messages().toString());
    }

    @Test
    void a5_needApprovalFromThresholdAndReportOrg() {
        setting("projectbugamtctrl", new BigDecimal("100"));
        DynamicObject upper = Host.seed("bos_org", "number", "UP", "name", "Upper");
        DynamicObject config = Host.seed("pmbs_reportconfig", "billform", "pmas_pro_approval");
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("projectkind", kind);
        row.set("reportorg", upper);
        row.getDynamicObjectCollection("declarateorg").addNew().set("fbasedataid", org);
        Host.save(config);

        FormDriver f = openNew();
        assertFalse(f.enabled("needapproval"));
        f.set("projcetbugamt", new BigDecimal("150"));
        assertEquals(true, f.model().getValue("needapproval"));
        assertEquals(upper.getPkValue(), pk(f.model().getValue("reportorg")));
        assertTrue(f.mustInput("reportorg"));
        // The boundary case: an amount equal to the threshold of 100 clears needapproval and
        // reportorg, so only a strictly greater amount needs approval.
        f.set("projcetbugamt", new BigDecimal("100"));
        assertEquals(false, f.model().getValue("needapproval"));
        assertNull(f.model().getValue("reportorg"));
    }

    @Test
    void a5_needApprovalWithoutReportOrgIsRefused() {
        FormDriver f = openNew();
        assertTrue(f.enabled("needapproval"));
        f.set("needapproval", true);
        // Only the latest notification is searched, so an earlier message cannot satisfy the
        // check.
        assertTrue(f.notifications().get(f.notifications().size() - 1).contains("上报组织设置"), f.notifications().toString());
        assertEquals(false, f.model().getValue("needapproval"));
        assertNull(f.model().getValue("reportorg"));
    }

    /**
     * sources are read in pairs (total, annual) per source row, and an odd trailing value is
     * dropped by i + 1 < length. For example ("60","25","40","15") gives rows 60/25 and 40/15. The
     * saved object is returned.
     */
    private DynamicObject apply(String billname, String total, String annual, String... sources) {
        DynamicObject a = Host.seed("pmas_approval_apply", "billno", "AP-" + billname, "billname", billname,
                "projectapplydate", new Date(), "createtime", new Date(), "projectorg", org, "implementorg", org,
                "totalamount", new BigDecimal(total), "annualamount", new BigDecimal(annual));
        for (int i = 0; i + 1 < sources.length; i += 2) {
            DynamicObject row = a.getDynamicObjectCollection("sourceentry").addNew();
            row.set("entrytotalamount", new BigDecimal(sources[i]));
            row.set("entryannualamt", new BigDecimal(sources[i + 1]));
        }
        return Host.save(a);
    }

    /**
     * Lists the callback ids of every confirmation raised so far, in order, so a single-element
     * list also proves no other confirmation was raised.
     */
    private static List<String> confirmIds(FormDriver f) {
        List<String> ids = new ArrayList<>();
        f.confirms().forEach(c -> ids.add(c.getCallBackId()));
        return ids;
    }

    @Test
    void a6_firstApplyCopiesHeadAmountsFundRowsAndAttachments() {
        DynamicObject a = apply("Bridge", "100", "40", "60", "25", "40", "15");
        Map<String, Object> file = new HashMap<>();
        file.put("name", "plan.docx");
        file.put("url", "/files/plan.docx");
        AttachmentServiceHelper.upload("pmas_approval_apply", a.getPkValue(), "attachmentpanel", Collections.singletonList(file));

        FormDriver f = openNew();
        f.set("approvalapply", a.getPkValue());
        assertEquals("Bridge", f.model().getDataEntity().getString("billname"));
        assertEquals("AP-Bridge", f.model().getValue("billno"));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) f.model().getValue("applysumamount")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) f.model().getValue("projcetbugamt")));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) f.model().getValue("proyearbudgetamt")));
        assertEquals(2, f.model().getEntryEntity("fundsourceentry").size());
        assertFalse(f.enabled("projcetbugamt"));
        assertEquals(Collections.singletonList("syncApplyAttachment"), confirmIds(f));

        // After Yes the bill has a non-zero pk, and the one uploaded attachment is found under
        // that pk.
        f.confirm("syncApplyAttachment", MessageBoxResult.Yes);
        Object billId = f.model().getDataEntity().getPkValue();
        assertNotEquals(0L, billId);
        assertEquals(1, AttachmentServiceHelper.getAttachments("pmas_pro_approval", billId, "attachmentpanel").size());
    }

    @Test
    void a6_replacingApplyIsAskedAndNoKeepsTheOld() {
        DynamicObject first = apply("First", "10", "5");
        DynamicObject second = apply("Second", "20", "8");
        FormDriver f = openNew();
        f.set("approvalapply", first.getPkValue());
        assertTrue(f.confirms().isEmpty());
        f.set("approvalapply", second.getPkValue());
        assertEquals(Collections.singletonList("changeApply"), confirmIds(f));
        f.confirm("changeApply", MessageBoxResult.No);
        assertEquals(first.getPkValue(), pk(f.model().getValue("approvalapply")));
        assertEquals("First", f.model().getDataEntity().getString("billname"));

        // The pick is repeated because the No answer restored the first apply.
        f.set("approvalapply", second.getPkValue());
        f.confirm("changeApply", MessageBoxResult.Yes);
        assertEquals("Second", f.model().getDataEntity().getString("billname"));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) f.model().getValue("applysumamount")));
    }

    /**
     * Each proposal belongs to this kind and org, is seeded with status C and reportbudget true,
     * and carries amounts 500 and 200; only bizstatus varies.
     */
    private DynamicObject proposal(String name, String bizstatus) {
        return Host.seed("pmim_projectproposal", "billno", name, "billname", name, "projectkind", kind, "org", org,
                "reportbudget", true, "bizstatus", bizstatus, "billstatus", "C", "status", "C",
                "proinvestbudappamt", new BigDecimal("500"), "yearbugapprovalamt", new BigDecimal("200"));
    }

    /**
     * clear() zeroes every calendar field, including the time, so the result is midnight on the
     * first day of month 0 (January) of year y in the default time zone.
     */
    private static Date year(int y) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(y, 0, 1);
        return c.getTime();
    }

    @Test
    void a7_proposalCopiesFundsIndexesAndEarliestBudgetBase() {
        DynamicObject p = proposal("Plan", "normal");
        DynamicObject src = p.getDynamicObjectCollection("sourceentry").addNew();
        src.set("sourceentry_amount", new BigDecimal("300"));
        src.set("currententryamt", new BigDecimal("120"));
        src = p.getDynamicObjectCollection("sourceentry").addNew();
        src.set("sourceentry_amount", new BigDecimal("100"));
        src.set("currententryamt", new BigDecimal("80"));
        p.getDynamicObjectCollection("indexentity").addNew().set("standardindex", new BigDecimal("7"));
        Host.save(p);
        Host.seed("pmim_budgetbase", "number", "B21", "name", "B21", "proproposal", p, "year", year(2021));
        DynamicObject b20 = Host.seed("pmim_budgetbase", "number", "B20", "name", "B20", "proproposal", p, "year", year(2020));

        FormDriver f = openNew();
        // The apply date is set before the proposal because picking a proposal without it is
        // refused (next test).
        f.set("projectapplydate", new Date());
        f.set("proproposal", p.getPkValue());
        assertEquals(2, f.model().getEntryEntity("fundsourceentry").size());
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) f.model().getValue("sourcesumamount")));
        // 200 equals both the proposal's yearbugapprovalamt and the sum of currententryamt 120 +
        // 80, so this check cannot tell which one the form uses.
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) f.model().getValue("proyearbudgetamt")));
        assertEquals(1, f.model().getEntryEntity("indexentry").size());
        assertEquals(b20.getPkValue(), pk(f.model().getValue("bugproname")));
        assertEquals("Plan", f.model().getDataEntity().getString("billname"));
        assertEquals("new", f.model().getValue("buildnature"));
        assertFalse(f.enabled("projcetbugamt"));
    }

    @Test
    void a7_proposalAndBudgetBasePickersAndMissingApplyDate() {
        DynamicObject ok = proposal("Ok", "normal");
        proposal("Cancelled", "cancel");
        DynamicObject refused = proposal("Refused", "normal");
        DynamicObject plan = Host.seed("pmim_aunualinvestplan", "billno", "IP1");
        DynamicObject line = plan.getDynamicObjectCollection("inventry").addNew();
        line.set("inventry_approvalcon", "unpass");
        line.set("projectno", refused);
        line.set("projecttype", "pmim_proposalbill_f7");
        Host.save(plan);
        DynamicObject free = Host.seed("pmim_budgetbase", "number", "BF", "name", "BF", "projectkind", kind, "reportorg", org);
        DynamicObject used = Host.seed("pmim_budgetbase", "number", "BU", "name", "BU", "projectkind", kind, "reportorg", org);
        DynamicObject project = Host.seed("bd_project", "number", "PR", "name", "PR");
        used.getDynamicObjectCollection("projectname").addNew().set("fbasedataid", project);
        Host.save(used);

        FormDriver f = openNew();
        // The proposal picker also gets the kind pk as custom param kind.
        ListShowParameter proposals = f.f7("proproposal");
        assertEquals(Collections.singletonList(ok.getPkValue()), picks(proposals));
        assertEquals(kind.getPkValue(), proposals.getCustomParam("kind"));
        assertEquals(Collections.singletonList(free.getPkValue()), picks(f.f7("bugproname")));

        f.set("proproposal", ok.getPkValue());
        assertTrue(f.notifications().contains("请填写“项目申请日期”。"), f.notifications().toString());
        assertNull(f.model().getValue("proproposal"));
    }

    /**
     * Seeds a bd_project with status C and the name "<number> name" ahead of the caller's pairs,
     * using the same prepend pattern as bill, with six head values.
     */
    private DynamicObject project(String number, Object... keyValues) {
        Object[] kv = new Object[keyValues.length + 6];
        Object[] head = {"number", number, "name", number + " name", "status", "C"};
        System.arraycopy(head, 0, kv, 0, 6);
        System.arraycopy(keyValues, 0, kv, 6, keyValues.length);
        return Host.seed("bd_project", kv);
    }

    @Test
    void a8_projectPickFillsHeadAndClearingEmptiesIt() {
        DynamicObject parent = project("P0");
        DynamicObject p1 = project("P1", "parent", parent, "group", kind, "proaddress", "Road 1", "planbegindate", year(2024));
        DynamicObject closed = project("P2", "prostatus", Host.seed("bd_projectstatus", "number", "APPROVAL_SUCC"));
        DynamicObject otherKind = project("P3", "group", Host.seed("bd_projectkind", "number", "K2"));

        FormDriver f = openNew();
        List<Object> picks = picks(f.f7("pro"));
        assertTrue(picks.contains(p1.getPkValue()) && picks.contains(parent.getPkValue()), picks.toString());
        assertFalse(picks.contains(closed.getPkValue()) || picks.contains(otherKind.getPkValue()));
        f.set("pro", p1.getPkValue());
        assertEquals("P1 name", f.model().getDataEntity().getString("billname"));
        assertEquals("P1", f.model().getValue("billno"));
        assertEquals(parent.getPkValue(), pk(f.model().getValue("parentpro")));
        assertEquals("Road 1", f.model().getValue("proaddress"));
        // parentpro stays locked while pro is set and unlocks again only when pro is cleared.
        assertFalse(f.enabled("parentpro"));
        f.set("pro", null);
        assertNull(f.model().getValue("parentpro"));
        assertNull(f.model().getValue("planbegindate"));
        assertTrue(f.enabled("parentpro"));
    }

    @Test
    void a8_parentProjectPickerAndViewDetail() {
        DynamicObject stageP = Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S");
        DynamicObject succ = Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC");
        DynamicObject closed = Host.seed("bd_projectstatus", "id", 1040L, "number", "BUSINESSCLOSURE_S");
        DynamicObject other = Host.seed("bos_org", "number", "O9", "name", "Other");
        DynamicObject own = project("PA", "pmascreateorg", org, "prostatus", succ);
        DynamicObject foreign = project("PB", "pmascreateorg", other, "prostatus", succ);
        DynamicObject team = project("PC", "pmascreateorg", other, "prostatus", succ);
        DynamicObject shut = project("PD", "pmascreateorg", org, "prostatus", closed);
        for (DynamicObject p : new DynamicObject[]{own, foreign, team, shut}) {
            Host.seed("pmas_prostatus", "project", p, "projectstage", stageP, "projectstatus", succ);
        }
        Host.seed("pmas_nowteam", "project", team, "member", user);
        // This saved bill, with pro set to own, is the one view detail must find.
        DynamicObject approval = bill("pro", own);

        FormDriver f = openNew();
        List<Object> picks = picks(f.f7("parentpro"));
        assertEquals(2, picks.size(), picks.toString());
        assertTrue(picks.contains(own.getPkValue()) && picks.contains(team.getPkValue()));
        f.set("parentpro", own.getPkValue());
        f.f7ViewDetail("parentpro");
        // The form shown last is taken to be the one opened by f7ViewDetail.
        BillShowParameter shown = (BillShowParameter) f.shownForms().get(f.shownForms().size() - 1);
        assertEquals("pmas_pro_approval", shown.getFormId());
        assertEquals(approval.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    /**
     * Compares by compareTo so scale is ignored; the message shows both sides. actual must be a
     * BigDecimal or the cast throws.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void a9_fundRowsConvertedTotalledAndScaled() {
        DynamicObject cny = Host.seed("bd_currency", "number", "CNY", "name", "Yuan");
        DynamicObject usd = Host.seed("bd_currency", "number", "USD", "name", "Dollar");
        DynamicObject table = Host.seed("bd_exratetable", "number", "ER", "name", "Rates");
        org.set("exratetable", table);
        // The org must be saved with its rate table before the form opens and converts.
        Host.save(org);
        Host.seed("bd_exrate", "exratetable", table, "sourcecurrency", usd, "targetcurrency", cny,
                "excval", new BigDecimal("7"), "effectdate", year(2020));

        FormDriver f = openNew();
        f.set("currencyfield", cny.getPkValue());
        f.invoke("newsourcetypeentry");
        f.invoke("newsourcetypeentry");
        assertEquals(2, f.model().getEntryEntity("fundsourceentry").size());
        // Each row's currency is set before its amounts.
        f.set("fundsourceentry", 0, "currency", usd.getPkValue());
        f.set("fundsourceentry", 0, "amount", new BigDecimal("10"));
        f.set("fundsourceentry", 0, "sumamount", new BigDecimal("100"));
        f.set("fundsourceentry", 1, "currency", cny.getPkValue());
        f.set("fundsourceentry", 1, "amount", new BigDecimal("30"));
        f.set("fundsourceentry", 1, "sumamount", new BigDecimal("300"));
        assertAmount("1000", f.model().getValue("sourcesumamount"));
        assertAmount("1000", f.model().getValue("projcetbugamt"));
        assertAmount("100", f.model().getValue("sourceamount"));
        assertAmount("100", f.model().getValue("proyearbudgetamt"));
        assertAmount("25", f.model().getValue("scale", 0));
        assertAmount("75", f.model().getValue("scale", 1));
        assertFalse(f.enabled("projcetbugamt"));

        // Deleting the USD row leaves the CNY row alone, so the total drops to 300 and that row's
        // scale becomes 100.
        f.selectRows("fundsourceentry", 0);
        f.invoke("deletesourcetypeentry");
        assertEquals(1, f.model().getEntryEntity("fundsourceentry").size());
        assertAmount("300", f.model().getValue("sourcesumamount"));
        assertAmount("100", f.model().getValue("scale", 0));
    }

    @Test
    void a9_deleteWithoutSelectionIsRefusedAndNoRowsUnlockAmounts() {
        FormDriver f = openNew();
        f.invoke("newsourcetypeentry");
        // selectRows with no indexes sets an empty selection.
        f.selectRows("fundsourceentry");
        f.invoke("deletesourcetypeentry");
        assertTrue(f.notifications().contains("请选择资金来源数据。"), f.notifications().toString());
        assertEquals(1, f.model().getEntryEntity("fundsourceentry").size());
        f.selectRows("fundsourceentry", 0);
        f.invoke("deletesourcetypeentry");
        assertTrue(f.model().getEntryEntity("fundsourceentry").isEmpty());
        assertTrue(f.enabled("projcetbugamt"));
        assertAmount("0", f.model().getValue("sourcesumamount"));
    }

    @Test
    void a10_budgetOutTreeRowsTotalledAndDeleted() {
        FormDriver f = openNew();
        f.invoke("newbudgetoutentry");
        f.invoke("outaddsubordinate");
        f.invoke("newbudgetoutentry");
        DynamicObjectCollection rows = f.model().getEntryEntity("budgetout");
        assertEquals(3, rows.size());
        // A new subordinate row points to its parent by storing the parent's pk in pid.
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        f.set("budgetout", 1, "bdoutamount", new BigDecimal("30"));
        f.set("budgetout", 2, "bdoutamount", new BigDecimal("20"));
        f.set("budgetout", 1, "outbudsumamount", new BigDecimal("100"));
        assertAmount("30", f.model().getValue("bdoutamount", 0));
        assertAmount("50", f.model().getValue("outamount"));
        assertAmount("100", f.model().getValue("prooutbudgetsumamt"));
        assertAmount("-50", f.model().getValue("expincomeamount"));
        assertAmount("-100", f.model().getValue("projectyield"));
        assertFalse(f.enabled("bdoutamount", 0));
        assertFalse(f.enabled("outamount"));

        // Deleting parent row 0 asks callback_delete_budget_out_row; Yes removes the parent and
        // its child. Only the 20 row remains, and prooutbudgetsumamt drops to 0 because the 100
        // was on the deleted child.
        f.selectRows("budgetout", 0);
        f.invoke("deletebudgetoutentry");
        f.confirm("callback_delete_budget_out_row", MessageBoxResult.Yes);
        assertEquals(1, f.model().getEntryEntity("budgetout").size());
        assertAmount("20", f.model().getValue("outamount"));
        assertAmount("0", f.model().getValue("prooutbudgetsumamt"));
    }

    @Test
    void a10_budgetInSubRowLocksParentAmounts() {
        FormDriver f = openNew();
        f.invoke("newbudgetinentry");
        f.invoke("inaddsubordinate");
        assertEquals(2, f.model().getEntryEntity("budgetin").size());
        assertFalse(f.enabled("bdinamount", 0));
        assertFalse(f.enabled("inbudsumamount", 0));
        assertTrue(f.enabled("inbudsumamount", 1));
        f.set("budgetin", 1, "inbudsumamount", new BigDecimal("200"));
        f.selectRows("budgetin", 1);
        f.invoke("deletebudgetinentry");
        f.confirm("callback_delete_budget_in_row", MessageBoxResult.Yes);
        assertAmount("0", f.model().getValue("inbudsumamount", 0));
        assertAmount("0", f.model().getValue("proinbudgetsumamt"));
        // The footer value is a formatted string with two decimals, not a BigDecimal.
        assertEquals("0.00", ((EntryGrid) f.view().getControl("budgetin")).getFloatButtomData().get("inbudsumamount"));
    }

    @Test
    void a10_addBudgetItemsOfTheKindSetting() {
        DynamicObject item = Host.seed("pmbs_budgetitem", "number", "I1", "name", "Labour");
        Host.seed("pmbs_budgetitem", "number", "I2", "name", "Other");
        DynamicObject s = setting();
        s.getDynamicObjectCollection("outtreeentryentity").addNew().set("outbudgetitem", item);
        Host.save(s);

        FormDriver f = openNew();
        f.invoke("addbudget_budget_out");
        ListShowParameter list = (ListShowParameter) f.shownForms().get(f.shownForms().size() - 1);
        assertEquals("pmbs_budgetitem", list.getBillFormId());
        assertEquals(Collections.singletonList(item.getPkValue()), picks(list));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(item.getPkValue()));
        // The callback id passed to closeChild must match the one the form uses for the item list.
        f.closeChild("close_callback_importbudgetitem_out", picked);
        DynamicObjectCollection rows = f.model().getEntryEntity("budgetout");
        assertEquals(1, rows.size());
        assertEquals(item.getPkValue(), pk(rows.get(0).get("outitem")));
        assertEquals("Labour", rows.get(0).getString("outitemname"));

        f.invoke("newbudgetoutentry");
        f.selectRows("budgetout", 0, 1);
        f.invoke("addbudget_budget_out");
        assertEquals(Collections.singletonList("callback_addbudget_out"), confirmIds(f));
    }

    @Test
    void a10_moveAndLevelRules() {
        FormDriver f = openNew();
        f.invoke("newbudgetoutentry");
        f.invoke("newbudgetoutentry");
        f.selectRows("budgetout", 0, 1);
        assertFalse(f.invoke("moveentryup_budget_out").isSuccess());
        assertTrue(f.notifications().contains("上移操作仅支持单选。"));
        f.selectRows("budgetout", 1);
        assertFalse(f.invoke("moveentrydown_budget_out").isSuccess());
        assertTrue(f.notifications().contains("末行数据不可下移。"));
        Object second = f.model().getEntryEntity("budgetout").get(1).getPkValue();
        f.invoke("moveentryup_budget_out");
        assertEquals(second, f.model().getEntryEntity("budgetout").get(0).getPkValue());
        // After the move, second is at index 0, so index 1 is the other row, and downgrading it
        // puts it under second.
        f.selectRows("budgetout", 1);
        f.invoke("downgrade_budget_out");
        assertEquals(second, f.model().getEntryEntity("budgetout").get(1).get("pid"));
        f.invoke("upgrade_budget_out");
        // pid 0 marks a top-level row; reading it through Number keeps the check independent of
        // the boxed type.
        assertEquals(0L, ((Number) f.model().getEntryEntity("budgetout").get(1).get("pid")).longValue());
    }

    /**
     * Gives the two tree rows fixed ids 9001 and 9002 so the child's pid can point to its parent
     * before anything is saved.
     */
    private DynamicObject template(String sourceType, String parentName, String childName) {
        DynamicObject tpl = Host.seed("pmbs_budgettpl", "number", "T-" + sourceType, "name", "Template",
                "projectkind", kind, "sourcetype", sourceType);
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("treeentryentity");
        DynamicObject parent = rows.addNew();
        parent.set("id", 9001L);
        parent.set("budgetitemname", parentName);
        DynamicObject child = rows.addNew();
        child.set("id", 9002L);
        child.set("pid", 9001L);
        child.set("budgetitemname", childName);
        return Host.save(tpl);
    }

    @Test
    void a11_firstOutTabFillsTheKindTemplate() {
        template("OUT", "Build", "Walls");
        FormDriver f = openNew();
        f.tab("tabpageap_3");
        DynamicObjectCollection rows = f.model().getEntryEntity("budgetout");
        assertEquals(2, rows.size());
        assertEquals("Build", rows.get(0).getString("outitemname"));
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertFalse(f.enabled("bdoutamount", 0));
        assertTrue(f.enabled("bdoutamount", 1));
        assertFalse(f.enabled("outamount"));
        assertEquals("true", f.pageCache().get("isInitOutBudgetEntry"));
    }

    @Test
    void a11_templateOperationPicksTemplateAndAsksBeforeOverwriting() {
        DynamicObject tpl = template("IN", "Sales", "Fees");
        FormDriver f = openNew();
        f.invoke("fromtpl_budget_in");
        ListShowParameter list = (ListShowParameter) f.shownForms().get(f.shownForms().size() - 1);
        assertEquals(Collections.singletonList(tpl.getPkValue()), picks(list));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(tpl.getPkValue()));
        f.closeChild("close_callback_from_tpl_in", picked);
        assertEquals(2, f.model().getEntryEntity("budgetin").size());
        assertAmount("0", f.model().getValue("proinbudgetsumamt"));
        assertFalse(f.enabled("inamount"));

        int shown = f.shownForms().size();
        f.invoke("fromtpl_budget_in");
        assertEquals(Collections.singletonList("callback_importfromtpl_in"), confirmIds(f));
        // The unchanged count proves the confirmation comes before the template list is shown.
        assertEquals(shown, f.shownForms().size());
        f.confirm("callback_importfromtpl_in", MessageBoxResult.Yes);
        assertEquals(shown + 1, f.shownForms().size());
    }

    /**
     * Returns the last url the view opened; an empty list throws.
     */
    private static String lastUrl(FormDriver f) {
        List<String> urls = f.view().getUrls();
        return urls.get(urls.size() - 1);
    }

    @Test
    void a12_budgetExportThenImportRebuildsTheTree() {
        FormDriver f = openNew();
        f.invoke("newbudgetoutentry");
        f.invoke("outaddsubordinate");
        f.set("budgetout", 0, "outitemname", "Build");
        f.set("budgetout", 1, "outitemname", "Walls");
        f.set("budgetout", 1, "bdoutamount", new BigDecimal("30"));
        f.set("budgetout", 1, "outbudsumamount", new BigDecimal("100"));
        f.invoke("exportexcel_budget_out");
        String url = lastUrl(f);

        FormDriver g = openNew();
        g.invoke("importexcel_budget_out");
        assertEquals("pmbs_importexcel", g.shownForms().get(g.shownForms().size() - 1).getFormId());
        // The callback id uploadbudgetout routes the upload to the out-budget entry.
        g.closeChild("uploadbudgetout", url);
        DynamicObjectCollection rows = g.model().getEntryEntity("budgetout");
        assertEquals(2, rows.size());
        assertEquals("Walls", rows.get(1).getString("outitemname"));
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertAmount("30", g.model().getValue("outamount"));
        assertAmount("100", g.model().getValue("prooutbudgetsumamt"));
        assertFalse(g.enabled("outamount"));
    }

    @Test
    void a12_importOfAnotherWorkbookIsRefused() {
        FormDriver f = openNew();
        f.invoke("templateexport");
        f.invoke("importexcel_budget_in");
        f.closeChild("uploadbudgetin", lastUrl(f));
        assertTrue(f.notifications().contains("请检查导入的Excel文件，确保其格式与模板一致。"), f.notifications().toString());
        assertTrue(f.model().getEntryEntity("budgetin").isEmpty());
    }

    /**
     * Each recorded client call is {control key, method, args}. The mask is the third argument of
     * the last setColEditorProp on the undertakeperiod column of controlinfoentry, so it is the
     * latest mask set, or null if none.
     */
    private static String periodMask(FormDriver f) {
        String mask = null;
        for (Object[] call : f.view().getClientCalls()) {
            Object[] args = (Object[]) call[2];
            if ("controlinfoentry".equals(call[0]) && "setColEditorProp".equals(call[1]) && "undertakeperiod".equals(args[0])) {
                mask = (String) args[2];
            }
        }
        return mask;
    }

    @Test
    void a13_totalAmountSplitColumnsMaskAndAmounts() {
        // The test relies on a control mode of CONTROLANDADJUST for these split columns.
        setting("budgetcontrolmode", "CONTROLANDADJUST");
        FormDriver f = openNew();
        f.set("splittype", "TOTALAMTSPLIT");
        assertFalse(f.visible("ctrloutitemname"));
        assertFalse(f.visible("summarybudget"));
        assertTrue(f.visible("entryproname"));
        assertEquals("YYYY", periodMask(f));
        f.set("proyearbudgetamt", new BigDecimal("1000"));
        assertAmount("1000", f.model().getValue("undertakeamt", 0));
        f.set("controlinfoentry", 0, "undertakeamt", new BigDecimal("250"));
        assertAmount("25", f.model().getValue("undertakeratio", 0));
        f.set("controlinfoentry", 0, "undertakeratio", new BigDecimal("40"));
        assertAmount("400", f.model().getValue("undertakeamt", 0));
    }

    @Test
    void a13_otherSplitsShareRatiosAndBudgetSplitNeedsBudgetRows() {
        FormDriver f = openNew();
        f.set("splittype", "BUDGETAMTSPLIT");
        assertTrue(f.notifications().contains("此控制方式下要求必须编制支出预算，请先编制支出预算。"), f.notifications().toString());
        assertEquals("", f.model().getValue("splittype"));
        f.set("splittype", "SUMSPLIT");
        assertTrue(f.visible("summarybudget"));
        assertEquals("YYYY-MM", periodMask(f));
        for (int i = 0; i < 3; i++) {
            f.model().createNewEntryRow("controlinfoentry");
        }
        for (int i = 0; i < 3; i++) {
            f.set("controlinfoentry", i, "undertakeamt", BigDecimal.ONE);
        }
        // Three amounts of 1 split 100 as 33.33333333 at eight decimals. The 0.00000001 remainder
        // lands on row 2, so the three ratios total exactly 100.
        assertAmount("33.33333333", f.model().getValue("undertakeratio", 0));
        assertAmount("33.33333334", f.model().getValue("undertakeratio", 2));

        f.invoke("newbudgetoutentry");
        f.invoke("newbudgetoutentry");
        f.set("budgetout", 0, "outitemname", "Materials");
        f.set("budgetout", 1, "outitemname", "Labour");
        // Item names are written directly onto the row objects, not through f.set, so only the
        // delete below acts on them.
        f.model().getEntryEntity("controlinfoentry").get(0).set("ctrloutitemname", "Labour");
        f.model().getEntryEntity("controlinfoentry").get(1).set("ctrloutitemname", "Materials");
        f.selectRows("budgetout", 0);
        f.invoke("deletebudgetoutentry");
        f.confirm("callback_delete_budget_out_row", MessageBoxResult.Yes);
        // Only the row naming the deleted Materials item is cleared; the Labour row keeps its
        // value.
        assertEquals("Labour", f.model().getEntryEntity("controlinfoentry").get(0).getString("ctrloutitemname"));
        assertNull(f.model().getEntryEntity("controlinfoentry").get(1).get("ctrloutitemname"));
    }
}

/*
 * Covers the approval adjustment bill: creating it from an approval or from the last audited
 * adjustment, its dynamic-field panel, save and submit checks, the account-org picker and the
 * list's appadjust action. Setup builds a company, org and department chain, logs in at org, and
 * seeds an approval with status C holding two dynamic field rows. Those rows are a long-text note
 * at seq 1 and a must-input size at seq 2; setup also seeds an objective with status A for the
 * same project. adjustment() seeds and saves further adjustment bills for that project.
 * openFromApproval opens a new bill with the approval id and, optionally, the adjustment to start
 * from.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Jobs F1–F2: edit form and list of the approval adjustment pmas_pro_approvaladjust.
class ProApprovalAdjustFormTest {
    private static final String FORM = "pmas_pro_approvaladjust";
    private DynamicObject company;
    private DynamicObject org;
    private DynamicObject dept;
    private DynamicObject user;
    private DynamicObject pro;
    private DynamicObject approval;

    @BeforeEach
    void seed() {
        Host.reset();
        company = Host.seed("bos_org", "number", "C1", "name", "Company", "iscompany", true);
        org = Host.seed("bos_org", "number", "O1", "name", "Org one", "parent", company);
        dept = Host.seed("bos_org", "number", "D1", "name", "Dept one", "parent", org);
        user = Host.seed("bos_user", "number", "U1", "name", "User one");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        DynamicObject kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        pro = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org);
        approval = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "Road", "billstatus", "C", "pro", pro, "kind", kind,
            "org", org, "department", dept, "accountorg", org, "proaddress", "Main street", "planbegindate", day(2026, 1, 1),
            "planenddate", day(2026, 12, 31));
        DynamicObjectCollection fields = approval.getDynamicObjectCollection("entryentity_dynamic");
        dynamicField(fields, "note", "Note", "06", "long", false, 1);
        dynamicField(fields, "size", "Size", "02", "", true, 2);
        Host.save(approval);
        Host.seed("pmas_projectobjective", "billno", "G1", "project", pro, "objstatus", "A", "objective", "Goal one");
    }

    /**
     * Adds one dynamic-field row with the values as given; fieldtype codes and seq are copied
     * unchanged.
     */
    private static void dynamicField(DynamicObjectCollection rows, String key, String name, String type, String value, boolean must,
        int seq) {
        DynamicObject row = rows.addNew();
        row.set("fieldkey", key);
        row.set("fieldname", name);
        row.set("fieldtype", type);
        row.set("fieldvalue", value);
        row.set("ismustinput", must);
        row.set("seq", seq);
    }

    /**
     * GregorianCalendar counts months from 0, so m - 1 turns a calendar month into its index:
     * day(2026, 12, 31) builds month 11.
     */
    private static Date day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    private static Object pk(Object value) {
        return ((DynamicObject) value).getPkValue();
    }

    /**
     * The bill number and project name are built from version, so "2" gives ADJ2 and Road 2;
     * version must be a numeric string because it is also parsed as a BigDecimal. Extra arguments
     * are read as key, value pairs and set before saving. A trailing key with no value is skipped,
     * since the loop only runs while i + 1 is inside the array.
     */
    private DynamicObject adjustment(String status, String version, Object... more) {
        DynamicObject a = Host.seed(FORM, "billno", "ADJ" + version, "pro", pro, "billstatus", status, "version",
            new BigDecimal(version), "proname", "Road " + version, "createorg", dept, "org", org);
        for (int i = 0; i + 1 < more.length; i += 2) {
            a.set((String) more[i], more[i + 1]);
        }
        return Host.save(a);
    }

    /**
     * proAdjustId is added only when given, so a null argument opens a bill seeded from the
     * approval alone.
     */
    private FormDriver openFromApproval(Object proAdjustId) {
        Map<String, Object> params = new HashMap<>();
        params.put("projApprovalId", approval.getPkValue());
        if (proAdjustId != null) {
            params.put("proAdjustId", proAdjustId);
        }
        return Host.openNew(FORM, params);
    }

    @Test
    void f1_newFromApprovalPrefillsAndShowsDynamicFields() {
        Map<String, Object> file = new HashMap<>();
        file.put("name", "plan.pdf");
        file.put("lastModified", 1L);
        // An attachment is uploaded to the approval's panel first; the new bill is expected to
        // show it by name, with lastModified not carried over.
        AttachmentServiceHelper.upload("pmas_pro_approval", approval.getPkValue(), "attachmentpanel", Collections.singletonList(file));
        FormDriver f = openFromApproval(null);

        // A new bill opened this way already has a nonzero primary key.
        assertNotEquals(0L, f.model().getDataEntity().getPkValue());
        assertEquals("Road", f.model().getValue("proname").toString());
        assertEquals(pro.getPkValue(), pk(f.model().getValue("pro")));
        assertEquals(dept.getPkValue(), pk(f.model().getValue("department")));
        assertEquals("Main street", f.model().getValue("proaddress"));
        // purpose is expected to come from the objective seeded in setup, while department,
        // address and project come from the approval.
        assertEquals("Goal one", f.model().getValue("purpose"));
        List<Map<String, Object>> files = ((AttachmentPanel) f.view().getControl("attachmentpanel")).getAttachmentData();
        assertEquals("plan.pdf", files.get(0).get("name"));
        assertNull(files.get(0).get("lastModified"));

        String info = f.pageCache().get("cache_dynamic_field_info");
        // The cached field info is expected to list size before note, although note has the lower
        // seq.
        assertTrue(info.indexOf("size") < info.indexOf("note"), info);
        FormShowParameter panel = f.shownForms().get(0);
        assertEquals("pmas_dynamicfield", panel.getFormId());
        assertEquals(ShowType.InContainer, panel.getOpenStyle().getShowType());
        assertEquals("professionalpanelap", panel.getOpenStyle().getTargetKey());
        // On a new bill the panel opens with field_enable "true", and createorg stays editable and
        // defaults to the login org.
        assertEquals("true", panel.getCustomParam("field_enable"));
        assertTrue(f.enabled("createorg"));
        assertEquals(org.getPkValue(), pk(f.model().getValue("createorg")));
    }

    @Test
    void f1_newFromLastAdjustmentTakesNextVersion() {
        // Starting from an audited version 2 adjustment yields version 3, takes its project name
        // Road 2 and its createorg dept, and locks createorg.
        DynamicObject last = adjustment("C", "2");
        FormDriver f = openFromApproval(last.getPkValue());
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) f.model().getValue("version")));
        assertEquals("Road 2", f.model().getValue("proname").toString());
        assertEquals(dept.getPkValue(), pk(f.model().getValue("createorg")));
        assertFalse(f.enabled("createorg"));
    }

    @Test
    void f1_saveRebuildsDynamicRowsFromCache() {
        // Cached text in the panel's format: a must-input size with value 12, and a type 07 grade
        // field carrying group id 77 under grade_groupId.
        String info = "[{\"fieldkey\":\"size\",\"showname\":\"Size\",\"fieldtype\":\"02\",\"fieldvalue\":\"12\",\"ismustinput\":\"true\"},"
            + "{\"fieldkey\":\"grade\",\"showname\":\"Grade\",\"fieldtype\":\"07\",\"fieldvalue\":\"g1\",\"ismustinput\":\"false\","
            + "\"grade_groupId\":\"77\"}]";
        AttachmentServiceHelper.upload("pmas_pro_approval", approval.getPkValue(), "attachmentpanel",
            Collections.singletonList(Collections.singletonMap("name", "plan.pdf")));
        FormDriver f = openFromApproval(null);
        // Overwriting the cache after opening means save and submit are expected to rebuild
        // entryentity_dynamic from this text rather than from the approval's rows.
        f.pageCache().put("cache_dynamic_field_info", info);
        f.set("proaddress", "Side street");
        assertTrue(f.invoke("save").isSuccess());
        Object id = f.model().getDataEntity().getPkValue();
        // the saved bill keeps its panel's files, and what was typed is submitted (the approval's values are not put back)
        assertEquals("plan.pdf", AttachmentServiceHelper.getAttachments(FORM, id, "attachmentpanel").get(0).get("name"));
        assertTrue(f.invoke("submit").isSuccess());
        DynamicObject saved = Host.load(FORM, id);
        assertEquals("Side street", saved.getString("proaddress"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity_dynamic");
        // Two rows come back in cache order: size with fieldvalue 12 first, then grade, whose
        // grade_groupId 77 ends up in the group column.
        assertEquals(2, rows.size());
        assertEquals("12", rows.get(0).getString("fieldvalue"));
        assertEquals("77", rows.get(1).getString("group"));
    }

    @Test
    void f1_saveRefusedForPendingAdjustmentBadDatesOrMissingField() {
        // Three refusals in turn: save with the must-input Size empty, save with the end date set
        // before the 2026 begin date, then submit while an adjustment with status A exists.
        FormDriver f = openFromApproval(null);
        // the approval's "Size" is must-input and empty
        assertFalse(f.invoke("save").isSuccess());
        f.set("planenddate", day(2025, 1, 1));
        assertFalse(f.invoke("save").isSuccess());
        adjustment("A", "2");
        assertFalse(f.invoke("submit").isSuccess());
        // Each refusal leaves one notice, in the same order as the attempts.
        assertEquals(java.util.Arrays.asList("请填写：Size。", "计划开始日期应早于计划完成日期。", "当前项目存在未审批的调整记录，请勿重复调整。"),
            f.notifications());
        // The only stored adjustment is the pending one seeded above, so none of the three
        // attempts wrote a bill.
        assertEquals(1, Host.rows(FORM).size());
    }

    @Test
    void f1_savedAuditedAdjustmentShowsLockedFields() {
        // An audited, saved adjustment with its own size row reopens with the panel's field_enable
        // "false" and createorg disabled.
        DynamicObject saved = adjustment("C", "3");
        dynamicField(saved.getDynamicObjectCollection("entryentity_dynamic"), "size", "Size", "02", "9", true, 1);
        Host.save(saved);
        FormDriver f = Host.open(FORM, saved.getPkValue(), null);
        assertEquals("false", f.shownForms().get(0).getCustomParam("field_enable"));
        assertFalse(f.enabled("createorg"));
    }

    @Test
    void f1_newFromListWithoutApprovalOpensBlank() {
        // Opened from the list with only a project id and no approval, the new bill starts without
        // a project.
        ListDriver l = Host.openList(FORM, Collections.singletonMap("projectId", pro.getPkValue()));
        assertTrue(l.invoke("new").isSuccess());
        assertNull(l.child(FORM).model().getValue("pro"));
    }

    @Test
    void f1_accountOrgPickerByPermission() {
        FormDriver f = openFromApproval(null);
        // With no permission rows, the account-org picker filters on id = 0, which matches no org;
        // the filter text is passed as the assertion message.
        assertTrue(f.f7("accountorg").getListFilterParameter().getQFilters().toString().contains("id = 0"),
            f.f7("accountorg").getListFilterParameter().getQFilters().toString());
        // Granting org permission on dept and seeding view 10 with company, then org under it,
        // then dept under org, is expected to put both the company and dept ids into the picker's
        // filter. The picker is fetched again after seeding so it reads the new rows.
        Host.seed("perm_userperm", "user", user, "kind", "org", "org", dept);
        Host.seed("bos_org_structure", "view", 10L, "org", company);
        Host.seed("bos_org_structure", "view", 10L, "org", org, "parent", company);
        Host.seed("bos_org_structure", "view", 10L, "org", dept, "parent", org);
        String filters = f.f7("accountorg").getListFilterParameter().getQFilters().toString();
        assertTrue(filters.contains(String.valueOf(company.getPkValue())) && filters.contains(String.valueOf(dept.getPkValue())), filters);
    }

    @Test
    void f2_appadjustOpensAdjustmentOfLatestAuditedVersion() {
        // With two audited versions, appadjust should open the adjustment form in a new main tab,
        // passing the approval id and proAdjustId of version 2; the child bill then takes version
        // 3.
        adjustment("C", "1");
        DynamicObject v2 = adjustment("C", "2");
        ListDriver l = Host.openList(FORM, Collections.singletonMap("projectId", pro.getPkValue()));
        l.invoke("appadjust");
        FormShowParameter shown = l.shownForms().get(0);
        assertEquals(FORM, shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(approval.getPkValue(), shown.getCustomParam("projApprovalId"));
        assertEquals(v2.getPkValue(), shown.getCustomParam("proAdjustId"));
        FormDriver f = l.child(FORM);
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) f.model().getValue("version")));
    }

    @Test
    void f2_appadjustRefusedWhileAnAdjustmentIsPending() {
        // An adjustment with status B counts as pending, so appadjust fails with the
        // duplicate-adjustment notice and shows no form.
        adjustment("B", "1");
        ListDriver l = Host.openList(FORM, Collections.singletonMap("projectId", pro.getPkValue()));
        assertFalse(l.invoke("appadjust").isSuccess());
        assertEquals("当前项目存在未审批的调整记录，请勿重复调整。", l.notifications().get(0));
        assertTrue(l.shownForms().isEmpty());
    }
}

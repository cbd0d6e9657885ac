/*
 * Exercises the pmas_pro_approval form through FormDriver by opening bills, setting fields,
 * invoking operations, closing F7 pickers and child pages, and answering confirm boxes. Each test
 * then checks model values, notifications, shown forms and stored rows. seed() clears the host and
 * seeds company org O1 with dept D1 under it, a logged-in user in D1, kind K1, a bd_project
 * control view and a Leader role. Helpers build kind control settings (setting, workSetting),
 * stages, attachment types, budget items and bills. Several tests rely on openNew() picking up the
 * setting seeded for K1. The tests run from team rows, import, leader and work items through key
 * properties, attachments, indexes, status changes, approval and reject-modify modes, kanban,
 * dynamic fields and budget splitting.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Jobs A14–A27 of the project approval bill pmas_pro_approval, run through the stand-in host.
class ProjectApprovalForm2Test {
    /**
     * Seeded again before every test by seed().
     */
    private DynamicObject org;
    private DynamicObject dept;
    private DynamicObject user;
    private DynamicObject kind;

    @BeforeEach
    void seed() {
        Host.reset();
        // O1 is a company and D1's parent. The team tests expect a member's teamorg to be D1 and
        // teamcompany to be O1.
        org = Host.seed("bos_org", "number", "O1", "name", "Org one", "iscompany", true);
        dept = Host.seed("bos_org", "number", "D1", "name", "Dept one", "parent", org);
        // Created through user(), so the logged-in user also belongs to D1 and has phone
        // 13800000001.
        user = user("U1", "User one", "13800000001");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        DynamicObject view = Host.seed("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin");
        Host.seed("bd_basedataview", "basedata", "bd_project", "ctrlview", view);
        Host.seed("bos_org_structure", "view", view, "org", org, "isctrlunit", true);
        // The role is seeded with a fixed pk and named Leader. The same pk is asserted as the role
        // given to a person in charge and as the role matched by the name "Leader" in the team
        // import.
        Host.seed("perm_role", "id", "05KG88CICWSH", "number", "R1", "name", "Leader");
    }

    private DynamicObject user(String number, String name, String phone) {
        DynamicObject u = Host.seed("bos_user", "number", number, "name", name, "phone", phone);
        // Each user gets one entryentity row with department D1; saving afterwards stores that row
        // with the user.
        u.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        return Host.save(u);
    }

    private FormDriver openNew() {
        Map<String, Object> cp = new HashMap<>();
        // The kind pk is passed as pro_kind_id, which is how a new bill is tied to K1 and to any
        // control setting seeded for it.
        cp.put("pro_kind_id", kind.getPkValue());
        return Host.openNew("pmas_pro_approval", cp);
    }

    /**
     * Wraps each pk in a ListSelectedRow, as a list picker returns on close; no arguments give an
     * empty collection.
     */
    private static ListSelectedRowCollection picked(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    private static FormShowParameter lastShown(FormDriver f) {
        // Returns the form shown most recently; it throws if no form has been shown yet.
        return f.shownForms().get(f.shownForms().size() - 1);
    }

    @Test
    void a14_teamUserFillsPhoneOrgAndRoleRules() {
        DynamicObject other = user("U2", "User two", "13900000002");
        FormDriver f = openNew();
        // Adds team row 1; row 0 already holds the logged-in user, as the refusal check below
        // relies on.
        f.invoke("newteamentry");
        f.set("proappteamentity", 1, "teamuser", other);
        DynamicObject row = f.model().getEntryEntity("proappteamentity").get(1);
        assertEquals("13900000002", row.getString("teamtelno"));
        assertEquals(dept.getPkValue(), row.getDynamicObject("teamorg").getPkValue());
        assertEquals(org.getPkValue(), row.getDynamicObject("teamcompany").getPkValue());
        // Picking a user fills phone, department and company from that user but leaves the role
        // empty.
        assertNull(row.get("teamrole"));

        // same user and role as row 0 is refused: the role goes back
        f.set("proappteamentity", 1, "teamuser", user);
        // Row 1 now has the same user as row 0, so setting the Leader role is undone and the
        // notification names that user.
        f.set("proappteamentity", 1, "teamrole", "05KG88CICWSH");
        assertNull(f.model().getValue("teamrole", 1));
        assertTrue(f.notifications().get(f.notifications().size() - 1).contains("User one"), f.notifications().toString());

        // the person in charge gets the leader role
        f.set("proappteamentity", 1, "teamuser", other);
        // Ticking ischarge on row 1 gives it the Leader role pk.
        f.set("proappteamentity", 1, "ischarge", true);
        assertEquals("05KG88CICWSH", ((DynamicObject) f.model().getValue("teamrole", 1)).getPkValue());
    }

    @Test
    void a14_externalMemberBringsBusinessPartner() {
        DynamicObject partner = Host.seed("bd_bizpartner", "number", "BP1", "name", "Partner");
        // An external person of partner BP1 with status C.
        DynamicObject person = Host.seed("bd_bizpartneruser", "number", "BU1", "name", "Ext", "bizpartner", partner, "status", "C");
        FormDriver f = openNew();
        // Row 0 of the outer-staff entry is created on the model directly, not through a button.
        f.model().createNewEntryRow("teamouterstaffentity");
        ListShowParameter p = f.f7("outteampartner", 0);
        // The person picker must filter by bizpartner. Choosing the person then fills
        // outbizpartner with that person's partner.
        assertTrue(p.getListFilterParameter().getQFilters().toString().contains("bizpartner"), p.getListFilterParameter().getQFilters().toString());
        f.set("teamouterstaffentity", 0, "outteampartner", person);
        assertEquals(partner.getPkValue(), ((DynamicObject) f.model().getValue("outbizpartner", 0)).getPkValue());
    }

    @Test
    void a14_userPickerReplacesRowAndRolePickerNeedsUser() {
        DynamicObject u2 = user("U2", "User two", "2");
        DynamicObject u3 = user("U3", "User three", "3");
        FormDriver f = openNew();
        f.invoke("newteamentry");
        // The role picker returns null on a row with no user and notifies instead of opening.
        assertNull(f.f7("teamrole", 1));
        assertTrue(f.notifications().contains("请先选择人员。"));

        // The user picker uses style 3, and the page cache keeps row index "1" so the close
        // callback knows which row to fill.
        ListShowParameter p = f.f7("teamuser", 1);
        assertEquals(3, p.getF7Style());
        assertEquals("1", f.pageCache().get("rowindex"));
        // Two users picked: U2 replaces row 1 and U3 is appended, so the team grows from 2 to 3
        // rows.
        f.closeChild("back_userf7", picked(u2.getPkValue(), u3.getPkValue()));
        DynamicObjectCollection team = f.model().getEntryEntity("proappteamentity");
        assertEquals(3, team.size());
        assertEquals("User two", team.get(1).getDynamicObject("teamuser").getString("name"));
        assertEquals("3", team.get(2).getString("teamtelno"));
    }

    @Test
    void a15_teamImportFromExcelAndTemplateExport(@TempDir File dir) throws Exception {
        user("U2", "User two", "2");
        FormDriver f = openNew();
        // importentry opens the import page and passes the template sheet name as a custom param.
        f.invoke("importentry");
        FormShowParameter page = lastShown(f);
        assertEquals("pmbs_projteamimportexcel", page.getFormId());
        assertEquals("项目成员模板", page.getCustomParam("sheetName"));

        File xlsx = new File(dir, "team.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet("team");
            // A header row, one row matching User two with role Leader and phone 555, and one row
            // for "Nobody", who matches no user.
            String[][] cells = {{"姓名", "角色", "联系电话"}, {"User two", "Leader", "555"}, {"Nobody", "", ""}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            wb.write(out);
        }
        // Closing the import page with the file's URI adds only the matched row. The unmatched row
        // comes back as one download URL.
        f.closeChild("importPageClosed", xlsx.toURI().toString());
        DynamicObjectCollection team = f.model().getEntryEntity("proappteamentity");
        assertEquals(2, team.size());
        assertEquals("555", team.get(1).getString("teamtelno"));
        assertEquals("05KG88CICWSH", team.get(1).getDynamicObject("teamrole").getPkValue());
        assertEquals(1, f.view().getUrls().size(), "failed rows are handed back as a workbook");

        // Template export adds a second download URL and a success notification.
        f.invoke("templateexport");
        assertEquals(2, f.view().getUrls().size());
        assertTrue(f.notifications().contains("模板导出成功。"));
    }

    @Test
    void a16_leaderPickAndChangeFillContactPhone() {
        DynamicObject u2 = user("U2", "User two", "777");
        FormDriver f = openNew();
        // The leader picker is style 3 and filters on the users' department ids.
        ListShowParameter p = f.f7("proleader");
        assertEquals(3, p.getF7Style());
        assertTrue(p.getListFilterParameter().getQFilters().toString().contains("entryentity.dpt.id"));
        // The picker callback sets proleader and copies U2's phone 777 into leaderconttype.
        // Setting proleader directly refills it with 13800000001.
        f.closeChild("callback_proleader", picked(u2.getPkValue()));
        assertEquals(u2.getPkValue(), ((DynamicObject) f.model().getValue("proleader")).getPkValue());
        assertEquals("777", f.model().getValue("leaderconttype"));

        f.set("proleader", user);
        assertEquals("13800000001", f.model().getValue("leaderconttype"));
    }

    private DynamicObject setting(Object... keyValues) {
        // Four extra slots hold the fixed pairs projectkind=K1 and enable=true; the caller's
        // key-value pairs are copied in after them.
        Object[] kv = new Object[keyValues.length + 4];
        kv[0] = "projectkind";
        kv[1] = kind;
        kv[2] = "enable";
        kv[3] = true;
        System.arraycopy(keyValues, 0, kv, 4, keyValues.length);
        return Host.seed("pmbs_prokindctrlsetting", kv);
    }

    private DynamicObject stage(String number, String name) {
        return Host.seed("pmbs_projectstage", "number", number, "name", name);
    }

    // A kind setting with two stages and one work item in each.
    private DynamicObject[] workSetting() {
        DynamicObject s1 = stage("S1", "Stage one");
        DynamicObject s2 = stage("S2", "Stage two");
        DynamicObject s = setting();
        for (DynamicObject st : new DynamicObject[]{s1, s2}) {
            // Each stage becomes a projectstageentry row and gets one work item: "Dig" for S1 and
            // "Build" for S2.
            s.getDynamicObjectCollection("projectstageentry").addNew().set("projectstage", st);
            DynamicObject w = s.getDynamicObjectCollection("spventryentity").addNew();
            w.set("spvprojectstage", st);
            w.set("workitem", st == s1 ? "Dig" : "Build");
        }
        Host.save(s);
        return new DynamicObject[]{s1, s2};
    }

    private static String stageOf(FormDriver f, int row) {
        return f.model().getEntryEntity("workentity").get(row).getDynamicObject("projectstage").getString("number");
    }

    @Test
    void a17_workItemsAddedByStageInsertedAndMoved() {
        DynamicObject[] stages = workSetting();
        FormDriver f = openNew();
        // A new bill of kind K1 opens with the setting's two work items, row 0 in S1 and row 1 in
        // S2.
        assertEquals(2, f.model().getEntryRowCount("workentity"));

        f.invoke("newsupentry");
        // newsupentry opens a multi-select stage list. Picking S1 adds a row that is placed after
        // the existing S1 row, so S2 moves to index 2.
        ListShowParameter list = (ListShowParameter) lastShown(f);
        assertEquals("bos_listf7", list.getFormId());
        assertTrue(list.isMultiSelect());
        f.closeChild("projectstageback", picked(stages[0].getPkValue()));
        assertEquals(3, f.model().getEntryRowCount("workentity"));
        assertEquals("S1", stageOf(f, 1), "the new row is sorted into its stage");
        assertEquals("S2", stageOf(f, 2));

        // Insert with row 0 selected adds a fourth row at index 1, which belongs to S1.
        f.selectRows("workentity", 0);
        f.invoke("doinsertspventry");
        assertEquals(4, f.model().getEntryRowCount("workentity"));
        assertEquals("S1", stageOf(f, 1));

        f.selectRows("workentity", 0);
        // Row 0 is the first row of S1, so moving it up is refused with a notification naming the
        // stage.
        f.invoke("domoveentryup");
        assertTrue(f.notifications().contains("该行已是“Stage one”的首行，无法上移。"), f.notifications().toString());
        f.selectRows("workentity", 1);
        // Moving row 1 up swaps it with row 0, so "Dig" ends up at index 1.
        f.invoke("domoveentryup");
        assertEquals("Dig", f.model().getEntryEntity("workentity").get(1).getString("workitem"));
    }

    @Test
    void a17_duplicateWorkItemInStageIsToldAndBlocksSave() {
        workSetting();
        FormDriver f = openNew();
        f.invoke("newsupentry");
        // Adds a row in the first stored stage, which the expected message names as Stage one.
        f.closeChild("projectstageback", picked(Host.rows("pmbs_projectstage").get(0).getPkValue()));
        // Naming the new row "Dig" repeats row 0's item in the same stage. It is reported at once,
        // and the later save fails without storing any bill.
        f.set("workentity", 1, "workitem", "Dig");
        assertTrue(f.notifications().contains("项目阶段“Stage one”存在同名工作项，请重新输入。"), f.notifications().toString());
        f.set("billname", "P1");
        assertFalse(f.invoke("save").isSuccess());
        assertTrue(Host.rows("pmas_pro_approval").isEmpty());
    }

    @Test
    void a18_keyPropertySetUpForWorkItemAndSavedOnSave() {
        DynamicObject bill = Host.seed("bos_assistantdata_detail", "number", "SB", "name", "Contract");
        DynamicObject prop = Host.seed("pmbs_spvprop", "number", "P1", "name", "Prop", "configurable", true, "sysbill", bill);
        DynamicObject s = setting();
        DynamicObject w = s.getDynamicObjectCollection("spventryentity").addNew();
        w.set("spvprojectstage", stage("S1", "Stage one"));
        w.set("workitem", "Sign");
        // The work item's sysbill is a configurable property whose sysbill is the assist data row
        // "Contract".
        w.set("sysbill", prop);
        Host.save(s);
        FormDriver f = openNew();
        f.selectRows("workentity", 0);
        // With row 0 selected, the click opens the condition page and passes the property's pk and
        // an enable-update flag of "true".
        f.click("keypropconfig");
        FormShowParameter cond = lastShown(f);
        assertEquals("pmbs_supervisepropcond", cond.getFormId());
        assertEquals(prop.getPkValue(), cond.getCustomParam("spv_prop_bill_pk"));
        assertEquals("true", cond.getCustomParam("spv_enable_update"));

        kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel model = new kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel();
        model.setPropDesc("amount > 5");
        // Closing the condition page with a model writes its description into keypropconfig and a
        // JSON text containing it into keypropconfigjson.
        f.closeChild("supervisionconfig", picked(model));
        assertEquals("amount > 5", f.model().getValue("keypropconfig", 0));
        assertTrue(((String) f.model().getValue("keypropconfigjson", 0)).contains("amount > 5"));

        f.set("billname", "P1");
        assertTrue(f.invoke("save").isSuccess(), f.notifications().toString());
        // Save stores a pmbs_spvpropconfig row; its id is kept on the work item as text in
        // keypropertyid.
        String propId = (String) f.model().getValue("keypropertyid", 0);
        assertEquals("amount > 5", Host.load("pmbs_spvpropconfig", Long.valueOf(propId)).getString("propdesc"));
    }

    @Test
    void a18_keyPropertyNeedsSysBillThatIsConfigurable() {
        DynamicObject bill = Host.seed("bos_assistantdata_detail", "number", "SB", "name", "Contract");
        DynamicObject prop = Host.seed("pmbs_spvprop", "number", "P1", "name", "Prop", "configurable", false, "sysbill", bill);
        FormDriver f = openNew();
        f.model().createNewEntryRow("workentity");
        f.selectRows("workentity", 0);
        // A work item with no sysbill makes the click throw KDBizException.
        assertThrows(kd.bos.exception.KDBizException.class, () -> f.click("keypropconfig"));
        f.set("workentity", 0, "sysbill", prop);
        // Once the property is set but not configurable, the click only notifies, naming the bill,
        // and the condition page is never shown.
        f.click("keypropconfig");
        assertTrue(f.notifications().contains("Contract单据暂不支持设置关键属性。"), f.notifications().toString());
        assertTrue(f.shownForms().stream().noneMatch(p -> "pmbs_supervisepropcond".equals(p.getFormId())));
    }

    // Attachment type T1 whose first template file is a stored bd_attachment plan.docx.
    private DynamicObject attachType() {
        DynamicObject file = Host.seed("bd_attachment", "name", "plan.docx", "url", "files/plan.docx");
        DynamicObject t = Host.seed("pmbs_attachtype", "number", "T1", "name", "Type T1");
        // The type's template is the first attachmentfield row, which references the stored file
        // plan.docx.
        t.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", file);
        return Host.save(t);
    }

    @Test
    void a19_attachTypePickBringsTemplateFile() {
        DynamicObject t1 = attachType();
        DynamicObject s = setting();
        // With this attach type in the kind setting, a new bill opens with row 0 already showing
        // the template name.
        s.getDynamicObjectCollection("attachtypeentry").addNew().set("attachtype", t1);
        Host.save(s);
        FormDriver f = openNew();
        assertEquals("plan.docx", f.model().getValue("attachtem", 0));

        f.invoke("newupfileentry");
        // The attach-type picker on row 1 filters by the ids of the setting's types, including
        // T1's pk.
        ListShowParameter p = f.f7("attachtype", 1);
        assertTrue(p.getListFilterParameter().getQFilters().toString().contains(String.valueOf(t1.getPkValue())));
        f.set("attachtypeentry", 1, "attachtype", t1);
        // After the type is set and the picker is closed, row 1 gets the template name and exactly
        // one attachment row.
        f.closeChild("attachtype", picked(t1.getPkValue()));
        assertEquals("plan.docx", f.model().getValue("attachtem", 1));
        assertEquals(1, f.model().getEntryEntity("attachtypeentry").get(1).getDynamicObjectCollection("attachmentfield").size());

        f.hyperlink("attachtem", 1);
        // The hyperlink opens a download URL built from the file's stored url.
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=files/plan.docx", f.view().getUrls().get(0));
    }

    @Test
    void a19_lostTemplateFileIsClearedOnSave() {
        DynamicObject t1 = attachType();
        DynamicObject b = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "P1", "kind", kind, "org", org);
        DynamicObject row = b.getDynamicObjectCollection("attachtypeentry").addNew();
        row.set("attachtype", t1);
        row.set("attachtem", "plan.docx");
        // The row keeps a template name, but its attachment row references no file.
        row.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", null);
        Host.save(b);
        FormDriver f = Host.open("pmas_pro_approval", b.getPkValue(), new HashMap<>());
        // Save stops on a confirm naming the type; answering Yes clears both the attachment rows
        // and the template name.
        f.invoke("save");
        assertEquals("文件类型“Type T1”的模板文件不存在，将清除该模板文件信息。", f.confirms().get(0).getMessage());
        f.confirm("attachCallBack", kd.bos.form.MessageBoxResult.Yes);
        assertTrue(f.model().getEntryEntity("attachtypeentry").get(0).getDynamicObjectCollection("attachmentfield").isEmpty());
        assertTrue(kd.bos.dataentity.utils.StringUtils.isEmpty((String) f.model().getValue("attachtem", 0)));
    }

    @Test
    void a20_indexesFromSettingDuplicatesAndRefresh() {
        DynamicObject i1 = Host.seed("bos_assistantdata_detail", "number", "I1", "name", "Index one");
        DynamicObject i2 = Host.seed("bos_assistantdata_detail", "number", "I2", "name", "Index two");
        DynamicObject s = setting();
        for (DynamicObject i : new DynamicObject[]{i1, i2}) {
            DynamicObject row = s.getDynamicObjectCollection("indexentry").addNew();
            row.set("indexname", i);
            // Index one has standard value 5 and Index two has 6; both have excellent value 9.
            row.set("standardindex", new BigDecimal(i == i1 ? "5" : "6"));
            row.set("excellentindex", new BigDecimal("9"));
        }
        Host.save(s);
        FormDriver f = openNew();
        assertEquals(2, f.model().getEntryRowCount("indexentry"));
        // Refreshing right after opening finds nothing to change and says so.
        f.invoke("updateindexsetting");
        assertTrue(f.notifications().contains("已是最新考量指标信息。"), f.notifications().toString());

        // Choosing Index one again on row 1 is refused, and the row keeps Index two.
        f.set("indexentry", 1, "indexname", i1);
        assertTrue(f.notifications().contains("已存在同名的考量指标，请重新输入。"));
        assertEquals(i2.getPkValue(), ((DynamicObject) f.model().getValue("indexname", 1)).getPkValue());

        // Row 1's standard value is changed to 1, then the index is cleared and picked again; the
        // value returns to the setting's 6.
        f.set("indexentry", 1, "standardindex", new BigDecimal("1"));
        f.set("indexentry", 1, "indexname", null);
        f.set("indexentry", 1, "indexname", i2);
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) f.model().getValue("standardindex", 1)));

        // Refresh resets row 0's edited standard value from 1 back to the setting's 5.
        f.set("indexentry", 0, "standardindex", new BigDecimal("1"));
        f.invoke("updateindexsetting");
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) f.model().getValue("standardindex", 0)));
    }

    @Test
    void a20_refreshRefusedForDisabledSetting() {
        // The same setting shape but disabled, so refreshing indexes is refused.
        setting("enable", false);
        FormDriver f = openNew();
        f.invoke("updateindexsetting");
        assertTrue(f.notifications().contains("该项目分类已被禁用，无法获取考量指标信息。"), f.notifications().toString());
    }

    // The rows the submit and audit operations read: proposal stage and the project statuses.
    private void seedStatuses() {
        // The proposal stage and three statuses get fixed ids (1010, 1020, 1030), with each status
        // number also used as its name.
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        for (String[] st : new String[][]{{"1010", "APPROVAL_IN"}, {"1020", "APPROVAL_SUCC"}, {"1030", "FAILED_S"}}) {
            Host.seed("bd_projectstatus", "id", Long.valueOf(st[0]), "number", st[1], "name", st[1]);
        }
    }

    /**
     * Fills the fields the save and submit paths check, with today as both plan dates.
     */
    private FormDriver filledNew() {
        FormDriver f = openNew();
        f.set("billname", "Proj one");
        f.set("budgetcontrolmode", "NOTCONTROL");
        f.set("proleader", user);
        f.set("purpose", "Goal");
        f.set("planbegindate", new java.util.Date());
        f.set("planenddate", new java.util.Date());
        return f;
    }

    @Test
    void a21_saveAndSubmitPrepareManagersAndSupervisionIds() {
        seedStatuses();
        workSetting();
        FormDriver f = filledNew();
        assertTrue(f.invoke("save").isSuccess(), f.notifications() + " " + f.messages());
        // Save builds promanager from the team's person in charge, here the logged-in user in row
        // 0.
        DynamicObjectCollection managers = (DynamicObjectCollection) f.model().getValue("promanager");
        assertEquals(1, managers.size());
        assertEquals(user.getPkValue(), managers.get(0).getDynamicObject("fbasedataid").getPkValue());

        // A second new bill is submitted. The stored bill has status B, and each of its work items
        // from the setting has a nonzero supervisionid.
        FormDriver g = filledNew();
        kd.bos.entity.operate.result.OperationResult r = g.invoke("submit");
        assertTrue(r.isSuccess(), r + " " + g.notifications() + " " + g.messages());
        DynamicObject stored = Host.load("pmas_pro_approval", g.model().getDataEntity().getPkValue());
        assertEquals("B", stored.getString("billstatus"));
        for (DynamicObject w : stored.getDynamicObjectCollection("workentity")) {
            assertNotEquals(0L, w.getLong("supervisionid"));
        }
    }

    @Test
    void a21_saveWithLeadRowClearedLeavesNoManager() {
        FormDriver f = filledNew();
        // With row 0's user cleared, save leaves promanager empty.
        f.set("proappteamentity", 0, "teamuser", null);
        f.invoke("save");
        assertTrue(((DynamicObjectCollection) f.model().getValue("promanager")).isEmpty());
    }

    @Test
    void a21_rejectModifySaveWritesStraightAndCancelsOp() {
        // A bill in status C in reject-modify mode.
        DynamicObject b = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "P1", "kind", kind, "org", org,
                "billstatus", "C", "isrejectmodifystatus", true);
        FormDriver f = Host.open("pmas_pro_approval", b.getPkValue(), new HashMap<>());
        f.set("purpose", "changed");
        // Save reports failure, yet the change is written to the stored bill and a save-success
        // notification is shown.
        assertFalse(f.invoke("save").isSuccess());
        assertTrue(f.notifications().contains("保存成功。"));
        assertEquals("changed", Host.load("pmas_pro_approval", b.getPkValue()).getString("purpose"));

        // duplicate work items stop the direct save too
        DynamicObject stage = stage("S1", "Stage one");
        f.model().createNewEntryRow("workentity");
        f.model().createNewEntryRow("workentity");
        f.set("workentity", 0, "projectstage", stage);
        f.set("workentity", 1, "projectstage", stage);
        f.set("workentity", 0, "workitem", "Dig");
        f.set("workentity", 1, "workitem", "Dig");
        f.set("purpose", "twice");
        // Two rows with the same stage and item make this direct save fail too, so the stored
        // purpose stays "changed".
        assertFalse(f.invoke("save").isSuccess());
        assertEquals("changed", Host.load("pmas_pro_approval", b.getPkValue()).getString("purpose"));
    }

    @Test
    void a22_statusAfterSubmitAuditUnauditAndRefuse() {
        seedStatuses();
        FormDriver f = filledNew();
        assertTrue(f.invoke("submit").isSuccess(), f.notifications().toString());
        // After submit the dynamic field container is locked.
        assertFalse(f.enabled("dynamicfieldoutcontainer"));
        assertTrue(f.invoke("audit").isSuccess());
        // refresh reloads the bill: the form shows the status the audit stored, not the one set in its model
        assertEquals(1010L, ((DynamicObject) f.model().getValue("prostatus")).getPkValue());
        assertFalse(f.visible("newteamentry"));
        // Unaudit leaves the stored status at 1010 and enables editing and the team button again.
        assertTrue(f.invoke("unaudit").isSuccess());
        Object pk = f.model().getDataEntity().getPkValue();
        assertEquals(1010L, Host.load("pmas_pro_approval", pk).getDynamicObject("prostatus").getPkValue());
        assertTrue(f.enabled("billname"));
        assertTrue(f.visible("newteamentry"));
        // Refusing the audit sets status 1030.
        assertTrue(f.invoke("auditrefuse").isSuccess());
        assertEquals(1030L, ((DynamicObject) f.model().getValue("prostatus")).getPkValue());
    }

    private DynamicObject bill(Object... keyValues) {
        // Ten slots hold the fixed head pairs with status A. The caller's pairs come after them,
        // so a call such as bill("billstatus", "C") adds a second billstatus pair.
        Object[] kv = new Object[keyValues.length + 10];
        Object[] head = {"billno", "B1", "billname", "P1", "kind", kind, "org", org, "billstatus", "A"};
        System.arraycopy(head, 0, kv, 0, 10);
        System.arraycopy(keyValues, 0, kv, 10, keyValues.length);
        return Host.seed("pmas_pro_approval", kv);
    }

    // The bill saved with the current user as person in charge in its team.
    private DynamicObject withLeader(DynamicObject b) {
        // Adds a team row for the logged-in user marked as person in charge, then saves the bill.
        DynamicObject lead = b.getDynamicObjectCollection("proappteamentity").addNew();
        lead.set("teamuser", user);
        lead.set("ischarge", true);
        return Host.save(b);
    }

    private FormDriver openForApproval(DynamicObject b) {
        Map<String, Object> cp = new HashMap<>();
        // The custom param operation=approval opens the bill in approval mode.
        cp.put("operation", "approval");
        return Host.open("pmas_pro_approval", b.getPkValue(), cp);
    }

    @Test
    void a23_approvalModeSubmitSavesAndLeavesIt() {
        DynamicObject pro = Host.seed("bd_project", "number", "PR1", "name", "Project");
        DynamicObject b = bill("pro", pro, "proleader", user, "purpose", "Goal", "budgetcontrolmode", "NOTCONTROL", "billstatus", "C");
        FormDriver f = openForApproval(withLeader(b));
        // Approval mode sets isapprovalstatus and shows the team button.
        assertEquals(true, f.model().getValue("isapprovalstatus"));
        assertTrue(f.visible("newteamentry"));
        f.set("proaddress", "Street 1");
        // approvalsubmit stores the new address and clears the flag. A fresh open of the bill also
        // shows the mode ended.
        kd.bos.entity.operate.result.OperationResult r = f.invoke("approvalsubmit");
        assertTrue(r.isSuccess(), r + " " + f.notifications());
        assertEquals(false, f.model().getValue("isapprovalstatus"));
        assertFalse(f.visible("newteamentry"));
        assertEquals("Street 1", Host.load("pmas_pro_approval", f.model().getDataEntity().getPkValue()).getString("proaddress"));
        FormDriver again = Host.open("pmas_pro_approval", b.getPkValue(), new HashMap<>());
        assertEquals(false, again.model().getValue("isapprovalstatus"));
        assertFalse(again.visible("newteamentry"));
    }

    @Test
    void a23_failedFeasibilityBlocksApprovalAndExitAsksFirst() {
        DynamicObject pro = Host.seed("bd_project", "number", "PR1", "name", "Project");
        // A feasibility report with result FAILED_S for the same project blocks approvalsubmit
        // with a notification. A freshly opened form is not marked as changed.
        Host.seed("pmfs_reportbillbase", "billno", "F1", "project", pro, "approvalresult", "FAILED_S");
        FormDriver f = openForApproval(bill("pro", pro));
        assertFalse(f.model().getDataChanged());
        assertFalse(f.invoke("approvalsubmit").isSuccess());
        assertTrue(f.notifications().contains("“项目可研”为“未通过”，无法核准。"));

        f.set("proaddress", "Street 1");
        // After an edit, closing asks for confirmation first, and the form closes only when Yes is
        // answered.
        f.close();
        assertFalse(f.view().isClosed());
        assertEquals("退出时不保存任何信息，确认退出？", f.confirms().get(0).getMessage());
        f.confirm("close_callback_bill_exit", kd.bos.form.MessageBoxResult.Yes);
        assertTrue(f.view().isClosed());
    }

    @Test
    void a24_reportOfRejectedBillOpensRejectModifyAndReportSubmitEndsIt() {
        seedStatuses();
        // A rejected bill that was reported and needs approval, in status C.
        DynamicObject b = bill("repaudstatus", "REJECT", "proleader", user, "purpose", "Goal", "budgetcontrolmode", "NOTCONTROL",
                "needapproval", true, "isreport", true, "reportorg", org, "billstatus", "C");
        FormDriver f = Host.open("pmas_pro_approval", withLeader(b).getPkValue(), new HashMap<>());
        // report opens reject-modify mode and shows the team button without marking the data as
        // changed.
        f.invoke("report");
        assertEquals(true, f.model().getValue("isrejectmodifystatus"));
        assertTrue(f.visible("newteamentry"));
        assertFalse(f.model().getDataChanged());

        // reportsubmit ends the mode and hides the button again; the stored status stays C.
        kd.bos.entity.operate.result.OperationResult r = f.invoke("reportsubmit");
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(false, f.model().getValue("isrejectmodifystatus"));
        assertFalse(f.visible("newteamentry"));
        assertEquals("C", Host.load("pmas_pro_approval", b.getPkValue()).getString("billstatus"));
    }

    @Test
    void a25_kanbanOnlyForApprovedProjectAndBudgetBalanceView() {
        seedStatuses();
        FormDriver f = Host.open("pmas_pro_approval", bill().getPkValue(), new HashMap<>());
        // A bill in status A gets a message instead of the kanban.
        f.invoke("prokanban");
        assertTrue(f.messages().contains("单据未审核，无法查看项目看板。"), f.messages().toString());
        // An audited bill whose approval is still ONGOING gets a notification.
        DynamicObject audited = bill("billno", "B2", "billstatus", "C", "needapproval", true, "approvalstatus", "ONGOING");
        FormDriver g = Host.open("pmas_pro_approval", audited.getPkValue(), new HashMap<>());
        g.invoke("prokanban");
        assertTrue(g.notifications().contains("项目核准通过后，才可查看项目看板。"));
        // Status 1030 (FAILED_S) gets a message. Only the bill with status 1020 opens
        // pmba_projectkanban, with its pk as proAppId.
        DynamicObject failed = bill("billno", "B3", "billstatus", "C", "prostatus", 1030L);
        FormDriver h = Host.open("pmas_pro_approval", failed.getPkValue(), new HashMap<>());
        h.invoke("prokanban");
        assertTrue(h.messages().contains("项目立项审核未通过，无项目看板。"));
        DynamicObject ok = bill("billno", "B4", "billstatus", "C", "prostatus", 1020L);
        FormDriver k = Host.open("pmas_pro_approval", ok.getPkValue(), new HashMap<>());
        k.invoke("prokanban");
        FormShowParameter kanban = lastShown(k);
        assertEquals("pmba_projectkanban", kanban.getFormId());
        assertEquals(ok.getPkValue(), kanban.getCustomParam("proAppId"));

        // The budget balance page opens modally and receives the pk as text.
        k.invoke("viewbudgetbalance");
        FormShowParameter balance = lastShown(k);
        assertEquals("eb_bgavailbalance", balance.getFormId());
        assertEquals(String.valueOf(ok.getPkValue()), balance.getCustomParam("pkId"));
        assertEquals(kd.bos.form.ShowType.Modal, balance.getOpenStyle().getShowType());
    }

    @Test
    void a26_dynamicFieldPanelShownLockedAndEditsWrittenBack() {
        seedStatuses();
        FormDriver g = filledNew();
        DynamicObject asst = Host.seed("bos_assistantdata_detail", "number", "A1", "name", "Asst one", "group", "55");
        // Each row holds key, type code, value text and must-input flag. f3's value is the assist
        // data pk as text, and its row gets group 55 below. The child checks show f1 read back as
        // a decimal and f3 as the assist data row.
        Object[][] fields = {{"f1", "02", "2.5", false}, {"f2", "03", "abc", true}, {"f3", "07", asst.getPkValue().toString(), false}};
        for (Object[] field : fields) {
            int row = g.model().createNewEntryRow("entryentity_dynamic");
            // set returns the driver, so the four field writes are chained.
            g.set("entryentity_dynamic", row, "fieldkey", field[0]).set("entryentity_dynamic", row, "fieldtype", field[1])
                    .set("entryentity_dynamic", row, "fieldvalue", field[2]).set("entryentity_dynamic", row, "ismustinput", field[3]);
        }
        g.set("entryentity_dynamic", 2, "group", "55");
        assertTrue(g.invoke("save").isSuccess());
        // Reopening the saved bill shows pmas_dynamicfield inside the container, visible and
        // enabled.
        FormDriver f = Host.open("pmas_pro_approval", g.model().getDataEntity().getPkValue(), new HashMap<>());
        FormShowParameter panel = lastShown(f);
        assertEquals("pmas_dynamicfield", panel.getFormId());
        assertEquals(kd.bos.form.ShowType.InContainer, panel.getOpenStyle().getShowType());
        assertEquals("dynamicfieldoutcontainer", panel.getOpenStyle().getTargetKey());
        assertTrue(f.visible("dynamicfieldoutcontainer"));
        assertTrue(f.enabled("dynamicfieldoutcontainer"));
        // Submit locks the container and unsubmit unlocks it.
        assertTrue(f.invoke("submit").isSuccess(), f.notifications().toString());
        assertFalse(f.enabled("dynamicfieldoutcontainer"));

        assertTrue(f.invoke("unsubmit").isSuccess());
        assertTrue(f.enabled("dynamicfieldoutcontainer"));
        FormDriver child = f.child("pmas_dynamicfield");
        assertEquals(0, new BigDecimal("2.5").compareTo(new BigDecimal(child.model().getValue("f1").toString())));
        assertEquals("abc", child.model().getValue("f2"));
        assertEquals("Asst one", ((DynamicObject) child.model().getValue("f3")).getString("name"));
        assertTrue(child.enabled("f2"));
        // f3's picker filters on the group 55 stored on its row, and f2, a must-input field, stays
        // editable.
        assertTrue(child.f7("f3").getListFilterParameter().getQFilters().toString().matches(".*group.*55.*"));
        // Child edits are written back into the parent's custom param: the new text appears and
        // the cleared f3's pk is gone.
        child.set("f2", "xyz");
        child.set("f3", null);
        String info = (String) f.view().getFormShowParameter().getCustomParam("cache_dynamic_field_info");
        assertTrue(info.contains("xyz") && !info.contains(String.valueOf(asst.getPkValue())), info);
        // Saving stores "xyz" as f2's value on the bill.
        assertTrue(f.invoke("save").isSuccess(), f.notifications().toString());
        DynamicObjectCollection stored = Host.load("pmas_pro_approval", f.model().getDataEntity().getPkValue()).getDynamicObjectCollection("entryentity_dynamic");
        assertEquals("xyz", stored.stream().filter(r -> "f2".equals(r.getString("fieldkey"))).findFirst().get().getString("fieldvalue"));
    }

    // A new bill under budget control with one control-info row per (item, amount) pair, undertaken by the org.
    private FormDriver splitBill(String splitType, Object... itemAmounts) {
        // The kind setting uses control mode CONTROLANDADJUST as well, matching the bill's mode
        // set below.
        setting("budgetcontrolmode", "CONTROLANDADJUST");
        FormDriver f = filledNew();
        f.set("budgetcontrolmode", "CONTROLANDADJUST");
        f.set("splittype", splitType);
        // Existing control rows are removed first, so the bill holds only the given pairs.
        f.model().deleteEntryData("controlinfoentry");
        // Reads arguments in pairs, ignoring an unpaired last item; no arguments leave no rows.
        // For example, (I1,100, I1,50, I2,30) gives three rows, all for O1 in period 2026-01-01.
        for (int i = 0; i + 1 < itemAmounts.length; i += 2) {
            int row = f.model().createNewEntryRow("controlinfoentry");
            f.model().setValue("undertakeorg", org, row);
            f.model().setValue("undertakeperiod", java.sql.Date.valueOf("2026-01-01"), row);
            f.model().setValue("ctrloutitem", itemAmounts[i], row);
            f.model().setValue("ctrloutitemname", ((DynamicObject) itemAmounts[i]).getString("name"), row);
            f.model().setValue("undertakeamt", itemAmounts[i + 1], row);
        }
        return f;
    }

    private DynamicObject item(String number) {
        return Host.seed("pmbs_budgetitem", "number", number, "name", "Item " + number, "enable", "1");
    }

    @Test
    void a27_summaryRowMustInputAndItemPickerByKind() {
        DynamicObject i1 = item("I1");
        DynamicObject s = setting("budgetcontrolmode", "CONTROLANDADJUST");
        s.getDynamicObjectCollection("outtreeentryentity").addNew().set("outbudgetitem", i1);
        Host.save(s);
        FormDriver f = openNew();
        // entryproname is must-input from the start, but ctrloutitemname becomes must-input only
        // after the split type is BUDGETAMTSPLIT.
        assertTrue(f.mustInput("entryproname"));
        assertFalse(f.mustInput("ctrloutitemname"));
        f.invoke("newbudgetoutentry");
        f.set("splittype", "BUDGETAMTSPLIT");
        assertTrue(f.mustInput("ctrloutitemname"));
        // The footer of the budgetout grid shows 12.5 as "12.50".
        f.set("outamount", new BigDecimal("12.5"));
        kd.bos.form.control.EntryGrid grid = f.view().getControl("budgetout");
        assertEquals("12.50", grid.getFloatButtomData().get("bdoutamount"));
        ListShowParameter p = f.f7("ctrloutitem", 0);
        // The item picker filters by the setting's items, including I1's pk.
        assertTrue(p.getListFilterParameter().getQFilters().toString().contains(String.valueOf(i1.getPkValue())));
    }

    @Test
    void a27_summarizeBudgetMergesSplitRowsIntoBudgetOut() {
        DynamicObject i1 = item("I1");
        DynamicObject i2 = item("I2");
        // I1's 100 and 50 merge into one budgetout row and I2's 30 forms another, and both totals
        // become 180.
        FormDriver f = splitBill("SUMSPLIT", i1, new BigDecimal("100"), i1, new BigDecimal("50"), i2, new BigDecimal("30"));
        f.invoke("summarybudget");
        DynamicObjectCollection out = f.model().getEntryEntity("budgetout");
        assertEquals(2, out.size());
        assertEquals(0, new BigDecimal("180").compareTo((BigDecimal) f.model().getValue("proyearbudgetamt")));
        assertEquals(0, new BigDecimal("180").compareTo((BigDecimal) f.model().getValue("outamount")));

        // Row 2 changes to 10, so summarizing again asks first. Yes recomputes the total to
        // 100+50+10 = 160, still in two rows.
        f.model().setValue("undertakeamt", new BigDecimal("10"), 2);
        f.invoke("summarybudget");
        assertEquals("汇总预算将重新计算“预算明细金额”，是否继续？", f.confirms().get(f.confirms().size() - 1).getMessage());
        f.confirm("summarybudget", kd.bos.form.MessageBoxResult.Yes);
        assertEquals(2, f.model().getEntryRowCount("budgetout"));
        assertEquals(0, new BigDecimal("160").compareTo((BigDecimal) f.model().getValue("outamount")));
    }

    @Test
    void a27_realBudgetEntryBuiltOnSaveAndTotalSplitChecks() {
        DynamicObject i1 = item("I1");
        DynamicObject i2 = item("I2");
        FormDriver f = splitBill("SUMSPLIT", i1, new BigDecimal("100"), i1, new BigDecimal("50"), i2, new BigDecimal("30"));
        f.invoke("save");
        // On save, I1's two rows share org, month and project, so they merge to 150, and I2
        // becomes the second row.
        DynamicObjectCollection real = f.model().getEntryEntity("realbudgetentry");
        assertEquals(2, real.size(), "same item, org, month and project are merged");
        assertEquals(0, new BigDecimal("150").compareTo(real.get(0).getBigDecimal("realundertakeamt")));
        assertEquals("Item I2", real.get(1).getString("realprobudgetname"));

        // With no rows, total split asks for the split detail. With one row but no annual amount,
        // it reports that the annual amount cannot be 0.
        FormDriver g = splitBill("TOTALAMTSPLIT");
        assertFalse(g.invoke("save").isSuccess());
        assertTrue(g.notifications().contains("请填写预算分摊明细。"), g.notifications().toString());
        FormDriver h = splitBill("TOTALAMTSPLIT", i1, new BigDecimal("100"));
        assertFalse(h.invoke("save").isSuccess());
        assertTrue(h.notifications().contains("项目立项年度金额不能为0。"));
    }

    @Test
    void a27_totalSplitMergesRowsOfTheSameYear() {
        DynamicObject i1 = item("I1");
        FormDriver f = splitBill("TOTALAMTSPLIT", i1, new BigDecimal("100"), i1, new BigDecimal("50"));
        // Annual amount 150 and both rows moved to 2026-05-01, so save merges them into one real
        // row of 150.
        f.model().setValue("proyearbudgetamt", new BigDecimal("150"));
        for (int row = 0; row < 2; row++) {
            f.model().setValue("undertakeperiod", java.sql.Date.valueOf("2026-05-01"), row);
            f.model().setValue("undertakeamt", new BigDecimal(row == 0 ? "100" : "50"), row);
        }
        f.invoke("save");
        assertEquals(1, f.model().getEntryRowCount("realbudgetentry"));
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) f.model().getValue("realundertakeamt", 0)));
    }

    @Test
    void a27_pickBudgetItemAndProjectForSplitRow() {
        DynamicObject i1 = item("I1");
        DynamicObject i2 = item("I2");
        FormDriver f = splitBill("SUMSPLIT", i1, new BigDecimal("100"), i2, new BigDecimal("30"));
        // After summarizing, clicking row 0's item name opens pmas_selectbudgetentry with the
        // source form id and two offered items. Their order isn't fixed, so the test selects
        // whichever row holds I2.
        f.invoke("summarybudget");
        f.selectRows("controlinfoentry", 0);
        f.click("ctrloutitemname");
        assertEquals("pmas_pro_approval", lastShown(f).getCustomParam("key_formId"));
        FormDriver pick = f.child("pmas_selectbudgetentry");
        assertEquals(2, pick.model().getEntryRowCount("entryentity"));
        DynamicObjectCollection offered = pick.model().getEntryEntity("entryentity");
        pick.selectRows("entryentity", offered.get(0).getDynamicObject("budgetitem").getPkValue().equals(i2.getPkValue()) ? 0 : 1);
        pick.invoke("confirm");
        assertEquals(i2.getPkValue(), ((DynamicObject) f.model().getValue("ctrloutitem", 0)).getPkValue());
        assertEquals("Item I2", f.model().getValue("ctrloutitemname", 0));

        // The project tree picker gets a budget filter that includes org number O1. Closing it
        // with project 77 fills row 0's project name and id.
        f.click("entryproname");
        FormShowParameter tree = lastShown(f);
        assertEquals("eb_sharedimensiontreef7", tree.getFormId());
        assertTrue(((String) tree.getCustomParam("budgetfilter")).contains("O1"));
        ListSelectedRow project = new ListSelectedRow(77L);
        project.setNumber("EP1");
        project.setName("EB project");
        f.closeChild("selectProject", new ListSelectedRowCollection(java.util.Collections.singletonList(project)));
        assertEquals("EB project", f.model().getValue("entryproname", 0));
        assertEquals(77L, f.model().getValue("entryproid", 0));

        // Without an undertaking org on the row, clicking the project name only notifies.
        f.model().setValue("undertakeorg", null, 0);
        f.click("entryproname");
        assertTrue(f.notifications().contains("请选择承担组织。"));
    }
}

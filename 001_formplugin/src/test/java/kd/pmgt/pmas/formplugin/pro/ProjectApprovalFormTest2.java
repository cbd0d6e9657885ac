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
class ProjectApprovalFormTest2 {
    private DynamicObject org;
    private DynamicObject dept;
    private DynamicObject user;
    private DynamicObject kind;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one", "iscompany", true);
        dept = Host.seed("bos_org", "number", "D1", "name", "Dept one", "parent", org);
        user = user("U1", "User one", "13800000001");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        DynamicObject view = Host.seed("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin");
        Host.seed("bd_basedataview", "basedata", "bd_project", "ctrlview", view);
        Host.seed("bos_org_structure", "view", view, "org", org, "isctrlunit", true);
        Host.seed("perm_role", "id", "05KG88CICWSH", "number", "R1", "name", "Leader");
    }

    private DynamicObject user(String number, String name, String phone) {
        DynamicObject u = Host.seed("bos_user", "number", number, "name", name, "phone", phone);
        u.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        return Host.save(u);
    }

    private FormDriver openNew() {
        Map<String, Object> cp = new HashMap<>();
        cp.put("pro_kind_id", kind.getPkValue());
        return Host.openNew("pmas_pro_approval", cp);
    }

    private static ListSelectedRowCollection picked(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    private static FormShowParameter lastShown(FormDriver f) {
        return f.shownForms().get(f.shownForms().size() - 1);
    }

    private DynamicObject setting(Object... keyValues) {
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
        assertEquals(2, f.model().getEntryRowCount("workentity"));

        f.invoke("newsupentry");
        ListShowParameter list = (ListShowParameter) lastShown(f);
        assertEquals("bos_listf7", list.getFormId());
        assertTrue(list.isMultiSelect());
        f.closeChild("projectstageback", picked(stages[0].getPkValue()));
        assertEquals(3, f.model().getEntryRowCount("workentity"));
        assertEquals("S1", stageOf(f, 1), "the new row is sorted into its stage");
        assertEquals("S2", stageOf(f, 2));

        f.selectRows("workentity", 0);
        f.invoke("doinsertspventry");
        assertEquals(4, f.model().getEntryRowCount("workentity"));
        assertEquals("S1", stageOf(f, 1));

        f.selectRows("workentity", 0);
        f.invoke("domoveentryup");
        assertTrue(f.notifications().contains("该行已是“Stage one”的首行，无法上移。"), f.notifications().toString());
        f.selectRows("workentity", 1);
        f.invoke("domoveentryup");
        assertEquals("Dig", f.model().getEntryEntity("workentity").get(1).getString("workitem"));
    }

    @Test
    void a17_duplicateWorkItemInStageIsToldAndBlocksSave() {
        workSetting();
        FormDriver f = openNew();
        f.invoke("newsupentry");
        f.closeChild("projectstageback", picked(Host.rows("pmbs_projectstage").get(0).getPkValue()));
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
        w.set("sysbill", prop);
        Host.save(s);
        FormDriver f = openNew();
        f.selectRows("workentity", 0);
        f.click("keypropconfig");
        FormShowParameter cond = lastShown(f);
        assertEquals("pmbs_supervisepropcond", cond.getFormId());
        assertEquals(prop.getPkValue(), cond.getCustomParam("spv_prop_bill_pk"));
        assertEquals("true", cond.getCustomParam("spv_enable_update"));

        kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel model = new kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel();
        model.setPropDesc("amount > 5");
        f.closeChild("supervisionconfig", picked(model));
        assertEquals("amount > 5", f.model().getValue("keypropconfig", 0));
        assertTrue(((String) f.model().getValue("keypropconfigjson", 0)).contains("amount > 5"));

        f.set("billname", "P1");
        assertTrue(f.invoke("save").isSuccess(), f.notifications().toString());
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
        assertThrows(kd.bos.exception.KDBizException.class, () -> f.click("keypropconfig"));
        f.set("workentity", 0, "sysbill", prop);
        f.click("keypropconfig");
        assertTrue(f.notifications().contains("Contract单据暂不支持设置关键属性。"), f.notifications().toString());
        assertTrue(f.shownForms().stream().noneMatch(p -> "pmbs_supervisepropcond".equals(p.getFormId())));
    }

    // An attachment type whose first template file is a stored bd_attachment.
    private DynamicObject attachType(String number, DynamicObject file) {
        DynamicObject t = Host.seed("pmbs_attachtype", "number", number, "name", "Type " + number);
        t.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", file);
        return Host.save(t);
    }

    @Test
    void a19_attachTypePickBringsTemplateFile() {
        DynamicObject file = Host.seed("bd_attachment", "name", "plan.docx", "url", "files/plan.docx");
        DynamicObject t1 = attachType("T1", file);
        DynamicObject s = setting();
        s.getDynamicObjectCollection("attachtypeentry").addNew().set("attachtype", t1);
        Host.save(s);
        FormDriver f = openNew();
        assertEquals("plan.docx", f.model().getValue("attachtem", 0));

        f.invoke("newupfileentry");
        ListShowParameter p = f.f7("attachtype", 1);
        assertTrue(p.getListFilterParameter().getQFilters().toString().contains(String.valueOf(t1.getPkValue())));
        f.set("attachtypeentry", 1, "attachtype", t1);
        f.closeChild("attachtype", picked(t1.getPkValue()));
        assertEquals("plan.docx", f.model().getValue("attachtem", 1));
        assertEquals(1, f.model().getEntryEntity("attachtypeentry").get(1).getDynamicObjectCollection("attachmentfield").size());

        f.hyperlink("attachtem", 1);
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=files/plan.docx", f.view().getUrls().get(0));
    }

    @Test
    void a19_lostTemplateFileIsClearedOnSave() {
        DynamicObject file = Host.seed("bd_attachment", "name", "plan.docx", "url", "files/plan.docx");
        DynamicObject t1 = attachType("T1", file);
        DynamicObject b = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "P1", "kind", kind, "org", org);
        DynamicObject row = b.getDynamicObjectCollection("attachtypeentry").addNew();
        row.set("attachtype", t1);
        row.set("attachtem", "plan.docx");
        row.getDynamicObjectCollection("attachmentfield").addNew().set("fbasedataid", null);
        Host.save(b);
        FormDriver f = Host.open("pmas_pro_approval", b.getPkValue(), new HashMap<>());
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
            row.set("standardindex", new BigDecimal(i == i1 ? "5" : "6"));
            row.set("excellentindex", new BigDecimal("9"));
        }
        Host.save(s);
        FormDriver f = openNew();
        assertEquals(2, f.model().getEntryRowCount("indexentry"));
        f.invoke("updateindexsetting");
        assertTrue(f.notifications().contains("已是最新考量指标信息。"), f.notifications().toString());

        f.set("indexentry", 1, "indexname", i1);
        assertTrue(f.notifications().contains("已存在同名的考量指标，请重新输入。"));
        assertEquals(i2.getPkValue(), ((DynamicObject) f.model().getValue("indexname", 1)).getPkValue());

        f.set("indexentry", 1, "standardindex", new BigDecimal("1"));
        f.set("indexentry", 1, "indexname", null);
        f.set("indexentry", 1, "indexname", i2);
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) f.model().getValue("standardindex", 1)));

        f.set("indexentry", 0, "standardindex", new BigDecimal("1"));
        f.invoke("updateindexsetting");
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) f.model().getValue("standardindex", 0)));
    }

    @Test
    void a20_refreshRefusedForDisabledSetting() {
        setting("enable", false);
        FormDriver f = openNew();
        f.invoke("updateindexsetting");
        assertTrue(f.notifications().contains("该项目分类已被禁用，无法获取考量指标信息。"), f.notifications().toString());
    }

    // The rows the submit and audit operations read: proposal stage and the project statuses.
    private void seedStatuses() {
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        for (String[] st : new String[][]{{"1010", "APPROVAL_IN"}, {"1020", "APPROVAL_SUCC"}, {"1030", "FAILED_S"}}) {
            Host.seed("bd_projectstatus", "id", Long.valueOf(st[0]), "number", st[1], "name", st[1]);
        }
    }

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
        DynamicObjectCollection managers = (DynamicObjectCollection) f.model().getValue("promanager");
        assertEquals(1, managers.size());
        assertEquals(user.getPkValue(), managers.get(0).getDynamicObject("fbasedataid").getPkValue());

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
    void a21_rejectModifySaveWritesStraightAndCancelsOp() {
        DynamicObject b = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "P1", "kind", kind, "org", org,
                "billstatus", "C", "isrejectmodifystatus", true);
        FormDriver f = Host.open("pmas_pro_approval", b.getPkValue(), new HashMap<>());
        f.set("purpose", "changed");
        assertFalse(f.invoke("save").isSuccess());
        assertTrue(f.notifications().contains("保存成功。"));
        assertEquals("changed", Host.load("pmas_pro_approval", b.getPkValue()).getString("purpose"));
    }

    @Test
    void a22_statusAfterSubmitAuditUnauditAndRefuse() {
        seedStatuses();
        FormDriver f = filledNew();
        assertTrue(f.invoke("submit").isSuccess(), f.notifications().toString());
        assertFalse(f.enabled("dynamicfieldoutcontainer"));
        assertTrue(f.invoke("audit").isSuccess());
        assertEquals(1020L, ((DynamicObject) f.model().getValue("prostatus")).getPkValue());
        assertFalse(f.visible("newteamentry"));
        assertTrue(f.invoke("unaudit").isSuccess());
        assertEquals(1010L, ((DynamicObject) f.model().getValue("prostatus")).getPkValue());
        assertTrue(f.enabled("billname"));
        assertTrue(f.visible("newteamentry"));
        assertTrue(f.invoke("auditrefuse").isSuccess());
        assertEquals(1030L, ((DynamicObject) f.model().getValue("prostatus")).getPkValue());
    }

    @Test
    void a14_teamUserFillsPhoneOrgAndRoleRules() {
        DynamicObject other = user("U2", "User two", "13900000002");
        FormDriver f = openNew();
        f.invoke("newteamentry");
        f.set("proappteamentity", 1, "teamuser", other);
        DynamicObject row = f.model().getEntryEntity("proappteamentity").get(1);
        assertEquals("13900000002", row.getString("teamtelno"));
        assertEquals(dept.getPkValue(), row.getDynamicObject("teamorg").getPkValue());
        assertEquals(org.getPkValue(), row.getDynamicObject("teamcompany").getPkValue());
        assertNull(row.get("teamrole"));

        // same user and role as row 0 is refused: the role goes back
        f.set("proappteamentity", 1, "teamuser", user);
        f.set("proappteamentity", 1, "teamrole", "05KG88CICWSH");
        assertNull(f.model().getValue("teamrole", 1));
        assertTrue(f.notifications().get(f.notifications().size() - 1).contains("User one"), f.notifications().toString());
    }

    @Test
    void a14_userPickerReplacesRowAndRolePickerNeedsUser() {
        DynamicObject u2 = user("U2", "User two", "2");
        DynamicObject u3 = user("U3", "User three", "3");
        FormDriver f = openNew();
        f.invoke("newteamentry");
        assertNull(f.f7("teamrole", 1));
        assertTrue(f.notifications().contains("请先选择人员。"));

        ListShowParameter p = f.f7("teamuser", 1);
        assertEquals(3, p.getF7Style());
        assertEquals("1", f.pageCache().get("rowindex"));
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
        f.invoke("importentry");
        FormShowParameter page = lastShown(f);
        assertEquals("pmbs_projteamimportexcel", page.getFormId());
        assertEquals("项目成员模板", page.getCustomParam("sheetName"));

        File xlsx = new File(dir, "team.xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = wb.createSheet("team");
            String[][] cells = {{"姓名", "角色", "联系电话"}, {"User two", "Leader", "555"}, {"Nobody", "", ""}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    row.createCell(c).setCellValue(cells[r][c]);
                }
            }
            wb.write(out);
        }
        f.closeChild("importPageClosed", xlsx.toURI().toString());
        DynamicObjectCollection team = f.model().getEntryEntity("proappteamentity");
        assertEquals(2, team.size());
        assertEquals("555", team.get(1).getString("teamtelno"));
        assertEquals("05KG88CICWSH", team.get(1).getDynamicObject("teamrole").getPkValue());
        assertEquals(1, f.view().getUrls().size(), "failed rows are handed back as a workbook");

        f.invoke("templateexport");
        assertEquals(2, f.view().getUrls().size());
        assertTrue(f.notifications().contains("模板导出成功。"));
    }

    @Test
    void a16_leaderPickAndChangeFillContactPhone() {
        DynamicObject u2 = user("U2", "User two", "777");
        FormDriver f = openNew();
        ListShowParameter p = f.f7("proleader");
        assertEquals(3, p.getF7Style());
        assertTrue(p.getListFilterParameter().getQFilters().toString().contains("entryentity.dpt.id"));
        f.closeChild("callback_proleader", picked(u2.getPkValue()));
        assertEquals(u2.getPkValue(), ((DynamicObject) f.model().getValue("proleader")).getPkValue());
        assertEquals("777", f.model().getValue("leaderconttype"));

        f.set("proleader", user);
        assertEquals("13800000001", f.model().getValue("leaderconttype"));
    }
}

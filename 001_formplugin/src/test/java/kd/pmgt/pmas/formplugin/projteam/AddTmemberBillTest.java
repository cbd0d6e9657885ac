/*
 * Drives a new join request form and its list. The logged-in user belongs to a department under a
 * company org, and the project's current team has leader as charge. The form fills the applicant
 * and a first entry row from the logged-in user and fills the project leader from the team. It
 * refuses projects without a leader or with a pending request, lets a user picker replace the
 * current row, and guards the role and project pickers. It also imports rows from an Excel sheet
 * after a confirmation. The list test checks that only the user's own requests that are not apply
 * bills appear.
 */
package kd.pmgt.pmas.formplugin.projteam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Job M1: the add-member request pmas_addtmemberbill (AddTmemberBillPlugin) and its list (AddTmemberListPlugin).
class AddTmemberBillTest {
    private DynamicObject org;
    private DynamicObject dept;
    private DynamicObject user;
    private DynamicObject leader;
    private DynamicObject project;
    private DynamicObject worker;

    @BeforeEach
    void seed() {
        Host.reset();
        // The org is flagged as a company and is dept's parent. The default row takes dept as
        // insideorg and this org as insidecompany.
        org = Host.seed("bos_org", "number", "O1", "name", "Org one", "iscompany", true);
        dept = Host.seed("bos_org", "number", "D1", "name", "Dept one", "parent", org);
        user = Host.seed("bos_user", "number", "U1", "name", "User one", "phone", "111");
        // The user's entryentity row with dpt is what the default row's insideorg is expected to
        // match.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        Host.save(user);
        leader = Host.seed("bos_user", "number", "U2", "name", "User two", "phone", "222");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        worker = Host.seed("perm_role", "id", "ROLE2", "number", "R2", "name", "Worker");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "org", org);
        // leader is charge of P1's current team, and proleader is filled from this row when P1 is
        // picked.
        Host.seed("pmas_nowteam", "project", project, "member", leader, "ischarge", true);
    }

    private static FormDriver openNew() {
        return Host.openNew("pmas_addtmemberbill", new HashMap<>());
    }

    /**
     * Returns the newest notification, or null when there is none.
     */
    private static String lastTip(FormDriver f) {
        List<String> n = f.notifications();
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    @Test
    void m1_newRequestDefaultsApplicantAndOwnRowWithOrg() {
        FormDriver f = openNew();
        assertEquals(user.getPkValue(), ((DynamicObject) f.model().getValue("applicant")).getPkValue());
        assertEquals(1, f.model().getEntryRowCount("tmemberentry"));
        assertEquals(user.getPkValue(), ((DynamicObject) f.model().getValue("member", 0)).getPkValue());
        assertEquals("111", f.model().getValue("telno", 0));
        assertEquals(dept.getPkValue(), ((DynamicObject) f.model().getValue("insideorg", 0)).getPkValue());
        assertEquals(org.getPkValue(), ((DynamicObject) f.model().getValue("insidecompany", 0)).getPkValue());
    }

    @Test
    void m1_projectGivesLeaderAndIsRefusedWithoutLeaderOrWithPendingRequest() {
        FormDriver f = openNew();
        f.set("project", project);
        assertEquals(leader.getPkValue(), ((DynamicObject) f.model().getValue("proleader")).getPkValue());

        DynamicObject lonely = Host.seed("bd_project", "number", "P2", "name", "Project two", "org", org);
        // proleader is cleared before picking P2, whose team has no charge row. That gives the
        // no-leader tip and resets project to null.
        f.set("proleader", null).set("project", lonely);
        assertTrue(lastTip(f).startsWith("当前项目无“项目负责人”"));
        assertNull(f.model().getValue("project"));

        // A status-B request from the same user for P1 counts as pending, so picking P1 again is
        // refused and both project and proleader end null.
        Host.seed("pmas_addtmemberbill", "billno", "A1", "project", project, "applicant", user, "billstatus", "B");
        f.set("project", project);
        assertTrue(lastTip(f).contains("状态为待审核，请勿重复申请"));
        assertNull(f.model().getValue("project"));
        assertNull(f.model().getValue("proleader"));
    }

    @Test
    void m1_memberPickReplacesCurrentRowWithPickedUsers() {
        FormDriver f = openNew();
        // The member picker opens with F7 style 3 and stores row 0 as rowindex in the page cache,
        // so the callback knows which row to replace.
        ListShowParameter picker = f.f7("member", 0);
        assertEquals(3, picker.getF7Style());
        assertEquals("0", f.pageCache().get("rowindex"));
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(leader.getPkValue()));
        picked.add(new ListSelectedRow(user.getPkValue()));
        // With leader and user picked, row 0 becomes leader with phone 222, and user is added as
        // row 1 with dept as insideorg.
        f.closeChild("back_userf7", picked);
        assertEquals(2, f.model().getEntryRowCount("tmemberentry"));
        assertEquals(leader.getPkValue(), ((DynamicObject) f.model().getValue("member", 0)).getPkValue());
        assertEquals("222", f.model().getValue("telno", 0));
        assertEquals(dept.getPkValue(), ((DynamicObject) f.model().getValue("insideorg", 1)).getPkValue());
    }

    @Test
    void m1_roleNeedsMemberAndMustNotRepeat() {
        FormDriver f = openNew();
        // With no member the role picker returns null and tips. With no org the project picker
        // does the same, and restoring org lets it open again.
        f.set("tmemberentry", 0, "member", null);
        assertNull(f.f7("role", 0));
        assertTrue(lastTip(f).contains("请先选择人员"));
        f.set("org", null);
        assertNull(f.f7("project"));
        assertTrue(lastTip(f).contains("请先选择业务组织"));
        f.set("org", org);
        assertNotNull(f.f7("project"));

        f.set("tmemberentry", 0, "member", user).set("tmemberentry", 0, "role", worker);
        f.model().createNewEntryRow("tmemberentry");
        f.set("tmemberentry", 1, "member", user).set("tmemberentry", 1, "role", worker);
        // The same member and role on two rows is refused on row 1, which is left without a role.
        assertTrue(lastTip(f).contains("已存在角色“Worker”"));
        assertNull(f.model().getValue("role", 1));
    }

    @Test
    void m1_importReplacesRowsFromExcelAfterConfirm(@TempDir File dir) throws Exception {
        File file = new File(dir, "team.xlsx");
        // The sheet has a header, then leader with Worker, which imports, and an unknown name,
        // which fails. The result is one row and a tip of one success and one failure.
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            String[][] cells = {{"姓名", "角色"}, {"User two", "Worker"}, {"Nobody", ""}};
            Sheet sheet = book.createSheet("team");
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                row.createCell(0).setCellValue(cells[r][0]);
                row.createCell(1).setCellValue(cells[r][1]);
            }
            book.write(out);
        }
        FormDriver f = openNew();
        // Import first needs a project. It then asks for confirmation under callback id
        // importentry and shows no page until Yes.
        f.invoke("importentry");
        assertTrue(lastTip(f).contains("请先选择项目再导入Excel"));
        f.set("project", project).invoke("importentry");
        assertEquals("importentry", f.confirms().get(0).getCallBackId());
        assertTrue(f.shownForms().isEmpty());
        f.confirm("importentry", MessageBoxResult.Yes);
        FormShowParameter page = f.shownForms().get(0);
        assertEquals("pmbs_projteamimportexcel", page.getFormId());

        // The import replaces the default own row, so the count is 1 and the row holds leader, not
        // the user.
        f.closeChild("importPageClosed", file.getAbsolutePath());
        assertEquals(1, f.model().getEntryRowCount("tmemberentry"));
        assertEquals(leader.getPkValue(), ((DynamicObject) f.model().getValue("member", 0)).getPkValue());
        assertEquals("ROLE2", ((DynamicObject) f.model().getValue("role", 0)).getPkValue());
        assertTrue(lastTip(f).startsWith("导入成功1条，失败1条"));
        f.invoke("templateexport");
        // Template export ends with this exact success tip.
        assertEquals("模板导出成功。", lastTip(f));
    }

    @Test
    void m1_listShowsOnlyMyJoinRequests() {
        // Only A1 counts: A2 is an apply bill and A3 belongs to leader.
        DynamicObject mine = Host.seed("pmas_addtmemberbill", "billno", "A1", "applicant", user, "org", org);
        Host.seed("pmas_addtmemberbill", "billno", "A2", "applicant", user, "isapplybill", true, "org", org);
        Host.seed("pmas_addtmemberbill", "billno", "A3", "applicant", leader, "org", org);
        assertEquals(Arrays.asList(mine.getPkValue()), Host.openList("pmas_addtmemberbill", new HashMap<>()).pks());
    }

    @Test
    void m1_projectPickedAfterApplicantClearedGivesLeader() {
        FormDriver f = openNew();
        // Clearing the applicant before picking the project still leaves proleader filled from the
        // team.
        f.set("applicant", null).set("project", project);
        assertEquals(leader.getPkValue(), ((DynamicObject) f.model().getValue("proleader")).getPkValue());
    }
}

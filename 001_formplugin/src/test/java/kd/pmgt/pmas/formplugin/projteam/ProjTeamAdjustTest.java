/*
 * Drives a new team adjustment opened with project, org and team ids. The project's current team
 * has the leader as charge with the first seeded role, the member with worker, and one outside
 * member. Opening fills the before-change and after-change entries from that team. Operations on
 * selected before rows (memberout, changrole, setcharger), plus addmember and import, add rows to
 * the change entry. updatechdentry and updateoutchdentry rebuild the after-change entries from the
 * team plus those changes. Tests also check save and submit rules and that the team's attachments
 * follow onto a saved adjustment.
 */
package kd.pmgt.pmas.formplugin.projteam;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Job M6: the team adjustment pmas_teamadjust (ProjTeamAdjustBillPlugin), opened by the team list with projectId, orgId, projTeamId.
class ProjTeamAdjustTest {
    private DynamicObject org;
    private DynamicObject leader;
    private DynamicObject member;
    private DynamicObject joiner;
    private DynamicObject leaderRole;
    private DynamicObject worker;
    private DynamicObject project;
    private DynamicObject team;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        leader = Host.seed("bos_user", "number", "U1", "name", "Leader", "phone", "111");
        member = Host.seed("bos_user", "number", "U2", "name", "Member", "phone", "222");
        joiner = Host.seed("bos_user", "number", "U3", "name", "Joiner", "phone", "333");
        Host.login((Long) leader.getPkValue(), (Long) org.getPkValue());
        leaderRole = Host.seed("perm_role", "id", "05KG88CICWSH", "number", "R1", "name", "Leader");
        worker = Host.seed("perm_role", "id", "ROLE2", "number", "R2", "name", "Worker");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "org", org);
        // An audited (C) team bill of type NEW, whose key is passed as projTeamId.
        team = Host.seed("pmas_team", "billno", "T1", "project", project, "type", "NEW", "billstatus", "C", "org", org, "createorg", org);
        // The current team is leader as charge with role R1 and telno 111, and member with worker.
        // pmas_outnowteam holds an outsider by plain name and role text rather than by user.
        Host.seed("pmas_nowteam", "project", project, "seqno", 1, "member", leader, "role", leaderRole, "ischarge", true, "telno", "111");
        Host.seed("pmas_nowteam", "project", project, "seqno", 2, "member", member, "role", worker);
        Host.seed("pmas_outnowteam", "project", project, "member", "Outsider", "role", "Advisor");
    }

    private FormDriver openNew() {
        // projectId is passed as a string, while orgId and projTeamId are passed as raw keys.
        Map<String, Object> params = new HashMap<>();
        params.put("projectId", String.valueOf(project.getPkValue()));
        params.put("orgId", org.getPkValue());
        params.put("projTeamId", team.getPkValue());
        return Host.openNew("pmas_teamadjust", params);
    }

    /**
     * Returns the key of a reference field in a row, or null when the field is empty.
     */
    private static Object pk(FormDriver f, String key, int row) {
        DynamicObject v = (DynamicObject) f.model().getValue(key, row);
        return v == null ? null : v.getPkValue();
    }

    private static String lastTip(FormDriver f) {
        List<String> n = f.notifications();
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    @Test
    void m6_newAdjustmentStartsFromCurrentTeam() {
        FormDriver f = openNew();
        // Opening sets type ADJUST and fills and locks createorg from orgId. It takes proleader
        // and leaderconttype (111) from the charge row and copies both current rows into
        // nowteamentry and chdteamentry, keeping the charge flag. The outsider appears in both
        // outer entries.
        assertEquals("ADJUST", f.model().getValue("type"));
        assertEquals(org.getPkValue(), pk(f, "createorg", 0));
        assertFalse(f.enabled("createorg"));
        assertEquals(leader.getPkValue(), pk(f, "proleader", 0));
        assertEquals("111", f.model().getValue("leaderconttype"));
        assertEquals(2, f.model().getEntryRowCount("nowteamentry"));
        assertEquals(Boolean.TRUE, f.model().getValue("ischargepre", 0));
        assertEquals(2, f.model().getEntryRowCount("chdteamentry"));
        assertEquals(member.getPkValue(), pk(f, "chdmember", 1));
        assertEquals("Outsider", f.model().getValue("outmember", 0));
        assertEquals("Outsider", f.model().getValue("outchdmember", 0));
    }

    @Test
    void m6_memberOutAndRoleChangeGiveTheTeamAfterChange() {
        FormDriver f = openNew();
        // memberout on before row 1 adds a locked OUT change row for member. Invoking it again
        // only notifies that this out change already exists.
        f.selectRows("nowteamentry", 1).invoke("memberout");
        assertEquals("OUT", f.model().getValue("changetype", 0));
        assertEquals(member.getPkValue(), pk(f, "chmember", 0));
        assertFalse(f.enabled("chmember", 0));
        f.invoke("memberout");
        assertEquals("人员：Member，角色：Worker。已存在调出。", lastTip(f));

        // changrole on leader's row adds a ROLECHANGE row with the current role as prerole. After
        // chrole is set to worker and updated, the after team has one row: member is out, and
        // leader has ROLE2 and is still charge.
        f.selectRows("nowteamentry", 0).invoke("changrole");
        assertEquals("ROLECHANGE", f.model().getValue("changetype", 1));
        assertEquals("05KG88CICWSH", pk(f, "prerole", 1));
        f.set("chteamentry", 1, "chrole", worker);
        f.invoke("updatechdentry");
        assertEquals(1, f.model().getEntryRowCount("chdteamentry"));
        assertEquals(leader.getPkValue(), pk(f, "chdmember", 0));
        assertEquals("ROLE2", pk(f, "chdrole", 0));
        assertEquals(Boolean.TRUE, f.model().getValue("ischargechd", 0));

        // After the outsider's OUT change the after-change outer entry is empty. The outer row
        // added next becomes the only after-change outsider once it is named Newcomer.
        f.selectRows("outnowteamentry", 0).invoke("outmemberout");
        assertEquals("OUT", f.model().getValue("outchangetype", 0));
        f.invoke("updateoutchdentry");
        assertEquals(0, f.model().getEntryRowCount("outchdteamentry"));
        f.invoke("addoutmember");
        f.set("chteamouterentry", 1, "outchmember", "Newcomer").invoke("updateoutchdentry");
        assertEquals("Newcomer", f.model().getValue("outchdmember", 0));
    }

    @Test
    void m6_setChargerKeepsOneProjectAdministrator() {
        FormDriver f = openNew();
        // A second administrator is refused while leader is charge, and no change row is added.
        // After REMOVECHARGER on leader, SETCHARGER on member is accepted, and the update swaps
        // the two charge flags.
        f.selectRows("nowteamentry", 1).invoke("setcharger");
        assertEquals("先取消当前项目管理员，再进行“设为项目管理员”操作。", lastTip(f));
        assertEquals(0, f.model().getEntryRowCount("chteamentry"));

        f.selectRows("nowteamentry", 0).invoke("setcharger");
        assertEquals("REMOVECHARGER", f.model().getValue("changetype", 0));
        f.selectRows("nowteamentry", 1).invoke("setcharger");
        assertEquals("SETCHARGER", f.model().getValue("changetype", 1));
        assertEquals(member.getPkValue(), pk(f, "chmember", 1));
        f.invoke("updatechdentry");
        assertEquals(Boolean.FALSE, f.model().getValue("ischargechd", 0));
        assertEquals(Boolean.TRUE, f.model().getValue("ischargechd", 1));
    }

    @Test
    void m6_addMembersFromPickerAndAsCharger() {
        FormDriver f = openNew();
        // addmember adds a row whose changetype is locked but whose charge flag is editable. The
        // picker opens in style 3, and its callback fills joiner with phone 333 and change type
        // IN.
        f.invoke("addmember");
        assertFalse(f.enabled("changetype", 0));
        assertTrue(f.enabled("ischargech", 0));
        ListShowParameter picker = f.f7("chmember", 0);
        assertEquals(3, picker.getF7Style());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(joiner.getPkValue()));
        f.closeChild("back_userf7", picked);
        assertEquals(joiner.getPkValue(), pk(f, "chmember", 0));
        assertEquals("333", f.model().getValue("chtelno", 0));
        assertEquals("IN", f.model().getDataEntity(true).getDynamicObjectCollection("chteamentry").get(0).getString("changetype"));

        f.set("chteamentry", 0, "ischargech", true);
        // Ticking the charge flag turns the row into IN_SETCHARGER and sets chrole to the same
        // first role that leader holds.
        assertEquals("IN_SETCHARGER", f.model().getValue("changetype", 0));
        assertEquals("05KG88CICWSH", pk(f, "chrole", 0));

    }

    @Test
    void m6_importAddsJoiningMembers(@TempDir File dir) throws Exception {
        File file = new File(dir, "team.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // Joiner is new and imports as IN. Member is already on the team and is the failed
            // row, so one change row results.
            String[][] cells = {{"姓名", "角色"}, {"Joiner", "Worker"}, {"Member", "Worker"}};
            Sheet sheet = book.createSheet("team");
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                row.createCell(0).setCellValue(cells[r][0]);
                row.createCell(1).setCellValue(cells[r][1]);
            }
            book.write(out);
        }
        FormDriver f = openNew();
        f.invoke("importentry");
        // Since the project comes from projectId, import opens the page at once, with no project
        // check and no confirmation.
        assertEquals("pmbs_projteamimportexcel", f.shownForms().get(0).getFormId());
        f.closeChild("importPageClosed", file.getAbsolutePath());
        assertEquals(1, f.model().getEntryRowCount("chteamentry"));
        assertEquals(joiner.getPkValue(), pk(f, "chmember", 0));
        assertEquals("IN", f.model().getValue("changetype", 0));
        assertTrue(lastTip(f).startsWith("导入成功1条，失败1条"));
    }

    @Test
    void m6_saveStoresAfterChangeTeamAndSubmitNeedsChanges() {
        FormDriver f = openNew();
        // Submit fails while there are no changes. After one memberout, save stores the adjustment
        // with a one-row after team, type ADJUST and the project.
        OperationResult r = f.invoke("submit");
        assertFalse(r.isSuccess());
        f.selectRows("nowteamentry", 1).invoke("memberout");
        assertTrue(f.invoke("save").isSuccess());
        DynamicObject stored = Host.load("pmas_teamadjust", f.model().getDataEntity().getPkValue());
        assertEquals(1, stored.getDynamicObjectCollection("chdteamentry").size());
        assertEquals("ADJUST", stored.getString("type"));
        assertEquals(project.getPkValue(), stored.getDynamicObject("project").getPkValue());
    }

    @Test
    void m6_newAdjustmentKeepsTheTeamsAttachmentsAfterSave() {
        // A file attached to the team shows up, after saving a new adjustment, on that
        // adjustment's attachment panel under the adjustment's own key.
        AttachmentServiceHelper.upload("pmas_team", team.getPkValue(), "attachmentpanel",
                Collections.singletonList(Collections.singletonMap("name", "charter.pdf")));
        FormDriver f = openNew();
        assertTrue(f.invoke("save").isSuccess());
        Object id = Host.load("pmas_teamadjust", f.model().getDataEntity().getPkValue()).getPkValue();
        assertEquals("charter.pdf", AttachmentServiceHelper.getAttachments("pmas_teamadjust", id, "attachmentpanel").get(0).get("name"));
    }
}

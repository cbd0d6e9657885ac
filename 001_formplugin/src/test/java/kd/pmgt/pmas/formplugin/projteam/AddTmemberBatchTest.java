/*
 * Drives the review of join requests both as a list and as a single bill, with the manager logged
 * in and marked as charge of the seeded project's current team. A request is a pmas_addtmemberbill
 * with one original entry row for the applicant. Tests select entry rows or whole bills and invoke
 * setrole or doaudit. They answer the dialogs either by driving the child form or by closing it
 * with a callback value, then reload storage to check roles, opinions, statuses and team rows. The
 * bill-form tests check that original rows cannot be deleted, that a member and role pair is not
 * repeated, and that refused edits leave the row unchanged.
 */
package kd.pmgt.pmas.formplugin.projteam;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Jobs M2 (pmas_addtmemberbatch: AddTmemberBatchBillPlugin, AddTmemberBatchListPlugin) and M3 (the pmas_setrole and
// pmas_setopinion dialogs they open): a team manager reviews join requests of his project.
class AddTmemberBatchTest {
    /**
     * Reseeded before each test. manager is the logged-in user and charge of project; applicant
     * owns every bill made by request().
     */
    private DynamicObject manager;
    private DynamicObject applicant;
    private DynamicObject project;
    private DynamicObject worker;
    private DynamicObject org;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        manager = Host.seed("bos_user", "number", "U1", "name", "Manager", "phone", "111");
        applicant = Host.seed("bos_user", "number", "U2", "name", "Applicant", "phone", "222");
        Host.login((Long) manager.getPkValue(), (Long) org.getPkValue());
        // Two roles are seeded, but only worker is ever granted through perm_userrole. The role
        // dialogs are therefore expected to offer just ROLE2.
        Host.seed("perm_role", "id", "05KG88CICWSH", "number", "R1", "name", "Leader");
        worker = Host.seed("perm_role", "id", "ROLE2", "number", "R2", "name", "Worker");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "org", org);
        // This charge row makes P1 a project the manager reviews. An approval adds a second
        // pmas_nowteam row, while a rejection leaves one.
        Host.seed("pmas_nowteam", "project", project, "member", manager, "ischarge", true);
    }

    /**
     * Saves a P1 bill from applicant in the given status with one entry row for the applicant
     * flagged isoriginal. Below, status "B" can be reviewed and "C" is refused as already audited.
     */
    private DynamicObject request(String billno, String status) {
        DynamicObject b = Host.seed("pmas_addtmemberbill", "billno", billno, "project", project, "applicant", applicant,
                "isapplybill", false, "billstatus", status, "org", org);
        DynamicObject row = b.getDynamicObjectCollection("tmemberentry").addNew();
        row.set("member", applicant);
        row.set("isoriginal", true);
        return Host.save(b);
    }

    /**
     * Reloads the bill and returns its first entry row's key. The list selects members by these
     * keys rather than by bill.
     */
    private static Object entryPk(DynamicObject bill) {
        return Host.load("pmas_addtmemberbill", bill.getPkValue()).getDynamicObjectCollection("tmemberentry").get(0).getPkValue();
    }

    private static FormShowParameter last(List<FormShowParameter> shown) {
        return shown.get(shown.size() - 1);
    }

    @Test
    void m2_listShowsSubmittedRequestsOfManagedProjectsAndSetsRoleOfSelectedMembers() {
        // Only A1 qualifies: A2 has status A, and A3 belongs to P2, where the manager has no team
        // row. So pks holds just b.
        DynamicObject b = request("A1", "B");
        request("A2", "A");
        DynamicObject foreign = Host.seed("bd_project", "number", "P2", "name", "Project two");
        Host.seed("pmas_addtmemberbill", "billno", "A3", "project", foreign, "billstatus", "B", "org", org);
        // Granting worker to applicant makes ROLE2 the only role offered in the setrole dialog.
        Host.seed("perm_userrole", "user", applicant, "role", worker);

        ListDriver l = Host.openList("pmas_addtmemberbatch", new HashMap<>());
        assertEquals(Arrays.asList(b.getPkValue()), l.pks());
        // opened from the message centre, the bill's number is the fast filter's default
        ListShowParameter fromMessage = new ListShowParameter();
        fromMessage.setBillFormId("pmas_addtmemberbatch");
        fromMessage.setParentFormId("wf_msg_center");
        // pkId is passed as a string, and the fast filter must then contain A1, the number of the
        // bill with that key.
        fromMessage.setCustomParam("pkId", String.valueOf(b.getPkValue()));
        assertTrue(ListDriver.open(fromMessage).view().getFilters().toString().contains("A1"));
        l.selectEntries(entryPk(b)).invoke("setrole");
        FormShowParameter dialog = last(l.shownForms());
        assertEquals("pmas_setrole", dialog.getFormId());
        assertEquals(Arrays.asList("ROLE2"), dialog.getCustomParam("roles"));

        FormDriver setRole = l.child("pmas_setrole");
        // Confirming without a role only notifies and writes nothing. After a role is set, confirm
        // stores it on the selected entry row.
        setRole.invoke("confirm");
        assertTrue(setRole.notifications().get(0).contains("请先选择角色"));
        setRole.set("role", worker).invoke("confirm");
        DynamicObject stored = Host.load("pmas_addtmemberbill", b.getPkValue());
        assertEquals("ROLE2", stored.getDynamicObjectCollection("tmemberentry").get(0).getDynamicObject("role").getPkValue());
    }

    @Test
    void m2_setRoleRefusedForAuditedBillAndMemberWithoutThatRole() {
        DynamicObject done = request("A1", "C");
        DynamicObject open = request("A2", "B");
        ListDriver l = Host.openList("pmas_addtmemberbatch", new HashMap<>());
        // An audited bill (C) and an open bill (B) are selected together. Closing with worker as
        // the callback value stands for picking that role in the dialog.
        l.selectEntries(entryPk(done), entryPk(open)).invoke("setrole");
        l.closeChild("setrolecallback", worker);
        // One notification holds both failures: A1 is audited, and the applicant has no Worker
        // grant in this test. So the open bill's row keeps a null role.
        String tip = l.notifications().get(0);
        assertTrue(tip.startsWith("A1，单据已审核，设置失败。"), tip);
        assertTrue(tip.contains("Applicant,Worker角色不存在"), tip);
        assertNull(Host.load("pmas_addtmemberbill", open.getPkValue()).getDynamicObjectCollection("tmemberentry").get(0).get("role"));
    }

    @Test
    void m2_auditWithOpinionAddsMemberToTeam() {
        DynamicObject b = request("A1", "B");
        DynamicObject row = Host.load("pmas_addtmemberbill", b.getPkValue());
        row.getDynamicObjectCollection("tmemberentry").get(0).set("role", worker);
        Host.save(row);
        ListDriver l = Host.openList("pmas_addtmemberbatch", new HashMap<>());
        // doaudit on a submitted bill opens pmas_setopinion. Confirming without a decision only
        // notifies.
        l.select(b.getPkValue()).invoke("doaudit");
        FormDriver opinion = l.child("pmas_setopinion");
        opinion.invoke("confirm");
        assertTrue(opinion.notifications().get(0).contains("请选择审批决策"));
        // Agreeing stores the opinion, sets status C and AUDITED, and adds the applicant to the
        // team, giving two pmas_nowteam rows.
        opinion.set("opinion", "Welcome").set("agreebtn", true).invoke("confirm");

        DynamicObject stored = Host.load("pmas_addtmemberbill", b.getPkValue());
        assertEquals("Welcome", stored.getString("opinion"));
        assertEquals("C", stored.getString("billstatus"));
        assertEquals("AUDITED", stored.getString("auditstatus"));
        assertEquals(2, Host.rows("pmas_nowteam").size());
    }

    @Test
    void m2_rejectWithOpinionAndAuditOnlyForSubmittedBills() {
        DynamicObject b = request("A1", "B");
        DynamicObject done = request("A2", "C");
        ListDriver l = Host.openList("pmas_addtmemberbatch", new HashMap<>());
        // A bill already in C is refused before any dialog opens.
        l.select(done.getPkValue()).invoke("doaudit");
        assertTrue(l.notifications().get(0).contains("A2，只有“已提交”状态才可进行审核"));
        assertTrue(l.shownForms().isEmpty());

        // The map is the dialog's answer. agree false with an opinion rejects the bill, keeps the
        // opinion and adds no team row.
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("agree", false);
        answer.put("opinion", "No");
        l.select(b.getPkValue()).invoke("doaudit");
        l.closeChild("setopinioncallback", answer);
        DynamicObject stored = Host.load("pmas_addtmemberbill", b.getPkValue());
        assertEquals("REJECTED", stored.getString("auditstatus"));
        assertEquals("No", stored.getString("opinion"));
        assertEquals(1, Host.rows("pmas_nowteam").size());
    }

    @Test
    void m2_billKeepsOriginalRowsAndSetsRoleOfSelectedRows() {
        DynamicObject b = request("A1", "B");
        Host.seed("perm_userrole", "user", applicant, "role", worker);
        FormDriver f = Host.open("pmas_addtmemberbatch", b.getPkValue(), new HashMap<>());
        // Row 0 is the applicant's original row, so deleteentry refuses it with a tip naming row
        // 1, counted from one, and the row count stays 1.
        f.selectRows("tmemberentry", 0).invoke("deleteentry");
        assertTrue(f.notifications().get(0).startsWith("第1行是申请人提交的内容"));
        assertEquals(1, f.model().getEntryRowCount("tmemberentry"));

        f.invoke("setrole");
        assertEquals(Arrays.asList("ROLE2"), last(f.shownForms()).getCustomParam("roles"));
        // Closing with worker writes ROLE2 into row 0, the role offered being the applicant's only
        // grant.
        f.closeChild("setrolecallback", worker);
        assertEquals("ROLE2", ((DynamicObject) f.model().getValue("role", 0)).getPkValue());
    }

    @Test
    void m2_billRefusesRepeatedMemberAndRole() {
        DynamicObject b = request("A1", "B");
        FormDriver f = Host.open("pmas_addtmemberbatch", b.getPkValue(), new HashMap<>());
        // Row 0 holds applicant with worker. Setting applicant on new row 1 fills telno from the
        // user's phone (222), and then the same role is refused and row 1's role left null.
        f.set("tmemberentry", 0, "role", worker);
        f.model().createNewEntryRow("tmemberentry");
        f.set("tmemberentry", 1, "member", applicant);
        assertEquals("222", f.model().getValue("telno", 1));
        f.set("tmemberentry", 1, "role", worker);
        assertTrue(f.notifications().get(0).contains("人员：Applicant，角色：Worker，已在申请明细中"));
        assertNull(f.model().getValue("role", 1));
    }

    @Test
    void m2_setRoleOffersRolesOfMemberTypedInUnsavedRow() {
        DynamicObject b = request("A1", "B");
        Host.seed("perm_userrole", "user", manager, "role", worker);
        FormDriver f = Host.open("pmas_addtmemberbatch", b.getPkValue(), new HashMap<>());
        // The manager is typed into row 0 but not saved. The roles offered come from that typed
        // member, who holds worker, not from the stored applicant.
        f.set("tmemberentry", 0, "member", manager).selectRows("tmemberentry", 0).invoke("setrole");
        assertEquals(Arrays.asList("ROLE2"), last(f.shownForms()).getCustomParam("roles"));
    }

    @Test
    void m2_refusedMemberChangeKeepsRowsRole() {
        DynamicObject b = request("A1", "B");
        FormDriver f = Host.open("pmas_addtmemberbatch", b.getPkValue(), new HashMap<>());
        f.set("tmemberentry", 0, "role", worker);
        f.model().createNewEntryRow("tmemberentry");
        // Row 1 holds manager with worker. Changing its member to applicant would repeat row 0's
        // applicant and worker pair, so the change is refused and row 1 keeps manager and ROLE2.
        f.set("tmemberentry", 1, "member", manager).set("tmemberentry", 1, "role", worker);
        f.set("tmemberentry", 1, "member", applicant);
        assertEquals(manager.getPkValue(), ((DynamicObject) f.model().getValue("member", 1)).getPkValue());
        assertEquals("ROLE2", ((DynamicObject) f.model().getValue("role", 1)).getPkValue());
    }
}

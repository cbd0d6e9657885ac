/*
 * Exercises the pmas_team list, which is read only. Before each test, seed builds one org, a
 * logged-in user, two project statuses, a project in the approved status and one audited NEW team,
 * then the test opens the list through Host. The tests drive buttons, the filter F7, operations
 * and bill-number links. They read the outcome from the driver's shown forms, notifications and
 * messages, where the last entry reflects the most recent action. closeProject changes the stored
 * project so that later invocations on the same open list see a closed project.
 */
package kd.pmgt.pmas.formplugin.projteam;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.ComboItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Job M5: the team list of pmas_team (ProjTeamListPlugin): read only; new, adjust, view, change leader and bill links.
class ProjTeamListTest {
    /**
     * Records shared by the tests; seed recreates them after Host.reset, so no test sees another's
     * data.
     */
    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject team;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        // Status id 1040 is the one closeProject later assigns, and its name "Closed" is what the
        // adjust refusal quotes.
        Host.seed("bd_projectstatus", "id", 1040L, "number", "BUSINESSCLOSURE_S", "name", "Closed");
        DynamicObject succ = Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC", "name", "Approved");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "org", org, "prostatus", succ);
        team = Host.seed("pmas_team", "billno", "T1", "project", project, "type", "NEW", "billstatus", "C", "org", org);
    }

    private static ListDriver open() {
        return Host.openList("pmas_team", new HashMap<>());
    }

    /**
     * Returns null when nothing was shown, so assertNull can prove that an operation opened no
     * form.
     */
    private static FormShowParameter last(ListDriver l) {
        List<FormShowParameter> shown = l.shownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static String lastNote(List<String> notes) {
        return notes.isEmpty() ? null : notes.get(notes.size() - 1);
    }

    /**
     * Reloads the project rather than editing the seeded object and sets prostatus by the closed
     * status id, then saves so the plugin reads the change from storage.
     */
    private void closeProject() {
        DynamicObject p = Host.load("bd_project", project.getPkValue());
        p.set("prostatus", 1040L);
        Host.save(p);
    }

    @Test
    void m5_readOnlyListNewestFirstAndProjectPickerOfOpenProjectsInOrg() {
        // A project in a second org must not reach the project filter, so the combo is expected to
        // hold exactly the one project of the login org.
        Host.seed("bd_project", "number", "P2", "name", "Elsewhere", "org", Host.seed("bos_org", "number", "O2", "name", "Org two"));
        ListDriver l = open();
        // The project column is taken as the second common-filter item (index 1); its combo values
        // are primary keys rendered as strings.
        List<ComboItem> projects = ((CommonFilterColumn) ((FilterContainer) l.view().getControl("filtercontainerap"))
            .getCommonFilterGrid().getItems().get(1)).getComboItems();
        assertEquals(1, projects.size());
        assertEquals(String.valueOf(project.getPkValue()), projects.get(0).getValue());
        assertFalse(l.visible("btnnew"));
        assertFalse(l.visible("btnedit"));
        assertFalse(l.visible("btndel"));
        // a row click hides them again
        l.view().setVisible(true, "btnnew");
        assertFalse(l.select(team.getPkValue()).visible("btnnew"));
        assertEquals("createtime desc", l.orderBy());
        // The project-name F7 is expected to filter on project status number and on the current
        // org's id, both checked as text in the QFilter dump.
        BeforeFilterF7SelectEvent f7 = l.filterF7("project.name", "bd_project");
        String filters = f7.getQfilters().toString();
        assertTrue(filters.contains("prostatus.number"), filters);
        assertTrue(filters.contains(String.valueOf(org.getPkValue())), filters);
    }

    @Test
    void m5_newIsRefusedForProjectWithTeamAndOpensTeamFormOtherwise() {
        ListDriver l = open();
        // The selected team's project already has a team, so new is refused with a notification
        // and no form is recorded.
        l.select(team.getPkValue()).invoke("new");
        assertEquals("该项目的团队已创建，无法再新建团队。", lastNote(l.notifications()));
        assertNull(last(l));

        // With no row selected, new opens a fresh pmas_team form in ADDNEW status with a close
        // callback set.
        l.select().invoke("new");
        assertEquals("pmas_team", last(l).getFormId());
        assertEquals(OperationStatus.ADDNEW, last(l).getStatus());
        assertNotNull(last(l).getCloseCallBack());
    }

    @Test
    void m5_adjustOpensAdjustmentOfTheRowsProjectUnlessPendingOrClosed() {
        ListDriver l = open();
        // Adjust passes projectId as a string but projTeamId as the raw key, plus the row's type,
        // so both representations are checked.
        l.select(team.getPkValue()).invoke("adjust");
        FormShowParameter shown = last(l);
        assertEquals("pmas_teamadjust", shown.getFormId());
        assertEquals(String.valueOf(project.getPkValue()), shown.getCustomParam("projectId"));
        assertEquals(team.getPkValue(), shown.getCustomParam("projTeamId"));
        assertEquals("NEW", shown.getCustomParam("type"));

        // The same selection is reused, so the second adjust sees the now closed project and
        // quotes the seeded status name.
        closeProject();
        l.invoke("adjust");
        assertEquals("项目处于“Closed”状态，无法调整。", lastNote(l.notifications()));

        // An adjustment with billstatus B for the project blocks adjust; shownForms stays at one
        // because only the first adjust succeeded.
        Host.seed("pmas_teamadjust", "billno", "TA1", "project", project, "type", "ADJUST", "billstatus", "B", "org", org);
        l.invoke("adjust");
        assertEquals("请先审核已存在的未审核调整团队或团队。", lastNote(l.notifications()));
        assertEquals(1, l.shownForms().size());
    }

    @Test
    void m5_viewOpensTeamSummaryOfTheRowsProject() {
        ListDriver l = open();
        l.select(team.getPkValue()).invoke("viewteam");
        assertEquals("pmas_teamview", last(l).getFormId());
        assertEquals(OperationStatus.EDIT, last(l).getStatus());
        assertEquals(String.valueOf(project.getPkValue()), last(l).getCustomParam("projectId"));
    }

    @Test
    void m5_changeLeaderOpensDialogForOneAuditedTeamOfAnOpenProject() {
        ListDriver l = open();
        // The change-leader dialog receives the raw project key under projectID, spelled
        // differently from projectId used elsewhere.
        l.select(team.getPkValue()).invoke("callchangeleader");
        assertEquals("pmas_changeproleader", last(l).getFormId());
        assertEquals(project.getPkValue(), last(l).getCustomParam("projectID"));

        DynamicObject adj = Host.seed("pmas_teamadjust", "billno", "TA1", "project", project, "type", "ADJUST", "org", org);
        // refresh makes the new adjustment row listable; selecting two rows is refused through
        // messages rather than notifications.
        l.refresh().select(team.getPkValue(), adj.getPkValue()).invoke("callchangeleader");
        assertEquals("请选择一个项目，或者选中列表中的一条记录。", lastNote(l.messages()));
        // The adjustment seeded without billstatus counts as pending, and its bill number TA1
        // appears in the refusal.
        l.select(team.getPkValue()).invoke("callchangeleader");
        assertEquals("存在项目团队编制或审核中的单据“TA1”，请等待审核通过后再变更项目负责人。", lastNote(l.messages()));

        // A closed project is refused last; the single shown form is still the first dialog.
        closeProject();
        l.invoke("callchangeleader");
        assertEquals("该项目已“业务关闭”，无法更改负责人。", lastNote(l.messages()));
        assertEquals(1, l.shownForms().size());
    }

    @Test
    void m5_billNumberLinkOpensTeamOrAdjustmentByType() {
        DynamicObject adj = Host.seed("pmas_teamadjust", "billno", "TA1", "project", project, "type", "ADJUST", "org", org);
        ListDriver l = open();
        // The billno link opens the form matching the clicked row's type and passes its key as a
        // string under pkId.
        l.hyperlink("billno", team.getPkValue());
        assertEquals("pmas_team", last(l).getFormId());
        assertEquals(String.valueOf(team.getPkValue()), last(l).getCustomParam("pkId"));
        l.hyperlink("billno", adj.getPkValue());
        assertEquals("pmas_teamadjust", last(l).getFormId());
        assertEquals(String.valueOf(adj.getPkValue()), last(l).getCustomParam("pkId"));
        // The opened child form is expected to load the adjustment bill itself, not just receive
        // its key.
        assertEquals(adj.getPkValue(), l.child("pmas_teamadjust").model().getDataEntity().getPkValue());
    }

    @Test
    void m5_billNumberLinkOnShortLastPageOpensThatRowsBill() {
        // Seeds T2 to T5 so there are five teams for paging.
        for (int i = 2; i <= 5; i++) {
            Host.seed("pmas_team", "billno", "T" + i, "project", project, "type", "NEW", "billstatus", "C", "org", org);
        }
        // The link must send the key of the row actually on the displayed page, read back from
        // rows().
        ListDriver l = open().page(3, 1);
        Object clicked = l.rows().get(0).getPrimaryKeyValue();
        l.hyperlink("billno", clicked);
        assertEquals(String.valueOf(clicked), last(l).getCustomParam("pkId"));
    }

    @Test
    void m5_changeLeaderRefusedWithoutRowOrWithoutProject() {
        // A team with no project shows that change leader checks the row's project before anything
        // else.
        DynamicObject bare = Host.seed("pmas_team", "billno", "T2", "type", "NEW", "billstatus", "C", "org", org);
        ListDriver l = open();
        l.select().invoke("callchangeleader");
        assertEquals("请选择一个项目，或者选中列表中的一条记录。", lastNote(l.messages()));
        // An empty selection yields a message, while a row without a project yields a
        // notification, and neither opens a form.
        l.select(bare.getPkValue()).invoke("callchangeleader");
        assertEquals("列表选中的一条记录未设置项目。", lastNote(l.notifications()));
        assertNull(last(l));
    }
}

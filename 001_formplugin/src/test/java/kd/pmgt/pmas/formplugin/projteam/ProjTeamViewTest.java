/*
 * Exercises pmas_teamview, opened with the project's raw key as projectId. Seed creates an org,
 * three users (logged in as the leader), a role and a project. The tests then add current-team
 * rows, outer parties, adjustments, join bills or teams before or after opening. They check how
 * the view fills the current team, the leader fields and the change history, newest first with
 * highlighted rows. They also check how the newteam and adjustteam operations are gated by the
 * pmas_team bills that exist when the operation runs.
 */
package kd.pmgt.pmas.formplugin.projteam;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Job M4: the team view pmas_teamview (ProjTeamViewUIPlugin), opened with the custom param projectId.
class ProjTeamViewTest {
    private DynamicObject leader;
    private DynamicObject member;
    private DynamicObject joiner;
    private DynamicObject leaderRole;
    private DynamicObject project;

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        leader = Host.seed("bos_user", "number", "U1", "name", "Leader", "phone", "111");
        member = Host.seed("bos_user", "number", "U2", "name", "Member");
        joiner = Host.seed("bos_user", "number", "U3", "name", "Joiner");
        Host.login((Long) leader.getPkValue(), (Long) org.getPkValue());
        // Seeded with a fixed id string; the leader's current-team row points at this role.
        leaderRole = Host.seed("perm_role", "id", "05KG88CICWSH", "number", "R1", "name", "Leader");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "org", org);
    }

    private FormDriver open() {
        return Host.openForm("pmas_teamview", Collections.singletonMap("projectId", project.getPkValue()));
    }

    private static FormShowParameter last(FormDriver f) {
        List<FormShowParameter> shown = f.shownForms();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /**
     * Assumes at least one notification; with none it throws instead of returning null.
     */
    private static String lastTip(FormDriver f) {
        return f.notifications().get(f.notifications().size() - 1);
    }

    @Test
    void m4_viewShowsCurrentTeamAndHistoryNewestFirst() {
        // The row marked ischarge with telno 111 is expected to fill projleader and
        // proleadertelno.
        Host.seed("pmas_nowteam", "project", project, "seqno", 1, "member", leader, "role", leaderRole, "ischarge", true, "telno", "111");
        Host.seed("pmas_nowteam", "project", project, "seqno", 2, "member", member);
        Host.seed("pmas_outnowteam", "project", project, "member", "Outsider", "role", "Advisor");
        // Audit dates 1000 ms and 2000 ms make the join bill newer, so history row 0 is the joiner
        // (APPLY_IN) and row 1 the adjustment's member (IN).
        DynamicObject adj = Host.seed("pmas_teamadjust", "billno", "TA1", "project", project, "type", "ADJUST", "billstatus", "C",
                "auditdate", new Date(1000L));
        // addNew creates the change row and get(0) then sets its change type on that same row
        // before saving.
        adj.getDynamicObjectCollection("chteamentry").addNew().set("chmember", member);
        adj.getDynamicObjectCollection("chteamentry").get(0).set("changetype", "IN");
        adj.getDynamicObjectCollection("chteamouterentry").addNew().set("outchmember", "Outsider");
        Host.save(adj);
        DynamicObject join = Host.seed("pmas_addtmemberbill", "billno", "A1", "project", project, "billstatus", "C",
                "auditstatus", "AUDITED", "auditdate", new Date(2000L));
        join.getDynamicObjectCollection("tmemberentry").addNew().set("member", joiner);
        Host.save(join);

        FormDriver f = open();
        assertEquals(leader.getPkValue(), ((DynamicObject) f.model().getValue("projleader")).getPkValue());
        assertEquals("111", f.model().getValue("proleadertelno"));
        assertEquals(2, f.model().getEntryRowCount("nowteamentry"));
        assertEquals(member.getPkValue(), ((DynamicObject) f.model().getValue("member", 1)).getPkValue());
        assertEquals(2, f.model().getEntryRowCount("chteamentry"));
        assertEquals(joiner.getPkValue(), ((DynamicObject) f.model().getValue("chmember", 0)).getPkValue());
        assertEquals("APPLY_IN", f.model().getValue("chchangetype", 0));
        assertEquals(member.getPkValue(), ((DynamicObject) f.model().getValue("chmember", 1)).getPkValue());
        assertEquals("IN", f.model().getValue("chchangetype", 1));
        // Row 1, the adjustment's IN change, is expected to be the only row coloured #00FFFF; the
        // outer-change grid colours its row 0.
        Map<String, int[]> colours = ((EntryGrid) f.view().getControl("chteamentry")).getRowBackcolors();
        assertArrayEquals(new int[] {1}, colours.get("#00FFFF"));
        assertEquals("Outsider", f.model().getValue("outmember", 0));
        assertEquals("Outsider", f.model().getValue("outchmember", 0));
        assertArrayEquals(new int[] {0}, ((EntryGrid) f.view().getControl("outchteamentry")).getRowBackcolors().get("#00FFFF"));
        // With this data the new-team button is hidden and the adjust button shown.
        assertFalse(f.visible("bar_newteam"));
        assertTrue(f.visible("bar_adjust"));
    }

    @Test
    void m4_newTeamOpensTeamFormOnlyWhileProjectHasNone() {
        FormDriver f = open();
        // With no team data the adjust button starts hidden.
        assertFalse(f.visible("bar_adjust"));
        f.invoke("newteam");
        FormShowParameter shown = last(f);
        assertEquals("pmas_team", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(project.getPkValue(), shown.getCustomParam("projectId"));

        // The team is saved after the view opened, so the refusal proves newteam checks storage at
        // invoke time; only the first form was ever shown.
        Host.seed("pmas_team", "billno", "T1", "project", project, "type", "NEW");
        assertFalse(f.invoke("newteam").isSuccess());
        assertEquals("项目团队已创建。", lastTip(f));
        assertEquals(1, f.shownForms().size());
    }

    @Test
    void m4_adjustTeamNeedsAnAuditedTeam() {
        FormDriver f = open();
        // Without any team, adjustteam fails with a notice to create the team first.
        assertFalse(f.invoke("adjustteam").isSuccess());
        assertEquals("请先创建项目团队。", lastTip(f));

        // A team still in billstatus B blocks adjustment with the notice about unaudited bills.
        DynamicObject team = Host.seed("pmas_team", "billno", "T1", "project", project, "type", "NEW", "billstatus", "B");
        assertFalse(f.invoke("adjustteam").isSuccess());
        assertEquals("请先审核已存在的未审核调整团队或团队。", lastTip(f));

        // Auditing the team (billstatus C) and saving lets adjustteam open pmas_teamadjust for the
        // raw project key.
        team.set("billstatus", "C");
        Host.save(team);
        f.invoke("adjustteam");
        assertEquals("pmas_teamadjust", last(f).getFormId());
        assertEquals(project.getPkValue(), last(f).getCustomParam("projectId"));
    }

    @Test
    void m4_otherProjectReplacesOuterParties() {
        Host.seed("pmas_outnowteam", "project", project, "member", "Outsider", "role", "Advisor");
        // The second project has no outer parties, so switching the project field must empty the
        // outer-party entry rather than keep the first project's rows.
        DynamicObject other = Host.seed("bd_project", "number", "P2", "name", "Project two");
        FormDriver f = open();
        assertEquals(1, f.model().getEntryRowCount("outnowteamentry"));
        f.set("project", other);
        assertEquals(0, f.model().getEntryRowCount("outnowteamentry"));
    }
}

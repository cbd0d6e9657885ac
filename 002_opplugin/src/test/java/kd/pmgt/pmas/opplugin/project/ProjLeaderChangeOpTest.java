/*
 * Exercises the changeleader operation of the leader-change dialog and checks what it writes to
 * the project team, the current-team rows and the team adjustment records. change() builds the
 * dialog object in memory with the project, the old and new leaders and their phone numbers. It
 * runs the operation directly through OperationServiceHelper instead of Host.operate. The tests
 * read the results back through only() and teams(). Together they cover three cases: a project
 * with no team, a team led by the old leader, and a team where the new leader is already in
 * charge.
 */
package kd.pmgt.pmas.opplugin.project;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

// Job H2: op changeleader (ProjLeaderChangeOp) of the leader-change dialog pmas_changeproleader.
class ProjLeaderChangeOpTest {
    private DynamicObject org;
    private DynamicObject role;
    private DynamicObject oldLeader;
    private DynamicObject newLeader;
    private DynamicObject project;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        // The role is seeded with a fixed id, so member rows created by the operation can be
        // matched against its primary key.
        role = Host.seed("perm_role", "id", "05KG88CICWSH", "number", "PL", "name", "Project leader");
        oldLeader = Host.seed("bos_user", "number", "U2", "name", "Old leader");
        newLeader = Host.seed("bos_user", "number", "U3", "name", "New leader");
        // The project's pmascreateorg is what the first test expects as the org of the team the
        // operation creates.
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "pmascreateorg", org);
    }

    // The dialog's data as ChangeProjLeaderPlugin fills it, sent to the op.
    private OperationResult change() {
        DynamicObject dialog = BusinessDataServiceHelper.newDynamicObject("pmas_changeproleader");
        // The project is set by primary key, while both leaders are set as whole objects.
        dialog.set("project", project.getPkValue());
        dialog.set("orileader", oldLeader);
        dialog.set("orileadertelno", "111");
        dialog.set("nowleader", newLeader);
        dialog.set("nowleadertelno", "222");
        return OperationServiceHelper.executeOperate("changeleader", "pmas_changeproleader", new DynamicObject[]{dialog},
            OperateOption.create());
    }

    /**
     * Fails the calling test unless the entity holds exactly one row, naming the entity in the
     * failure. It then returns that row reloaded by primary key.
     */
    private static DynamicObject only(String entity) {
        List<DynamicObject> rows = Host.rows(entity);
        assertEquals(1, rows.size(), entity);
        return Host.load(entity, rows.get(0).getPkValue());
    }

    // Teams (NEW) and team adjustments (ADJUST) share one table.
    private static List<DynamicObject> teams(String type) {
        List<DynamicObject> found = new ArrayList<>();
        // Each row is loaded as pmas_team to read its type. A matching row is reloaded under the
        // form for that type, so ADJUST rows expose adjustment fields such as chteamentry.
        for (DynamicObject row : Host.rows("pmas_team")) {
            DynamicObject team = Host.load("pmas_team", row.getPkValue());
            if (type.equals(String.valueOf(team.get("type")))) {
                found.add(Host.load(type.equals("NEW") ? "pmas_team" : "pmas_teamadjust", row.getPkValue()));
            }
        }
        return found;
    }

    @Test
    void h2_withoutTeamMakesTeamAndCurrentLeader() {
        // With no team seeded, the operation creates one NEW team that is already audited (C) and
        // led by the new leader. Its org comes from the project, and its first member row has the
        // seeded role and is marked in charge.
        assertTrue(change().isSuccess());
        assertEquals(1, teams("NEW").size());
        DynamicObject team = teams("NEW").get(0);
        assertEquals("NEW", String.valueOf(team.get("type")));
        assertEquals("C", team.getString("billstatus"));
        assertEquals(newLeader.getPkValue(), team.getDynamicObject("proleader").getPkValue());
        assertEquals(org.getPkValue(), team.getDynamicObject("org").getPkValue());
        DynamicObject member = team.getDynamicObjectCollection("teamentry").get(0);
        assertEquals(role.getPkValue(), member.getDynamicObject("role").getPkValue());
        assertTrue(member.getBoolean("ischarge"));

        DynamicObject now = only("pmas_nowteam");
        assertEquals(newLeader.getPkValue(), now.getDynamicObject("member").getPkValue());
        // The created current-team row has seqno -1 and the new leader's phone number, 222. No
        // adjustment is recorded because there was no earlier team.
        assertEquals(-1, now.getInt("seqno"));
        assertEquals("222", now.getString("telno"));
        assertTrue(teams("ADJUST").isEmpty());
    }

    @Test
    void h2_withTeamSwapsCurrentLeaderAndRecordsAdjustment() {
        // An existing audited team plus one current row for the old leader make the operation
        // replace the leader in the current team instead of creating a second team.
        Host.seed("pmas_team", "project", project, "type", "NEW", "billstatus", "C");
        Host.seed("pmas_nowteam", "project", project, "member", oldLeader, "role", role, "telno", "111", "ischarge", true);
        assertTrue(change().isSuccess());

        assertEquals(1, teams("NEW").size());
        DynamicObject now = only("pmas_nowteam");
        assertEquals(newLeader.getPkValue(), now.getDynamicObject("member").getPkValue());
        assertTrue(now.getBoolean("ischarge"));
        assertEquals(1, teams("ADJUST").size());
        DynamicObject adjust = teams("ADJUST").get(0);
        DynamicObjectCollection changes = adjust.getDynamicObjectCollection("chteamentry");
        // The adjustment holds two change rows: the old leader first with change type OUT, then
        // the new leader.
        assertEquals(2, changes.size());
        assertEquals(oldLeader.getPkValue(), changes.get(0).getDynamicObject("chmember").getPkValue());
        assertEquals("OUT", changes.get(0).getString("changetype"));
        assertEquals(newLeader.getPkValue(), changes.get(1).getDynamicObject("chmember").getPkValue());
    }

    @Test
    void h2_newLeaderAlreadyInChargeOnlyLosesOldLeader() {
        Host.seed("pmas_team", "project", project, "type", "NEW", "billstatus", "C");
        // Both leaders are already current members in charge. The operation only drops the old
        // leader's row, so one row remains and no adjustment is written.
        Host.seed("pmas_nowteam", "project", project, "member", oldLeader, "role", role, "ischarge", true);
        Host.seed("pmas_nowteam", "project", project, "member", newLeader, "role", role, "ischarge", true);
        OperationResult r = change();
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(newLeader.getPkValue(), only("pmas_nowteam").getDynamicObject("member").getPkValue());
        assertTrue(teams("ADJUST").isEmpty());
    }
}

/*
 * Drives the leader-change dialog, opened with a project id in its params. It checks that the
 * dialog shows the current leader, limits the new-leader picker to the logged-in user's
 * departments, copies the new leader's phone and closes after the change. Setup links the user to
 * one department through the user's entry rows, then records the old leader as the project's
 * in-charge team member with telno 111.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Job H1: the leader-change dialog pmas_changeproleader (ChangeProjLeaderPlugin), opened with the project's id.
class ChangeProjLeaderFormTest {
    private DynamicObject dpt;
    private DynamicObject leader;
    private DynamicObject project;

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        dpt = Host.seed("bos_org", "number", "D1", "name", "Dept one");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        // The department row is saved with the user here; the picker's range filter checked later
        // is expected to contain this dpt id.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dpt);
        Host.save(user);
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        DynamicObject role = Host.seed("perm_role", "id", "05KG88CICWSH", "number", "PL", "name", "Project leader");
        leader = Host.seed("bos_user", "number", "U2", "name", "Old leader", "phone", "111");
        project = Host.seed("bd_project", "number", "P1", "name", "Project one", "pmascreateorg", org);
        // This team row, with ischarge true, is the one the dialog is expected to read back as the
        // original leader and the leader's phone.
        Host.seed("pmas_nowteam", "project", project, "member", leader, "role", role, "telno", "111", "ischarge", true);
    }

    private FormDriver open() {
        Map<String, Object> params = new HashMap<>();
        params.put("projectID", project.getPkValue());
        return Host.openForm("pmas_changeproleader", params);
    }

    @Test
    void h1_showsLeaderPicksNewOneInRangeAndClosesAfterChange() {
        FormDriver f = open();
        // The dialog fills orileader, its phone and the project from the projectID param without
        // any user input.
        assertEquals(leader.getPkValue(), ((DynamicObject) f.model().getValue("orileader")).getPkValue());
        assertEquals("111", f.model().getValue("orileadertelno"));
        assertEquals(project.getPkValue(), f.model().getValue("project"));

        ListShowParameter picker = f.f7("nowleader");
        // F7 style 3 together with a filter on entryentity.dpt.id limits candidates to users whose
        // department rows include a department of the logged-in user.
        assertEquals(3, picker.getF7Style());
        QFilter range = picker.getListFilterParameter().getQFilters().get(0);
        assertEquals("entryentity.dpt.id", range.getProperty());
        assertTrue(((Collection<?>) range.getValue()).contains(dpt.getPkValue()));

        DynamicObject next = Host.seed("bos_user", "number", "U3", "name", "New leader", "phone", "222");
        // Setting the new leader is expected to fill nowleadertelno from that user's phone, 222
        // here.
        f.set("nowleader", next);
        assertEquals("222", f.model().getValue("nowleadertelno"));

        // A successful changeleader operation is expected to close the dialog view.
        assertTrue(f.invoke("changeleader").isSuccess());
        assertTrue(f.view().isClosed());
    }
}

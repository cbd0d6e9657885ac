/*
 * Tests the pmas_projectobjective edit form. Adjusting copies a selected version into a new one.
 * Later versions show relationobj and lock project and org fields. Unvoid is refused for a version
 * that has a successor. Voiding goes through a pmas_cancelinformation child form. Each test resets
 * Host and logs in a user with org 0, and obj seeds bills with a given version, parent and
 * statuses.
 */
package kd.pmgt.pmas.formplugin.projobje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

class ProjectObjectiveEditTest {
    private static final String F = "pmas_projectobjective";
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        Host.reset();
        user = Host.seed("bos_user", "number", "u1");
        Host.login((Long) user.getPkValue(), 0L);
    }

    /**
     * Seeds a bill named Goal; a null relation marks a first version with no parent.
     */
    private static DynamicObject obj(int version, DynamicObject relation, String billstatus, String objstatus) {
        return Host.seed(F, "billname", "Goal", "version", BigDecimal.valueOf(version), "relationobj", relation,
                "billstatus", billstatus, "objstatus", objstatus);
    }

    @Test
    void l2_adjustedCopyFollowsTheSelectedVersion() {
        DynamicObject v1 = obj(1, null, "C", "A");
        ListDriver list = Host.openList(F, null).select(v1.getPkValue());
        // adjustobj on the list opens a child F form that holds the copy, which is stored only by
        // the save below.
        list.invoke("adjustobj");
        FormDriver copy = list.child(F);

        // Version is the selected version plus one, so 1 becomes 2; compareTo ignores BigDecimal
        // scale.
        assertEquals(0, new BigDecimal(2).compareTo((BigDecimal) copy.model().getValue("version")));
        assertEquals(v1.getPkValue(), ((DynamicObject) copy.model().getValue("relationobj")).getPkValue());
        // The name is the base name with the new version appended: Goal plus 2.
        assertEquals("Goal2", copy.model().getValue("billname"));
        Object newId = copy.model().getDataEntity().getPkValue();
        assertNotEquals(v1.getPkValue(), newId);
        assertTrue(copy.invoke("save").isSuccess());
        assertTrue(copy.invoke("submit").isSuccess());
        // Two rows after save and submit, v1 and the copy, so submit adds no further version.
        assertEquals(2, Host.rows(F).size());
        assertEquals(0, new BigDecimal(2).compareTo(Host.load(F, newId).getBigDecimal("version")));
    }

    @Test
    void l2_adjustingALaterVersionKeepsOneVersionSuffix() {
        // v1 carries objstatus B, the value voiding stores, so v2 is the live version.
        DynamicObject v1 = obj(1, null, "C", "B");
        DynamicObject v2 = Host.seed(F, "billname", "Goal2", "version", BigDecimal.valueOf(2), "relationobj", v1,
                "billstatus", "C", "objstatus", "A");
        ListDriver list = Host.openList(F, null).select(v2.getPkValue());
        list.invoke("adjustobj");
        // v2 is named Goal2 and its copy becomes Goal3, not Goal23: the old suffix is replaced,
        // not extended.
        assertEquals("Goal3", list.child(F).model().getValue("billname"));
    }

    @Test
    void l2_laterVersionsLockTheirOrigin() {
        DynamicObject v1 = obj(1, null, "C", "B");
        DynamicObject v2 = obj(2, v1, "C", "A");
        FormDriver later = Host.open(F, v2.getPkValue(), null);
        // A bill with a relationobj shows that field and locks project, org and createorg. A first
        // version hides the field and leaves project editable.
        assertTrue(later.visible("relationobj"));
        assertTrue(later.locked("project") && later.locked("org") && later.locked("createorg"));
        FormDriver first = Host.open(F, v1.getPkValue(), null);
        assertFalse(first.visible("relationobj"));
        assertFalse(first.locked("project"));
        // A freshly opened new bill starts at version 1.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) Host.openNew(F, null).model().getValue("version")));
    }

    @Test
    void l2_unvoidRefusedForSupersededVersion() {
        DynamicObject v1 = obj(1, null, "C", "B");
        // v1 has a later version, so unvoiding it is refused with one notification and its stored
        // objstatus stays B.
        obj(2, v1, "C", "A");
        FormDriver form = Host.open(F, v1.getPkValue(), null);
        assertFalse(form.invoke("validbar").isSuccess());
        assertEquals(1, form.notifications().size());
        assertEquals("B", Host.load(F, v1.getPkValue()).getString("objstatus"));
    }

    @Test
    void l2_voidWithReasonSavesReasonAndVoids() {
        DynamicObject o = obj(1, null, "C", "A");
        FormDriver form = Host.open(F, o.getPkValue(), null);
        form.invoke("invalidbar");
        FormDriver reason = form.child("pmas_cancelinformation");
        reason.set("formoperator", user.getPkValue()).set("formopinion", "merged").invoke("dook");
        // Closing the reason form hands its data back. The stored row then has the opinion and
        // objstatus B, and the open form's model shows B as well.
        reason.close();

        DynamicObject stored = Host.load(F, o.getPkValue());
        assertEquals("merged", stored.getString("opinion"));
        assertEquals("B", stored.getString("objstatus"));
        assertEquals("B", form.model().getValue("objstatus"));
    }
}

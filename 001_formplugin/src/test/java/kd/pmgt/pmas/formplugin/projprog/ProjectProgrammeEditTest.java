/*
 * Tests the pmas_projectprogramme edit form. An adjusted copy takes the next version after the
 * selected one, links to the root version, carries the selected bill's attachments, and submits
 * without adding rows. Later versions lock programmetype, project and org fields. Unvoid is
 * allowed only on the latest version. Voiding a billstatus C bill asks for a reason through
 * pmas_cancelinformation, while a billstatus A bill is voided without one.
 */
package kd.pmgt.pmas.formplugin.projprog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

class ProjectProgrammeEditTest {
    private static final String F = "pmas_projectprogramme";
    private static final String CANCEL = "pmas_cancelinformation";
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        Host.reset();
        user = Host.seed("bos_user", "number", "u1");
        Host.login((Long) user.getPkValue(), 0L);
    }

    /**
     * Seeds a bill named Plan; relation is the relationprog parent, null for a root version.
     */
    private static DynamicObject prog(int version, DynamicObject relation, String billstatus, String progstatus) {
        return Host.seed(F, "billname", "Plan", "version", BigDecimal.valueOf(version), "relationprog", relation,
                "billstatus", billstatus, "progstatus", progstatus);
    }

    @Test
    void l2_adjustedCopyIsNextVersionOfRoot() {
        DynamicObject root = prog(1, null, "C", "B");
        DynamicObject v2 = prog(2, root, "C", "A");
        // v2 gets plan.pdf and the root gets old.pdf in attachmentpanel, so the test can tell
        // whose files reach the copy.
        Map<String, Object> file = new HashMap<>();
        file.put("name", "plan.pdf");
        file.put("url", "/files/plan.pdf");
        AttachmentServiceHelper.upload(F, v2.getPkValue(), "attachmentpanel", Collections.singletonList(file));
        AttachmentServiceHelper.upload(F, root.getPkValue(), "attachmentpanel",
                Collections.singletonList(Collections.singletonMap("name", "old.pdf")));

        ListDriver list = Host.openList(F, null).select(v2.getPkValue());
        list.invoke("adjustprog");
        FormDriver copy = list.child(F);
        // Selecting v2 gives version 3 and name Plan3, but relationprog is the root, not v2, so
        // every version links to the first one.
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) copy.model().getValue("version")));
        assertEquals(root.getPkValue(), ((DynamicObject) copy.model().getValue("relationprog")).getPkValue());
        assertEquals("Plan3", copy.model().getValue("billname"));
        // The copy starts at billstatus A even though the selected v2 has C.
        assertEquals("A", copy.model().getValue("billstatus"));
        Object newId = copy.model().getDataEntity().getPkValue();
        assertNotEquals(v2.getPkValue(), newId);
        // Exactly one attachment is copied, plan.pdf from the selected bill; the root's old.pdf is
        // not.
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments(F, newId, "attachmentpanel");
        assertEquals(1, copied.size());
        assertEquals("plan.pdf", copied.get(0).get("name"));
        assertTrue(copy.invoke("save").isSuccess());
        assertTrue(copy.invoke("submit").isSuccess());
        // the saved copy is submitted as it is: no further version, no stray rows
        assertEquals(3, Host.rows(F).size());
        // Submit moves the copy's billstatus from A to B and keeps its link to the root.
        assertEquals("B", Host.load(F, newId).getString("billstatus"));
        assertEquals(root.getPkValue(), Host.load(F, newId).getDynamicObject("relationprog").getPkValue());
    }

    @Test
    void l2_laterVersionsLockTheirOrigin() {
        DynamicObject root = prog(1, null, "C", "B");
        DynamicObject v2 = prog(2, root, "C", "A");
        FormDriver later = Host.open(F, v2.getPkValue(), null);
        assertTrue(later.visible("relationprog"));
        for (String key : new String[]{"programmetype", "project", "org", "createorg"}) {
            // Each key is passed as the failure message so a single unlocked field can be
            // identified.
            assertTrue(later.locked(key), key);
        }
        FormDriver first = Host.open(F, root.getPkValue(), null);
        assertFalse(first.visible("relationprog"));
        assertFalse(first.locked("project"));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) Host.openNew(F, null).model().getValue("version")));
    }

    @Test
    void l2_unvoidOnlyTheLatestVersion() {
        DynamicObject root = prog(1, null, "C", "B");
        // Both versions carry progstatus B. The root is refused with one notification, while v2,
        // which has no later version, is unvoided to progstatus A.
        DynamicObject v2 = prog(2, root, "C", "B");
        FormDriver old = Host.open(F, root.getPkValue(), null);
        assertFalse(old.invoke("validbar").isSuccess());
        assertEquals(1, old.notifications().size());
        FormDriver latest = Host.open(F, v2.getPkValue(), null);
        assertTrue(latest.invoke("validbar").isSuccess());
        assertEquals("A", Host.load(F, v2.getPkValue()).getString("progstatus"));
    }

    @Test
    void l2_voidWithReasonSavesReasonAndVoids() {
        DynamicObject p = prog(1, null, "C", "A");
        FormDriver form = Host.open(F, p.getPkValue(), null);
        form.invoke("invalidbar");
        FormDriver reason = form.child(CANCEL);
        reason.set("formoperator", user.getPkValue()).set("formopinion", "obsolete").invoke("dook");
        reason.close();

        DynamicObject stored = Host.load(F, p.getPkValue());
        assertEquals("obsolete", stored.getString("opinion"));
        assertEquals(user.getPkValue(), stored.getDynamicObject("operator").getPkValue());
        assertEquals("B", stored.getString("progstatus"));
        // operator must also be pushed to the open view, not only stored.
        assertTrue(form.view().getUpdatedViews().contains("operator"));
    }

    @Test
    void l2_voidAsksNoReasonForUnauditedBill() {
        DynamicObject p = prog(1, null, "A", "");
        FormDriver form = Host.open(F, p.getPkValue(), null);
        // For a billstatus A bill, invalidbar succeeds without showing any reason form.
        assertTrue(form.invoke("invalidbar").isSuccess());
        assertTrue(form.shownForms().isEmpty());
    }
}

/*
 * Tests the pmas_projectobjective list. Voiding goes through a pmas_cancelinformation child and is
 * refused for several selected rows. Adjust opens a copy whose parent is the selected row, and is
 * refused for rows that may not be adjusted. Unvoid is refused for a superseded version.
 * Hyperlinks open the project and the stored void reason. The last helper reads the most recently
 * shown form, so each assertion looks at whatever the latest action opened.
 */
package kd.pmgt.pmas.formplugin.projobje;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

class ProjectObjectiveListTest {
    private static final String F = "pmas_projectobjective";
    private static final String CANCEL = "pmas_cancelinformation";
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        Host.reset();
        user = Host.seed("bos_user", "number", "u1");
        Host.login((Long) user.getPkValue(), 0L);
    }

    /**
     * Seeds a bill named Goal with the given version, relationobj parent, billstatus and
     * objstatus.
     */
    private static DynamicObject obj(int version, DynamicObject relation, String billstatus, String objstatus) {
        return Host.seed(F, "billname", "Goal", "version", BigDecimal.valueOf(version), "relationobj", relation,
                "billstatus", billstatus, "objstatus", objstatus);
    }

    /**
     * Returns the most recently shown form; get(-1) throws IndexOutOfBoundsException if none has
     * been shown.
     */
    private static FormShowParameter last(ListDriver list) {
        return list.shownForms().get(list.shownForms().size() - 1);
    }

    @Test
    void l1_voidWithReasonSavesReasonAndVoids() {
        DynamicObject o = obj(1, null, "C", "A");
        ListDriver list = Host.openList(F, null).select(o.getPkValue());
        list.invoke("invalidlist");
        FormDriver reason = list.child(CANCEL);
        // After dook and close, the list writes the opinion, the operator as a loaded record, and
        // objstatus B to the selected row.
        reason.set("formoperator", user.getPkValue()).set("formopinion", "merged").invoke("dook");
        reason.close();

        DynamicObject stored = Host.load(F, o.getPkValue());
        assertEquals("merged", stored.getString("opinion"));
        assertEquals(user.getPkValue(), stored.getDynamicObject("operator").getPkValue());
        assertEquals("B", stored.getString("objstatus"));
    }

    @Test
    void l1_voidRefusesSeveralRows() {
        DynamicObject a = obj(1, null, "C", "A");
        DynamicObject b = obj(1, null, "C", "A");
        ListDriver list = Host.openList(F, null).select(a.getPkValue(), b.getPkValue());
        // With two rows selected, the op fails with one message and opens no reason form.
        assertFalse(list.invoke("invalidlist").isSuccess());
        assertEquals(1, list.messages().size());
        assertTrue(list.shownForms().isEmpty());
    }

    @Test
    void l1_adjustOpensCopyWithSelectedVersionAsParent() {
        DynamicObject v1 = obj(1, null, "C", "B");
        DynamicObject v2 = obj(2, v1, "C", "A");
        ListDriver list = Host.openList(F, null).select(v2.getPkValue());
        assertTrue(list.invoke("adjustobj").isSuccess());

        // The copy opens as a BillShowParameter with invokeOper copy and the selected row as
        // parentBillId, so it is v2 here and not the root v1.
        BillShowParameter copy = (BillShowParameter) last(list);
        assertEquals("copy", copy.getCustomParam("invokeOper"));
        assertEquals(v2.getPkValue(), copy.getCustomParam("parentBillId"));
    }

    @Test
    void l1_adjustRefusesUnauditedVoidedOrSupersededRows() {
        // Four refused cases: saved has billstatus A, voided has objstatus B, v1 has the later v2,
        // and v2 has the later v3 even though v3 only has billstatus A.
        DynamicObject saved = obj(1, null, "A", "");
        DynamicObject voided = obj(1, null, "C", "B");
        DynamicObject v1 = obj(1, null, "C", "A");
        DynamicObject v2 = obj(2, v1, "C", "A");
        obj(3, v2, "A", "");
        ListDriver list = Host.openList(F, null);
        for (DynamicObject o : new DynamicObject[]{saved, voided, v1, v2}) {
            // Each refused row adds one notification, four in all, and no copy form is opened.
            assertFalse(list.select(o.getPkValue()).invoke("adjustobj").isSuccess());
        }
        assertEquals(4, list.notifications().size());
        assertTrue(list.shownForms().isEmpty());
    }

    @Test
    void l1_unvoidRefusedForSupersededVersion() {
        DynamicObject v1 = obj(1, null, "C", "B");
        obj(2, v1, "C", "A");
        ListDriver list = Host.openList(F, null).select(v1.getPkValue());
        assertFalse(list.invoke("validbar").isSuccess());
        assertEquals(1, list.notifications().size());
        assertEquals("B", Host.load(F, v1.getPkValue()).getString("objstatus"));
    }

    @Test
    void l1_linksShowProjectAndVoidReasonAndRefresh() {
        // project holds the pk of a bd_project row; operator and opinion are stored so the
        // objstatus link has a reason to show.
        DynamicObject project = Host.seed("bd_project", "number", "P1");
        DynamicObject voided = obj(1, null, "C", "B");
        voided.set("project", project.getPkValue());
        voided.set("operator", user.getPkValue());
        voided.set("opinion", "old");
        Host.save(voided);
        ListDriver list = Host.openList(F, null);

        // project_name opens the project bill by its pk, and objstatus opens
        // pmas_cancelinformation with the stored opinion passed as formopinion.
        list.hyperlink("project_name", voided.getPkValue());
        assertEquals(project.getPkValue(), ((BillShowParameter) last(list)).getPkId());
        list.hyperlink("objstatus", voided.getPkValue());
        assertEquals(CANCEL, last(list).getFormId());
        assertEquals("old", last(list).getCustomParam("formopinion"));

        // A row added while the new form is open appears in pks once the child closes, so closing
        // the child reloads the list.
        list.invoke("new");
        DynamicObject added = obj(1, null, "A", "");
        list.child(F).close();
        assertTrue(list.pks().contains(added.getPkValue()));
    }

    @Test
    void l1_voidInfoLinkOnSecondPageShowsThatRowsReason() {
        for (String opinion : new String[]{"first", "second"}) {
            DynamicObject voided = obj(1, null, "C", "B");
            voided.set("operator", user.getPkValue());
            voided.set("opinion", opinion);
            Host.save(voided);
        }
        // Two voided rows with different opinions, paged with page(1, 1) so only one of them is on
        // the page. The shown row is read from the page rather than assumed, and its link must
        // carry that row's own opinion.
        ListDriver list = Host.openList(F, null).page(1, 1);
        Object shown = list.rows().get(0).getPrimaryKeyValue();
        list.hyperlink("objstatus", shown);
        assertEquals(Host.load(F, shown).getString("opinion"), last(list).getCustomParam("formopinion"));
    }
}

/*
 * Exercises the project programme list through a list driver. Each test seeds programme rows with
 * a version, a link to their root row, and bill and programme status codes. It then selects rows,
 * invokes list operations or hyperlinks, and checks stored rows, shown forms, messages and
 * notifications. setUp resets the host and logs in a seeded user before every test, so rows never
 * carry over between tests and the void dialog can record that user as operator. The tests cover
 * voiding through a reason dialog, adjusting only the newest audited valid version, unvoiding only
 * the newest version, the project and void-reason links, and refreshing the list after a new bill
 * closes.
 */
package kd.pmgt.pmas.formplugin.projprog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

class ProjectProgrammeListTest {
    /**
     * F is both the list's form id and the entity seeded and loaded here. CANCEL is the
     * void-reason dialog the list opens as a child form.
     */
    private static final String F = "pmas_projectprogramme";
    private static final String CANCEL = "pmas_cancelinformation";
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        Host.reset();
        user = Host.seed("bos_user", "number", "u1");
        // Logs in with the seeded user's key and org 0. The void test later expects this key as
        // the stored operator.
        Host.login((Long) user.getPkValue(), 0L);
    }

    /**
     * Seeds one programme row; relation is the version-1 root a later version points at, or null
     * for a root. In these tests bill status "C" is audited, and progstatus "A" is valid while "B"
     * is voided: voiding turns a row to "B" and unvoiding turns it back to "A".
     */
    private static DynamicObject prog(int version, DynamicObject relation, String billstatus, String progstatus) {
        return Host.seed(F, "billname", "Plan", "version", BigDecimal.valueOf(version), "relationprog", relation,
                "billstatus", billstatus, "progstatus", progstatus);
    }

    /**
     * Shown forms are kept in the order they opened, so the last entry is the newest; get throws
     * if none was shown.
     */
    private static FormShowParameter last(ListDriver list) {
        return list.shownForms().get(list.shownForms().size() - 1);
    }

    @Test
    void l1_voidWithReasonSavesReasonAndVoids() {
        DynamicObject p = prog(1, null, "C", "A");
        ListDriver list = Host.openList(F, null).select(p.getPkValue());
        // invalidlist only opens the reason dialog. The row changes once dook is invoked on the
        // child.
        list.invoke("invalidlist");
        FormDriver reason = list.child(CANCEL);
        Date day = new Date();
        // The dialog's date, operator and opinion fields end up in the row's operationdate,
        // operator and opinion, and dook also sets progstatus to B.
        reason.set("formoperationdate", day).set("formoperator", user.getPkValue()).set("formopinion", "duplicate");
        reason.invoke("dook");
        reason.close();

        // Reloads from storage so the asserts see what was saved rather than the seeded object.
        DynamicObject stored = Host.load(F, p.getPkValue());
        assertEquals("duplicate", stored.getString("opinion"));
        assertEquals(user.getPkValue(), stored.getDynamicObject("operator").getPkValue());
        assertEquals(day, stored.get("operationdate"));
        assertEquals("B", stored.getString("progstatus"));
    }

    @Test
    void l1_voidRefusesSeveralRows() {
        DynamicObject a = prog(1, null, "C", "A");
        DynamicObject b = prog(1, null, "C", "A");
        ListDriver list = Host.openList(F, null).select(a.getPkValue(), b.getPkValue());
        // Voiding works on a single row. With two rows selected it fails with one message and
        // opens no dialog.
        assertFalse(list.invoke("invalidlist").isSuccess());
        assertEquals(1, list.messages().size());
        assertTrue(list.shownForms().isEmpty());
    }

    @Test
    void l1_adjustOpensCopyWithRootAsParent() {
        DynamicObject root = prog(1, null, "C", "B");
        DynamicObject v2 = prog(2, root, "C", "A");
        ListDriver list = Host.openList(F, null).select(v2.getPkValue());
        // The adjustment opens a copy of v2 by v2's own key. parentBillId is the root's key, not
        // v2's, and adjustId keeps v2.
        list.invoke("adjustprog");

        BillShowParameter copy = (BillShowParameter) last(list);
        assertEquals(v2.getPkValue(), copy.getPkId());
        assertEquals("copy", copy.getCustomParam("invokeOper"));
        assertEquals(root.getPkValue(), copy.getCustomParam("parentBillId"));
        assertEquals(v2.getPkValue(), copy.getCustomParam("adjustId"));
    }

    @Test
    void l1_adjustRefusesUnauditedVoidedOrSupersededRows() {
        DynamicObject saved = prog(1, null, "A", "");
        DynamicObject voided = prog(1, null, "C", "B");
        DynamicObject root = prog(1, null, "C", "A");
        DynamicObject v2 = prog(2, root, "C", "A");
        DynamicObject v3 = prog(3, root, "C", "A");
        ListDriver list = Host.openList(F, null);
        // saved is unaudited, voided has status B, and root and v2 are superseded by v3 under the
        // same root. Each of the four is refused with its own notification, four in all, and only
        // v3, the newest, opens the copy.
        for (DynamicObject p : new DynamicObject[]{saved, voided, root, v2}) {
            assertFalse(list.select(p.getPkValue()).invoke("adjustprog").isSuccess());
        }
        assertEquals(4, list.notifications().size());
        assertTrue(list.shownForms().isEmpty());
        assertTrue(list.select(v3.getPkValue()).invoke("adjustprog").isSuccess());
    }

    @Test
    void l1_unvoidOnlyTheLatestVersion() {
        DynamicObject root = prog(1, null, "C", "B");
        DynamicObject v2 = prog(2, root, "C", "B");
        // Both rows are voided, but only v2, the highest version under root, may be unvoided. The
        // refused attempt leaves root at B.
        ListDriver list = Host.openList(F, null).select(root.getPkValue());
        assertFalse(list.invoke("validbar").isSuccess());
        assertEquals(1, list.notifications().size());
        assertEquals("B", Host.load(F, root.getPkValue()).getString("progstatus"));
        assertTrue(list.select(v2.getPkValue()).invoke("validbar").isSuccess());
        assertEquals("A", Host.load(F, v2.getPkValue()).getString("progstatus"));
    }

    @Test
    void l1_linksShowProjectAndVoidReason() {
        DynamicObject project = Host.seed("bd_project", "number", "P1");
        DynamicObject voided = prog(1, null, "C", "B");
        voided.set("project", project.getPkValue());
        voided.set("operator", user.getPkValue());
        voided.set("opinion", "old");
        Host.save(voided);
        DynamicObject valid = prog(1, null, "C", "A");
        ListDriver list = Host.openList(F, null);

        // project_name opens the bd_project detail form with the row's project key.
        list.hyperlink("project_name", voided.getPkValue());
        BillShowParameter detail = (BillShowParameter) last(list);
        assertEquals("bd_project", detail.getFormId());
        assertEquals(project.getPkValue(), detail.getPkId());

        // On a voided row the progstatus link opens the reason dialog in view mode, prefilled from
        // the row's operator and opinion.
        list.hyperlink("progstatus", voided.getPkValue());
        FormShowParameter info = last(list);
        assertEquals(CANCEL, info.getFormId());
        assertEquals(OperationStatus.VIEW, info.getStatus());
        assertEquals("view", info.getCustomParam("sign"));
        assertEquals(user.getPkValue(), info.getCustomParam("formoperator"));
        assertEquals("old", info.getCustomParam("formopinion"));

        // On a valid row the same link shows no form, so the count stays at 2, and gives one
        // notification instead.
        list.hyperlink("progstatus", valid.getPkValue());
        assertEquals(2, list.shownForms().size());
        assertEquals(1, list.notifications().size());
    }

    @Test
    void l1_refreshAfterNewProjectForm() {
        ListDriver list = Host.openList(F, null);
        // new opens a programme bill as a child. The row is seeded while it is open, and closing
        // it must refresh the list so pks holds just that row.
        list.invoke("new");
        DynamicObject p = prog(1, null, "A", "");
        list.child(F).close();
        assertEquals(1, list.pks().size());
        assertEquals(p.getPkValue(), list.pks().get(0));
    }

    @Test
    void l1_voidInfoLinkOnSecondPageShowsThatRowsReason() {
        for (String opinion : new String[]{"first", "second"}) {
            DynamicObject voided = prog(1, null, "C", "B");
            voided.set("operator", user.getPkValue());
            voided.set("opinion", opinion);
            Host.save(voided);
        }
        // Two voided rows with different opinions are seeded and the list is paged to one row. The
        // link must carry the opinion of the row actually shown, which the assert reads back from
        // storage, not the opinion of another row.
        ListDriver list = Host.openList(F, null).page(1, 1);
        Object shown = list.rows().get(0).getPrimaryKeyValue();
        list.hyperlink("progstatus", shown);
        assertEquals(Host.load(F, shown).getString("opinion"), last(list).getCustomParam("formopinion"));
    }
}

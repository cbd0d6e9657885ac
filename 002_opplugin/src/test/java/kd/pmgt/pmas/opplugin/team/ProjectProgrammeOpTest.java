/*
 * Tests the audit and unaudit operations of pmas_projectprogramme versions through Host, in the
 * same way as the objective tests but with relationprog and progstatus. Each test resets Host,
 * seeds and logs in one user, and seeds versions. Here every later version points at root rather
 * than at the version before it. So auditing v3 is expected to void v2, the version that was valid
 * under the same root, and root itself is left alone. After each operation the rows are reloaded
 * to check status, billstatus and the stamp on the replaced version.
 */
package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

class ProjectProgrammeOpTest {
    private static final String F = "pmas_projectprogramme";
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        // Clears Host before seeding, so programmes and users of one test do not reach the next.
        Host.reset();
        user = Host.seed("bos_user", "number", "u1");
        // The logged-in user's key is what the audit test expects as the operator stamped on the
        // voided version.
        Host.login((Long) user.getPkValue(), 0L);
    }

    /**
     * Seeds one programme version. relation is the root it belongs to (null for the root itself),
     * and progstatus starts as given.
     */
    private static DynamicObject prog(int version, DynamicObject relation, String billstatus, String progstatus) {
        return Host.seed(F, "billname", "Plan", "version", BigDecimal.valueOf(version), "relationprog", relation,
                "billstatus", billstatus, "progstatus", progstatus);
    }

    /**
     * Reads progstatus from the stored row, so the check reflects what the operation saved.
     */
    private static String status(DynamicObject p) {
        return Host.load(F, p.getPkValue()).getString("progstatus");
    }

    @Test
    void l4_auditMakesVersionValidAndVoidsItsPredecessor() {
        DynamicObject root = prog(1, null, "B", "");
        assertTrue(Host.operate("audit", F, root.getPkValue()).isSuccess());
        assertEquals("A", status(root));

        // v2 relates to root; its audit is expected to set root to B and stamp root with the
        // current user, a date and the fixed opinion.
        DynamicObject v2 = prog(2, root, "B", "");
        assertTrue(Host.operate("audit", F, v2.getPkValue()).isSuccess());
        DynamicObject stored = Host.load(F, root.getPkValue());
        assertEquals("B", stored.getString("progstatus"));
        assertEquals(user.getPkValue(), stored.getDynamicObject("operator").getPkValue());
        assertNotNull(stored.get("operationdate"));
        assertEquals("已进行调整。", stored.getString("opinion"));

        // v3 also relates to root, not to v2, yet v2 is expected to become B. The version voided
        // is the one that was valid under the same root.
        DynamicObject v3 = prog(3, root, "B", "");
        assertTrue(Host.operate("audit", F, v3.getPkValue()).isSuccess());
        assertEquals("B", status(v2));
        assertEquals("A", status(v3));
    }

    @Test
    void l4_unauditClearsStatusAndRestoresPredecessor() {
        // Root starts audited and valid (C, A). Auditing v2 and then unauditing it is expected to
        // give A back to root and to clear the operator stamp.
        DynamicObject root = prog(1, null, "C", "A");
        DynamicObject v2 = prog(2, root, "B", "");
        Host.operate("audit", F, v2.getPkValue());
        assertTrue(Host.operate("unaudit", F, v2.getPkValue()).isSuccess());

        DynamicObject stored = Host.load(F, root.getPkValue());
        assertEquals("A", stored.getString("progstatus"));
        assertNull(stored.get("operator"));
        assertTrue(StringUtils.isEmpty(status(v2)));
        // The unaudited v2 is expected to have billstatus A and an empty progstatus.
        assertEquals("A", Host.load(F, v2.getPkValue()).getString("billstatus"));
    }

    @Test
    void l4_unauditRefusedForSupersededVersions() {
        // Root and v2 are voided (B) and v3 is the valid one. Every seeded version points at root,
        // and unaudit of either earlier version must fail with the fixed message and keep
        // billstatus C.
        DynamicObject root = prog(1, null, "C", "B");
        DynamicObject v2 = prog(2, root, "C", "B");
        prog(3, root, "C", "A");
        for (DynamicObject p : new DynamicObject[]{root, v2}) {
            OperationResult result = Host.operate("unaudit", F, p.getPkValue());
            assertFalse(result.isSuccess());
            assertEquals("项目方案已调整，请勿反审核。如有需要，请操作最新版本。", result.getMessage());
            assertEquals("C", Host.load(F, p.getPkValue()).getString("billstatus"));
        }
    }
}

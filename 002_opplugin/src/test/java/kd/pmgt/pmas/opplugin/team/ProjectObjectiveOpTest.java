/*
 * Tests the audit and unaudit operations of pmas_projectobjective versions, run by name through
 * Host. Each test resets Host, seeds and logs in one user, then seeds versions linked by
 * relationobj to the version they follow. It reloads the stored rows to check objstatus,
 * billstatus and the stamp (operator, operationdate, opinion) left on the version that was
 * replaced. The links form a chain: root, then v2 following root, then v3 following v2. So
 * auditing v3 is expected to void v2, not root.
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

class ProjectObjectiveOpTest {
    private static final String F = "pmas_projectobjective";
    private DynamicObject user;

    @BeforeEach
    void setUp() {
        // Runs before any seeding, so each test starts from Host's reset state and not from the
        // rows of an earlier test.
        Host.reset();
        user = Host.seed("bos_user", "number", "u1");
        // The logged-in user's key is the operator the audit test later expects on the replaced
        // version.
        Host.login((Long) user.getPkValue(), 0L);
    }

    /**
     * Seeds one version with a fixed billname. The version number becomes a BigDecimal, relation
     * is the version it follows (null for the first), and billstatus and objstatus start as given.
     */
    private static DynamicObject obj(int version, DynamicObject relation, String billstatus, String objstatus) {
        return Host.seed(F, "billname", "Plan", "version", BigDecimal.valueOf(version), "relationobj", relation,
                "billstatus", billstatus, "objstatus", objstatus);
    }

    /**
     * Reads the stored row again instead of the seeded object, so the assertion sees what the
     * operation saved.
     */
    private static String status(DynamicObject p) {
        return Host.load(F, p.getPkValue()).getString("objstatus");
    }

    @Test
    void l4_auditMakesVersionValidAndVoidsTheVersionItFollows() {
        // The first version has no relation, so its audit only sets its own objstatus to A and has
        // nothing to void.
        DynamicObject root = obj(1, null, "B", "");
        assertTrue(Host.operate("audit", F, root.getPkValue()).isSuccess());
        assertEquals("A", status(root));

        // v2 follows root; auditing it is expected to turn root from A to B and to stamp root with
        // the current user, a date and the fixed opinion text.
        DynamicObject v2 = obj(2, root, "B", "");
        assertTrue(Host.operate("audit", F, v2.getPkValue()).isSuccess());
        DynamicObject stored = Host.load(F, root.getPkValue());
        assertEquals("B", stored.getString("objstatus"));
        assertEquals(user.getPkValue(), stored.getDynamicObject("operator").getPkValue());
        assertNotNull(stored.get("operationdate"));
        assertEquals("已进行调整。", stored.getString("opinion"));

        // v3 follows v2, not root, so the version voided here is v2, while v3 becomes A.
        DynamicObject v3 = obj(3, v2, "B", "");
        assertTrue(Host.operate("audit", F, v3.getPkValue()).isSuccess());
        assertEquals("B", status(v2));
        assertEquals("A", status(v3));
    }

    @Test
    void l4_unauditClearsStatusAndRestoresPredecessor() {
        // Root starts already audited (billstatus C, objstatus A). Auditing v2 moves A to v2, and
        // the unaudit that follows is expected to undo both changes.
        DynamicObject root = obj(1, null, "C", "A");
        DynamicObject v2 = obj(2, root, "B", "");
        Host.operate("audit", F, v2.getPkValue());
        assertTrue(Host.operate("unaudit", F, v2.getPkValue()).isSuccess());

        DynamicObject stored = Host.load(F, root.getPkValue());
        assertEquals("A", stored.getString("objstatus"));
        // The operator that the audit stamped on root is expected to be cleared again by the
        // unaudit.
        assertNull(stored.get("operator"));
        assertTrue(StringUtils.isEmpty(status(v2)));
        // After unaudit, v2's billstatus is expected back at A and its objstatus empty.
        assertEquals("A", Host.load(F, v2.getPkValue()).getString("billstatus"));
    }

    @Test
    void l4_unauditRefusedForSupersededVersions() {
        // Only v3 is valid (A); root and v2 are audited but voided (B). The loop expects unaudit
        // of each earlier version to fail with the fixed message and to leave its billstatus at C.
        DynamicObject root = obj(1, null, "C", "B");
        DynamicObject v2 = obj(2, root, "C", "B");
        obj(3, v2, "C", "A");
        for (DynamicObject p : new DynamicObject[]{root, v2}) {
            OperationResult result = Host.operate("unaudit", F, p.getPkValue());
            assertFalse(result.isSuccess());
            assertEquals("项目目标已调整，请勿反审核。如有需要，请操作最新版本。", result.getMessage());
            assertEquals("C", Host.load(F, p.getPkValue()).getString("billstatus"));
        }
    }
}

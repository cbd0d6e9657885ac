/*
 * Checks that auditing a supervision adjustment bill creates or updates the one supervision
 * perform bill of its project and keeps the latestversion flags right. adjustment() saves a
 * submitted bill at version 2.0 with one entry row per work item. perform() asserts that exactly
 * one perform bill exists and reloads it. live() lists the work items of its rows that are neither
 * deleted nor hidden. Rows are linked both ways through supervisionid, so a later revision names
 * the perform row each of its rows replaces.
 */
package kd.pmgt.pmas.opplugin.supervision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Host;

class ProjectSupervisionOpTest {
    private static final String FORM = "pmas_projectsupervision";
    private static final String PERFORM = "pmfs_supervisperform";
    private DynamicObject project;
    private DynamicObject stage;

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Org");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User").getLong("id"), org.getLong("id"));
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org);
        stage = Host.seed("pmbs_projectstage", "number", "S1", "name", "Design");
    }

    /** A submitted supervision adjustment with one row per work item; supervisionIds pair with the items (null: a new row). */
    private DynamicObject adjustment(String billno, List<String> items, String... supervisionIds) {
        DynamicObject bill = Host.seed(FORM, "billno", billno, "project", project, "version", new BigDecimal("2.0"),
                "latestversion", true, "billstatus", "B");
        for (int i = 0; i < items.size(); i++) {
            // Rows are added to the seeded object and only reach the store through the Host.save
            // below.
            DynamicObject row = bill.getDynamicObjectCollection("supervisionentry").addNew();
            row.set("projectstage", stage);
            row.set("workitem", items.get(i));
            row.set("supervisionid", i < supervisionIds.length ? supervisionIds[i] : null);
            row.set("estimateendtime", new GregorianCalendar(2000, 0, 1).getTime());
        }
        return Host.save(bill);
    }

    private DynamicObject perform() {
        List<DynamicObject> rows = Host.rows(PERFORM);
        assertEquals(1, rows.size());
        return Host.load(PERFORM, rows.get(0).getPkValue());
    }

    private static List<String> live(DynamicObject perform) {
        return perform.getDynamicObjectCollection("superentryentity").stream()
                .filter(r -> !r.getBoolean("deleted") && !r.getBoolean("hiddendata"))
                .map(r -> r.getString("workitem")).collect(Collectors.toList());
    }

    @Test
    void k3_auditCreatesPerformBillWithLights() {
        DynamicObject adjust = adjustment("SV1_2", Arrays.asList("survey"));
        assertTrue(Host.operate("audit", FORM, adjust.getPkValue()).isSuccess());
        DynamicObject perform = perform();
        // From billno SV1_2 the perform bill is numbered SV1_supervisperform and saved audited
        // (C), tied to the adjustment's project.
        assertEquals("SV1_supervisperform", perform.getString("billno"));
        assertEquals("C", perform.getString("billstatus"));
        assertEquals(project.getPkValue(), perform.getDynamicObject("billproject").getPkValue());
        DynamicObject item = perform.getDynamicObjectCollection("superentryentity").get(0);
        assertEquals("survey", item.getString("workitem"));
        // With one row, the item warning light and the project warning light both come out as 3.
        assertEquals("3", item.getString("itemwarninglight"));
        assertEquals("3", perform.getString("prowarninglight"));
        DynamicObject adjustRow = Host.load(FORM, adjust.getPkValue()).getDynamicObjectCollection("supervisionentry").get(0);
        // Each side stores the other's row key as a string: the perform row points at the
        // adjustment row, and the adjustment row is rewritten to point back.
        assertEquals(adjustRow.getPkValue().toString(), item.getString("supervisionid"));
        assertEquals(item.getPkValue().toString(), adjustRow.getString("supervisionid"));
    }

    @Test
    void k3_auditMergesRevisionIntoPerformBillAndRetiresPreviousVersion() {
        DynamicObject v1 = adjustment("SV1_1", Arrays.asList("survey", "drill"));
        // The audit result is not asserted here, because v1 only sets up a perform bill with two
        // rows.
        Host.operate("audit", FORM, v1.getPkValue());
        DynamicObjectCollection performed = perform().getDynamicObjectCollection("superentryentity");
        // v2 reuses the first perform row's key for its first item and gives no id for the second.
        // So survey is replaced by survey again, pour is added, and drill, left unmatched, is
        // flagged deleted.
        DynamicObject v2 = adjustment("SV1_2", Arrays.asList("survey again", "pour"), performed.get(0).getPkValue().toString());
        assertTrue(Host.operate("audit", FORM, v2.getPkValue()).isSuccess());
        DynamicObject perform = perform();
        assertEquals(Arrays.asList("survey again", "pour"), live(perform));
        assertTrue(perform.getDynamicObjectCollection("superentryentity").get(1).getBoolean("deleted"));
        // Auditing v2 clears latestversion on v1 and leaves it set on v2.
        assertFalse(Host.load(FORM, v1.getPkValue()).getBoolean("latestversion"));
        assertTrue(Host.load(FORM, v2.getPkValue()).getBoolean("latestversion"));
    }

    @Test
    void k3_auditMarksABillNotYetLatestAsLatest() {
        DynamicObject adjust = adjustment("SV1_1", Arrays.asList("survey"));
        // Saved with latestversion false, so the audit itself has to set the flag.
        adjust.set("latestversion", false);
        Host.save(adjust);
        assertTrue(Host.operate("audit", FORM, adjust.getPkValue()).isSuccess());
        assertTrue(Host.load(FORM, adjust.getPkValue()).getBoolean("latestversion"));
    }

    @Test
    void k3_auditOfEmptyRevisionDeletesAllWorkItems() {
        DynamicObject v1 = adjustment("SV1_1", Arrays.asList("survey", "drill"));
        Host.operate("audit", FORM, v1.getPkValue());
        // An adjustment with no rows marks every existing perform row deleted, and the project
        // warning light becomes the empty string.
        DynamicObject v2 = adjustment("SV1_2", Arrays.asList());
        assertTrue(Host.operate("audit", FORM, v2.getPkValue()).isSuccess());
        DynamicObject perform = perform();
        assertEquals(Arrays.asList(), live(perform));
        assertEquals("", perform.getString("prowarninglight"));
    }
}

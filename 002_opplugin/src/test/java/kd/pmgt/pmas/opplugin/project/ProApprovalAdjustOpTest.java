/*
 * Drives `ProApprovalAdjustOp` on adjustments of an audited approval and checks what submit and
 * audit write. `seed` logs in a user and creates an org, a department, a project named "Road"
 * whose full name is also "Road", and its audited approval. `adjustment()` seeds a bill at B with
 * the given name and purpose, version 1, the department as department, account org and create org,
 * a new address and plan dates. `objectives()` reloads every project objective sorted by version.
 * The tests cover the name check on submit and how audit renames the project and its sub-projects,
 * updates the approval and versions the objective.
 */
package kd.pmgt.pmas.opplugin.project;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

// Job F3: the op plug-in of the approval adjustment pmas_pro_approvaladjust (ProApprovalAdjustOp), on an audited approval.
class ProApprovalAdjustOpTest {
    private static final String FORM = "pmas_pro_approvaladjust";
    private DynamicObject org;
    private DynamicObject dept;
    private DynamicObject pro;
    private DynamicObject approval;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        dept = Host.seed("bos_org", "number", "D1", "name", "Dept one");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        DynamicObject kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        pro = Host.seed("bd_project", "number", "P1", "name", "Road", "fullname", "Road", "org", org);
        approval = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "Road", "billstatus", "C", "pro", pro, "kind", kind,
            "org", org, "creator", user, "auditor", user);
    }

    /**
     * `GregorianCalendar` months start at 0, so the 1-based month is reduced by one. The time is
     * midnight local.
     */
    private static Date day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    private DynamicObject adjustment(String name, String purpose) {
        return Host.seed(FORM, "billno", "ADJ1", "pro", pro, "proname", name, "purpose", purpose, "billstatus", "B",
            "version", BigDecimal.ONE, "org", org, "department", dept, "accountorg", dept, "createorg", dept,
            "planbegindate", day(2026, 2, 1), "planenddate", day(2027, 1, 31), "proaddress", "New street");
    }

    private List<DynamicObject> objectives() {
        List<DynamicObject> all = new java.util.ArrayList<>();
        for (DynamicObject row : Host.rows("pmas_projectobjective")) {
            all.add(Host.load("pmas_projectobjective", row.getPkValue()));
        }
        // Ascending version order puts the original objective at index 0.
        all.sort((a, b) -> a.getBigDecimal("version").compareTo(b.getBigDecimal("version")));
        return all;
    }

    @Test
    void f3_submitNeedsName() {
        // The bill is reset to A so submit runs. An empty name gives one message naming the bill
        // number, and setting a name lets the same bill submit.
        DynamicObject bill = adjustment("", "Goal");
        bill.set("billstatus", "A");
        Host.save(bill);
        OperationResult r = Host.operate("submit", FORM, bill.getPkValue());
        assertFalse(r.isSuccess());
        assertEquals(Collections.singletonList("单据“ADJ1”的项目名称字段不能为空。"), r.getMessages());

        bill = Host.load(FORM, bill.getPkValue());
        bill.set("proname", "Road two");
        Host.save(bill);
        assertTrue(Host.operate("submit", FORM, bill.getPkValue()).isSuccess());
    }

    @Test
    void f3_auditWritesProjectApprovalAndNewObjective() {
        // The full names are dot-joined paths. Audit must rewrite the "Road" prefix down two
        // levels, so "Road.Lane.Kerb" becomes "Highway.Lane.Kerb".
        DynamicObject child = Host.seed("bd_project", "number", "P1.1", "name", "Lane", "fullname", "Road.Lane", "parent", pro);
        DynamicObject grandchild = Host.seed("bd_project", "number", "P1.1.1", "name", "Kerb", "fullname", "Road.Lane.Kerb", "parent", child);
        DynamicObject old = Host.seed("pmas_projectobjective", "billno", "G1", "project", pro, "objstatus", "A", "objective", "Goal one",
            "version", BigDecimal.ONE, "billstatus", "C");
        DynamicObject bill = adjustment("Highway", "Goal two");
        OperationResult r = Host.operate("audit", FORM, bill.getPkValue());
        assertTrue(r.isSuccess(), r.toString());

        DynamicObject project = Host.load("bd_project", pro.getPkValue());
        assertEquals("Highway", project.getString("name"));
        assertEquals("Highway", project.getString("fullname"));
        assertEquals("New street", project.getString("proaddress"));
        assertEquals(day(2027, 1, 31), project.getDate("planenddate"));
        // The project's create org and the approval's account org both take the department from
        // the adjustment.
        assertEquals(dept.getPkValue(), project.getDynamicObject("pmascreateorg").getPkValue());
        assertEquals("Highway.Lane", Host.load("bd_project", child.getPkValue()).getString("fullname"));
        assertEquals("Highway.Lane.Kerb", Host.load("bd_project", grandchild.getPkValue()).getString("fullname"));
        assertEquals(dept.getPkValue(), Host.load("pmas_pro_approval", approval.getPkValue()).getDynamicObject("accountorg").getPkValue());

        // The purpose differs from the current objective, so the old one is marked B with an
        // opinion. A version-2 objective points back to it, numbered project number + "_GOAL_" +
        // 2.
        List<DynamicObject> goals = objectives();
        assertEquals(2, goals.size());
        assertEquals(old.getPkValue(), goals.get(0).getPkValue());
        assertEquals("B", goals.get(0).getString("objstatus"));
        assertEquals("已进行调整。", goals.get(0).getString("opinion"));
        DynamicObject goal = goals.get(1);
        assertEquals("Goal two", goal.getString("objective"));
        assertEquals("A", goal.getString("objstatus"));
        assertEquals(0, new BigDecimal("2").compareTo(goal.getBigDecimal("version")));
        assertEquals(old.getPkValue(), goal.getDynamicObject("relationobj").getPkValue());
        assertEquals("P1_GOAL_2", goal.getString("billno"));
        assertEquals(org.getPkValue(), goal.getDynamicObject("org").getPkValue());
    }

    @Test
    void f3_auditRenamesSubProjectUnderItsParentsFullName() {
        // The project sits under "Region", and the bill names "Region" as parent, so the new full
        // name is "Region" + "." + "Highway" and the child follows.
        DynamicObject region = Host.seed("bd_project", "number", "P0", "name", "Region", "fullname", "Region");
        pro.set("parent", region);
        pro.set("fullname", "Region.Road");
        Host.save(pro);
        DynamicObject child = Host.seed("bd_project", "number", "P1.1", "name", "Lane", "fullname", "Region.Road.Lane", "parent", pro);
        DynamicObject bill = adjustment("Highway", "Goal");
        bill.set("parentpro", region);
        Host.save(bill);
        assertTrue(Host.operate("audit", FORM, bill.getPkValue()).isSuccess());
        assertEquals("Region.Highway", Host.load("bd_project", pro.getPkValue()).getString("fullname"));
        assertEquals("Region.Highway.Lane", Host.load("bd_project", child.getPkValue()).getString("fullname"));
    }

    @Test
    void f3_auditWithSamePurposeKeepsObjective() {
        // The purpose matches the current objective's text, so no new objective is made. The
        // unchanged name keeps the full name "Road".
        Host.seed("pmas_projectobjective", "billno", "G1", "project", pro, "objstatus", "A", "objective", "Goal one",
            "version", BigDecimal.ONE);
        DynamicObject bill = adjustment("Road", "Goal one");
        assertTrue(Host.operate("audit", FORM, bill.getPkValue()).isSuccess());
        assertEquals(1, objectives().size());
        assertEquals("Road", Host.load("bd_project", pro.getPkValue()).getString("fullname"));
    }
}

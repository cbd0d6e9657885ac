/*
 * Checks the list of the supervision form, opened inside a project, and its two list actions,
 * "new" and "newentity". Each test starts from a reset Host. `seed` logs in a user and seeds an
 * org, a project kind, a project and an audited approval whose status is APPROVAL_SUCC. `list()`
 * opens the list with the project and kind keys as strings, and `supervision()` adds a supervision
 * bill in a chosen status. The assertions read back the forms that the list showed and the
 * notifications it raised.
 */
package kd.pmgt.pmas.formplugin.supervision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

class ProjectSupervisionListTest {
    /**
     * Used as the list form id, as the entity of the seeded supervision bills and as the form id
     * expected on the opened forms.
     */
    private static final String FORM = "pmas_projectsupervision";
    private DynamicObject project;
    private DynamicObject kind;
    private DynamicObject approval;

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Org");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User").getLong("id"), org.getLong("id"));
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Roads");
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org, "group", kind);
        DynamicObject succeeded = Host.seed("bd_projectstatus", "number", "APPROVAL_SUCC", "name", "Approved");
        // The approval ties the project to a succeeded status. The refusal test later swaps this
        // `prostatus` to drive the closed and not-approved cases.
        approval = Host.seed("pmas_pro_approval", "billno", "A1", "pro", project, "prostatus", succeeded, "billstatus", "C");
    }

    private ListDriver list() {
        Map<String, Object> params = new HashMap<>();
        // Both keys go in as strings. "new" must hand "projectId" on as the raw key, while
        // "newentity" hands it on in string form.
        params.put("project", project.getPkValue().toString());
        params.put("projectkind", kind.getPkValue().toString());
        return Host.openList(FORM, params);
    }

    private DynamicObject supervision(String status, boolean latest) {
        // The bill number is "S" plus the status, so two bills in the same status share a number,
        // as in the revise test.
        return Host.seed(FORM, "billno", "S" + status, "project", project, "billstatus", status, "latestversion", latest);
    }

    @Test
    void k2_newBillCarriesProjectContext() {
        ListDriver list = list();
        list.invoke("new");
        // `shownForms` keeps every form shown by this list in order, so later invocations append
        // after index 0.
        FormShowParameter shown = list.shownForms().get(0);
        assertEquals(project.getPkValue(), shown.getCustomParam("projectId"));
        assertEquals(kind.getPkValue(), shown.getCustomParam("projectkind"));
    }

    @Test
    void k2_newEntityRevisesLatestAuditedOrStartsFirstVersion() {
        ListDriver list = list();
        list.invoke("newentity");
        FormShowParameter first = list.shownForms().get(0);
        assertEquals(FORM, first.getFormId());
        assertEquals(project.getPkValue().toString(), first.getCustomParam("projectId"));
        assertEquals(kind.getPkValue(), first.getCustomParam("projectkind"));
        // The first "newentity" ran with no supervision bills and opened a fresh bill with the
        // project context. Two audited bills are then added, and only the second is flagged as the
        // latest version. The second invocation must pass that bill's key as "id".
        supervision("C", false);
        DynamicObject latest = supervision("C", true);
        list.invoke("newentity");
        assertEquals(latest.getPkValue(), list.shownForms().get(1).getCustomParam("id"));
    }

    @Test
    void k2_newEntityOutsideAProjectOpensNothing() {
        // With null parameters the list has no project context, so "newentity" must open nothing.
        ListDriver list = Host.openList(FORM, null);
        list.invoke("newentity");
        assertTrue(list.shownForms().isEmpty());
    }

    @Test
    void k2_newEntityOpensUnsubmittedBill() {
        DynamicObject draft = supervision("A", false);
        ListDriver list = list();
        list.invoke("newentity");
        // The unsubmitted bill is opened by key, so the shown form is a `BillShowParameter`
        // carrying its primary key.
        BillShowParameter shown = (BillShowParameter) list.shownForms().get(0);
        assertEquals(FORM, shown.getFormId());
        assertEquals(draft.getPkValue(), shown.getPkId());
    }

    @Test
    void k2_newEntityRefusedForPendingBillOrClosedProject() {
        // Three invocations on one list are each refused for a different reason. The pending bill
        // (status B) stays in place throughout, yet the second and third calls report the project
        // status instead. That order shows the project-status checks run before the pending-bill
        // check.
        supervision("B", false);
        ListDriver list = list();
        list.invoke("newentity");
        approval.set("prostatus", Host.seed("bd_projectstatus", "number", "BUSINESSCLOSURE_S", "name", "Closed"));
        Host.save(approval);
        list.invoke("newentity");
        approval.set("prostatus", null);
        Host.save(approval);
        list.invoke("newentity");
        // The three messages must match in invocation order, and no form may be shown for any of
        // them.
        assertEquals(Arrays.asList("当前项目存在未审批的调整记录，请勿重复调整。", "项目“Closed”无法调整“工作督导”。",
                "项目未立项通过，无法进行“工作督导调整”。"), list.notifications());
        assertTrue(list.shownForms().isEmpty());
    }
}

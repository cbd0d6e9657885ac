/*
 * Checks that clicking the budget-project field on a project execution status bill opens a modal
 * tree picker when an approval with status C exists for the bill's project, and that nothing opens
 * when no approval exists. It also checks that the row picked there fills three fields of the
 * bill. Each test resets the host, then seeds one org, a logged-in user and one project in that
 * order. The helper seeds a status bill for that project before opening it and clicking.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

// Job I6: BudgetProjectBeforeF7Plugin picks the budget project of an approval from the budget system's tree picker.
class BudgetProjectF7Test {
    private DynamicObject project;

    @BeforeEach
    void seed() {
        Host.reset();
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User one").getLong("id"), org.getLong("id"));
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org);
    }

    /**
     * Seeds a new status bill on every call, so each test gets its own bill bound to the shared
     * project.
     */
    private FormDriver clickBudgetProject() {
        DynamicObject status = Host.seed("pmsc_projectexecstatus", "billno", "E1", "project", project);
        FormDriver f = Host.open("pmsc_projectexecstatus", status.getPkValue(), null);
        f.click("budgetproname");
        return f;
    }

    @Test
    void i6_budgetProjectPickedFromTreePicker() {
        // The approval shares the project with the status bill; the second test leaves it out and
        // expects no form to be shown.
        Host.seed("pmas_pro_approval", "billno", "A1", "billname", "Road", "pro", project, "billstatus", "C");
        FormDriver f = clickBudgetProject();
        FormShowParameter shown = f.shownForms().get(0);
        assertEquals("eb_singletreef7", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("pmas_pro_approval", shown.getCustomParam("billNumber"));
        assertEquals("budgetproname", shown.getCustomParam("fieldNumber"));
        // The approval reaches the picker as serialized text, so the check looks for its bill
        // number inside that string rather than parsing it.
        assertTrue(((String) shown.getCustomParam("dynamicObject")).contains("\"billno\":\"A1\""));

        ListSelectedRow row = new ListSelectedRow(55L);
        row.setNumber("BP1");
        row.setName("Budget project");
        // Closing the child with action id budgetprojectlistcallback replays the picker's return;
        // the single row with id 55, number BP1 and name Budget project is expected to land in
        // budgetpro, budgetpronumber and budgetproname.
        f.closeChild("budgetprojectlistcallback", new ListSelectedRowCollection(Collections.singletonList(row)));
        assertEquals("BP1", f.model().getValue("budgetpronumber"));
        assertEquals("Budget project", f.model().getValue("budgetproname"));
        assertEquals(55L, f.model().getValue("budgetpro"));
    }

    @Test
    void i6_noPickerWithoutApproval() {
        FormDriver f = clickBudgetProject();
        assertTrue(f.shownForms().isEmpty());
    }
}

/*
 * Opens the budget lists through ListDriver and checks which bills they show, when the adjust and
 * new actions open a bill form and with which custom parameters, and where the project link leads.
 * seed() resets Host, logs in under O1, and stores a project status row with a fixed id and
 * project P1 without a kind. budget() stores a version-1 bill of the given form, status and
 * validity for that project. Refusals are read back from the list's notifications in the order the
 * actions ran.
 */
package kd.pmgt.pmas.formplugin.budget;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Job I4: the list of the in, out and total budgets (BudgetListPlugin).
class BudgetListTest {
    private DynamicObject org;
    private DynamicObject project;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User one").getLong("id"), org.getLong("id"));
        // Tests set this id as a project's prostatus to put the project in this status, which
        // blocks adjusting in i4_adjustRefusals.
        Host.seed("bd_projectstatus", "id", 1040L, "number", "BUSINESSCLOSURE_S", "name", "Closed");
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org);
    }

    /**
     * version 1 and the caller's billstatus and isvalid are the fields the adjust checks look at.
     */
    private DynamicObject budget(String formId, String billno, String status, boolean valid) {
        return Host.seed(formId, "billno", billno, "project", project, "org", org, "billstatus", status, "isvalid", valid,
            "version", BigDecimal.ONE);
    }

    @Test
    void i4_listShowsOneKindAndAdjustOpensNewVersion() {
        // The out budget list must show only the out budget, not the in budget of the same
        // project.
        DynamicObject out = budget("pmas_outbudget", "OUT1", "C", true);
        budget("pmas_inbudget", "IN1", "C", true);
        ListDriver list = Host.openList("pmas_outbudget", null);
        assertEquals(Collections.singletonList(out.getPkValue()), list.pks());

        // Adjusting one selected bill opens the same form in ADDNEW status, passing the bill, its
        // project and its org as adjustId, projectId and orgId.
        assertTrue(list.select(out.getPkValue()).invoke("adjust").isSuccess());
        FormShowParameter shown = list.shownForms().get(0);
        assertEquals("pmas_outbudget", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(out.getPkValue(), shown.getCustomParam("adjustId"));
        assertEquals(project.getPkValue(), shown.getCustomParam("projectId"));
        assertEquals(org.getPkValue(), shown.getCustomParam("orgId"));
    }

    @Test
    void i4_adjustRefusals() {
        DynamicObject old = budget("pmas_totalbudget", "T1", "C", false);
        DynamicObject draft = budget("pmas_totalbudget", "T2", "A", false);
        ListDriver list = Host.openList("pmas_totalbudget", null);
        // The four refusals arrive in order: nothing selected and two rows selected give the same
        // single-record message, the draft gets "select approved data", and the audited but
        // invalid bill gets "not the effective version".
        assertFalse(list.invoke("adjust").isSuccess());
        assertFalse(list.select(old.getPkValue(), draft.getPkValue()).invoke("adjust").isSuccess());
        assertFalse(list.select(draft.getPkValue()).invoke("adjust").isSuccess());
        assertFalse(list.select(old.getPkValue()).invoke("adjust").isSuccess());
        DynamicObject valid = budget("pmas_outbudget", "OUT1", "C", true);
        // The project is reloaded so that prostatus can be changed and saved. After that, the
        // valid out budget is refused because the project is business- or finance-closed.
        DynamicObject p = Host.load("bd_project", project.getPkValue());
        p.set("prostatus", 1040L);
        Host.save(p);
        ListDriver outList = Host.openList("pmas_outbudget", null);
        assertFalse(outList.select(valid.getPkValue()).invoke("adjust").isSuccess());
        assertEquals(Arrays.asList("不支持批量调整，请选择一条记录。", "不支持批量调整，请选择一条记录。", "请选择已审批的数据。", "当前版本不是生效版本，不允许调整。"),
            list.notifications());
        assertEquals("项目状态为“业务关闭”或“财务关闭”，无法进行调整。", outList.notifications().get(0));
        assertTrue(list.shownForms().isEmpty() && outList.shownForms().isEmpty());
    }

    @Test
    void i4_newCarriesProjectOnlyWhileItHasNoBudget() {
        // The list is opened with the project pk as a custom parameter. While the project has no
        // budget, new passes it on as a string, hence the toString comparison.
        ListDriver list = Host.openList("pmas_inbudget", Collections.singletonMap("projectId", project.getPkValue()));
        list.invoke("new");
        assertEquals(project.getPkValue().toString(), list.shownForms().get(0).getCustomParam("projectId"));
        // Even a draft in budget counts, so the next new leaves projectId out.
        budget("pmas_inbudget", "IN1", "A", false);
        list.invoke("new");
        Map<String, Object> params = list.shownForms().get(1).getCustomParams();
        assertNull(params.get("projectId"));
    }

    @Test
    void i4_projectLinkOpensKanbanOfApproval() {
        // The project link on an in budget row should open the project kanban with the audited
        // approval's pk as "proAppId".
        DynamicObject in = budget("pmas_inbudget", "IN1", "C", true);
        DynamicObject approval = Host.seed("pmas_pro_approval", "billno", "A1", "pro", project, "billstatus", "C");
        ListDriver list = Host.openList("pmas_inbudget", null);
        list.hyperlink("project_name", in.getPkValue());
        FormShowParameter shown = list.shownForms().get(0);
        assertEquals("pmba_projectkanban", shown.getFormId());
        assertEquals(approval.getPkValue(), shown.getCustomParam("proAppId"));
    }
}

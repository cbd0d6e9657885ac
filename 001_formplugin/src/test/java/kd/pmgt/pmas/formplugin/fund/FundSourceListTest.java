/*
 * Exercises the fund source list of pmas_projfundsource through Host and ListDriver. Each test
 * starts from a reset host that holds one org, a logged-in user and one project, then seeds fund
 * source bills with fundSource and opens the list. It checks which forms the list shows, which
 * tips it raises and what state it leaves in stored bills. The actions covered are adjust, new,
 * unaudit, the project-name hyperlink, and the refresh after a child form closes.
 */
package kd.pmgt.pmas.formplugin.fund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

class FundSourceListTest {
    /**
     * The list and the seeded bills use the same entity id, so every bill made by fundSource shows
     * up as a row of the opened list.
     */
    private static final String FORM = "pmas_projfundsource";
    private DynamicObject org;
    private DynamicObject project;

    @BeforeEach
    void seed() {
        // The reset clears rows, login and shown forms left by earlier tests, so indexes such as
        // shownForms().get(0) and an empty pks() hold.
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User").getLong("id"), org.getLong("id"));
        // The project belongs to the login org, and every bill from fundSource points at this one
        // project.
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org);
    }

    /**
     * The version text becomes a BigDecimal, so "2.0" gives 2.0. Only version, isvalid and
     * billstatus differ between bills, so these three decide the adjust checks. GregorianCalendar
     * takes a zero-based month here.
     */
    private DynamicObject fundSource(String billno, String version, boolean valid, String status) {
        return Host.seed(FORM, "billno", billno, "project", project, "org", org, "year", new GregorianCalendar(2026, 5, 1).getTime(),
                "version", new BigDecimal(version), "isvalid", valid, "billstatus", status);
    }

    @Test
    void j2_adjustOpensNextVersionOfLatestAudited() {
        DynamicObject v2 = fundSource("FS2", "2.0", true, "C");
        ListDriver list = Host.openList(FORM, null);
        // The list is opened with no projectId parameter, and in that case the new button is
        // hidden.
        assertFalse(list.visible("btnnew"));
        // A single valid bill in status C is the latest version, so adjust opens an add-new form.
        // The form carries the selected pk as adjustId and the project pk as a string in
        // projectId.
        list.select(v2.getPkValue()).invoke("adjust");
        FormShowParameter shown = list.shownForms().get(0);
        assertEquals(FORM, shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(v2.getPkValue(), shown.getCustomParam("adjustId"));
        assertEquals(project.getPkValue().toString(), shown.getCustomParam("projectId"));
    }

    @Test
    void j2_adjustRefusedForManyRowsOldVersionOrPendingBill() {
        DynamicObject v1 = fundSource("FS1", "1.0", false, "C");
        DynamicObject v2 = fundSource("FS2", "2.0", true, "C");
        ListDriver list = Host.openList(FORM, null);
        // Three refusals come in order: two rows selected, then the older v1 with isvalid false,
        // then v2 while the pending FS3 in status B exists. The refresh is needed so the list sees
        // FS3, and notifications() returns the three tips in call order.
        assertFalse(list.select(v1.getPkValue(), v2.getPkValue()).invoke("adjust").isSuccess());
        assertFalse(list.select(v1.getPkValue()).invoke("adjust").isSuccess());
        fundSource("FS3", "3.0", false, "B");
        list.refresh();
        assertFalse(list.select(v2.getPkValue()).invoke("adjust").isSuccess());
        assertEquals(Arrays.asList("只能选择列表中的一条记录进行调整。", "请选择最新版本的数据进行调整。", "该项目存在未审核的资金来源单据。"),
                list.notifications());
        assertTrue(list.shownForms().isEmpty());
    }

    @Test
    void j2_newRefusedForProjectWithFundSource() {
        // Passing projectId lets new open a form while the project has no fund source bill yet.
        ListDriver list = Host.openList(FORM, Collections.singletonMap("projectId", project.getPkValue()));
        list.invoke("new");
        assertEquals(1, list.shownForms().size());
        fundSource("FS1", "1.0", true, "C");
        // Once a bill exists for the project, new is refused and no second form opens, so the
        // count stays 1.
        assertFalse(list.invoke("new").isSuccess());
        assertEquals("当前项目已存在资金来源单据，请查看资金来源列表。", list.notifications().get(0));
        assertEquals(1, list.shownForms().size());
    }

    @Test
    void j2_unauditOfGeneratedBillRefused() {
        DynamicObject bill = fundSource("FS1", "1.0", true, "C");
        // issys is set after seeding and must be saved so that the list reads it. The refusal
        // leaves the stored status at C.
        bill.set("issys", true);
        Host.save(bill);
        ListDriver list = Host.openList(FORM, null);
        assertFalse(list.select(bill.getPkValue()).invoke("unaudit").isSuccess());
        assertEquals("自动生成的资金来源，不允许反审核。", list.notifications().get(0));
        assertEquals("C", Host.load(FORM, bill.getPkValue()).getString("billstatus"));
    }

    @Test
    void j2_projectNameOpensItsApproval() {
        DynamicObject bill = fundSource("FS1", "1.0", true, "C");
        // The project gets two approvals. A0 in status A must be skipped, so the hyperlink opens
        // the audited A1 in view status.
        Host.seed("pmas_pro_approval", "billno", "A0", "pro", project, "billstatus", "A");
        DynamicObject approval = Host.seed("pmas_pro_approval", "billno", "A1", "pro", project, "billstatus", "C");
        ListDriver list = Host.openList(FORM, null);
        list.hyperlink("project_name", bill.getPkValue());
        BillShowParameter shown = (BillShowParameter) list.shownForms().get(0);
        assertEquals("pmas_pro_approval", shown.getFormId());
        assertEquals(approval.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
    }

    @Test
    void j2_projectAddedRefreshesList() {
        ListDriver list = Host.openList(FORM, null);
        assertTrue(list.pks().isEmpty());
        list.invoke("new");
        // The bill is seeded while the add-new child form is still open. The list starts empty and
        // shows the bill only after the child closes, which triggers its refresh.
        DynamicObject bill = fundSource("FS1", "1.0", true, "A");
        list.child(FORM).close();
        assertEquals(Arrays.asList(bill.getPkValue()), list.pks());
    }
}

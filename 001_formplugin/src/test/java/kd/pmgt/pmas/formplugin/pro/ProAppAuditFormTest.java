/*
 * Covers the ratification bill's edit form and its list. The edit form is expected to embed the
 * linked approval in its pendingdetails container. Toggling isreport pulls the report org from a
 * pmbs_reportconfig row matched by project kind and declaring org and makes reportorg required;
 * without such a config the toggle is turned back with a notice. The report operation is expected
 * to add one more audit bill and refresh reportstatus, and the list's last-report-org filter
 * offers each org reported up from the audit bills once. Setup logs in at the upper org and seeds
 * one approval reported from org to upper, plus its audit bill in status A.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Jobs D1–D2: edit form and list of the ratification bill pmas_pro_app_audit.
class ProAppAuditFormTest {
    private DynamicObject org;
    private DynamicObject upper;
    private DynamicObject top;
    private DynamicObject kind;
    private DynamicObject approval;
    private DynamicObject bill;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        upper = Host.seed("bos_org", "number", "O2", "name", "Upper org");
        top = Host.seed("bos_org", "number", "O3", "name", "Top org");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        // The login org is upper, which is also the audit bill's org and the declaring org the
        // report config lists later.
        Host.login((Long) user.getPkValue(), (Long) upper.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        approval = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "Approval one", "kind", kind, "org", org,
            "reportorg", upper, "billstatus", "C", "needapproval", true);
        // as the approval's approvalsubmit makes it (ProjectApprovalHelper.proAppApprovalReport)
        bill = Host.seed("pmas_pro_app_audit", "billno", "H1", "org", upper, "lastreportorg", org, "proapp", approval,
            "billstatus", "A");
    }

    @Test
    void d1_editShowsApprovalAndSwitchesReportOrg() {
        // The config row pairs project kind K1 with report org top and lists upper as a declaring
        // org. Upper is both the login org and the audit bill's org, so this row matches and top
        // is expected in reportorg.
        DynamicObject setting = Host.seed("pmbs_reportconfig", "billform", "pmas_pro_app_audit");
        DynamicObject row = setting.getDynamicObjectCollection("entryentity").addNew();
        row.set("projectkind", kind);
        row.set("reportorg", top);
        row.getDynamicObjectCollection("declarateorg").addNew().set("fbasedataid", upper);
        Host.save(setting);

        FormDriver f = Host.open("pmas_pro_app_audit", bill.getPkValue(), null);
        FormShowParameter shown = f.shownForms().get(0);
        assertEquals("pmas_pro_approval", shown.getFormId());
        // The approval id goes across as a string in pkId, alongside openSource proAudit.
        assertEquals(String.valueOf(approval.getPkValue()), shown.getCustomParam("pkId"));
        assertEquals("proAudit", shown.getCustomParam("openSource"));
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("pendingdetails", shown.getOpenStyle().getTargetKey());
        assertFalse(f.mustInput("reportorg"));

        // Turning isreport on fills reportorg with top from the config and makes it must-input;
        // turning it off clears the value and the requirement again.
        f.set("isreport", true);
        assertEquals(top.getPkValue(), ((DynamicObject) f.model().getValue("reportorg")).getPkValue());
        assertTrue(f.mustInput("reportorg"));
        f.set("isreport", false);
        assertNull(f.model().getValue("reportorg"));
        assertFalse(f.mustInput("reportorg"));
    }

    @Test
    void d1_withoutReportConfigIsReportTurnsBack() {
        FormDriver f = Host.open("pmas_pro_app_audit", bill.getPkValue(), null);
        f.set("isreport", true);
        // No pmbs_reportconfig is seeded here, so the first notification must start with the
        // empty-setting text and isreport is set back to false. The notification list is passed as
        // the assertion message so that a failure shows every notice.
        assertTrue(f.notifications().get(0).startsWith("“上报组织设置”为空"), f.notifications().toString());
        assertEquals(false, f.model().getValue("isreport"));
        assertFalse(f.mustInput("reportorg"));
    }

    @Test
    void d1_reportRefreshesReportStatus() {
        // Before opening, the bill is put into status C with isreport on and reportorg top, the
        // state the report operation is checked under.
        bill.set("isreport", true);
        bill.set("reportorg", top);
        bill.set("billstatus", "C");
        Host.save(bill);
        FormDriver f = Host.open("pmas_pro_app_audit", bill.getPkValue(), null);
        assertTrue(f.invoke("report").isSuccess());
        // After report, the store holds two audit bills: the original H1 plus one more.
        assertEquals(2, Host.rows("pmas_pro_app_audit").size());
        // The report status is expected to become ONGOING, and the reportstatus control to be
        // among the views pushed back to the client.
        assertEquals("ONGOING", f.model().getValue("reportstatus"));
        assertTrue(f.view().getUpdatedViews().contains("reportstatus"));
    }

    @Test
    void d2_listOffersLastReportOrgsOfAuditOrgs() {
        // H2 is audited at top with last report org upper, and H3 at upper with last report org
        // org. Together with H1 the combo for lastreportorg.name should hold org, then upper: H1
        // and H3 both name org, yet it appears once.
        Host.seed("pmas_pro_app_audit", "billno", "H2", "org", top, "lastreportorg", upper, "proapp", approval);
        Host.seed("pmas_pro_app_audit", "billno", "H3", "org", upper, "lastreportorg", org, "proapp", approval);
        ListDriver l = Host.openList("pmas_pro_app_audit", null);
        List<String> values = new ArrayList<>();
        FilterContainer container = (FilterContainer) l.view().getControl("filtercontainerap");
        for (FilterColumn column : container.getCommonFilterGrid().getItems()) {
            if ("lastreportorg.name".equals(column.getFieldName())) {
                for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                    values.add(item.getValue());
                }
            }
        }
        List<String> expected = new ArrayList<>();
        expected.add(String.valueOf(org.getPkValue()));
        expected.add(String.valueOf(upper.getPkValue()));
        assertEquals(expected, values);
        // Building the combo also leaves declareOrgCache in the list's page cache.
        assertNotNull(l.pageCache().get("declareOrgCache"));
    }
}

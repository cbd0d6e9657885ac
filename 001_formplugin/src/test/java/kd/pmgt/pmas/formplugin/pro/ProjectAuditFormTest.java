/*
 * Drives the edit form and list of pmas_proj_audit bills through Host. seed resets Host and stores
 * three orgs, a project kind, an approval with billstatus C, and an audit bill that points at that
 * approval, so no test sees another's rows. reportConfig adds a report setting that maps the kind
 * and the declaring org upper to top. The c1 tests open the bill and check the embedded approval
 * view and the canreport/reportingorg switch, with and without that setting. The c2 test reads the
 * list's filter combos through comboValues and checks the kind F7 filter.
 */
package kd.pmgt.pmas.formplugin.pro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

// Jobs C1–C2: edit form and list of the upper-level approval bill pmas_proj_audit.
class ProjectAuditFormTest {
    /**
     * Seeded records kept so tests can compare primary keys: org is the project org, upper is both
     * the login org and the declaring org, and top is the org the report setting names.
     */
    private DynamicObject org;
    private DynamicObject upper;
    private DynamicObject top;
    private DynamicObject kind;
    private DynamicObject approval;
    private DynamicObject audit;

    @BeforeEach
    void seed() {
        // Clears Host first so counts such as the two rows in c1_reportRefreshesReportStatus come
        // from this seed alone.
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        upper = Host.seed("bos_org", "number", "O2", "name", "Upper org");
        top = Host.seed("bos_org", "number", "O3", "name", "Top org");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        // Logs in with upper as the current org, which is also the approval's reportorg and the
        // audit bill's org.
        Host.login((Long) user.getPkValue(), (Long) upper.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        approval = Host.seed("pmas_pro_approval", "billno", "B1", "billname", "Approval one", "kind", kind, "org", org,
            "reportorg", upper, "billstatus", "C");
        // as the approval's report op makes it (ProjectApprovalHelper.proAppReport)
        audit = Host.seed("pmas_proj_audit", "billno", "A1", "billname", "Approval one", "org", upper, "proorg", org,
            "project", String.valueOf(approval.getPkValue()), "prono", approval, "proapp", approval, "kind", kind,
            "billstatus", "C");
    }

    /**
     * Stores a pmbs_reportconfig for pmas_proj_audit with one entry row: kind K1 with declaring
     * org upper reports to top. Only c1_editShowsApprovalAndSwitchesReportOrg calls it; the other
     * c1 test relies on the setting being absent.
     */
    private void reportConfig() {
        DynamicObject setting = Host.seed("pmbs_reportconfig", "billform", "pmas_proj_audit");
        DynamicObject row = setting.getDynamicObjectCollection("entryentity").addNew();
        row.set("projectkind", kind);
        row.set("reportorg", top);
        row.getDynamicObjectCollection("declarateorg").addNew().set("fbasedataid", upper);
        // Saved only after both entry levels are filled, so the stored setting holds the row
        // together with its declaring org.
        Host.save(setting);
    }

    @Test
    void c1_editShowsApprovalAndSwitchesReportOrg() {
        reportConfig();
        FormDriver f = Host.open("pmas_proj_audit", audit.getPkValue(), null);
        FormShowParameter shown = f.shownForms().get(0);
        assertEquals("pmas_pro_approval", shown.getFormId());
        // The expected pkId is the approval pk as a string, the same text the seed put in the
        // audit's project field.
        assertEquals(String.valueOf(approval.getPkValue()), shown.getCustomParam("pkId"));
        assertEquals("proAudit", shown.getCustomParam("openSource"));
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("pendingdetails", shown.getOpenStyle().getTargetKey());
        // reportingorg starts optional because the seeded bill has no canreport value.
        assertFalse(f.mustInput("reportingorg"));

        // Turning canreport on matches kind K1 and declaring org upper in the setting and fills in
        // top, making the field required. Turning it off clears the org and drops the required
        // mark again.
        f.set("canreport", true);
        assertEquals(top.getPkValue(), ((DynamicObject) f.model().getValue("reportingorg")).getPkValue());
        assertTrue(f.mustInput("reportingorg"));
        f.set("canreport", false);
        assertNull(f.model().getValue("reportingorg"));
        assertFalse(f.mustInput("reportingorg"));
    }

    @Test
    void c1_withoutReportConfigCanReportTurnsBack() {
        FormDriver f = Host.open("pmas_proj_audit", audit.getPkValue(), null);
        f.set("canreport", true);
        // With no setting, the form posts a notification and sets canreport back to false, so
        // reportingorg stays empty and optional. The notifications list is passed as the failure
        // message so a wrong text can be seen.
        assertTrue(f.notifications().get(0).startsWith("“上报组织设置”为空"), f.notifications().toString());
        assertEquals(false, f.model().getValue("canreport"));
        assertNull(f.model().getValue("reportingorg"));
        assertFalse(f.mustInput("reportingorg"));
    }

    @Test
    void c1_reportRefreshesReportStatus() {
        // Seeds a stage row with the number PROPOSALSTAGE_S before report runs.
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        // canreport and reportingorg are saved on the stored bill rather than set through the
        // form, so report reads them from the loaded row.
        audit.set("canreport", true);
        audit.set("reportingorg", top);
        Host.save(audit);
        FormDriver f = Host.open("pmas_proj_audit", audit.getPkValue(), null);
        assertTrue(f.invoke("report").isSuccess());
        // Two rows afterwards: the seeded bill plus one new pmas_proj_audit created by reporting.
        assertEquals(2, Host.rows("pmas_proj_audit").size());
        assertEquals("IS_REPORT", f.model().getValue("reportstatus"));
        // The model value alone is not enough; reportstatus must also be pushed to the view.
        assertTrue(f.view().getUpdatedViews().contains("reportstatus"));
    }

    /**
     * Collects the combo values of each common filter column in filtercontainerap whose field name
     * matches, and returns an empty list when none matches. The values are pk strings, so callers
     * compare them with String.valueOf of a pk.
     */
    private static List<String> comboValues(ListDriver l, String fieldName) {
        List<String> values = new ArrayList<>();
        FilterContainer container = (FilterContainer) l.view().getControl("filtercontainerap");
        for (FilterColumn column : container.getCommonFilterGrid().getItems()) {
            if (fieldName.equals(column.getFieldName())) {
                for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                    values.add(item.getValue());
                }
            }
        }
        return values;
    }

    @Test
    void c2_listOffersKindsAndProjectOrgs() {
        // A second kind with enable 0 is seeded so the test can show that only K1 is offered, both
        // in the combo and in the F7 filter.
        DynamicObject off = Host.seed("bd_projectkind", "number", "K2", "name", "Kind off", "enable", "0");
        ListDriver l = Host.openList("pmas_proj_audit", null);
        assertEquals(Collections.singletonList(String.valueOf(kind.getPkValue())), comboValues(l, "kind.name"));
        // Only org, the proorg of the single seeded bill, is offered; upper and top are not.
        assertEquals(Collections.singletonList(String.valueOf(org.getPkValue())), comboValues(l, "proorg.name"));
        assertNotNull(l.pageCache().get("declareOrgCache"));

        // Choosing kind.id yields exactly one QFilter whose text holds K1's pk but not the
        // disabled kind's pk.
        BeforeFilterF7SelectEvent e = l.filterF7("kind.id", "bd_projectkind");
        assertEquals(1, e.getQfilters().size());
        assertTrue(e.getQfilters().get(0).toString().contains(String.valueOf(kind.getPkValue())));
        assertFalse(e.getQfilters().get(0).toString().contains(String.valueOf(off.getPkValue())));
    }
}

/*
 * Exercises the project fund source bill: opening adjust versions, the budget panel under budget
 * control, currency-converted totals and scale, the amount limit, one bill per project and year,
 * guarded deletion of earlier-version rows, and the project picker. seed() resets Host, logs in
 * under org O1 and stores project P1 and currency CNY. firstVersion() stores audited valid 1.0
 * bills of a given year and row count that other tests build on. AttachmentServiceHelper and
 * DispatchServiceHelper are called directly to seed attachments and a service answer before the
 * form opens.
 */
package kd.pmgt.pmas.formplugin.fund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;
import kd.bos.standin.ListDriver;

class FundSourceBillTest {
    /**
     * The form id is shared by seeding, opening, attachment calls and stored-row lookups.
     */
    private static final String FORM = "pmas_projfundsource";
    private DynamicObject org;
    private DynamicObject project;
    private DynamicObject cny;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User").getLong("id"), org.getLong("id"));
        DynamicObject kind = Host.seed("bd_projectkind", "number", "K1", "name", "Roads");
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org, "group", kind);
        cny = Host.seed("bd_currency", "number", "CNY", "name", "Yuan");
    }

    /**
     * GregorianCalendar months start at 0, so this is 1 January of y.
     */
    private static Date year(int y) {
        return new GregorianCalendar(y, 0, 1).getTime();
    }

    /** An audited valid first version of the project's fund source, with two rows. */
    private DynamicObject firstVersion() {
        return firstVersion(2026, 2);
    }

    /**
     * Row i gets amount 100*i and currententryamt 10*i, so two rows give amounts 100 and 200 and
     * current amounts 10 and 20. totalamount is always 300, whatever the row count.
     */
    private DynamicObject firstVersion(int y, int rows) {
        DynamicObject bill = Host.seed(FORM, "billno", "FS" + y, "project", project, "org", org, "createorg", org,
                "year", year(y), "version", new BigDecimal("1.0"), "isvalid", true, "billstatus", "C",
                "totalamount", new BigDecimal("300"));
        for (int i = 1; i <= rows; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("fundentry").addNew();
            row.set("amount", new BigDecimal(100 * i));
            row.set("currententryamt", new BigDecimal(10 * i));
            row.set("note", "row" + i);
        }
        return Host.save(bill);
    }

    @Test
    void j1_adjustOpensNextVersionWithPreviousRows() {
        // The attachment is uploaded onto version 1. The new adjust bill should already have a
        // nonzero id before saving, and should carry the same attachment.
        DynamicObject v1 = firstVersion();
        AttachmentServiceHelper.upload(FORM, v1.getPkValue(), "attachmentpanel",
                Collections.singletonList(Collections.singletonMap("name", "plan.pdf")));
        FormDriver f = Host.openNew(FORM, Collections.singletonMap("adjustId", v1.getPkValue()));
        DynamicObject bill = f.model().getDataEntity();
        assertNotEquals(0L, bill.getLong("id"));
        assertEquals("plan.pdf", AttachmentServiceHelper.getAttachments(FORM, bill.getPkValue(), "attachmentpanel").get(0).get("name"));
        assertEquals("ADJUST", bill.getString("type"));
        // assertEquals on BigDecimal also compares scale, so the version must be exactly "2.0".
        assertEquals(new BigDecimal("2.0"), bill.getBigDecimal("version"));
        assertEquals("Road-资金来源2.0", bill.getString("billname"));
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("totaloldamount")));
        assertEquals(2, f.model().getEntryRowCount("fundentry"));
        // oldamount of the second row is 20, its currententryamt in version 1, not its amount of
        // 200.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) f.model().getValue("oldamount", 1)));
        assertFalse(f.enabled("amount", 0));
        assertTrue(f.locked("createorg"));
        assertTrue(f.locked("totalamount"));
        assertFalse(f.visible("fieldsetpanelap2"));
        // Saving must keep both carried rows, in the model and in the stored bill.
        assertTrue(f.invoke("save").isSuccess());
        assertEquals(2, f.model().getEntryRowCount("fundentry"));
        assertEquals(2, Host.load(FORM, bill.getPkValue()).getDynamicObjectCollection("fundentry").size());
    }

    @Test
    void j1_newBillShowsBudgetPanelOnlyUnderBudgetControl() {
        // The registered service answers true only for this form and org O1, which should make the
        // budget panel fieldsetpanelap2 visible on a new bill.
        DispatchServiceHelper.register("epm", "eb", "BgControlService", "isControl",
                args -> FORM.equals(args[0]) && org.getPkValue().equals(args[1]));
        FormDriver f = Host.openNew(FORM, null);
        assertEquals(new BigDecimal("1.0"), f.model().getValue("version"));
        assertEquals("NEW", f.model().getValue("type"));
        assertFalse(f.visible("bar_unaudit"));
        assertTrue(f.visible("fieldsetpanelap2"));
        assertFalse(f.locked("totalamount"));
        // Defaults set while the new bill loads should not leave the model marked as changed.
        assertFalse(f.model().getDataChanged());
    }

    @Test
    void j1_amountsGiveConvertedTotalAndScale() {
        // O1's rate table converts USD to CNY at 7. Row 0 gives 10 USD, which is 70 CNY, and row 1
        // gives 30 CNY, so the total is 100. The scale values of 25 and 75 match the unconverted
        // amounts 10 and 30 out of 40.
        DynamicObject usd = Host.seed("bd_currency", "number", "USD", "name", "Dollar");
        DynamicObject table = Host.seed("bd_exratetable", "number", "T1", "name", "Rates");
        org.set("exratetable", table);
        Host.save(org);
        Host.seed("bd_exrate", "exratetable", table, "sourcecurrency", usd, "targetcurrency", cny,
                "excval", new BigDecimal("7"), "effectdate", year(2020));
        FormDriver f = Host.openNew(FORM, null);
        f.set("currency", cny);
        f.invoke("newentry");
        f.invoke("newentry");
        // After entry rows have been added, the header total is expected to be locked.
        assertTrue(f.locked("totalamount"));
        f.set("fundentry", 0, "investcurrency", usd);
        f.set("fundentry", 0, "amount", new BigDecimal("10"));
        f.set("fundentry", 1, "investcurrency", cny);
        f.set("fundentry", 1, "amount", new BigDecimal("30"));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) f.model().getValue("totalamount")));
        assertEquals(0, new BigDecimal("25").compareTo((BigDecimal) f.model().getValue("scale", 0)));
        assertEquals(0, new BigDecimal("75").compareTo((BigDecimal) f.model().getValue("scale", 1)));
    }

    @Test
    void j1_amountOverLimitIsCleared() {
        FormDriver f = Host.openNew(FORM, null);
        f.invoke("newentry");
        // An amount of ten trillion triggers the over-limit message and is reset to 0.
        f.set("fundentry", 0, "amount", new BigDecimal("10000000000000.00"));
        assertEquals("项目总资金超过限额，请重新填写。", f.notifications().get(0));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) f.model().getValue("amount", 0)));
    }

    @Test
    void j1_secondFundSourceOfProjectAndYearIsRefused() {
        firstVersion();
        FormDriver f = Host.openNew(FORM, null);
        // 2026 is taken by firstVersion, so choosing it after 2027 is refused and the year goes
        // back to 2027.
        f.set("project", project);
        f.set("year", year(2027));
        f.set("year", year(2026));
        assertEquals("当前项目下已存在该年度的资金来源，请重新选择年度。", f.notifications().get(0));
        assertEquals(year(2027), f.model().getValue("year"));
    }

    @Test
    void j1_firstYearPickedAlreadyUsedIsCleared() {
        firstVersion();
        FormDriver f = Host.openNew(FORM, null);
        f.set("project", project);
        // When the first year chosen is taken, there is no earlier value, so the year is cleared
        // to null.
        f.set("year", year(2026));
        assertEquals("当前项目下已存在该年度的资金来源，请重新选择年度。", f.notifications().get(0));
        assertNull(f.model().getValue("year"));
    }

    @Test
    void j1_storedBillKeepsItsOwnYearWhenRefused() {
        DynamicObject mine = firstVersion(2026, 1);
        firstVersion(2027, 1);
        // The stored 2026 bill is reopened, and moving it to the taken 2027 is refused, keeping
        // 2026.
        FormDriver f = Host.open(FORM, mine.getPkValue(), null);
        f.set("year", year(2027));
        assertEquals("当前项目下已存在该年度的资金来源，请重新选择年度。", f.notifications().get(0));
        assertEquals(year(2026), f.model().getValue("year"));
    }

    @Test
    void j1_previousVersionRowsCannotBeDeleted() {
        DynamicObject v1 = firstVersion();
        FormDriver f = Host.openNew(FORM, Collections.singletonMap("adjustId", v1.getPkValue()));
        // The carried rows are 0 and 1, and newentry adds row 2. Deleting carried row 1 is
        // refused, while the new row 2 can be deleted, leaving 2 rows.
        f.invoke("newentry");
        f.selectRows("fundentry", 1);
        OperationResult refused = f.invoke("deleteentry");
        assertFalse(refused.isSuccess());
        assertEquals("上版本的资金来源不能删除，请将金额设为0。", f.notifications().get(0));
        f.selectRows("fundentry", 2);
        assertTrue(f.invoke("deleteentry").isSuccess());
        assertEquals(2, f.model().getEntryRowCount("fundentry"));
    }

    @Test
    void j1_previousVersionIsOfTheSameYear() {
        // Adjusting the 2027 bill carries only its own single row, not the three 2026 rows. Two
        // new rows then make rows 1 and 2 new, so deleting row 2 succeeds and 2 rows remain.
        firstVersion(2026, 3);
        DynamicObject v1 = firstVersion(2027, 1);
        FormDriver f = Host.openNew(FORM, Collections.singletonMap("adjustId", v1.getPkValue()));
        f.invoke("newentry");
        f.invoke("newentry");
        f.selectRows("fundentry", 2);
        assertTrue(f.invoke("deleteentry").isSuccess());
        assertEquals(2, f.model().getEntryRowCount("fundentry"));
    }

    @Test
    void j1_projectPickerOffersProjectsWithoutFundSource() {
        // P1 already has a fund source and P3 belongs to another org, so the picker offers only
        // P2. Once P2 gets a fund source, even one with no status or validity set, the picker
        // offers nothing.
        firstVersion();
        DynamicObject bridge = Host.seed("bd_project", "number", "P2", "name", "Bridge", "org", org);
        Host.seed("bd_project", "number", "P3", "name", "Elsewhere", "org", Host.seed("bos_org", "number", "O2", "name", "Other"));
        FormDriver f = Host.openNew(FORM, null);
        assertEquals(Collections.singletonList(bridge.getPkValue()), ListDriver.open(f.f7("project")).pks());
        Host.seed(FORM, "billno", "FS2", "project", bridge, "org", org, "version", BigDecimal.ONE);
        assertTrue(ListDriver.open(f.f7("project")).pks().isEmpty());
    }
}

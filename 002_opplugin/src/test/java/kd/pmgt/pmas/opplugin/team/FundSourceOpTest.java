/*
 * Tests the submit, audit and unaudit operations of the fund-source bill pmas_projfundsource, each
 * run through Host.operate against bills seeded fresh for every test. The fundSource helper builds
 * a saved bill for one project, with its year set to 1 January of the given year, a decimal
 * version, a validity flag, a status and one fund row per amount. The valid helper reloads a bill
 * so each assertion sees the stored flag after the operation, not the test's own copy. Together
 * the tests pin that submit checks row amounts and that audit and unaudit move validity between
 * versions of the same year only.
 */
package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

class FundSourceOpTest {
    private static final String FORM = "pmas_projfundsource";
    private DynamicObject project;

    @BeforeEach
    void seed() {
        // Clears all stored data so bills seeded by an earlier test cannot count as versions of
        // the same year here.
        Host.reset();
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Org");
        Host.login(Host.seed("bos_user", "number", "U1", "name", "User").getLong("id"), org.getLong("id"));
        project = Host.seed("bd_project", "number", "P1", "name", "Road", "org", org);
    }

    private DynamicObject fundSource(String billno, String version, boolean valid, String status, int year, int... amounts) {
        // The year is stored as a date on 1 January, so the year argument alone decides which
        // bills compete as versions of each other.
        DynamicObject bill = Host.seed(FORM, "billno", billno, "project", project, "year", new GregorianCalendar(year, 0, 1).getTime(),
                "version", new BigDecimal(version), "isvalid", valid, "billstatus", status);
        // One fund row per amount, in argument order, so the second amount becomes row 2 in any
        // refusal message.
        for (int amount : amounts) {
            bill.getDynamicObjectCollection("fundentry").addNew().set("amount", new BigDecimal(amount));
        }
        return Host.save(bill);
    }

    private boolean valid(DynamicObject bill) {
        return Host.load(FORM, bill.getPkValue()).getBoolean("isvalid");
    }

    @Test
    void j3_submitRefusesZeroAmountRows() {
        // Amounts 100 and 0 leave only the second row at zero, so the refusal must name row 2 and
        // nothing else.
        DynamicObject bill = fundSource("FS1", "1.0", false, "A", 2026, 100, 0);
        OperationResult result = Host.operate("submit", FORM, bill.getPkValue());
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList("第2行分录金额不能为0。"), result.getMessages());
        // A refused submit leaves the bill in status A.
        assertEquals("A", Host.load(FORM, bill.getPkValue()).getString("billstatus"));
    }

    @Test
    void j3_auditMakesBillTheValidVersionOfItsYear() {
        DynamicObject v1 = fundSource("FS1", "1.0", true, "C", 2026, 100);
        // A 2025 bill stays valid because only bills of the audited bill's year are touched.
        DynamicObject other = fundSource("FS9", "1.0", true, "C", 2025, 100);
        DynamicObject v2 = fundSource("FS2", "2.0", false, "B", 2026, 100);
        assertTrue(Host.operate("audit", FORM, v2.getPkValue()).isSuccess());
        // Auditing version 2.0 of 2026 turns off version 1.0 of that year and leaves the 2025 bill
        // valid.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(valid(v1), valid(v2), valid(other)));
        assertEquals("C", Host.load(FORM, v2.getPkValue()).getString("billstatus"));
    }

    @Test
    void j3_unauditRevalidatesPreviousVersion() {
        // An invalid 2027 bill must stay invalid, showing unaudit revalidates the lower version of
        // the same year only.
        DynamicObject other = fundSource("FS-2027", "1.0", false, "B", 2027, 100);
        DynamicObject v1 = fundSource("FS1", "1.0", false, "C", 2026, 100);
        DynamicObject v2 = fundSource("FS2", "2.0", true, "C", 2026, 100);
        assertTrue(Host.operate("unaudit", FORM, v2.getPkValue()).isSuccess());
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(valid(v1), valid(v2), valid(other)));
    }

    @Test
    void j3_unauditRefusedWhenHigherVersionExists() {
        DynamicObject v1 = fundSource("FS1", "1.0", false, "C", 2026, 100);
        // A valid version 2.0 in the same year is what blocks the unaudit of version 1.0.
        fundSource("FS2", "2.0", true, "C", 2026, 100);
        OperationResult result = Host.operate("unaudit", FORM, v1.getPkValue());
        assertFalse(result.isSuccess());
        // The refusal quotes the bill number FS1, and the refused bill keeps status C.
        assertEquals(Collections.singletonList("无法反审核，存在比单据编号“FS1”更高版本的资金来源单据。"), result.getMessages());
        assertEquals("C", Host.load(FORM, v1.getPkValue()).getString("billstatus"));
        // A 2027 bill with no higher version in its year can be unaudited, so the check compares
        // versions within one year only.
        assertTrue(Host.operate("unaudit", FORM, fundSource("FS-2027", "1.0", true, "C", 2027, 100).getPkValue()).isSuccess());
    }
}

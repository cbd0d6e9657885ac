package kd.pmgt.pmas.opplugin.team;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

// Jobs A28–A34 of the project approval bill pmas_pro_approval: its operations run by the host with the op plug-ins
// its metadata registers (ProjectApproveOp, ProjectApproveSubmitOp, ProjectApprovalName/NumberOpPlugin,
// ProjectApproveAuditOp, ProjectApproveReportOp).
class ProjectApprovalOpsTest {
    private DynamicObject org;
    private DynamicObject kind;
    private DynamicObject item;

    @BeforeEach
    void seed() {
        Host.reset();
        org = Host.seed("bos_org", "number", "O1", "name", "Org one");
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "User one");
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        kind = Host.seed("bd_projectkind", "number", "K1", "name", "Kind one");
        item = Host.seed("pmbs_budgetitem", "number", "I1", "name", "Item one");
        DynamicObject view = Host.seed("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin");
        Host.seed("bd_basedataview", "basedata", "bd_project", "ctrlview", view);
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        Host.seed("bd_projectstatus", "id", 1010L, "number", "APPROVAL_IN", "name", "In approval");
        Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC", "name", "Approved");
        Host.seed("bd_projectstatus", "id", 1030L, "number", "FAILED_S", "name", "Failed");
    }

    /** A bill in mode CONTROLANDOCCUPY: one budget line of 100 split to the org, one work item, two indexes. */
    private DynamicObject approval(String status, Object... keyValues) {
        DynamicObject a = Host.seed("pmas_pro_approval", "billno", "P001", "billname", "Bridge", "billstatus", status,
            "org", org, "syscreateorg", org, "kind", kind, "budgetcontrolmode", "CONTROLANDOCCUPY",
            "splittype", "TOTALAMTSPLIT", "proyearbudgetamt", new BigDecimal("100"), "outamount", new BigDecimal("300"));
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            a.set((String) keyValues[i], keyValues[i + 1]);
        }
        DynamicObject real = a.getDynamicObjectCollection("realbudgetentry").addNew();
        real.set("realbudgetitem", item);
        real.set("realundertakeorg", org);
        real.set("realundertakeperiod", new Date());
        real.set("realundertakeamt", new BigDecimal("100"));
        DynamicObject ctrl = a.getDynamicObjectCollection("controlinfoentry").addNew();
        ctrl.set("undertakeorg", org);
        ctrl.set("ctrloutitem", item);
        ctrl.set("ctrloutitemname", "Item one");
        ctrl.set("entryproname", "Bridge");
        ctrl.set("undertakeratio", new BigDecimal("100"));
        ctrl.set("undertakeamt", new BigDecimal("100"));
        a.getDynamicObjectCollection("workentity").addNew().set("workitem", "Dig");
        DynamicObject pass = a.getDynamicObjectCollection("indexentry").addNew();
        pass.set("declarevalue", new BigDecimal("6"));
        pass.set("standardindex", new BigDecimal("5"));
        DynamicObject fail = a.getDynamicObjectCollection("indexentry").addNew();
        fail.set("declarevalue", new BigDecimal("4"));
        fail.set("standardindex", new BigDecimal("5"));
        return Host.save(a);
    }

    private static String errors(OperationResult r) {
        return r.getValidateResult().getAllErrorInfo().stream().map(OperateErrorInfo::getMessage)
            .collect(Collectors.joining(" | ")) + (r.getMessage() == null ? "" : " | " + r.getMessage());
    }

    private static List<DynamicObject> occupations() {
        return Host.rows("pmbs_budgetoccupy");
    }

    @Test
    void a29_submitRecordsBudgetOccupiesAndWritesBack() {
        DynamicObject apply = Host.seed("pmas_approval_apply", "billno", "AP1", "billstatus", "C");
        DynamicObject a = approval("A", "approvalapply", apply);

        OperationResult r = Host.operate("submit", "pmas_pro_approval", a.getPkValue());

        assertTrue(r.isSuccess(), errors(r));
        DynamicObject bill = Host.load("pmas_pro_approval", a.getPkValue());
        assertEquals("B", bill.getString("billstatus"));
        assertNotEquals(0L, bill.getDynamicObjectCollection("workentity").get(0).getLong("supervisionid"));
        assertEquals("PASS", bill.getDynamicObjectCollection("indexentry").get(0).getString("indexwarnlight"));
        assertEquals("NO_PASS", bill.getDynamicObjectCollection("indexentry").get(1).getString("indexwarnlight"));
        assertTrue(Host.load("pmas_approval_apply", apply.getPkValue()).getBoolean("isapproval"));
        List<DynamicObject> records = Host.rows("pmco_budgetrecord");
        assertEquals(1, records.size());
        DynamicObject record = Host.load("pmco_budgetrecord", records.get(0).getPkValue());
        assertEquals("pmas_pro_approval", record.getString("billsource"));
        assertEquals(a.getPkValue().toString(), record.getString("relatebillid"));
        assertEquals(0, new BigDecimal("300").compareTo(record.getBigDecimal("totalamount")));
        assertEquals(1, record.getDynamicObjectCollection("realbudgetentry").size());
        List<DynamicObject> held = occupations();
        assertEquals(1, held.size());
        DynamicObject row = Host.load("pmbs_budgetoccupy", held.get(0).getPkValue());
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("amount")));
        assertEquals(record.getPkValue(), row.getLong("recordid"));
    }
}

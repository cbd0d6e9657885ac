// The start: does the host's part for one short run of the project approval bill on the stand-in host.
package kd.pmgt.pmas.example;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.FormDriver;
import kd.bos.standin.Host;

public class ApprovalExample {

    /**
     * Runs in order: seed the basedata the approval code reads, log in, drive one new bill through
     * save, submit and audit, then print what was stored.
     */
    public static void main(String[] args) {
        Host.reset();
        DynamicObject currency = Host.seed("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        DynamicObject org = Host.seed("bos_org", "number", "O1", "name", "Head office", "currency", currency);
        DynamicObject user = Host.seed("bos_user", "number", "U1", "name", "Alice", "phone", "555-0101");
        // Login takes the ids of the user and org seeded just above, so those seeds have to come
        // first.
        Host.login((Long) user.getPkValue(), (Long) org.getPkValue());
        DynamicObject view = Host.seed("bos_org_viewschema", "id", 1L, "number", "01", "name", "Admin");
        Host.seed("bd_basedataview", "basedata", "bd_project", "ctrlview", view);
        Host.seed("bos_org_structure", "view", view, "org", org, "isctrlunit", true);
        Host.seed("pmbs_projectstage", "id", 2010L, "number", "PROPOSALSTAGE_S", "name", "Proposal");
        Host.seed("bd_projectstatus", "id", 1010L, "number", "APPROVAL_IN", "name", "In approval");
        Host.seed("bd_projectstatus", "id", 1020L, "number", "APPROVAL_SUCC", "name", "Approved");
        Host.seed("perm_role", "id", "05KG88CICWSH", "number", "LEADER", "name", "Project leader");
        DynamicObject kind = Host.seed("bd_projectkind", "number", "K1", "name", "Roads", "isleaf", true);
        // The kind seeded here is passed to the new bill below as pro_kind_id.
        Host.seed("pmbs_prokindctrlsetting", "projectkind", kind, "budgetcontrolmode", "NOTCONTROL");

        FormDriver bill = Host.openNew("pmas_pro_approval", Collections.singletonMap("pro_kind_id", kind.getPkValue()));
        bill.set("billname", "Bridge over the river");
        bill.set("billno", "PA-0001");
        bill.set("projcetbugamt", new BigDecimal("1000000"));
        // Every step's result is printed whether or not it succeeds, so a refused save is still
        // followed by the submit and audit attempts.
        report(bill, "save", bill.invoke("save"));
        report(bill, "submit", bill.invoke("submit"));
        report(bill, "audit", bill.invoke("audit"));

        // The bill is read back by its primary key through Host.load, so the output shows what the
        // operations stored, not just what the form holds.
        DynamicObject stored = Host.load("pmas_pro_approval", bill.model().getDataEntity().getPkValue());
        System.out.println("bill " + stored.getString("billno") + " status " + stored.getString("billstatus"));
        DynamicObject project = stored.getDynamicObject("pro");
        // pro may be null, in which case only the bill line and the notifications are printed.
        if (project != null) {
            project = Host.load("bd_project", project.getPkValue());
            System.out.println("project " + project.getString("number") + " " + project.getString("name")
                + " kind " + project.getDynamicObject("group").getString("name"));
        }
        System.out.println("the view showed " + bill.notifications());
    }

    private static void report(FormDriver bill, String opKey, OperationResult result) {
        // A refusal prints all the validation messages of the operation result.
        System.out.println(opKey + ": " + (result.isSuccess() ? "done" : "refused " + result.getValidateResult().getAllErrorInfo()));
    }
}

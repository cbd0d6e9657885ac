// Writes the report and approval statuses along the approval chain: pmas_pro_approval, its ratification bills (pmas_pro_app_audit) and its upper-level audit bills (pmas_proj_audit).
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProjectAuditHelper {

    private static final String PRO_APPROVAL = "pmas_pro_approval";

    private static final String PRO_APP_AUDIT = "pmas_pro_app_audit";

    private static final String PROJ_AUDIT = "pmas_proj_audit";

    private ProjectAuditHelper() {
    }

    /**
     * Writes the approval status (ApprovalStatusEnum value) of the project approval the ratification bill belongs to.
     */
    public static void setProAppApprovalStatus(DynamicObject appAudit, String status) {
        DynamicObject proApp = appAudit.getDynamicObject("proapp");
        if (proApp == null) {
            return;
        }
        DynamicObject approval = load(PRO_APPROVAL, proApp.getPkValue());
        if (approval == null) {
            return;
        }
        approval.set("approvalstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {approval});
    }

    /**
     * Writes the report status of the previous-level ratification bill (lastauditid); the first level has none.
     */
    public static void setLastProAppReportStatus(DynamicObject appAudit, String status) {
        DynamicObject lastAudit = load(PRO_APP_AUDIT, appAudit.get("lastauditid"));
        if (lastAudit == null) {
            return;
        }
        lastAudit.set("reportstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {lastAudit});
    }

    /**
     * Writes the report status of the previous-level upper audit bill (lastproauditid); the first level has none.
     */
    public static void setLastProAuditReportStatus(DynamicObject projAudit, String status) {
        DynamicObject lastAudit = load(PROJ_AUDIT, projAudit.get("lastproauditid"));
        if (lastAudit == null) {
            return;
        }
        lastAudit.set("reportstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {lastAudit});
    }

    /**
     * Writes the upper-level report status (repaudstatus) of the project approval the audit bill belongs to (text field project).
     */
    public static void setProAppReportStatus(DynamicObject projAudit, String status) {
        DynamicObject approval = load(PRO_APPROVAL, projAudit.get("project"));
        if (approval == null) {
            return;
        }
        approval.set("repaudstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {approval});
    }

    // The row of the entity whose id is pk (a number or its text), or null when pk is empty or unknown.
    private static DynamicObject load(String entity, Object pk) {
        Long id = toId(pk);
        if (id == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter("id", "=", id)});
    }

    static Long toId(Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        String text = pk.toString().trim();
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            long id = Long.parseLong(text);
            return id == 0L ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

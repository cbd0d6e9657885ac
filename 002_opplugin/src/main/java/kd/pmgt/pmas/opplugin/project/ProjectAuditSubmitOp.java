/*
 * On submit and unsubmit of a superior-approval bill, loads the project approval named by the
 * bill's "project" field. On submit it applies that approval's project status through
 * ProjectApprovalHelper.setProStatus; on unsubmit it deletes it through deleteProStatus. Other
 * operation keys do nothing.
 */
package kd.pmgt.pmas.opplugin.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectApprovalHelper;

/**
 *
 * 功能描述：项目上级审批提交插件类
 *
 */
public class ProjectAuditSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(ProjectAuditAuditOp.class);

    protected static final String SUBMIT = "submit";
    protected static final String UN_SUBMIT = "unsubmit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads "project" so the approval id can be read in the transaction step.
        e.getFieldKeys().add("project");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        String operateKey = e.getOperationKey();
        if (SUBMIT.equals(operateKey)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Each bill is handled on its own, with one approval load per bill.
                String proAppId = dynamicObject.getString("project");
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle(proAppId, "pmas_pro_approval");
                ProjectApprovalHelper.setProStatus(proApp);
            }
        } else if (UN_SUBMIT.equals(operateKey)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String proAppId = dynamicObject.getString("project");
                DynamicObject proApp = BusinessDataServiceHelper.loadSingle(proAppId, "pmas_pro_approval");
                ProjectApprovalHelper.deleteProStatus(proApp);
            }
        }
    }

}

// Stand-in host internal: the facade's operation, workflow, convert and service-registration entry points (Host delegates here).
package kd.bos.standin.op;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class OpsDriver {
    private OpsDriver() {
    }

    /** Forgets what the OPS services keep in memory: code rules, attachments, deployed services, running processes. */
    public static void reset() {
        CodeRuleServiceHelper.clear();
        AttachmentServiceHelper.clear();
        DispatchServiceHelper.clear();
        Workflow.clear();
    }

    /** Runs an operation of a form on stored bills, loaded by id. */
    public static OperationResult operate(String opKey, String formId, Object... ids) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(formId));
        return OperationServiceHelper.executeOperate(opKey, formId, objs, OperateOption.create());
    }

    /** Switches the workflow process of a form off. */
    public static void disableProcess(String formId) {
        Workflow.disable(formId);
    }

    /** Drives one workflow node of a stored bill: the form's workflow plug-in (class name, full or simple) is notified. */
    public static void workflowNode(String formId, Object pk, String plugin, String nodeName, String comment, Long... approvers) {
        Workflow.notifyNode(formId, pk, plugin, nodeName, comment, approvers);
    }

    /** Converts stored bills of a form to new objects of the target entity by the form's convert rule, saved. */
    public static DynamicObject[] convert(String formId, String targetEntity, Object... ids) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(formId));
        return ConvertService.convert(formId, targetEntity, objs, true);
    }
}

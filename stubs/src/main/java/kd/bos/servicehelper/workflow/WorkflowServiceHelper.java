// Stand-in for the host's workflow service: enabled processes of a bill and whether a bill is in a process.
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.op.Workflow;
import kd.bos.workflow.api.EnabledProcessInfo;

public final class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    public static List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String operation) {
        return Workflow.enabledProcesses(bill.getDataEntityType().getName(), operation);
    }

    public static boolean inProcess(String businessKey) {
        return Workflow.inProcess(businessKey);
    }
}

// Stand-in for the host's workflow execution handed to node plug-ins: business key, entity number, node, approvers, task results.
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.constants.WFTaskResultEnum;

/**
 * Holds the values passed to the constructor and returns them unchanged, with the approver list as
 * the same list object; getCurrentTaskResult gives the map's entry for the key.
 */
public class AgentExecution {
    private final String businessKey;
    private final String entityNumber;
    private final AgentTask currentTask;
    private final List<Long> currentApprover;
    private final Map<WFTaskResultEnum, Object> currentTaskResult;

    public AgentExecution(String businessKey, String entityNumber, AgentTask currentTask, List<Long> currentApprover,
                          Map<WFTaskResultEnum, Object> currentTaskResult) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.currentTask = currentTask;
        this.currentApprover = currentApprover;
        this.currentTaskResult = currentTaskResult;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public AgentTask getCurrentTask() {
        return currentTask;
    }

    public List<Long> getCurrentApprover() {
        return currentApprover;
    }

    public Object getCurrentTaskResult(WFTaskResultEnum key) {
        return currentTaskResult.get(key);
    }
}

// Stand-in for the host's keys of a workflow task's result.
package kd.bos.workflow.api.constants;

public enum WFTaskResultEnum {
    auditMessage
}

// Stand-in for the host's description of a workflow process enabled for an entity and operation.
package kd.bos.workflow.api;

public class EnabledProcessInfo {
    private final String entityNumber;
    private final String operation;

    public EnabledProcessInfo(String entityNumber, String operation) {
        this.entityNumber = entityNumber;
        this.operation = operation;
    }
}

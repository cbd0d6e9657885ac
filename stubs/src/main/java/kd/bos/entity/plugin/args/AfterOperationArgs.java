// Stand-in for the host's args of afterExecuteOperationTransaction (after the transaction is done).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}

// Stand-in for the host's args of endOperationTransaction (inside the transaction, after the standard action).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class EndOperationTransactionArgs extends OperationArgs {
    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}

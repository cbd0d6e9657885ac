// Stand-in for the host's args of beginOperationTransaction (inside the operation's transaction, before the standard action).
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends OperationArgs {
    private boolean cancelOperation;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }
}

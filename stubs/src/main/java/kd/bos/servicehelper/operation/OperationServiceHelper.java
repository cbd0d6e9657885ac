// Stand-in for the host's operation service: runs an operation of a form with its registered op plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.op.OperationRunner;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return OperationRunner.execute(operationKey, entityNumber, dataEntities, option);
    }
}

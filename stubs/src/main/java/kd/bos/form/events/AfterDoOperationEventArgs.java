// Stand-in for the host's event after a form operation ran, with its result.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Carries the key and result of an operation that ran, plus the selected list rows when given.
 */
public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult operationResult;
    private ListSelectedRowCollection listSelectedData;

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult,
                                     ListSelectedRowCollection listSelectedData) {
        this(source, operateKey, operationResult);
        this.listSelectedData = listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}

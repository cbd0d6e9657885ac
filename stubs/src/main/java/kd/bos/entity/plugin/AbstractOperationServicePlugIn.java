// Stand-in for the host's base class of operation plug-ins: the runner fills the fields and calls the events in the host's order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    /**
     * This stub keeps the option and the operation key without any getter, while the host's base
     * class lets plug-ins read the option through getOption().
     */
    private OperateOption option;
    private String operationKey;

    public void initialize(MainEntityType billEntityType, String operationKey, OperateOption option, OperationResult result) {
        this.billEntityType = billEntityType;
        this.operationKey = operationKey;
        this.option = option;
        this.operationResult = result;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}

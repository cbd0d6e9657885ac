// Stand-in for the host's base class of operation validators: validate() reports messages per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content) {
        addMessage(dataEntity, content, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String content, ErrorLevel level) {
        Object pk = dataEntity == null || dataEntity.getDataEntity() == null ? null : dataEntity.getDataEntity().getPkValue();
        errors.add(new OperateErrorInfo(getClass().getName(), pk, dataEntity, content, level));
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        addMessage(dataEntity, content, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String content) {
        addMessage(dataEntity, content, ErrorLevel.FatalError);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String content) {
        addMessage(dataEntity, content, ErrorLevel.Warning);
    }
}

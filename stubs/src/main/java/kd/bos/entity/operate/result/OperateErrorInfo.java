// Stand-in for the host's one message of an operation result (validator, data entity pk, text, level).
package kd.bos.entity.operate.result;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final String errorCode;
    private final Object pkValue;
    private final ExtendedDataEntity dataEntity;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(String errorCode, Object pkValue, ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        this.errorCode = errorCode;
        this.pkValue = pkValue;
        this.dataEntity = dataEntity;
        this.message = message;
        this.level = level;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}

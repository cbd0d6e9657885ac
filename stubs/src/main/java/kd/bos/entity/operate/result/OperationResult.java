// Stand-in for the host's result of an operation: success, pks done, validation messages and any other error.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResult validateResult = new ValidateResult();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    /** Errors that are not validation messages (cancel messages, business exceptions, unknown operation). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /** Every message of the result: validation messages, then the other errors. */
    public List<String> getMessages() {
        List<String> all = new ArrayList<>();
        for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
            all.add(info.getMessage());
        }
        for (OperateErrorInfo info : allErrorInfo) {
            all.add(info.getMessage());
        }
        return all;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds + ", messages=" + getMessages() + "}";
    }
}

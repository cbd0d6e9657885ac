// Stand-in for the host's collected validation result of an operation: success unless an error (not a warning) was reported.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public boolean isSuccess() {
        for (OperateErrorInfo info : allErrorInfo) {
            if (info.getLevel() != ErrorLevel.Warning) {
                return false;
            }
        }
        return true;
    }
}

// Stand-in for the host's confirm call-back: which plug-in hears confirmCallBack, and with which call-back id.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private String className;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}

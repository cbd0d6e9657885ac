// Stand-in host internal: a confirm box a view asked: message, buttons, kind, call-back, and the answer once given.
package kd.bos.standin.form;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;

public class Confirm {
    private final String message;
    private final MessageBoxOptions options;
    private final ConfirmTypes type;
    private final ConfirmCallBackListener listener;
    private MessageBoxResult result;

    public Confirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        this.message = message;
        this.options = options;
        this.type = type;
        this.listener = listener;
    }

    public String getMessage() {
        return message;
    }

    public ConfirmCallBackListener getListener() {
        return listener;
    }

    public String getCallBackId() {
        return listener.getCallBackId();
    }

    void setResult(MessageBoxResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return listener.getCallBackId() + ": " + message;
    }
}

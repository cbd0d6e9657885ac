// Stand-in for the host's close call-back: which plug-in hears closedCallBack, and with which action id.
package kd.bos.form;

public class CloseCallBack {
    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}

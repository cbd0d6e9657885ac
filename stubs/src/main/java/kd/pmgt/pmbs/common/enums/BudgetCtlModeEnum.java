// Replacement for the base library's enterprise budget control mode.
package kd.pmgt.pmbs.common.enums;

public enum BudgetCtlModeEnum {
    NOTCONTROL("NOTCONTROL"),
    CONTROLANDADJUST("CONTROLANDADJUST"),
    CONTROLANDOCCUPY("CONTROLANDOCCUPY");

    private final String value;

    BudgetCtlModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Replacement for the base library's project budget control method.
package kd.pmgt.pmbs.common.enums;

public enum ProBudgetCtrlEnums {
    CTRL_SUMYEARBUDGET("CTRL_SUMYEARBUDGET"),
    CTRL_OVERALLBUDGET("CTRL_OVERALLBUDGET");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Replacement for the base library's control of budgets against the approved project amount.
package kd.pmgt.pmbs.common.enums;

public enum ProjectCtrlBudgetEnums {
    UN_CTRL("UN_CTRL"),
    STRICT_CTRL("STRICT_CTRL"),
    REMIND_CTRL("REMIND_CTRL");

    private final String value;

    ProjectCtrlBudgetEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

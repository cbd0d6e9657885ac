// Replacement for the base library's control of annual budgets against the overall budget.
package kd.pmgt.pmbs.common.enums;

public enum OverallCtrlYearEnums {
    UN_CTRL("UN_CTRL"),
    STRICT_CTRL("STRICT_CTRL"),
    REMIND_CTRL("REMIND_CTRL");

    private final String value;

    OverallCtrlYearEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

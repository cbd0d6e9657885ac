// Replacement for the base library's handling of an over-limit investment amount.
package kd.pmgt.pmbs.common.enums;

public enum InvestBudgetEnum {
    STRICT_CONTROL("STRICT_CONTROL"),
    REMINDER_CONTROL("REMINDER_CONTROL");

    private final String value;

    InvestBudgetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Replacement for the base library's preset budget stage numbers.
package kd.pmgt.pmbs.common.enums;

public enum BudgetStageEnum {
    PREINSTALL_2("PREINSTALL_2");

    private final String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

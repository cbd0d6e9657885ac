// Replacement for the base library's values of the multi-stage amount check parameter.
package kd.pmgt.pmbs.common.enums;

public enum SysCheckBudgetAmtParamEnums {
    UNALLOW("UNALLOW");

    private final String value;

    SysCheckBudgetAmtParamEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Replacement for the base library's split type of the approval amount.
package kd.pmgt.pmbs.common.enums;

public enum SplitTypeEnum {
    TOTALAMTSPLIT("TOTALAMTSPLIT"),
    BUDGETAMTSPLIT("BUDGETAMTSPLIT"),
    SUMSPLIT("SUMSPLIT");

    private final String value;

    SplitTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Replacement for the base library's budget direction (out / in / total).
package kd.pmgt.pmbs.common.enums;

public enum BudgetSourceTypeEnum {
    OUT("OUT"),
    IN("IN"),
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

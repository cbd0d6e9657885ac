// Replacement for the base library's bill type (new / adjust) of team and fund-source bills.
package kd.pmgt.pmbs.common.enums;

public enum BillTypeEnum {
    NEW("NEW"),
    ADJUST("ADJUST");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    // The combo value, so that the constant itself can be given as a field or filter value.
    @Override
    public String toString() {
        return value;
    }
}

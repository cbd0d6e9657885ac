// Replacement for the base library's operation keys.
package kd.pmgt.pmbs.common.enums;

public enum OperationEnum {
    SUBMIT("submit"),
    AUDIT("audit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

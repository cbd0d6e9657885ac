// Replacement for the base library's yes/no flag stored as text.
package kd.pmgt.pmbs.common.enums;

public enum DefaultEnum {
    YES("1"),
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

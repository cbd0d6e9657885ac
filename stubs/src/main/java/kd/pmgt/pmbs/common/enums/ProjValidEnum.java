// Replacement for the base library's validity of versioned project objectives and programmes.
package kd.pmgt.pmbs.common.enums;

public enum ProjValidEnum {
    VALID("A"),
    INVALID("B");

    private final String value;

    ProjValidEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

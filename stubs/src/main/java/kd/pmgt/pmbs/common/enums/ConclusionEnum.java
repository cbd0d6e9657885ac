// Replacement for the base library's feasibility report conclusion.
package kd.pmgt.pmbs.common.enums;

public enum ConclusionEnum {
    FAILED_S("FAILED_S");

    private final String value;

    ConclusionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Replacement for the base library's warning light of a consideration index.
package kd.pmgt.pmbs.common.enums;

public enum IndexWarnLightEnum {
    PASS("PASS"),
    NO_PASS("NO_PASS");

    private final String value;

    IndexWarnLightEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

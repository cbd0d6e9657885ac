// Replacement for the base library's major type numbers of plan tasks.
package kd.pmgt.pmbs.common.enums;

public enum MajorTypeEnum {
    FEASIBILITYSTUDY_S("FEASIBILITYSTUDY_S");

    private final String value;

    MajorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

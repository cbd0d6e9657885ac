// Replacement for the base library's change type of a team-adjustment row.
package kd.pmgt.pmbs.common.enums;

public enum TeamAdjustTypeEnum {
    IN("IN"),
    OUT("OUT"),
    ROLECHANGE("ROLECHANGE"),
    SETCHARGER("SETCHARGER"),
    REMOVECHARGER("REMOVECHARGER"),
    IN_SETCHARGER("IN_SETCHARGER"),
    RC_SETCHARGER("RC_SETCHARGER"),
    RC_REMOVECHARGER("RC_REMOVECHARGER"),
    APPLY_IN("APPLY_IN");

    private final String value;

    TeamAdjustTypeEnum(String value) {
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

// Replacement for the base library's audit status of an add-member application.
package kd.pmgt.pmbs.common.enums;

public enum AuditStatusEnum {
    AUDITING("AUDITING"),
    AUDITED("AUDITED"),
    REJECTED("REJECTED");

    private final String value;

    AuditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

// Replacement for the base library's approval (ratification) status of a project approval.
package kd.pmgt.pmbs.common.enums.approval;

public enum ApprovalStatusEnum {
    ONGOING("ONGOING"),
    PASS("PASS"),
    FAIL("FAIL"),
    NO_PASS("NO_PASS");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

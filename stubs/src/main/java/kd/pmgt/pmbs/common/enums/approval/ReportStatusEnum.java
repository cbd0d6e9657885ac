// Replacement for the base library's status of reporting a project approval upward.
package kd.pmgt.pmbs.common.enums.approval;

public enum ReportStatusEnum {
    IS_REPORT("IS_REPORT"),
    PASS("PASS"),
    REJECT("REJECT"),
    FAIL("FAIL");

    private final String value;

    ReportStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

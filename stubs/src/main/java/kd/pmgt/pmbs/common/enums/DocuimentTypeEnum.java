// Replacement for the base library's document type of investment-plan bills.
package kd.pmgt.pmbs.common.enums;

public enum DocuimentTypeEnum {
    DECLARE("DECLARE"),
    SPEDECLARE("SPEDECLARE");

    private final String value;

    DocuimentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

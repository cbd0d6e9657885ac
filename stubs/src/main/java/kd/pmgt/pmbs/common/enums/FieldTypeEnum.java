// Replacement for the base library's data type of a dynamic project field.
package kd.pmgt.pmbs.common.enums;

public enum FieldTypeEnum {
    DATETYPE("01"),
    NUMBERTYPE("02"),
    TEXTTYPE("03"),
    BOOLEANTYPE("04"),
    TIMETYPE("05"),
    LONGTEXTTYPE("06"),
    ASSISTDATATYPE("07");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

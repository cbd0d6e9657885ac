// Replacement for the base library's bill status (billstatus A/B/C).
package kd.pmgt.pmbs.common.enums;

public enum StatusEnum {
    TEMPSAVE("A", "暂存"),
    UNCHECKED("B", "已提交"),
    CHECKED("C", "已审核");

    private final String value;
    private final String name;

    StatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    // The status stored as value; null when none.
    public static StatusEnum getEnumByValue(String value) {
        for (StatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}

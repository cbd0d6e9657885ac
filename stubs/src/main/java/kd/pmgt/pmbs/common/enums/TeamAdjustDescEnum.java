// Replacement for the base library's reasons of automatic team changes.
package kd.pmgt.pmbs.common.enums;

public enum TeamAdjustDescEnum {
    CHANGE_LEADER("变更负责人");

    private final String desc;

    TeamAdjustDescEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}

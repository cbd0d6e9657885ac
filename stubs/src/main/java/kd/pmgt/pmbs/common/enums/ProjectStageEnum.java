// Replacement for the base library's project lifecycle stages (pmbs_projectstage rows: id and number).
package kd.pmgt.pmbs.common.enums;

public enum ProjectStageEnum {
    PROPOSALSTAGE_S("2010", "PROPOSALSTAGE_S"),
    FEASIBILITYSTUDYSTAGE_S("2020", "FEASIBILITYSTUDYSTAGE_S");

    private final String id;
    private final String value;

    ProjectStageEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    // Primary key of the pmbs_projectstage row.
    public String getId() {
        return id;
    }

    // Number of the pmbs_projectstage row.
    public String getValue() {
        return value;
    }
}

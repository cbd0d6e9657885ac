// Replacement for the base library's project statuses (bd_projectstatus rows: id, number, name).
package kd.pmgt.pmbs.common.enums;

public enum ProjectStatusEnum {
    APPROVAL_IN("1010", "APPROVAL_IN", "审批中"),
    APPROVAL_SUCC("1020", "APPROVAL_SUCC", "立项成功"),
    APPROVAL_FAIL("1030", "FAILED_S", "立项失败"),
    BUSSINESS_CLOSE("1040", "BUSINESSCLOSURE_S", "业务关闭"),
    FINANCIAL_CLOSE("1050", "FINANCIALCLOSURE_S", "财务关闭"),
    SUSPEND("1060", "SUSPEND", "暂停"),
    QUIT("1070", "QUIT", "终止");

    private final String id;
    private final String value;
    private final String name;

    ProjectStatusEnum(String id, String value, String name) {
        this.id = id;
        this.value = value;
        this.name = name;
    }

    // Primary key of the bd_projectstatus row.
    public String getId() {
        return id;
    }

    // Number of the bd_projectstatus row.
    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    // The status whose bd_projectstatus primary key is pk; null when none.
    public static ProjectStatusEnum getEnumById(Object pk) {
        if (pk == null) {
            return null;
        }
        String id = pk.toString();
        for (ProjectStatusEnum status : values()) {
            if (status.id.equals(id)) {
                return status;
            }
        }
        return null;
    }
}

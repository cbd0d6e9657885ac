// Replacement for the base library's dimension share type of the budget-project picker.
package kd.pmgt.pmbs.common.enums;

public enum DimShareType {
    BASEDATA("1"),
    BUDGETDIM("2");

    private final String index;

    DimShareType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}

// Replacement for the base library's kind of budget-system adjust call.
package kd.pmgt.pmbs.common.enums;

public enum BudgetCtrlEnum {
    SUBMIT,
    AUDIT,
    UNAUDIT
}

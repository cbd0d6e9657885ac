// Read-side queries over the budget bills (pmas_budget, source type OUT/IN/TOTAL) and the project approval behind them.
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class BudgetBillHelper {

    private static final String BUDGET = "pmas_budget";

    private static final String PRO_APPROVAL = "pmas_pro_approval";

    private static final String FUND_SOURCE = "pmas_projfundsource";

    public BudgetBillHelper() {
    }

    /**
     * Approved amounts of the project: "proBudgetAppAmt" the approved total (approval projcetbugamt) and
     * "yearBudgetAppAmt" the approved amount of the year of the given date: the annual investment of the
     * project's latest audited fund source of that year, else the approval's annual amount when the
     * approval was applied for in that year, else 0. The budget type (NEW/ADJUST) of the asking bill
     * does not change the approved amounts.
     */
    public Map<String, BigDecimal> getProInvestBudgetAmt(Date year, long projectId, String budgetType) {
        Map<String, BigDecimal> amounts = new HashMap<>();
        BigDecimal proBudgetAppAmt = BigDecimal.ZERO;
        BigDecimal yearBudgetAppAmt = BigDecimal.ZERO;
        DynamicObject approval = getProApprovalInfo(projectId);
        int budgetYear = yearOf(year == null ? new Date() : year);
        if (approval != null) {
            proBudgetAppAmt = nonNull(approval.getBigDecimal("projcetbugamt"));
            Date applyDate = approval.getDate("projectapplydate");
            if (applyDate == null || yearOf(applyDate) == budgetYear) {
                yearBudgetAppAmt = nonNull(approval.getBigDecimal("proyearbudgetamt"));
            }
        }
        DynamicObject[] fundSources = BusinessDataServiceHelper.load(FUND_SOURCE, "id,year,version,curinvestamt",
            new QFilter[] {new QFilter("project", "=", projectId),
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())}, "version desc");
        for (DynamicObject fundSource : fundSources) {
            Date fundYear = fundSource.getDate("year");
            if (fundYear != null && yearOf(fundYear) == budgetYear) {
                yearBudgetAppAmt = nonNull(fundSource.getBigDecimal("curinvestamt"));
                break;
            }
        }
        amounts.put("yearBudgetAppAmt", yearBudgetAppAmt);
        amounts.put("proBudgetAppAmt", proBudgetAppAmt);
        return amounts;
    }

    /**
     * The project approval (pmas_pro_approval) of the project, the audited one first; null when none.
     */
    public DynamicObject getProApprovalInfo(long projectId) {
        DynamicObject[] approvals = BusinessDataServiceHelper.load(PRO_APPROVAL, "id,billstatus",
            new QFilter[] {new QFilter("pro", "=", projectId)});
        if (approvals.length == 0) {
            return null;
        }
        DynamicObject chosen = approvals[0];
        for (DynamicObject approval : approvals) {
            if (StatusEnum.CHECKED.getValue().equals(approval.getString("billstatus"))) {
                chosen = approval;
                break;
            }
        }
        return BusinessDataServiceHelper.loadSingle(chosen.getPkValue(), PRO_APPROVAL);
    }

    /**
     * Whether the project already has an audited budget bill of that source type.
     */
    public boolean checkIsExistBudgetBill(long projectId, String sourceType) {
        DynamicObject[] budgets = BusinessDataServiceHelper.load(BUDGET, "id",
            new QFilter[] {new QFilter("project", "=", projectId), new QFilter("sourcetype", "=", sourceType),
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        return budgets.length > 0;
    }

    /**
     * Sum of the total amounts of the project's valid budget bills of that source type (0 when none).
     */
    public BigDecimal getAllAssertBudgetSumAmt(long projectId, String sourceType) {
        DynamicObject[] budgets = BusinessDataServiceHelper.load(BUDGET, "id,totalamount",
            new QFilter[] {new QFilter("project", "=", projectId), new QFilter("sourcetype", "=", sourceType),
                new QFilter("isvalid", "=", DefaultEnum.YES.getValue())});
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject budget : budgets) {
            sum = sum.add(nonNull(budget.getBigDecimal("totalamount")));
        }
        return sum;
    }

    /**
     * Budget stage of the project's latest audited budget bill of that source type whose stage comes
     * before the given one (lower seqno); null when none.
     */
    public DynamicObject getPreBudgetStage(DynamicObject project, DynamicObject budgetStage, String sourceType) {
        if (project == null || budgetStage == null) {
            return null;
        }
        DynamicObject[] budgets = BusinessDataServiceHelper.load(BUDGET, "id",
            new QFilter[] {new QFilter("project", "=", project.getPkValue()), new QFilter("sourcetype", "=", sourceType),
                new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()),
                new QFilter("budgetstage.seqno", "<", budgetStage.get("seqno"))},
            "budgetstage.seqno desc", 1);
        if (budgets == null || budgets.length == 0) {
            return null;
        }
        DynamicObject preBudget = BusinessDataServiceHelper.loadSingle(budgets[0].getPkValue(), BUDGET);
        return preBudget.getDynamicObject("budgetstage");
    }

    private static int yearOf(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }

    private static BigDecimal nonNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

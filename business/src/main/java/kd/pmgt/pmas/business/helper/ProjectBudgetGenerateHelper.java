// Project budget-item records (pmas_projectbudgetperform) kept up to date from audited budget bills.
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

public class ProjectBudgetGenerateHelper {

    private static final String PERFORM = "pmas_projectbudgetperform";

    private ProjectBudgetGenerateHelper() {
    }

    /**
     * For every row of the bill's tree entry that names a budget item, creates (addItems) or updates
     * (updateItems) the project budget-item record of the project, item and source type, and links the
     * row to it (projectbudgetitem). The caller saves both lists and the bill.
     * Amounts: an out (annual) budget keeps one year row per budget year (curyearamt = the row's amount)
     * and the record's amount is the sum of the years; an in or total budget adds the row's amount on a
     * new version and replaces the previous version's amount (viamount) on an adjustment.
     */
    public static void generateProjectBudget(DynamicObject budgetBill, List<DynamicObject> updateItems,
        List<DynamicObject> addItems, String sourceType) {
        DynamicObject project = budgetBill.getDynamicObject("project");
        if (project == null) {
            return;
        }
        boolean adjust = BillTypeEnum.ADJUST.getValue().equals(budgetBill.getString("type"));
        Date year = budgetBill.getDate("year");
        DynamicObjectCollection rows = budgetBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject row : rows) {
            DynamicObject budgetItem = row.getDynamicObject("budgetitem");
            if (budgetItem == null) {
                continue;
            }
            BigDecimal amount = nonNull(row.getBigDecimal("budgetamount"));
            DynamicObject perform = find(updateItems, addItems, project, budgetItem, sourceType);
            boolean isNew = false;
            if (perform == null) {
                perform = loadPerform(row.getDynamicObject("projectbudgetitem"), project, budgetItem, sourceType);
            }
            if (perform == null) {
                perform = BusinessDataServiceHelper.newDynamicObject(PERFORM);
                perform.set("id", ORM.create().genLongId(PERFORM));
                perform.set("project", project);
                perform.set("budgetitem", budgetItem);
                perform.set("sourcetype", sourceType);
                perform.set("budgetamount", BigDecimal.ZERO);
                perform.set("occupyamt", BigDecimal.ZERO);
                isNew = true;
            }
            perform.set("budgetitemname", row.getString("budgetitemname"));
            if (BudgetSourceTypeEnum.OUT.getValue().equals(sourceType)) {
                setYearAmount(perform, year, amount);
            } else {
                BigDecimal current = nonNull(perform.getBigDecimal("budgetamount"));
                if (adjust) {
                    current = current.subtract(nonNull(row.getBigDecimal("viamount")));
                }
                perform.set("budgetamount", current.add(amount));
            }
            row.set("projectbudgetitem", perform);
            if (isNew) {
                addItems.add(perform);
            } else if (!contains(updateItems, perform) && !contains(addItems, perform)) {
                updateItems.add(perform);
            }
        }
    }

    // Year row of the budget year gets the amount; the record's amount is the sum of its year rows.
    private static void setYearAmount(DynamicObject perform, Date year, BigDecimal amount) {
        DynamicObjectCollection yearRows = perform.getDynamicObjectCollection("yearbudgetrecord");
        DynamicObject yearRow = null;
        if (year != null) {
            int budgetYear = yearOf(year);
            for (DynamicObject row : yearRows) {
                Date rowYear = row.getDate("year");
                if (rowYear != null && yearOf(rowYear) == budgetYear) {
                    yearRow = row;
                    break;
                }
            }
        }
        if (yearRow == null) {
            yearRow = yearRows.addNew();
            yearRow.set("year", year);
        }
        yearRow.set("curyearamt", amount);
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : yearRows) {
            sum = sum.add(nonNull(row.getBigDecimal("curyearamt")));
        }
        perform.set("budgetamount", sum);
    }

    // The record the row points to, else the record of the project, item and source type; null when none.
    private static DynamicObject loadPerform(DynamicObject linked, DynamicObject project, DynamicObject budgetItem,
        String sourceType) {
        if (linked != null) {
            DynamicObject perform = BusinessDataServiceHelper.loadSingle(PERFORM,
                new QFilter[] {new QFilter("id", "=", linked.getPkValue())});
            if (perform != null && sourceType.equals(perform.getString("sourcetype"))) {
                return perform;
            }
        }
        DynamicObject[] performs = BusinessDataServiceHelper.load(PERFORM, "id",
            new QFilter[] {new QFilter("project", "=", project.getPkValue()),
                new QFilter("budgetitem", "=", budgetItem.getPkValue()), new QFilter("sourcetype", "=", sourceType)});
        if (performs.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(performs[0].getPkValue(), PERFORM);
    }

    // A record already in the lists for the same project, item and source type (two rows of one item).
    private static DynamicObject find(List<DynamicObject> updateItems, List<DynamicObject> addItems,
        DynamicObject project, DynamicObject budgetItem, String sourceType) {
        for (List<DynamicObject> items : java.util.Arrays.asList(addItems, updateItems)) {
            for (DynamicObject item : items) {
                DynamicObject itemProject = item.getDynamicObject("project");
                DynamicObject itemBudget = item.getDynamicObject("budgetitem");
                if (itemProject != null && itemBudget != null
                    && itemProject.getPkValue().equals(project.getPkValue())
                    && itemBudget.getPkValue().equals(budgetItem.getPkValue())
                    && sourceType.equals(item.getString("sourcetype"))) {
                    return item;
                }
            }
        }
        return null;
    }

    private static boolean contains(List<DynamicObject> items, DynamicObject perform) {
        for (DynamicObject item : items) {
            if (item == perform) {
                return true;
            }
        }
        return false;
    }

    private static int yearOf(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
    }

    private static BigDecimal nonNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}

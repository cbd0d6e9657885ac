// Replacement for the base library's bridge to the enterprise budget system: occupation, its return and budget adjustments recorded in the store.
package kd.pmgt.pmbs.servicehelper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;

/**
 * The budget system as the project bills see it, kept in the store:
 * <ul>
 * <li>budget lines (pmbs_budgetbalance): amount of a budget item (budgetitem) for an undertaking
 * organisation (org) and a month (period; empty = every month);</li>
 * <li>the ledger (pmbs_budgetoccupy): one row per undertaking line of a request, type "occupy"
 * (amount held for a budget record pmco_budgetrecord) or "adjust" (amount moved into a project by
 * an audited bill); a row is active until it is returned (returned, returnoperation,
 * returndescription, returntime).</li>
 * </ul>
 * The undertaking lines are the rows of entry realbudgetentry (realbudgetitem, realundertakeorg,
 * realundertakeperiod, realundertakeamt, realbeforeamt, realdifferenceamt) of the record or bill.
 * Available on a budget line = its amount less the active ledger rows on it; a budget item,
 * organisation and month without budget line is not controlled.
 */
public class BudgetCtrlHelper {
    public static final String BALANCE_ENTITY = "pmbs_budgetbalance";
    public static final String LEDGER_ENTITY = "pmbs_budgetoccupy";
    public static final String TYPE_OCCUPY = "occupy";
    public static final String TYPE_ADJUST = "adjust";
    private static final String ENTRY = "realbudgetentry";
    private static final String LEDGER_FIELDS = "id,type,entitynumber,recordid,billsource,relatebillid,billno,project,org,"
            + "budgetitem,period,amount,operation,description,createtime,returned,returnoperation,returndescription,returntime";
    private static final Log logger = LogFactory.getLog(BudgetCtrlHelper.class);

    /**
     * Budget adjustment of a bill (project approval, approval amount change, merged out budget):
     * SUBMIT checks that the budget lines can bear the changed amounts, AUDIT checks again and
     * records the adjustment, UNAUDIT returns the bill's recorded adjustment. Throws
     * KDBizException when a budget line is short.
     */
    public static void invokeAdjustInterface(DynamicObject bill, BudgetCtrlEnum type) {
        Long billId = toLong(bill.getPkValue());
        switch (type) {
            case SUBMIT:
                checkBalance(adjustLines(bill), billId);
                break;
            case AUDIT: {
                List<Line> lines = adjustLines(bill);
                checkBalance(lines, billId);
                returnRows(billId, TYPE_ADJUST, "audit", null);
                writeRows(lines, TYPE_ADJUST, bill.getDynamicObjectType().getName(), billId, null,
                        String.valueOf(billId), text(bill, "billno"), project(bill), "audit", null);
                break;
            }
            case UNAUDIT:
                returnRows(billId, TYPE_ADJUST, "unaudit", null);
                break;
            default:
                break;
        }
    }

    /**
     * Occupies the amounts of a budget record: its earlier active occupation is replaced by one
     * ledger row per undertaking line. When flag is set the budget lines are checked first and a
     * shortage throws KDBizException (nothing is then changed).
     */
    public static void requestBudget(DynamicObject budgetRecord, String entityNumber, String operation, boolean flag, String logMsg) {
        DynamicObject record = reload(budgetRecord, entityNumber);
        Long recordId = toLong(budgetRecord.getPkValue());
        List<Line> lines = occupyLines(record);
        if (flag) {
            checkBalance(lines, recordId);
        }
        returnRows(recordId, TYPE_OCCUPY, operation, logMsg);
        String billNo = text(budgetRecord, "billno") != null ? text(budgetRecord, "billno") : text(record, "billno");
        String relateBillId = text(budgetRecord, "relatebillid") != null ? text(budgetRecord, "relatebillid") : text(record, "relatebillid");
        writeRows(lines, TYPE_OCCUPY, entityNumber, recordId, text(record, "billsource"), relateBillId, billNo,
                project(record), operation, logMsg);
        logger.info(logMsg + " occupied " + lines.size() + " line(s) for record " + recordId);
    }

    /**
     * Returns the active occupation of a budget record.
     */
    public static void returnBudget(DynamicObject budgetRecord, String entityNumber, String operation, String logMsg) {
        Long recordId = toLong(budgetRecord.getPkValue());
        int returned = returnRows(recordId, TYPE_OCCUPY, operation, logMsg);
        logger.info(logMsg + " returned " + returned + " line(s) for record " + recordId);
    }

    /**
     * The project's approval (pmas_pro_approval) with all its data, or null.
     */
    public static DynamicObject getProjectApproval(DynamicObject project) {
        if (project == null) {
            return null;
        }
        DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval", "id",
                new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        if (approvals.length == 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(approvals[0].getPkValue(),
                EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
    }

    /** One undertaking line of a request. */
    private static class Line {
        DynamicObject org;
        DynamicObject item;
        Date period;
        BigDecimal amount;
    }

    /** Occupied amounts of a record: the change in mode CONTROLANDADJUST, else the undertaken amount. */
    private static List<Line> occupyLines(DynamicObject record) {
        boolean adjustMode = BudgetCtlModeEnum.CONTROLANDADJUST.getValue().equals(text(record, "budgetcontrolmode"));
        List<Line> lines = new ArrayList<>();
        for (DynamicObject row : rows(record)) {
            BigDecimal amount = decimal(row, "realundertakeamt");
            BigDecimal difference = decimal(row, "realdifferenceamt");
            if (adjustMode && difference.signum() != 0) {
                amount = difference;
            }
            addLine(lines, row, amount);
        }
        return lines;
    }

    /** Changed amounts of a bill: the difference, or the undertaken amount less the amount before. */
    private static List<Line> adjustLines(DynamicObject bill) {
        List<Line> lines = new ArrayList<>();
        for (DynamicObject row : rows(bill)) {
            BigDecimal amount = decimal(row, "realdifferenceamt");
            if (amount.signum() == 0) {
                amount = decimal(row, "realundertakeamt").subtract(decimal(row, "realbeforeamt"));
            }
            addLine(lines, row, amount);
        }
        return lines;
    }

    private static void addLine(List<Line> lines, DynamicObject row, BigDecimal amount) {
        if (amount.signum() == 0) {
            return;
        }
        Line line = new Line();
        line.org = row.getDynamicObject("realundertakeorg");
        line.item = row.getDynamicObject("realbudgetitem");
        line.period = row.getDate("realundertakeperiod");
        line.amount = amount;
        lines.add(line);
    }

    private static List<DynamicObject> rows(DynamicObject obj) {
        List<DynamicObject> rows = new ArrayList<>();
        if (obj != null && obj.containsProperty(ENTRY) && obj.getDynamicObjectCollection(ENTRY) != null) {
            rows.addAll(obj.getDynamicObjectCollection(ENTRY));
        }
        return rows;
    }

    /**
     * Throws when a budget line cannot bear the increases requested on it; the active ledger rows
     * of the requester itself (ownId) do not count, as the request replaces them.
     */
    private static void checkBalance(List<Line> lines, Long ownId) {
        Map<String, List<Line>> byDimension = new LinkedHashMap<>();
        for (Line line : lines) {
            if (line.org == null || line.item == null || line.amount.signum() <= 0) {
                continue;
            }
            String key = line.org.getPkValue() + "|" + line.item.getPkValue() + "|" + month(line.period);
            byDimension.computeIfAbsent(key, k -> new ArrayList<>()).add(line);
        }
        for (List<Line> same : byDimension.values()) {
            Line first = same.get(0);
            Object orgId = first.org.getPkValue();
            Object itemId = first.item.getPkValue();
            QFilter[] dimension = {new QFilter("org", "=", orgId), new QFilter("budgetitem", "=", itemId)};
            BigDecimal budget = null;
            for (DynamicObject budgetLine : BusinessDataServiceHelper.load(BALANCE_ENTITY, "id,org,budgetitem,period,amount", dimension)) {
                if (samePeriod(budgetLine.getDate("period"), first.period)) {
                    budget = (budget == null ? BigDecimal.ZERO : budget).add(decimal(budgetLine, "amount"));
                }
            }
            if (budget == null) {
                continue;
            }
            BigDecimal used = BigDecimal.ZERO;
            QFilter[] active = {new QFilter("org", "=", orgId), new QFilter("budgetitem", "=", itemId),
                    new QFilter("returned", "=", Boolean.FALSE)};
            for (DynamicObject row : BusinessDataServiceHelper.load(LEDGER_ENTITY, LEDGER_FIELDS, active)) {
                if (samePeriod(row.getDate("period"), first.period) && !(ownId != null && ownId.equals(row.getLong("recordid")))) {
                    used = used.add(decimal(row, "amount"));
                }
            }
            BigDecimal needed = BigDecimal.ZERO;
            for (Line line : same) {
                needed = needed.add(line.amount);
            }
            BigDecimal available = budget.subtract(used);
            if (needed.compareTo(available) > 0) {
                throw new KDBizException(String.format("预算余额不足：组织“%s”，预算项目“%s”，期间%s，可用余额%s，本次需要%s。",
                        first.org.getString("name"), first.item.getString("name"), month(first.period),
                        available.toPlainString(), needed.toPlainString()));
            }
        }
    }

    private static void writeRows(List<Line> lines, String type, String entityNumber, Long recordId, String billSource,
                                  String relateBillId, String billNo, DynamicObject project, String operation, String logMsg) {
        if (lines.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(lines.size());
        Date now = new Date();
        for (Line line : lines) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(LEDGER_ENTITY));
            row.set("id", ORM.create().genLongId(LEDGER_ENTITY));
            row.set("type", type);
            row.set("entitynumber", entityNumber);
            row.set("recordid", recordId);
            row.set("billsource", billSource);
            row.set("relatebillid", relateBillId);
            row.set("billno", billNo);
            row.set("project", project);
            row.set("org", line.org);
            row.set("budgetitem", line.item);
            row.set("period", line.period);
            row.set("amount", line.amount);
            row.set("operation", operation);
            row.set("description", logMsg);
            row.set("createtime", now);
            row.set("returned", Boolean.FALSE);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Marks the active ledger rows of a record or bill returned; gives their number. */
    private static int returnRows(Long recordId, String type, String operation, String logMsg) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(LEDGER_ENTITY, LEDGER_FIELDS,
                new QFilter[]{new QFilter("recordid", "=", recordId), new QFilter("type", "=", type),
                        new QFilter("returned", "=", Boolean.FALSE)});
        if (rows.length == 0) {
            return 0;
        }
        Date now = new Date();
        for (DynamicObject row : rows) {
            row.set("returned", Boolean.TRUE);
            row.set("returnoperation", operation);
            row.set("returndescription", logMsg);
            row.set("returntime", now);
        }
        SaveServiceHelper.save(rows);
        return rows.length;
    }

    /** The stored record with all its data; the given object when it is not stored. */
    private static DynamicObject reload(DynamicObject record, String entityNumber) {
        DynamicObject[] stored = BusinessDataServiceHelper.load(entityNumber, "id",
                new QFilter[]{new QFilter("id", "=", record.getPkValue())});
        if (stored.length == 0) {
            return record;
        }
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), EntityMetadataCache.getDataEntityType(entityNumber));
    }

    private static DynamicObject project(DynamicObject obj) {
        if (obj.containsProperty("project")) {
            return obj.getDynamicObject("project");
        }
        return obj.containsProperty("pro") ? obj.getDynamicObject("pro") : null;
    }

    private static String text(DynamicObject obj, String key) {
        return obj.containsProperty(key) ? obj.getString(key) : null;
    }

    private static BigDecimal decimal(DynamicObject obj, String key) {
        if (!obj.containsProperty(key)) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = obj.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static Long toLong(Object pk) {
        return pk == null ? null : Long.valueOf(pk.toString());
    }

    private static String month(Date date) {
        if (date == null) {
            return "";
        }
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return day.getYear() + "-" + day.getMonthValue();
    }

    /** Same month, or one side without month (covering every month). */
    private static boolean samePeriod(Date a, Date b) {
        return a == null || b == null || month(a).equals(month(b));
    }
}

// Replacement for the base library's currency and exchange-rate lookups (bos_org currency/exratetable, bd_exrate rows).
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class CurrencyHelper {

    private static final int DEFAULT_AMOUNT_PRECISION = 4;

    private CurrencyHelper() {
    }

    // The accounting org of an org (its company): {"id", "number", "name"}, or null.
    public static Map<String, Object> getAccountOrg(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject company = OrgTreeUtils.getSuperCompanyOrg(orgId);
        if (company == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("id", company.getPkValue());
        map.put("number", company.getString("number"));
        map.put("name", company.getString("name"));
        return map;
    }

    // The standard currency of the org, else of its accounting org; null when none is set.
    public static DynamicObject getCurrency(Long orgId) {
        return orgReference(orgId, "currency", "bd_currency");
    }

    // The exchange-rate table of the org, else of its accounting org; null when none is set.
    public static DynamicObject getExRateTable(Long orgId) {
        return orgReference(orgId, "exratetable", "bd_exratetable");
    }

    // Rate converting srcCurrency into targetCurrency in that table on that date: the latest bd_exrate
    // row effective by the date (or the inverse of the reverse row); 1 for the same currency; null when none.
    public static BigDecimal getExChangeRate(Long srcCurrencyId, Long targetCurrencyId, Long exRateTableId, Date date) {
        if (srcCurrencyId == null || targetCurrencyId == null) {
            return null;
        }
        if (srcCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = findRate(srcCurrencyId, targetCurrencyId, exRateTableId, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = findRate(targetCurrencyId, srcCurrencyId, exRateTableId, date);
        if (inverse != null && inverse.signum() != 0) {
            return BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
        }
        return null;
    }

    // Amount precision of the currency (4 without a currency).
    public static int getAmountAccuracy(DynamicObject currency) {
        return currency == null ? DEFAULT_AMOUNT_PRECISION : currency.getInt("amtprecision");
    }

    private static BigDecimal findRate(Long source, Long target, Long tableId, Date date) {
        QFilter filter = new QFilter("sourcecurrency", "=", source).and(new QFilter("targetcurrency", "=", target));
        if (tableId != null) {
            filter.and(new QFilter("exratetable", "=", tableId));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("bd_exrate",
                "id,exratetable,sourcecurrency,targetcurrency,excval,effectdate", new QFilter[]{filter});
        DynamicObject best = null;
        for (DynamicObject row : rows) {
            Date effect = row.getDate("effectdate");
            if (date != null && effect != null && effect.after(date)) {
                continue;
            }
            if (best == null || later(effect, best.getDate("effectdate"))) {
                best = row;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }

    private static boolean later(Date a, Date b) {
        if (a == null) {
            return false;
        }
        return b == null || a.after(b);
    }

    private static DynamicObject orgReference(Long orgId, String key, String entity) {
        if (orgId == null) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id," + key);
        DynamicObject value = org == null ? null : org.getDynamicObject(key);
        if (value == null) {
            DynamicObject company = OrgTreeUtils.getSuperCompanyOrg(orgId);
            if (company != null && !orgId.equals(OrgTreeUtils.toLong(company.getPkValue()))) {
                DynamicObject companyOrg = BusinessDataServiceHelper.loadSingle(company.getPkValue(), "bos_org", "id," + key);
                value = companyOrg == null ? null : companyOrg.getDynamicObject(key);
            }
        }
        return value == null ? null : BusinessDataServiceHelper.loadSingle(value.getPkValue(), entity);
    }
}

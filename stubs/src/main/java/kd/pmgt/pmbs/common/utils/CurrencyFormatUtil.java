// Replacement for the base library's amount formatting for grid footers.
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyFormatUtil {

    private static final int DEFAULT_PRECISION = 2;

    private CurrencyFormatUtil() {
    }

    // The amount with grouping and the currency's amount precision (2 places without a currency).
    public static String getAfterFormatString(DynamicObject currency, Object amount) {
        int precision = currency == null ? DEFAULT_PRECISION : currency.getInt("amtprecision");
        BigDecimal value = NumberHelper.toBigDecimal(amount).setScale(precision, RoundingMode.HALF_UP);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(value);
    }
}

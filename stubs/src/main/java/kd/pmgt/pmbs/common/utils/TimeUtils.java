// Replacement for the base library's date comparisons.
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    private TimeUtils() {
    }

    public static boolean isSameYear(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return field(a, Calendar.YEAR) == field(b, Calendar.YEAR);
    }

    public static boolean isSameMonth(Date a, Date b) {
        return isSameYear(a, b) && field(a, Calendar.MONTH) == field(b, Calendar.MONTH);
    }

    private static int field(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }
}

// Replacement for the base library's date formatting and parsing.
package kd.pmgt.pmbs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private static final String SHORT_DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String YEAR_MONTH = "yyyy-MM";
    private static final String YEAR = "yyyy";

    private DateUtil() {
    }

    public static String formatShortDate(Date d) {
        return format(d, SHORT_DATE);
    }

    public static String formatDate(Date d) {
        return format(d, DATE_TIME);
    }

    public static String formatDate2(Date d) {
        return format(d, YEAR_MONTH);
    }

    public static String formatDateYear(Date d) {
        return format(d, YEAR);
    }

    public static Date parseShortDate(String s) {
        return parse(s, SHORT_DATE);
    }

    public static Date parseDate(String s) {
        return parse(s, DATE_TIME);
    }

    private static String format(Date d, String pattern) {
        return d == null ? "" : new SimpleDateFormat(pattern).format(d);
    }

    private static Date parse(String s, String pattern) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date of the form " + pattern + ": " + s, e);
        }
    }
}

// Stand-in for the host's filter compare operators.
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String is_null = "is null";
    public static final String is_notnull = "is not null";
}

// Stand-in for the host's query filter: property, operator, value, and nested and/or filters applied in order.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Nested filters as {"and"|"or", QFilter}, applied left to right. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }
}

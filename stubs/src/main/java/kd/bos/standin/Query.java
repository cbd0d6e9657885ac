// Stand-in host internal: evaluates QFilters, selections and order-by over the rows of the in-memory store.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class Query {
    private static final Pattern YEAR = Pattern.compile("(?i)^\\s*year\\s*\\((.+)\\)\\s*$");

    /** Stored rows (the store's own objects) of an entity that pass all filters, in the given order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : Store.rawRows(entity)) {
            if (matches(row, filters, null)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Object[]> keyed = new ArrayList<>();
            for (DynamicObject row : rows) {
                keyed.add(new Object[] {row, null});
            }
            sort(keyed, orderBy);
            rows.clear();
            for (Object[] k : keyed) {
                rows.add((DynamicObject) k[0]);
            }
        }
        return rows;
    }

    /** Query rows: one per head row, or per row of the entries the selection reaches; keys are the selected names. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType headType = Store.mainType(entity);
        List<String[]> items = new ArrayList<>();
        for (String item : splitTop(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields)) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            items.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        List<String> collections = new ArrayList<>();
        for (String[] item : items) {
            collectionPaths(headType, item[0], collections);
        }
        Collections.sort(collections, (a, b) -> a.split("\\.").length - b.split("\\.").length);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] item : items) {
            if (rowType.getProperty(item[1]) == null) {
                rowType.addProperty(new DynamicSimpleProperty(item[1], Object.class, null));
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject head : Store.rawRows(entity)) {
            if (!matches(head, filters, null)) {
                continue;
            }
            for (Map<String, DynamicObject> b : bindings(head, collections)) {
                if (!matches(head, filters, b)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] item : items) {
                    List<Object> vals = values(head, item[0], b);
                    row.set(item[1], vals.get(0));
                }
                result.add(new Object[] {head, b, row});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(result, orderBy);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] r : result) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            rows.add((DynamicObject) r[2]);
        }
        return rows;
    }

    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        parts.removeIf(p -> p.trim().isEmpty());
        return parts;
    }

    /** Adds the entry / multi-basedata paths a selected field goes through (basedata are not followed). */
    private static void collectionPaths(DynamicObjectType type, String field, List<String> out) {
        Matcher m = YEAR.matcher(field);
        if (m.matches()) {
            field = m.group(1).trim();
        }
        String[] segs = field.split("\\.");
        String path = "";
        DynamicObjectType cur = type;
        for (String seg : segs) {
            IDataEntityProperty p = cur == null ? null : cur.getProperty(seg);
            path = path.isEmpty() ? seg : path + "." + seg;
            if (p instanceof DynamicCollectionProperty) {
                if (!out.contains(path)) {
                    out.add(path);
                }
                cur = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else {
                return;
            }
        }
    }

    /** Every combination of one row per collection path (a path with no rows binds null, as a left join). */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject head, List<String> paths) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String path : paths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = path.lastIndexOf('.');
            for (Map<String, DynamicObject> b : out) {
                DynamicObject owner = dot < 0 ? head : b.get(path.substring(0, dot));
                List<DynamicObject> rows = owner == null
                    ? Collections.emptyList() : (DynamicObjectCollection) owner.getRawValue(path.substring(dot + 1));
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(path, null);
                    next.add(nb);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(path, row);
                    next.add(nb);
                }
            }
            out = next;
        }
        return out;
    }

    private static void sort(List<Object[]> rows, String orderBy) {
        List<String[]> keys = new ArrayList<>();
        for (String part : splitTop(orderBy)) {
            String[] w = part.trim().split("\\s+");
            keys.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
        }
        rows.sort((x, y) -> {
            for (String[] k : keys) {
                Object a = values((DynamicObject) x[0], k[0], cast(x[1])).get(0);
                Object b = values((DynamicObject) y[0], k[0], cast(y[1])).get(0);
                int c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
                if (c != 0) {
                    return "desc".equals(k[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> cast(Object o) {
        return (Map<String, DynamicObject>) o;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bindings) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(row, f, bindings)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject row, QFilter f, Map<String, DynamicObject> bindings) {
        boolean r = test(row, f, bindings);
        for (Object[] nest : f.getNests()) {
            boolean n = matches(row, (QFilter) nest[1], bindings);
            r = "and".equals(nest[0]) ? r && n : r || n;
        }
        return r;
    }

    private static boolean test(DynamicObject row, QFilter f, Map<String, DynamicObject> bindings) {
        String cp = f.getCP();
        Object value = f.getValue();
        List<Object> vals = rawValues(row, f.getProperty(), bindings);
        for (Object v : vals) {
            if (test(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object raw, String cp, Object value) {
        Object v = norm(raw);
        switch (cp) {
            case "is null":
                return raw == null || raw instanceof EmptyRef || v instanceof String && ((String) v).trim().isEmpty();
            case "is not null":
                return !test(raw, "is null", null);
            case "=":
                return v != null && eq(v, value);
            case "!=":
            case "<>":
                return v != null && value != null && !eq(v, value);
            case ">":
                return v != null && value != null && compare(v, norm(value)) > 0;
            case ">=":
                return v != null && value != null && compare(v, norm(value)) >= 0;
            case "<":
                return v != null && value != null && compare(v, norm(value)) < 0;
            case "<=":
                return v != null && value != null && compare(v, norm(value)) <= 0;
            case "in":
                return v != null && in(v, value);
            case "not in":
                return v != null && !in(v, value);
            case "like":
                return v != null && value != null && like(v.toString(), value.toString());
            case "not like":
                return v != null && value != null && !like(v.toString(), value.toString());
            case "ftlike":
                return v != null && value != null && v.toString().contains(value.toString().replace("%", ""));
            default:
                throw new IllegalArgumentException("Unknown filter operator: " + cp);
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static boolean in(Object v, Object value) {
        for (Object x : items(value)) {
            if (eq(v, x)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    static Object norm(Object v) {
        if (v instanceof EmptyRef) {
            return ((EmptyRef) v).id;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The values a dotted path reaches from a row (several through entries); [null] when it reaches nothing. */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> bindings) {
        List<Object> out = new ArrayList<>();
        for (Object v : rawValues(row, path, bindings)) {
            out.add(v instanceof EmptyRef ? ((EmptyRef) v).id : v);
        }
        return out;
    }

    /** As values(), but an empty basedata reference is an EmptyRef: it equals its id (0) and is also "null". */
    private static List<Object> rawValues(DynamicObject row, String path, Map<String, DynamicObject> bindings) {
        Matcher m = YEAR.matcher(path);
        List<Object> out = new ArrayList<>();
        if (m.matches()) {
            for (Object v : values(row, m.group(1).trim(), bindings)) {
                if (v instanceof Date) {
                    Calendar c = Calendar.getInstance();
                    c.setTime((Date) v);
                    out.add(c.get(Calendar.YEAR));
                } else {
                    out.add(null);
                }
            }
            return out;
        }
        walk(row, path.trim().split("\\."), 0, "", bindings, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    /** The stored id of an empty basedata reference (0 or ""). */
    private static final class EmptyRef {
        private final Object id;

        private EmptyRef(Object id) {
            this.id = id;
        }
    }

    private static void walk(DynamicObject cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bindings,
        List<Object> out) {
        String seg = segs[i];
        IDataEntityProperty p = cur.getDynamicObjectType().getProperty(seg);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + cur.getDynamicObjectType().getName() + " has no property " + seg
                + " (path " + String.join(".", segs) + ")");
        }
        boolean last = i == segs.length - 1;
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        if (p instanceof DynamicCollectionProperty) {
            List<DynamicObject> rows;
            if (bindings != null && bindings.containsKey(path)) {
                DynamicObject b = bindings.get(path);
                rows = b == null ? Collections.emptyList() : Collections.singletonList(b);
            } else {
                rows = (DynamicObjectCollection) cur.getRawValue(seg);
            }
            if (rows.isEmpty() && i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
                // the id of an entry row missing from the left join reads as 0 (and as null in filters)
                out.add(new EmptyRef(0L));
            }
            for (DynamicObject r : rows) {
                if (last) {
                    out.add(p instanceof MulBasedataProp ? r.get("fbasedataid_id") : r.getPkValue());
                } else {
                    walk(r, segs, i + 1, path, bindings, out);
                }
            }
        } else if (p instanceof DynamicComplexProperty) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            Object id = cp.getRefId(cur);
            if (last || i + 1 == segs.length - 1 && "id".equals(segs[i + 1]) && cp.getRefIdProp() != null) {
                if (cp.getRefIdProp() == null) {
                    out.add(norm(cur.getRawValue(seg)));
                } else {
                    out.add(Store.isEmptyId(id) ? new EmptyRef(id == null ? cp.getRefIdProp().getDefaultValue() : id) : id);
                }
                return;
            }
            Object ref = cur.getRawValue(seg);
            if (ref == null && !Store.isEmptyId(id)) {
                String refEntity = cp instanceof BasedataProp && ((BasedataProp) cp).getBaseEntityId() != null
                    ? ((BasedataProp) cp).getBaseEntityId() : cp.getDynamicComplexPropertyType().getName();
                ref = Store.raw(refEntity, id);
            }
            if (ref == null) {
                out.add(null);
            } else {
                walk((DynamicObject) ref, segs, i + 1, path, bindings, out);
            }
        } else {
            if (!last) {
                throw new IllegalArgumentException("Property " + seg + " of " + cur.getDynamicObjectType().getName()
                    + " is not a reference (path " + String.join(".", segs) + ")");
            }
            Object v = p.getValue(cur);
            out.add(v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
        }
    }

}

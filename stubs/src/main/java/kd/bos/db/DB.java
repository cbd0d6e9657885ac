// Stand-in for the host's raw SQL access: answers "select c from t where c2 in (...)" from the in-memory store by the
// table / column mapping of the metadata files, handing the handler a real java.sql.ResultSet.
package kd.bos.db;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import kd.bos.standin.Sql;

public class DB {
    private static final Pattern SELECT_IN =
        Pattern.compile("(?is)^\\s*select\\s+(\\w+)\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s+in\\s*\\((.*)\\)\\s*$");

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    /**
     * The route argument is not used in this stub, whereas the host runs the statement on the
     * database that route names; params are taken only by ? marks inside the in-list, one per mark
     * in order.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Matcher m = SELECT_IN.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("The stand-in answers only 'select c from t where c in (...)': " + sql);
        }
        List<Object> keys = new ArrayList<>();
        int p = 0;
        for (String item : m.group(4).split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            if ("?".equals(s)) {
                keys.add(params[p++]);
            } else {
                keys.add(s.startsWith("'") ? s.substring(1, s.length() - 1) : s);
            }
        }
        List<Object> values = Sql.selectIn(m.group(2), m.group(1), m.group(3), keys);
        try {
            CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
            RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
            meta.setColumnCount(1);
            meta.setColumnName(1, m.group(1));
            meta.setColumnLabel(1, m.group(1));
            meta.setColumnType(1, Types.JAVA_OBJECT);
            rs.setMetaData(meta);
            for (Object v : values) {
                rs.moveToInsertRow();
                rs.updateObject(1, v);
                rs.insertRow();
            }
            rs.moveToCurrentRow();
            rs.beforeFirst();
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }
}

// Stand-in host internal: answers the one raw SQL shape (select c from t where c2 in (...)) from the store,
// finding table t and its columns in the "table"/"columns" entries of the metadata files.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Sql {
    /**
     * Unlike a database, which runs any SQL, this answers only a select of one column whose other
     * column is in a key list, and finds the table only through the "table" and "columns" entries
     * of metadata files without an "entity" key.
     */
    public static List<Object> selectIn(String table, String selectColumn, String whereColumn, List<Object> keys) {
        for (String id : Metadata.allIds()) {
            JSONObject json = Metadata.json(id);
            if (json.containsKey("entity")) {
                continue;
            }
            List<Object> out = search(id, json, new ArrayList<>(), table, selectColumn, whereColumn, keys);
            if (out != null) {
                return out;
            }
        }
        throw new IllegalStateException("No metadata file maps table " + table);
    }

    private static List<Object> search(String entity, JSONObject node, List<String> entryPath, String table, String select,
        String where, List<Object> keys) {
        if (table.equalsIgnoreCase(node.getString("table"))) {
            JSONObject columns = node.getJSONObject("columns");
            String selectField = field(columns, select, table);
            String whereField = field(columns, where, table);
            List<Object> out = new ArrayList<>();
            for (DynamicObject head : Store.rawRows(entity)) {
                for (DynamicObject row : rows(head, entryPath, 0)) {
                    Object v = Query.values(row, whereField, null).get(0);
                    for (Object k : keys) {
                        if (Query.eq(v, k)) {
                            out.add(Query.values(row, selectField, null).get(0));
                            break;
                        }
                    }
                }
            }
            return out;
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                List<String> path = new ArrayList<>(entryPath);
                path.add(key);
                List<Object> out = search(entity, entries.getJSONObject(key), path, table, select, where, keys);
                if (out != null) {
                    return out;
                }
            }
        }
        return null;
    }

    private static String field(JSONObject columns, String column, String table) {
        for (String c : columns == null ? Collections.<String>emptySet() : columns.keySet()) {
            if (c.equalsIgnoreCase(column)) {
                return columns.getString(c);
            }
        }
        throw new IllegalStateException("Column " + column + " of table " + table + " is not mapped in the metadata");
    }

    private static List<DynamicObject> rows(DynamicObject obj, List<String> path, int i) {
        if (i == path.size()) {
            return Collections.singletonList(obj);
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) obj.getRawValue(path.get(i))) {
            out.addAll(rows(row, path, i + 1));
        }
        return out;
    }
}

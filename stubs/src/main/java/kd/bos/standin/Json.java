// Stand-in host internal: JSON form of dynamic objects for the serializers (basedata nested, multilang as a language map, dates as millis).
package kd.bos.standin;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicRefIdProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MuliLangTextProp;

public class Json {
    private static final int MAX_DEPTH = 3;

    public static JSONObject write(DynamicObject obj, boolean localeFull) {
        return write(obj, localeFull, 0);
    }

    private static JSONObject write(DynamicObject obj, boolean localeFull, int depth) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicRefIdProperty) {
                continue;
            }
            String name = p.getName();
            Object v = obj.getRawValue(name);
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(write(row, localeFull, depth));
                }
                json.put(name, rows);
            } else if (p instanceof DynamicComplexProperty) {
                DynamicComplexProperty cp = (DynamicComplexProperty) p;
                Object id = cp.getRefId(obj);
                if (v instanceof DynamicObject && depth < MAX_DEPTH) {
                    json.put(name, write((DynamicObject) v, localeFull, depth + 1));
                } else {
                    json.put(name, Store.isEmptyId(id) ? null : id);
                }
            } else if (v instanceof ILocaleString) {
                json.put(name, localeFull ? new JSONObject((Map) v) : ((ILocaleString) v).getLocaleValue());
            } else if (v instanceof Date) {
                json.put(name, ((Date) v).getTime());
            } else {
                json.put(name, v);
            }
        }
        return json;
    }

    public static DynamicObject read(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p == null || p instanceof DynamicRefIdProperty) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.getRawValue(p.getName());
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (v instanceof JSONArray) {
                    for (Object row : (JSONArray) v) {
                        rows.add(read((JSONObject) row, itemType));
                    }
                }
            } else if (p instanceof DynamicComplexProperty) {
                DynamicComplexProperty cp = (DynamicComplexProperty) p;
                if (v instanceof JSONObject) {
                    p.setValue(obj, read((JSONObject) v, cp.getDynamicComplexPropertyType()));
                } else {
                    p.setValue(obj, v);
                }
            } else if (p instanceof MuliLangTextProp && v instanceof JSONObject) {
                OrmLocaleValue l = new OrmLocaleValue();
                for (Map.Entry<String, Object> le : ((JSONObject) v).entrySet()) {
                    l.put(le.getKey(), le.getValue() == null ? null : le.getValue().toString());
                }
                p.setValue(obj, l);
            } else if (p instanceof DateProp && v instanceof Number) {
                p.setValue(obj, new Date(((Number) v).longValue()));
            } else {
                p.setValue(obj, v);
            }
        }
        return obj;
    }
}

// Stand-in for the host's (de)serialization of dynamic object arrays to a string (round trip through kd.bos.standin.Json).
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Json;

public class DynamicObjectSerializeUtil {
    /**
     * In this stub the type argument is ignored, and each object is written from its own type.
     */
    public static String serialize(Object[] objs, DynamicObjectType type) {
        JSONArray arr = new JSONArray();
        for (Object o : objs) {
            arr.add(Json.write((DynamicObject) o, true));
        }
        return arr.toJSONString();
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray arr = JSON.parseArray(json);
        Object[] objs = new Object[arr.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = Json.read(arr.getJSONObject(i), type);
        }
        return objs;
    }
}

// Stand-in for the host's JSON serializer of dynamic objects (round trip through kd.bos.standin.Json).
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Json;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean isLocaleValueFull;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
        this.isLocaleValueFull = isLocaleValueFull;
    }

    public String serializeToString(Object obj, Object option) {
        return Json.write((DynamicObject) obj, isLocaleValueFull).toJSONString();
    }

    public Object deserializeFromString(String json, Object option) {
        return Json.read(com.alibaba.fastjson.JSON.parseObject(json), binder.getType());
    }
}

// Stand-in for the host's metadata reader: runtime form/entity metadata built from metadata/<id>.json (the id is the number).
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.standin.Metadata;

/**
 * In this stub entity metadata carries only id and key, and form items are bare FieldAps, one per
 * key of the JSON "fields".
 */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        Metadata.json(number);
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (category == MetaCategory.Entity) {
            EntityMetadata meta = new EntityMetadata();
            meta.setId(id);
            meta.setKey(id);
            return meta;
        }
        FormMetadata meta = new FormMetadata();
        meta.setId(id);
        meta.setKey(id);
        JSONObject json = Metadata.json(id);
        String stored = json.getString("entity");
        JSONObject fields = (stored == null ? json : Metadata.json(stored)).getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                FieldAp ap = new FieldAp();
                ap.setId(f.getKey());
                ap.setKey(f.getKey());
                meta.getItems().add(ap);
            }
        }
        return meta;
    }
}

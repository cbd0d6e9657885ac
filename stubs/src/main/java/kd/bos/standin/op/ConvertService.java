// Stand-in for the host's convert (bill-to-bill) service: maps source objects to new target objects by the source form's
// "convert" rule ({"<target>": {"fields": {sourceKey: targetKey}, "plugins": [...]}}), calls the rule's plug-ins, saves on request.
package kd.bos.standin.op;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Metadata;

public final class ConvertService {
    private ConvertService() {
    }

    /** One new target object per source object; saved to the store when save is true. */
    public static DynamicObject[] convert(String sourceFormId, String targetEntity, DynamicObject[] sources, boolean save) {
        JSONObject rules = Metadata.json(sourceFormId).getJSONObject("convert");
        JSONObject rule = rules == null ? null : rules.getJSONObject(targetEntity);
        if (rule == null) {
            throw new IllegalStateException("Form '" + sourceFormId + "' has no convert rule to '" + targetEntity + "'");
        }
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        JSONObject fields = rule.getJSONObject("fields");
        DynamicObject[] targets = new DynamicObject[sources.length];
        List<ExtendedDataEntity> extended = new ArrayList<>();
        for (int i = 0; i < sources.length; i++) {
            DynamicObject target = new DynamicObject(targetType);
            if (fields != null) {
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    target.set(String.valueOf(field.getValue()), value(sources[i], field.getKey()));
                }
            }
            targets[i] = target;
            extended.add(new ExtendedDataEntity(target, i, 0));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(targetEntity, extended);
        JSONArray plugins = rule.getJSONArray("plugins");
        if (plugins != null) {
            for (int i = 0; i < plugins.size(); i++) {
                Plugins.create(plugins.getString(i), AbstractConvertPlugIn.class)
                    .afterFieldMapping(new AfterFieldMappingEventArgs(set));
            }
        }
        if (save && targets.length > 0) {
            SaveServiceHelper.save(targets);
        }
        return targets;
    }

    /** The value at a key of the source; a dotted key walks through basedata ("org.name"). */
    private static Object value(DynamicObject source, String key) {
        DynamicObject obj = source;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            obj = obj.getDynamicObject(parts[i]);
            if (obj == null) {
                return null;
            }
        }
        return obj.get(parts[parts.length - 1]);
    }
}

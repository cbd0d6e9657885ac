// Stand-in for the host's entity metadata cache: builds a MainEntityType from metadata/<id>.json (following "entity" for shared tables).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    /**
     * Unlike the host, which reads deployed form metadata, this stub builds the type from its JSON
     * file on the first request and keeps that instance in the static map, so a file changed
     * afterwards is not seen.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = CACHE.get(entityNumber);
        if (type == null) {
            type = build(entityNumber);
            CACHE.put(entityNumber, type);
        }
        return type;
    }

    private static MainEntityType build(String id) {
        JSONObject form = Metadata.json(id);
        String stored = form.getString("entity");
        JSONObject src = stored == null ? form : Metadata.json(stored);
        MainEntityType type = new MainEntityType(id);
        type.setStoredEntity(stored == null ? id : stored);
        type.setDisplayName(new LocaleString(form.getString("name") == null ? id : form.getString("name")));
        type.setMainOrg(form.getString("mainOrg"));
        String kind = src.getString("type");
        JSONObject fields = src.getJSONObject("fields");
        if (!"dynamic".equals(kind)) {
            addField(type, "id", fields != null && fields.containsKey("id") ? fields.get("id") : "long");
            type.setPrimaryKey(type.getProperty("id"));
        }
        if ("bill".equals(kind)) {
            addField(type, "billno", "text");
            addField(type, "billstatus", spec("combo", "A"));
            addField(type, "creator", "user");
            addField(type, "createtime", "datetime");
            addField(type, "modifier", "user");
            addField(type, "modifytime", "datetime");
            addField(type, "auditor", "user");
            addField(type, "auditdate", "datetime");
        } else if ("base".equals(kind)) {
            addField(type, "number", "text");
            addField(type, "name", "multilang");
            addField(type, "status", spec("combo", "A"));
            addField(type, "enable", spec("combo", "1"));
        }
        addFields(type, fields);
        if (stored != null) {
            // a form on a shared entity may restate a field of it (e.g. its own default of sourcetype)
            addFields(type, form.getJSONObject("fields"));
        }
        addEntries(type, src.getJSONObject("entries"));
        return type;
    }

    private static JSONObject spec(String type, Object def) {
        JSONObject s = new JSONObject();
        s.put("type", type);
        s.put("default", def);
        return s;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (!"id".equals(f.getKey())) {
                    addField(type, f.getKey(), f.getValue());
                }
            }
        }
    }

    private static void addEntries(DynamicObjectType owner, JSONObject entries) {
        if (entries == null) {
            return;
        }
        for (String key : entries.keySet()) {
            JSONObject e = entries.getJSONObject(key);
            EntryType rowType = new EntryType(key);
            addField(rowType, "id", "long");
            rowType.setPrimaryKey(rowType.getProperty("id"));
            addField(rowType, "seq", "integer");
            if (e.getBooleanValue("tree")) {
                addField(rowType, "pid", "long");
                addField(rowType, "isgroupnode", "boolean");
            }
            addFields(rowType, e.getJSONObject("fields"));
            addEntries(rowType, e.getJSONObject("entries"));
            EntryProp prop = new EntryProp();
            prop.setName(key);
            prop.setItemType(rowType);
            prop.setTree(e.getBooleanValue("tree"));
            owner.registerCollectionProperty(prop);
        }
    }

    /**
     * Adds one field. A spec is "text", "multilang", "textarea", "integer", "long", "decimal", "boolean", "date",
     * "datetime", "combo", "basedata:&lt;entity&gt;", "mulbasedata:&lt;entity&gt;", "user", "org", "assistant", or an object
     * {"type": one of those, "default": value, "name": display name, "mustinput": bool, "dbIgnore": bool (not stored)}.
     */
    static void addField(DynamicObjectType type, String key, Object spec) {
        JSONObject obj = spec instanceof JSONObject ? (JSONObject) spec : null;
        String s = obj != null ? obj.getString("type") : String.valueOf(spec);
        String ref = null;
        int colon = s.indexOf(':');
        if (colon > 0) {
            ref = s.substring(colon + 1);
            s = s.substring(0, colon);
        }
        DynamicProperty prop;
        switch (s) {
            case "text":
                prop = new TextProp();
                break;
            case "textarea":
                prop = new TextAreaProp();
                break;
            case "multilang":
                prop = new MuliLangTextProp();
                break;
            case "integer":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "decimal":
                prop = new DecimalProp();
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "date":
                prop = new DateProp();
                break;
            case "datetime":
                prop = new DateTimeProp();
                break;
            case "combo":
                prop = new ComboProp();
                break;
            case "user":
                prop = basedata(key, "bos_user");
                break;
            case "org":
                prop = basedata(key, "bos_org");
                break;
            case "assistant":
                prop = basedata(key, "bos_assistantdata_detail");
                break;
            case "basedata":
                prop = basedata(key, ref);
                break;
            case "mulbasedata":
                prop = mulBasedata(key, ref);
                break;
            default:
                throw new IllegalStateException("Unknown field type '" + s + "' of " + type.getName() + "." + key);
        }
        prop.setName(key);
        if (obj != null) {
            if (obj.containsKey("name")) {
                prop.setDisplayName(new LocaleString(obj.getString("name")));
            }
            prop.setDbIgnore(obj.getBooleanValue("dbIgnore"));
            if (prop instanceof FieldProp) {
                FieldProp f = (FieldProp) prop;
                if (obj.containsKey("default")) {
                    f.setDefaultValue(obj.get("default"));
                }
                f.setMustInput(obj.getBooleanValue("mustinput"));
            }
        }
        if (prop.getDisplayName() == null) {
            prop.setDisplayName(new LocaleString(key));
        }
        if (prop instanceof BasedataProp) {
            type.registerComplexProperty((BasedataProp) prop);
        } else if (prop instanceof MulBasedataProp) {
            type.registerCollectionProperty((MulBasedataProp) prop);
        } else {
            type.registerSimpleProperty((FieldProp) prop);
        }
    }

    private static BasedataProp basedata(String key, String entity) {
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        prop.setBaseEntityId(entity);
        FieldProp id = entity != null && Metadata.exists(entity) && "text".equals(idSpec(entity)) ? new TextProp() : new LongProp();
        id.setName(key + "_id");
        prop.setRefIdProp(id);
        return prop;
    }

    /** The id type of an entity as its file states it, read without building the entity (references may be cyclic). */
    private static String idSpec(String entity) {
        JSONObject json = Metadata.json(entity);
        String stored = json.getString("entity");
        JSONObject fields = (stored == null ? json : Metadata.json(stored)).getJSONObject("fields");
        return fields != null && fields.get("id") instanceof String ? fields.getString("id") : "long";
    }

    private static MulBasedataProp mulBasedata(String key, String entity) {
        EntityType rowType = new EntityType(key);
        addField(rowType, "pkid", "long");
        rowType.setPrimaryKey(rowType.getProperty("pkid"));
        rowType.registerComplexProperty(basedata("fbasedataid", entity));
        MulBasedataProp prop = new MulBasedataProp();
        prop.setBaseEntityId(entity);
        prop.setItemType(rowType);
        return prop;
    }
}

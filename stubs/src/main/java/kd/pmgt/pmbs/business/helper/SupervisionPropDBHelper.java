// Replacement for the base library's store of supervision key-property configurations.
package kd.pmgt.pmbs.business.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.model.pmbs.SupervisePropModel;

/**
 * Keeps key-property configurations (SupervisePropModel) of supervision work items in the store,
 * one row of pmbs_spvpropconfig per configuration: its description and the model as JSON. Work
 * rows keep the row id (keypropertyid / keypropconfigid).
 */
public class SupervisionPropDBHelper {
    public static final String ENTITY = "pmbs_spvpropconfig";

    /**
     * The configuration stored under this id, or null when there is none.
     */
    public static SupervisePropModel getById(Long id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = loadRow(id);
        if (row == null) {
            return null;
        }
        String json = row.getString("propjson");
        SupervisePropModel model = json == null || json.isEmpty() ? new SupervisePropModel()
                : JSON.parseObject(json, SupervisePropModel.class);
        model.setId(id);
        model.setPropDesc(row.getString("propdesc"));
        return model;
    }

    /**
     * Writes the configuration: the row of the model's id when it exists, otherwise a new row.
     * The model gets the id, which is returned.
     */
    public static Long save(SupervisePropModel model) {
        DynamicObject row = null;
        if (model.getId() != null && model.getId() != 0L) {
            row = loadRow(model.getId());
        }
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            long id = (model.getId() != null && model.getId() != 0L) ? model.getId() : ORM.create().genLongId(ENTITY);
            row.set("id", id);
            model.setId(id);
        }
        row.set("propdesc", model.getPropDesc());
        row.set("propjson", JSON.toJSONString(model));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return model.getId();
    }

    private static DynamicObject loadRow(Long id) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,propdesc,propjson",
                new QFilter[]{new QFilter("id", "=", id)});
        return rows.length > 0 ? rows[0] : null;
    }
}

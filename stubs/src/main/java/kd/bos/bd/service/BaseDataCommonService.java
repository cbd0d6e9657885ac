// Stand-in for the host's basedata service that gives new basedata its source id and org bit index.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataCommonService {
    /**
     * Each object gets an id when it has none, "sourcedata" = its own id (the master copy), and "bitindex"/"srcindex" =
     * the 1-based position of its create org among the orgs by id (0 without a create org).
     */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] dataEntities, String entityNumber) {
        for (DynamicObject obj : dataEntities) {
            Object pk = obj.getPkValue();
            if (pk == null || "0".equals(pk.toString())) {
                obj.getDataEntityType().getPrimaryKey().setValue(obj, ORM.create().genLongId(entityNumber));
            }
            int index = 0;
            DynamicObject org = obj.containsProperty("createorg") ? obj.getDynamicObject("createorg") : null;
            if (org != null) {
                long orgId = Long.parseLong(org.getPkValue().toString());
                for (DynamicObject row : BusinessDataServiceHelper.load("bos_org", "id", new QFilter[0])) {
                    if (Long.parseLong(row.getPkValue().toString()) <= orgId) {
                        index++;
                    }
                }
            }
            if (obj.containsProperty("sourcedata")) {
                obj.set("sourcedata", obj.getPkValue());
            }
            if (obj.containsProperty("bitindex")) {
                obj.set("bitindex", index);
            }
            if (obj.containsProperty("srcindex")) {
                obj.set("srcindex", index);
            }
        }
    }
}

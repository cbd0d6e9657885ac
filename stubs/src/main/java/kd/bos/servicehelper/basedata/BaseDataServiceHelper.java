// Stand-in for the host's basedata service: the control strategy of a basedata entity from bd_bddefctrlstrtgy rows.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /** The strategy of the row for the entity and org, else of the entity's row with no org, else null. */
    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        String general = null;
        for (DynamicObject row : BusinessDataServiceHelper.load("bd_bddefctrlstrtgy", "id,basedataid,createorg,ctrlstrategy",
            new QFilter[] {new QFilter("basedataid", "=", entityNumber)})) {
            DynamicObject org = row.getDynamicObject("createorg");
            if (org != null && String.valueOf(org.getPkValue()).equals(orgId)) {
                return row.getString("ctrlstrategy");
            }
            if (org == null && general == null) {
                general = row.getString("ctrlstrategy");
            }
        }
        return general;
    }
}

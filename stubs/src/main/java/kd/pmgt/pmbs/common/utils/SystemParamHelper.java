// Replacement for the base library's app-parameter reader (parameters are rows of pmbs_appparam).
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamHelper {

    private SystemParamHelper() {
    }

    // The value of the app's parameter for the org; a row without org applies to every org.
    // An unset parameter gives "".
    public static Object getSystemParameter(String paramKey, String appNumber, long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("pmbs_appparam", "id,appnumber,org,paramkey,paramvalue",
                new QFilter[]{new QFilter("paramkey", "=", paramKey), new QFilter("appnumber", "=", appNumber)});
        String common = null;
        for (DynamicObject row : rows) {
            DynamicObject org = row.getDynamicObject("org");
            if (org == null) {
                common = row.getString("paramvalue");
            } else if (orgId == OrgTreeUtils.toLong(org.getPkValue())) {
                return row.getString("paramvalue");
            }
        }
        return common == null ? "" : common;
    }
}

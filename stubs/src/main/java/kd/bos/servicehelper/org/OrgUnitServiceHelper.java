// Stand-in for the host's org service: answers from bos_org rows (parent, iscompany).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    private static DynamicObject org(Object orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_org", "id,number,name,parent,iscompany",
            new QFilter[] {new QFilter("id", "=", orgId)});
        return rows.length == 0 ? null : rows[0];
    }

    /** The org with no parent (the lowest id when there are several). */
    public static long getRootOrgId() {
        long root = 0L;
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,parent", new QFilter[0])) {
            long id = (Long) org.getPkValue();
            if (org.getDynamicObject("parent") == null && (root == 0L || id < root)) {
                root = id;
            }
        }
        return root;
    }

    /** The nearest company org at or above the org (id, number, name), or an empty map. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean onlyAbove, boolean includeSelf) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = org(orgId);
        if (org != null && !includeSelf) {
            org = org.getDynamicObject("parent") == null ? null : org(org.getDynamicObject("parent").getPkValue());
        }
        while (org != null) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            org = org.getDynamicObject("parent") == null ? null : org(org.getDynamicObject("parent").getPkValue());
        }
        return company;
    }
}

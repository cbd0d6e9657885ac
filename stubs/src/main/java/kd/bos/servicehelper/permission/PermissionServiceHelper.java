// Stand-in for the host's permission service: answers from perm_userperm rows (kind super/admin/org) and perm_userrole rows.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    private static DynamicObject[] grants(long userId, String kind) {
        return BusinessDataServiceHelper.load("perm_userperm", "id,user,kind,org,entitynum,permitem",
            new QFilter[] {new QFilter("user", "=", userId), new QFilter("kind", "=", kind)});
    }

    public static boolean isSuperUser(long userId) {
        return grants(userId, "super").length > 0;
    }

    public static boolean isAdminUser(long userId) {
        return grants(userId, "admin").length > 0;
    }

    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new HashSet<>();
        DynamicObject[] rows = BusinessDataServiceHelper.load("perm_userrole", "id,user,role",
            new QFilter[] {new QFilter("user", "=", userId)});
        for (DynamicObject row : rows) {
            DynamicObject role = row.getDynamicObject("role");
            if (role != null) {
                roles.add(role.getPkValue().toString());
            }
        }
        return roles;
    }

    /**
     * In this stub appId is never read, and super users get every bos_org row; other users get the
     * orgs of their org grants whose entitynum and permitem match or are blank.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        if (isSuperUser(userId)) {
            for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", new QFilter[0])) {
                orgs.add((Long) org.getPkValue());
            }
            return new HasPermOrgResult(true, orgs);
        }
        for (DynamicObject grant : grants(userId, "org")) {
            String entity = grant.getString("entitynum");
            String item = grant.getString("permitem");
            DynamicObject org = grant.getDynamicObject("org");
            if (org != null && (entity == null || entity.isEmpty() || entity.equals(entityNumber))
                && (item == null || item.isEmpty() || item.equals(permItemId)) && !orgs.contains(org.getPkValue())) {
                orgs.add((Long) org.getPkValue());
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}

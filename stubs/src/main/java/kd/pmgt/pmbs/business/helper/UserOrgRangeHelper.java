// Replacement for the base library's organisation ranges of a user.
package kd.pmgt.pmbs.business.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * Organisation ranges of a user, used to narrow user and department pickers.
 */
public class UserOrgRangeHelper {
    /** Permission item "view" checked for the organisations a user may manage. */
    public static final String PERMITEM_VIEW = "47150e89000000ac";

    /**
     * The organisations of the user's range: the departments the user works in (bos_user entry
     * entryentity.dpt); empty when the user has none.
     */
    public static List<Long> getUserOrgRanges(long userId) {
        return UserServiceHelper.getUserDepartment(userId, false);
    }

    /**
     * Filter for a bos_user picker: users working in an organisation the user has permission on
     * for the form (entityId of app appId); null when the user has every organisation.
     */
    public static QFilter loadUserOrgRangesByPermOrg(String userId, String appId, String entityId) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId, entityId, PERMITEM_VIEW);
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        return new QFilter("entryentity.dpt.id", "in", permOrgs.getHasPermOrgs());
    }
}

// Team-member lookups used when filling team entry rows: the user's main organisation, the partner of an external person, the external-person picker.
package kd.pmgt.pmas.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ProjectTeamHelper {

    private static final String PARTNER_USER_ENTITY = "bd_bizpartneruser";

    private ProjectTeamHelper() {
    }

    /**
     * The user's main administrative organisation (bos_org), or null when the user has none.
     */
    public static DynamicObject getUserAdminOrgId(Long userId) {
        if (userId == null || userId == 0L) {
            return null;
        }
        long orgId = UserServiceHelper.getUserMainOrgId(userId);
        if (orgId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[] {new QFilter("id", "=", orgId)});
    }

    /**
     * The business partner (bd_bizpartner) of an external person (bd_bizpartneruser), or null.
     */
    public static Object getBizPartner(Object outPartnerPk) {
        if (outPartnerPk == null) {
            return null;
        }
        DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle(PARTNER_USER_ENTITY,
            new QFilter[] {new QFilter("id", "=", outPartnerPk)});
        return partnerUser == null ? null : partnerUser.getDynamicObject("bizpartner");
    }

    /**
     * Narrows the external-person picker to enabled, audited persons that belong to a business partner.
     */
    public static void beforeF7OutPartner(FormShowParameter showParameter) {
        if (!(showParameter instanceof ListShowParameter)) {
            return;
        }
        List<QFilter> qFilters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(QFilter.isNotNull("bizpartner"));
    }
}

// Replacement for the base library's lookup of the report organisation (report organisation level setting).
package kd.pmgt.pmbs.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the report organisation level setting (pmbs_reportconfig): a setting serves the bill
 * "billform" (every bill when blank); its rows of entry "entryentity" hold a project kind
 * ("projectkind"), the declaring organisations (multi-basedata "declarateorg") and the organisation
 * they report to ("reportorg").
 */
public class ReportConfigUtils {
    public static final String ENTITY = "pmbs_reportconfig";

    /**
     * The report organisation for a project kind and a declaring organisation on bill billFormId:
     * in the settings of that bill or of every bill, the first row whose kind is that kind (a row
     * without kind serves an empty kind only) and whose declaring organisations contain the
     * organisation; null when none matches.
     */
    public static DynamicObject gainReportorg(String kindId, String orgId, String billFormId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject[] settings = BusinessDataServiceHelper.load(ENTITY,
                "id,billform,entryentity.projectkind,entryentity.declarateorg,entryentity.reportorg", new QFilter[0]);
        for (DynamicObject setting : settings) {
            String billForm = setting.getString("billform");
            if (billForm != null && !billForm.trim().isEmpty() && !billForm.equals(billFormId)) {
                continue;
            }
            DynamicObjectCollection entryEntity = setting.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryEntity) {
                DynamicObject projectKind = entryRow.getDynamicObject("projectkind");
                if (kindId != null
                        ? projectKind == null || !kindId.equals(String.valueOf(projectKind.getPkValue()))
                        : projectKind != null) {
                    continue;
                }
                DynamicObjectCollection declareOrgList = entryRow.getDynamicObjectCollection("declarateorg");
                for (DynamicObject declareOrg : declareOrgList) {
                    DynamicObject org = declareOrg.getDynamicObject("fbasedataid");
                    if (org != null && orgId.equals(String.valueOf(org.getPkValue()))) {
                        return entryRow.getDynamicObject("reportorg");
                    }
                }
            }
        }
        return null;
    }
}

// Replacement for the base library's master-data control view helpers for bd_project.
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUtil {

    private OrgUtil() {
    }

    // Control-view records of master data bd_project (basedata view, else the default control strategy).
    public static DynamicObject[] getProCtrlView() {
        QFilter qFilter = new QFilter("basedata", "=", "bd_project");
        DynamicObject[] views = BusinessDataServiceHelper.load("bd_basedataview", "id,basedata,ctrlview",
                new QFilter[]{qFilter});
        if (views.length == 0) {
            QFilter qFilter1 = new QFilter("basedataid", "=", "bd_project");
            views = BusinessDataServiceHelper.load("bd_bddefctrlstrtgy", "id,basedataid,ctrlview",
                    new QFilter[]{qFilter1});
        }
        return views;
    }

    // The control unit of the org in that view: the org itself or its nearest ancestor marked
    // isctrlunit; null when the org is not in the view or no control unit is above it.
    public static Long getOrgCUByCtrlViewIdAndOrgId(long ctrlViewId, Long orgId) {
        if (orgId == null) {
            return null;
        }
        return findCU(OrgTreeUtils.loadStructure(ctrlViewId), orgId);
    }

    // Every org of the view whose control unit is cuId (the unit itself included).
    public static List<Long> getAllOrgCU(long ctrlViewId, Long cuId) {
        List<Long> result = new ArrayList<>();
        if (cuId == null) {
            return result;
        }
        Map<Long, DynamicObject> structure = OrgTreeUtils.loadStructure(ctrlViewId);
        for (Long orgId : structure.keySet()) {
            if (cuId.equals(findCU(structure, orgId))) {
                result.add(orgId);
            }
        }
        return result;
    }

    private static Long findCU(Map<Long, DynamicObject> structure, Long orgId) {
        Long current = orgId;
        List<Long> seen = new ArrayList<>();
        while (current != null && !seen.contains(current)) {
            DynamicObject row = structure.get(current);
            if (row == null) {
                return null;
            }
            if (row.getBoolean("isctrlunit")) {
                return current;
            }
            seen.add(current);
            current = OrgTreeUtils.parentOf(row);
        }
        return null;
    }
}

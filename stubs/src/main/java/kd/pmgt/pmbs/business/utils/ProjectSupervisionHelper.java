// Replacement for the base library's warning lights of project supervision.
package kd.pmgt.pmbs.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Warning lights of supervised work items (pmfs_supervisperform, entry superentryentity,
 * itemwarninglight) and of the whole project (prowarninglight). Values of the combo: "" no light
 * (no planned end), GREEN on time, YELLOW finished after the planned end, RED not finished and past
 * the planned end.
 */
public class ProjectSupervisionHelper {
    public static final String NONE = "";
    public static final String GREEN = "1";
    public static final String YELLOW = "2";
    public static final String RED = "3";

    /**
     * Light of one work item from its planned and its actual end (days compared).
     */
    public static String getItemWarnLight(Date estimateEndTime, Date actualEndTime) {
        if (estimateEndTime == null) {
            return NONE;
        }
        LocalDate planned = toDay(estimateEndTime);
        if (actualEndTime != null) {
            return toDay(actualEndTime).isAfter(planned) ? YELLOW : GREEN;
        }
        return LocalDate.now().isAfter(planned) ? RED : GREEN;
    }

    /**
     * Light of the project: the worst light of its work items that are neither hidden nor deleted.
     */
    public static String getProjectWarnLight(DynamicObjectCollection workItems) {
        String worst = NONE;
        if (workItems == null) {
            return worst;
        }
        for (DynamicObject item : workItems) {
            if (item.getBoolean("hiddendata") || item.getBoolean("deleted")) {
                continue;
            }
            String light = item.getString("itemwarninglight");
            if (rank(light) > rank(worst)) {
                worst = light;
            }
        }
        return worst;
    }

    private static int rank(String light) {
        if (RED.equals(light)) {
            return 3;
        }
        if (YELLOW.equals(light)) {
            return 2;
        }
        if (GREEN.equals(light)) {
            return 1;
        }
        return 0;
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}

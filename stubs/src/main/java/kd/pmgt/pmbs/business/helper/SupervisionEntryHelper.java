// Replacement for the base library's rules for supervision work-item entries grouped by project stage.
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Work-item rows form one block per project stage (the basedata field stageKey). Rows move only
 * inside their block, and sorting brings the rows of each stage together.
 */
public class SupervisionEntryHelper {

    public enum MoveType {
        UP, DOWN
    }

    /**
     * True when all selected rows belong to the same project stage.
     */
    public static boolean isSameProjectStage(int[] selectedRows, DynamicObjectCollection entry, String stageKey) {
        if (selectedRows == null || selectedRows.length == 0) {
            return true;
        }
        Object first = stageId(entry.get(selectedRows[0]), stageKey);
        for (int row : selectedRows) {
            if (!sameStage(first, stageId(entry.get(row), stageKey))) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when a selected row is already the first (UP) or the last (DOWN) row of its stage block.
     */
    public static boolean allowEntriesMove(int[] selectedRows, DynamicObjectCollection entry, String stageKey, MoveType type) {
        if (selectedRows == null) {
            return false;
        }
        for (int row : selectedRows) {
            int neighbour = type == MoveType.UP ? row - 1 : row + 1;
            if (neighbour < 0 || neighbour >= entry.size()) {
                return false;
            }
            if (!sameStage(stageId(entry.get(row), stageKey), stageId(entry.get(neighbour), stageKey))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rows grouped by project stage: stages in the order they first appear, rows of a stage in
     * their present order, rows without a stage last.
     */
    public static List<DynamicObject> sortSpvEntry(String stageKey, DynamicObjectCollection entry) {
        Map<Object, List<DynamicObject>> byStage = new LinkedHashMap<>();
        List<DynamicObject> noStage = new ArrayList<>();
        for (DynamicObject row : entry) {
            Object stage = stageId(row, stageKey);
            if (stage == null) {
                noStage.add(row);
            } else {
                byStage.computeIfAbsent(stage, k -> new ArrayList<>()).add(row);
            }
        }
        List<DynamicObject> sorted = new ArrayList<>(entry.size());
        byStage.values().forEach(sorted::addAll);
        sorted.addAll(noStage);
        return sorted;
    }

    private static Object stageId(DynamicObject row, String stageKey) {
        DynamicObject stage = row.getDynamicObject(stageKey);
        return stage == null ? null : String.valueOf(stage.getPkValue());
    }

    private static boolean sameStage(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

// Replacement for the base library's project filter helpers of the project team list.
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

/**
 * The project filter of the team list offers the projects of the chosen organisations that are
 * not closed.
 */
public class ProjectTeamPermissionHelper {
    public static final String FILTER_CONTAINER = "filtercontainerap";

    /**
     * Sets the options of the list's project filter column to the not-closed projects (bd_project)
     * of the organisations (as department, creating, managing or using organisation); all
     * not-closed projects when orgIds is null.
     */
    public static void setProjectNotCloseComboItems(AbstractListPlugin plugin, List<Long> orgIds) {
        CommonFilterColumn projectColumn = getProjectFilterColumn(plugin);
        if (projectColumn == null) {
            return;
        }
        QFilter filter = getProjectNotCloseFilter();
        if (orgIds != null) {
            QFilter orgFilter = new QFilter("department", "in", orgIds);
            orgFilter.or("pmascreateorg", "in", orgIds);
            orgFilter.or("org", "in", orgIds);
            orgFilter.or("createorg", "in", orgIds);
            orgFilter.or("useorg", "in", orgIds);
            filter.and(orgFilter);
        }
        projectColumn.setComboItems(BuildCommonFilterList.buildComboItem("bd_project", filter));
    }

    /**
     * Projects (bd_project) that are neither business-closed nor financially closed.
     */
    public static QFilter getProjectNotCloseFilter() {
        List<String> closed = new ArrayList<>(2);
        closed.add(ProjectStatusEnum.BUSSINESS_CLOSE.getValue());
        closed.add(ProjectStatusEnum.FINANCIAL_CLOSE.getValue());
        return new QFilter("prostatus.number", "not in", closed);
    }

    private static CommonFilterColumn getProjectFilterColumn(AbstractListPlugin plugin) {
        Control container = plugin.getView().getControl(FILTER_CONTAINER);
        if (!(container instanceof FilterContainer)) {
            return null;
        }
        for (Object item : ((FilterContainer) container).getItems()) {
            if (!(item instanceof FilterGridView)) {
                continue;
            }
            for (Object column : ((FilterGridView) item).getItems()) {
                if (column instanceof CommonFilterColumn) {
                    String fieldName = ((CommonFilterColumn) column).getFieldName();
                    if (fieldName != null && fieldName.startsWith("project")) {
                        return (CommonFilterColumn) column;
                    }
                }
            }
        }
        return null;
    }
}

// Replacement for the base library's permission filtering of project lists.
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * What a user may see in a project list: the organisations the user has permission on for the
 * list's bill, and the projects of those organisations or of whose current team the user is a
 * member.
 */
public class ProjectPermFilterHelper {
    /** Permission item "view". */
    public static final String PERMITEM_VIEW = "47150e89000000ac";
    public static final String FILTER_CONTAINER = "filtercontainerap";

    /**
     * The organisations the current user may see bills of the list's form, under the bill's
     * main organisation field orgKey.
     */
    public static Map<String, Set<Long>> getHasPermOrgMap(IListView view, String orgKey, String orgFilterKey) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgs = PermissionServiceHelper.getAllPermOrgs(userId, view.getFormShowParameter().getAppId(),
                view.getBillFormId(), PERMITEM_VIEW).getHasPermOrgs();
        Map<String, Set<Long>> permOrgMap = new HashMap<>(2);
        permOrgMap.put(orgKey, new LinkedHashSet<>(orgs));
        return permOrgMap;
    }

    /**
     * The projects the current user may see: projects (bd_project) of a permitted organisation and
     * projects of whose current team (pmas_nowteam) the user is a member.
     */
    public static Collection<Long> getHasPermProjectList(IListView view, Map<String, Set<Long>> permOrgMap,
                                                         String orgKey, String projectKey) {
        Set<Long> projectIds = new LinkedHashSet<>();
        Set<Long> orgs = new LinkedHashSet<>();
        permOrgMap.values().forEach(orgs::addAll);
        if (!orgs.isEmpty()) {
            for (DynamicObject project : BusinessDataServiceHelper.load("bd_project", "id",
                    new QFilter[]{new QFilter("org", "in", orgs)})) {
                projectIds.add((Long) project.getPkValue());
            }
        }
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject teamRow : BusinessDataServiceHelper.load("pmas_nowteam", "id,project",
                new QFilter[]{new QFilter("member", "=", userId)})) {
            DynamicObject project = teamRow.getDynamicObject("project");
            if (project != null) {
                projectIds.add((Long) project.getPkValue());
            }
        }
        return new ArrayList<>(projectIds);
    }

    /**
     * True when the filter on filterKey (e.g. "org.id") is set to no limit: a blank value is
     * selected in the list's filter panel.
     */
    public static boolean isFilterFieldSelectedNoLimit(IListView view, String filterKey) {
        List<Object> values = view.getControlFilters().getFilter(filterKey);
        return values.stream().anyMatch(value -> value == null || String.valueOf(value).trim().isEmpty());
    }

    /**
     * The list's common filter column on field fieldName (its key "fieldName" or "fieldName.x"),
     * or null when the list has none.
     */
    public static CommonFilterColumn getOrgFilter(IListView view, String fieldName) {
        Control container = view.getControl(FILTER_CONTAINER);
        if (!(container instanceof FilterContainer)) {
            return null;
        }
        for (Object item : ((FilterContainer) container).getItems()) {
            if (!(item instanceof FilterGridView)) {
                continue;
            }
            for (Object column : ((FilterGridView) item).getItems()) {
                if (column instanceof CommonFilterColumn) {
                    String columnField = ((CommonFilterColumn) column).getFieldName();
                    if (columnField != null && (columnField.equals(fieldName) || columnField.startsWith(fieldName + "."))) {
                        return (CommonFilterColumn) column;
                    }
                }
            }
        }
        return null;
    }
}

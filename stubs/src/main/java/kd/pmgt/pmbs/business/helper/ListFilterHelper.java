// Replacement for the base library's list filter helpers for the project-kind filter.
package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.projectkind.ProjectKindService;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

/**
 * The project-kind filter of project lists offers only the kinds available to the current
 * organisation.
 */
public class ListFilterHelper {

    /**
     * Sets the options of the common filter column fieldName (e.g. "kind.name") to the kinds
     * available to the current organisation.
     */
    public static void projectKindeFilter(FilterContainerInitArgs args, String fieldName) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            if (fieldName.equals(filterColumn.getFieldName())) {
                QFilter kindFilter = new QFilter("id", "in", authorizedKindIds());
                ((CommonFilterColumn) filterColumn).setComboItems(
                        BuildCommonFilterList.buildComboItem(ProjectKindService.ENTITY, kindFilter));
                break;
            }
        }
    }

    /**
     * The kind picker of the filter panel lists the kinds available to the current organisation.
     */
    public static void beforeProjectKindSelect(BeforeFilterF7SelectEvent event) {
        event.setRefEntityId(ProjectKindService.ENTITY);
        event.setRefPropKey("id");
        event.getQfilters().add(new QFilter("id", "in", authorizedKindIds()));
    }

    private static Set<Object> authorizedKindIds() {
        DynamicObject[] proKinds = new ProjectKindService().getAuthorizedProjectKindList(null, RequestContext.get().getOrgId());
        return Arrays.stream(proKinds).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
    }
}

// Stand-in host internal: a list's filter panel: its columns (metadata "listFilters", fast filter on billno), the values set and their QFilters.
package kd.bos.standin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerInitEvent;
import kd.bos.filter.FilterGridView;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ControlFilters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Metadata;

public class FilterPanel {
    private final String billFormId;
    private final FilterContainer container;
    private final ControlFilters controlFilters = new ControlFilters();
    private final List<Object> fastValues = new ArrayList<>();

    public FilterPanel(String key, String billFormId) {
        this.billFormId = billFormId;
        this.container = new FilterContainer(key, new FilterGridView("fastfilter", fastColumns()),
                new FilterGridView("commonfilter", commonColumns()));
    }

    public FilterContainer getContainer() {
        return container;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The arguments of filterContainerInit: the panel's columns, which the plug-ins may change. */
    public FilterContainerInitArgs initArgs() {
        return new FilterContainerInitArgs(container, new FilterContainerInitEvent(
                container.getCommonFilterGrid().getItems(), container.getFastFilterGrid().getItems()));
    }

    /** After filterContainerInit: the columns' default values become the values set. */
    public void takeDefaults() {
        for (FilterColumn column : container.getCommonFilterGrid().getItems()) {
            controlFilters.setFilter(filterKey(column.getFieldName()), column.getDefaultValues());
        }
        for (FilterColumn column : container.getFastFilterGrid().getItems()) {
            fastValues.addAll(column.getDefaultValues());
        }
    }

    /** The common filter on that field takes the values (none clears it); returns the arguments of the search click. */
    public FilterContainerSearchClickArgs set(String fieldName, Object... values) {
        String key = filterKey(fieldName);
        controlFilters.setFilter(key, Arrays.asList(values));
        Map<String, List<Object>> current = new LinkedHashMap<>();
        current.put("FieldName", new ArrayList<>(Arrays.asList(key)));
        current.put("Value", new ArrayList<>(Arrays.asList(values)));
        return searchClickArgs(current);
    }

    private FilterContainerSearchClickArgs searchClickArgs(Map<String, List<Object>> current) {
        List<Object> custom = new ArrayList<>();
        for (Map.Entry<String, List<Object>> filter : controlFilters.getFilters().entrySet()) {
            Map<String, List<Object>> item = new LinkedHashMap<>();
            item.put("FieldName", new ArrayList<>(Arrays.asList(filter.getKey())));
            item.put("Value", new ArrayList<>(filter.getValue()));
            custom.add(item);
        }
        Map<String, Object> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        filterValues.put("fastfilter", new ArrayList<>(fastValues));
        return new FilterContainerSearchClickArgs(container, current, filterValues, new ArrayList<>(fastValues));
    }

    /** The filters of the values set, but the main org's: "x.id in values" per common filter, and the fast text on its columns. */
    public List<QFilter> qFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> filter : controlFilters.getFilters().entrySet()) {
            List<Object> values = ids(filter.getValue());
            if (!filter.getKey().equals(mainOrg() + ".id") && !values.isEmpty()) {
                filters.add(new QFilter(filter.getKey(), "in", values));
            }
        }
        QFilter fast = null;
        for (Object value : fastValues) {
            for (FilterColumn column : container.getFastFilterGrid().getItems()) {
                QFilter f = new QFilter(column.getFieldName(), "like", "%" + value + "%");
                fast = fast == null ? f : fast.or(f);
            }
        }
        if (fast != null) {
            filters.add(fast);
        }
        return filters;
    }

    /** The main org filter ("org in [ids]") of the orgs set in the panel, or null. */
    public QFilter mainOrgFilter() {
        List<Object> orgs = ids(controlFilters.getFilter(mainOrg() + ".id"));
        return orgs.isEmpty() ? null : new QFilter(mainOrg(), "in", orgs);
    }

    /** The common filter columns named by the metadata "listFilters" (e.g. "org.name"); the main org's starts with the current org. */
    private List<FilterColumn> commonColumns() {
        List<FilterColumn> columns = new ArrayList<>();
        JSONArray names = Metadata.json(billFormId).getJSONArray("listFilters");
        if (names != null) {
            for (Object name : names) {
                CommonFilterColumn column = new CommonFilterColumn(name.toString());
                column.setComboItems(comboItems(column.getFieldName()));
                if (filterKey(column.getFieldName()).equals(mainOrg() + ".id")) {
                    List<Object> values = new ArrayList<>();
                    values.add(RequestContext.get().getOrgId());
                    column.setDefaultValues(values);
                }
                columns.add(column);
            }
        }
        return columns;
    }

    /** The choices of a common filter on a basedata field ("org.name"): every row of the referenced entity (caption name, value id). */
    private List<ComboItem> comboItems(String fieldName) {
        List<ComboItem> items = new ArrayList<>();
        int dot = fieldName.indexOf('.');
        IDataEntityProperty property = type().findProperty(dot < 0 ? fieldName : fieldName.substring(0, dot));
        if (property instanceof BasedataProp) {
            for (DynamicObject row : BusinessDataServiceHelper.load(((BasedataProp) property).getBaseEntityId(), "id,name", null)) {
                String name = row.getDataEntityType().getProperty("name") == null ? null : row.getString("name");
                items.add(new ComboItem(new LocaleString(name), String.valueOf(row.getPkValue())));
            }
        }
        return items;
    }

    /** The fast filter: the bill number, where the bill has one. */
    private List<FilterColumn> fastColumns() {
        List<FilterColumn> columns = new ArrayList<>();
        if (type().findProperty("billno") != null) {
            columns.add(new FilterColumn("billno"));
        }
        return columns;
    }

    /** The key a filter column's values are filed under: "org.name" → "org.id". */
    private static String filterKey(String fieldName) {
        return fieldName.endsWith(".name") ? fieldName.substring(0, fieldName.length() - 5) + ".id" : fieldName;
    }

    /** The key of the bill's main org field (metadata "mainOrg", else "org"). */
    private String mainOrg() {
        String mainOrg = type().getMainOrg();
        return mainOrg == null ? "org" : mainOrg;
    }

    private MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(billFormId);
    }

    /** Filter values as ids: numbers as Long, other values unchanged; a blank value ("no limit") is left out. */
    private static List<Object> ids(List<Object> values) {
        List<Object> ids = new ArrayList<>();
        for (Object value : values) {
            if (value == null || value.toString().trim().isEmpty()) {
                continue;
            } else if (value instanceof Number) {
                ids.add(((Number) value).longValue());
            } else if (value.toString().matches("-?\\d+")) {
                ids.add(Long.valueOf(value.toString()));
            } else {
                ids.add(value);
            }
        }
        return ids;
    }
}

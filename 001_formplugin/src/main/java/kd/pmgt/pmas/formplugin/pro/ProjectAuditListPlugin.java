/*
 * Sets up the project-audit list's filter panel. During filter initialization it applies the
 * project kind filter. It then reads the organization ids offered in the "org.name" common filter
 * and stores them as JSON in the page cache. From those ids it builds the "proorg.name" choices
 * from the project organizations of audit bills in those organizations. The built choices are
 * cached, so later initializations reuse them without querying. Selection on "kind.id" is routed
 * to ListFilterHelper.
 */
package kd.pmgt.pmas.formplugin.pro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmas.formplugin.base.AbstractPmasListPlugin;
import kd.pmgt.pmbs.business.helper.ListFilterHelper;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

public class ProjectAuditListPlugin extends AbstractPmasListPlugin implements BeforeFilterF7SelectListener {
    private static final String KIND_FILTER = "kind.name";
    private static final String KIND_ID = "kind.id";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer)this.getView().getControl("filtercontainerap");
        // The listener is attached only when the page has a filter container with this key.
        if (filterContainer!=null)
            filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListFilterHelper.projectKindeFilter(args,KIND_FILTER);

        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn:filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (!StringUtils.equals("org.name",fieldName))
                continue;
            CommonFilterColumn orgFilterColumn = (CommonFilterColumn) filterColumn;
            List<ComboItem> comboItems = orgFilterColumn.getComboItems();
            // An empty organization list writes no cache. The "proorg.name" choices are then left
            // unchanged unless an earlier cache exists.
            if (comboItems.size()>0){
                // Each combo value is parsed as a long id, so a combo holding values "100" and
                // "200" caches [100,200].
                List<Long> auditOrgs = comboItems.stream().map(o -> Long.parseLong(o.getValue())).collect(Collectors.toList());
                String auditOrgsCache = SerializationUtils.toJsonString(auditOrgs);
                getPageCache().put("auditOrgsCache",auditOrgsCache);
            }
            break;
        }

        // This loop must run after the one above, because setOrgComboItems reads the
        // "auditOrgsCache" entry that loop writes.
        for (FilterColumn filterColumn:filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("proorg.name",fieldName)){
                CommonFilterColumn orgFilterColumn = (CommonFilterColumn) filterColumn;
                setOrgComboItems(orgFilterColumn);
                break;
            }
        }
    }

    /**
     * Fills the project-organization filter choices. Built items already in "declareOrgCache" take
     * precedence and end the method early. Otherwise the choices are derived from the cached audit
     * organizations.
     */
    protected void setOrgComboItems(CommonFilterColumn orgFilterColumn){
        QFilter qFilter;
        List<ComboItem> combos = new ArrayList<>(16);
        String orgsCombosCache = getPageCache().get("declareOrgCache");
        if (StringUtils.isNotBlank(orgsCombosCache)){
            combos = SerializationUtils.fromJsonStringToList(orgsCombosCache,ComboItem.class);
            orgFilterColumn.setComboItems(combos);
            return;
        }
        String auditOrgsCache = getPageCache().get("auditOrgsCache");
        if (StringUtils.isNotBlank(auditOrgsCache)){
            List<Long> auditOrgs = SerializationUtils.fromJsonStringToList(auditOrgsCache,Long.class);
            qFilter = new QFilter("org","in",auditOrgs);
            // Loads the audit bills whose organization is one of the cached ids, fetching only
            // their project organization.
            DynamicObject[] proOrgs = BusinessDataServiceHelper.load("pmas_proj_audit",
                    "proorg,proorg.id", new QFilter[] { qFilter });
            if (proOrgs!=null){
                // Several bills can share a project organization, so ids may repeat, for example
                // [300,300,400]. The IN filter below returns each bos_org row once, here 300 and
                // 400.
                List<Long> proOrgIds = Arrays.stream(proOrgs).map(o->Long.parseLong(o.getDynamicObject("proorg").getPkValue().toString())).collect(Collectors.toList());
                qFilter = new QFilter("id","in",proOrgIds);
                combos = BuildCommonFilterList.buildComboItem("bos_org", qFilter);
            }
        }

        // An empty result is neither set nor cached, so the query is repeated on the next
        // initialization.
        if (combos.size()>0){
            orgFilterColumn.setComboItems(combos);
            orgsCombosCache = SerializationUtils.toJsonString(combos);
            getPageCache().put("declareOrgCache",orgsCombosCache);
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieleName = event.getFieldName();
        // Only the project kind field gets custom F7 handling; selection on any other field
        // proceeds unchanged.
        switch (fieleName){
            case KIND_ID:
                ListFilterHelper.beforeProjectKindSelect(event);
                break;
        }
    }

}

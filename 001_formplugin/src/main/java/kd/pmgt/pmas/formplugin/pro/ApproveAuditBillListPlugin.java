/*
 * List plugin for project approval audit bills. It fills the last-reporting-organization filter
 * with only those organizations that reported bills to the organizations offered in the org
 * filter. During filter initialization it first stores the org filter's option ids in the page
 * cache, then builds the last-report options from them. The built options are cached too, so later
 * initializations reuse them without querying.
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
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;

public class ApproveAuditBillListPlugin extends AbstractPmasListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Registers this plugin for F7 selection events on the filtercontainerap filter container,
     * when that control exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        if (filterContainer != null) {
            filterContainer.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The org.name pass must run before the lastreportorg.name pass. setOrgComboItems reads
        // the auditOrgsCache value written here when nothing has been cached yet.
        List<FilterColumn> filterColumnList =  args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (!StringUtils.equals("org.name", fieldName)) {
                continue;
            }
            CommonFilterColumn orgFilterColumn = (CommonFilterColumn) filterColumn;
            List<ComboItem> comboItems = orgFilterColumn.getComboItems();
            if (comboItems.size() > 0) {
                // Each option value must be a numeric organization id, or parsing throws. An empty
                // option list writes no cache.
                List<Long> auditOrgs = comboItems.stream().map(o -> Long.parseLong(o.getValue())).collect(Collectors.toList());
                String auditOrgsCache = SerializationUtils.toJsonString(auditOrgs);
                this.getPageCache().put("auditOrgsCache", auditOrgsCache);
            }
            break;
        }
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("lastreportorg.name", fieldName)) {
                CommonFilterColumn orgFilterColumn = (CommonFilterColumn) filterColumn;
                this.setOrgComboItems(orgFilterColumn);
                break;
            }
        }
    }

    /**
     * Returns early with the cached options when declareOrgCache holds any. Otherwise it loads
     * pmas_pro_app_audit bills whose org is among the cached audit orgs, collects each bill's
     * lastreportorg id and builds bos_org combo items for those ids. Options are set and cached
     * only when at least one was built. An empty result keeps the column's existing options and is
     * computed again on the next initialization.
     */
    protected void setOrgComboItems(CommonFilterColumn orgFilterColumn) {
        List<ComboItem> combos = new ArrayList<>(16);
        String orgsCombosCache = this.getPageCache().get("declareOrgCache");
        if (StringUtils.isNotBlank(orgsCombosCache)) {
            combos = SerializationUtils.fromJsonStringToList(orgsCombosCache, ComboItem.class);
            orgFilterColumn.setComboItems(combos);
            return;
        }
        String auditOrgsCache = this.getPageCache().get("auditOrgsCache");
        if (StringUtils.isNotBlank(auditOrgsCache)) {
            List<Long> auditOrgs = SerializationUtils.fromJsonStringToList(auditOrgsCache, Long.class);
            QFilter qFilter = new QFilter("org", "in", auditOrgs);
            DynamicObject[] lastReportOrg = BusinessDataServiceHelper.load("pmas_pro_app_audit", "lastreportorg,lastreportorg.id", new QFilter[]{qFilter});
            if (lastReportOrg != null) {
                List<Long> proOrgIds = Arrays.stream(lastReportOrg).map(o -> Long.parseLong(o.getDynamicObject("lastreportorg").getPkValue().toString())).collect(Collectors.toList());
                qFilter = new QFilter("id","in",proOrgIds);
                combos = BuildCommonFilterList.buildComboItem("bos_org", qFilter);
            }
        }
        if (combos.size() > 0) {
            orgFilterColumn.setComboItems(combos);
            orgsCombosCache = SerializationUtils.toJsonString(combos);
            this.getPageCache().put("declareOrgCache", orgsCombosCache);
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {

    }

}

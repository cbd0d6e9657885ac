// Replacement for the base library's builder of combo items for list common filters.
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildCommonFilterList {

    private BuildCommonFilterList() {
    }

    // One item per row of the entity matching the filter: caption the name, value the id.
    public static List<ComboItem> buildComboItem(String entity, QFilter filter) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,name",
                filter == null ? new QFilter[0] : new QFilter[]{filter});
        List<ComboItem> items = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getPkValue().toString()));
        }
        return items;
    }
}

// Stand-in for the host's filter parameter of a list to open (its QFilters and one extra filter).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** Every filter of this parameter: the QFilters, then the extra filter if set. */
    public List<QFilter> allFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}

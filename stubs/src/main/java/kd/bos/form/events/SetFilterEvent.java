// Stand-in for the host's event in which list plug-ins set the filter and order of the rows a list shows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private String orderBy;

    public SetFilterEvent(Object source, QFilter mainOrgQFilter) {
        super(source);
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}

// Stand-in for the host's collection of selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The bills' primary keys, each once, in row order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }

    /** The rows of the bill list (this stand-in lists bills only through these rows): a copy of them. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return new ListSelectedRowCollection(this);
    }
}

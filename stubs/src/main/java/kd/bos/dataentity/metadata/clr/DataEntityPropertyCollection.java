// Stand-in for the host's ordered property collection of an entity type, searchable by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    /** The property of that name; names are matched ignoring case, as the host does. */
    public IDataEntityProperty get(String name) {
        IDataEntityProperty found = null;
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
            if (found == null && p.getName().equalsIgnoreCase(name)) {
                found = p;
            }
        }
        return found;
    }
}

// Stand-in for the host's ORM entry point: id generation from the one sequence of the stand-in store.
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }

    public long genLongId(IDataEntityType type) {
        return Store.nextId();
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}

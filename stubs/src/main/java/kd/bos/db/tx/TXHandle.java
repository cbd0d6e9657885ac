// Stand-in for the host's transaction handle: a rollback puts the in-memory store back as it was when the handle was opened.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();

    public void markRollback() {
        Store.restore(snapshot);
    }

    @Override
    public void close() {
    }
}

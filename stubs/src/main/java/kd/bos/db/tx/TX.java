// Stand-in for the host's transaction factory: each handle can roll the in-memory store back.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}

// Stand-in for the host's state of a data entity (whether it was loaded from the database).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}

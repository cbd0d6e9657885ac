// Stand-in for the host's base class of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}

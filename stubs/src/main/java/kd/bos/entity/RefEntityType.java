// Stand-in for the host's type of a referenced (basedata) entity as seen from a referencing field.
package kd.bos.entity;

public class RefEntityType extends EntityType {
    public RefEntityType(String name) {
        super(name);
    }
}

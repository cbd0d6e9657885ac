// Stand-in for the host's request for a reference type: entity id and the properties wanted.
package kd.bos.entity;

public class RefPropType {
    private String id;
    private boolean master;
    private String props;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public void setProps(String props) {
        this.props = props;
    }
}

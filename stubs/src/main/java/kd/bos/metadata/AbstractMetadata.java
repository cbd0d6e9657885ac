// Stand-in for the host's base of metadata elements: id and key.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

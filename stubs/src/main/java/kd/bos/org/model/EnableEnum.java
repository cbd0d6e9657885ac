// Stand-in for the host's enable flag of basedata and orgs; toString gives the stored value.
package kd.bos.org.model;

public enum EnableEnum {
    Enable("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

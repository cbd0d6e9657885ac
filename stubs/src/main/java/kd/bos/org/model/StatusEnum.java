// Stand-in for the host's data status of basedata (A saved, B submitted, C audited); toString gives the stored value.
package kd.bos.org.model;

public enum StatusEnum {
    TempSave("A"), Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

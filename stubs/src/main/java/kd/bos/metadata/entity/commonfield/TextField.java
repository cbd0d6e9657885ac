// Stand-in for the host's design-time text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
    private int maxLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}

// Stand-in for the host's design-time decimal field.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<DecimalField> {
    private int scale;

    public void setScale(int scale) {
        this.scale = scale;
    }
}

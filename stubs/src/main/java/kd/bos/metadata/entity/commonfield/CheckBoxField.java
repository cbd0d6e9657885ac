// Stand-in for the host's design-time check-box field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {
}

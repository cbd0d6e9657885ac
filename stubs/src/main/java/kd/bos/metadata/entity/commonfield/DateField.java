// Stand-in for the host's design-time date field.
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<DateField> {
}

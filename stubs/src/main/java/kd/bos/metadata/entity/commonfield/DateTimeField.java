// Stand-in for the host's design-time date-time field.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends DateField {
}

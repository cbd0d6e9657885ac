// Stand-in for the host's date-time field property (default null).
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}

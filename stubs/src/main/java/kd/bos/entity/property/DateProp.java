// Stand-in for the host's date field property (default null).
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
        setPropertyType(Date.class);
    }
}

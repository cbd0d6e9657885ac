// Stand-in for the host's server time service.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}

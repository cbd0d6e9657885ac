// Stand-in for the host's object helpers.
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static String nullSafeToString(Object obj) {
        return obj == null ? "null" : obj.toString();
    }

}

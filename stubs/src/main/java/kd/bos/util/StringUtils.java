// Stand-in for the host's string helpers (kd.bos.util).
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}

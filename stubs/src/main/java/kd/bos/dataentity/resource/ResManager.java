// Stand-in for the host's resource manager: a text is its own translation (the first argument is returned).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}

// Replacement for the base library's text checks.
package kd.pmgt.pmbs.common.utils;

public class TextHelper {

    private TextHelper() {
    }

    // True when the text holds at least one CJK ideograph.
    public static boolean containChinese(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}

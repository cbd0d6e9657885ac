// Stand-in for the host's attachment-panel service: attachments kept in memory per form, pk and panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new LinkedHashMap<>();

    private AttachmentServiceHelper() {
    }

    private static String prefix(String formId, Object pk) {
        return formId + "|" + pk + "|";
    }

    /** Host side: forgets every attachment (store reset). */
    public static void clear() {
        PANELS.clear();
    }

    /** Copies of the attachments (maps: uid, name, url, size, lastModified, ...) of one panel of one bill. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> copies = new ArrayList<>();
        List<Map<String, Object>> stored = PANELS.get(prefix(formId, pk) + attachKey);
        if (stored != null) {
            for (Map<String, Object> attachment : stored) {
                copies.add(new HashMap<>(attachment));
            }
        }
        return copies;
    }

    /** Adds attachments to one panel of one bill. */
    public static void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> stored = PANELS.computeIfAbsent(prefix(formId, pk) + attachKey, k -> new ArrayList<>());
        for (Map<String, Object> attachment : attachments) {
            stored.add(new HashMap<>(attachment));
        }
    }

    /** Removes every attachment of every panel of one bill. */
    public static void remove(String formId, Object pk) {
        PANELS.keySet().removeIf(key -> key.startsWith(prefix(formId, pk)));
    }
}

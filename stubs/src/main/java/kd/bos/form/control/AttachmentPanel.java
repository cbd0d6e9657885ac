// Stand-in for the host's attachment panel: the attachments uploaded into it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void upload(List<Map<String, Object>> attachments) {
        this.attachments.addAll(attachments);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }
}

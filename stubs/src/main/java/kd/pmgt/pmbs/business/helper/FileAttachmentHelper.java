// Replacement for the base library's copying of attachment panels between bills.
package kd.pmgt.pmbs.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;

/**
 * Copies the attachments of one bill's attachment panel to another bill's panel.
 */
public class FileAttachmentHelper {

    /**
     * Adds the attachments of panel srcPanelKey of bill srcPk (form srcFormId) to panel
     * dstPanelKey of bill dstPk (form dstFormId).
     */
    public static void copyFileFromAToB(String srcFormId, Object srcPk, String srcPanelKey,
                                        String dstFormId, Object dstPk, String dstPanelKey) {
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPk, srcPanelKey);
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        setAttachmentUrl(attachments);
        AttachmentServiceHelper.upload(dstFormId, dstPk, dstPanelKey, attachments);
    }

    /**
     * The same copy for a bill open in view (it may not be saved yet, its id given beforehand);
     * the caller refreshes the panel of the view.
     */
    public static void copyFileFromAToB(String srcFormId, Object srcPk, String srcPanelKey,
                                        String dstFormId, Object dstPk, String dstPanelKey, IFormView view) {
        copyFileFromAToB(srcFormId, srcPk, srcPanelKey, dstFormId, dstPk, dstPanelKey);
    }

    /**
     * Turns each attachment's stored url into its full download address, so the file can be
     * uploaded again into another bill.
     */
    public static void setAttachmentUrl(List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            Object url = attachment.get("url");
            if (url != null) {
                attachment.put("url", UrlService.getAttachmentFullUrl(url.toString()));
            }
        }
    }
}

// Stand-in for the host's attachment-field service: answers from bd_attachment rows (name, url).
package kd.bos.servicehelper.attachment;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;

public final class AttachmentFieldServiceHelper {
    private AttachmentFieldServiceHelper() {
    }

    private static DynamicObject attachment(Object pk) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bd_attachment", "id,name,url",
            new QFilter[] {new QFilter("id", "=", pk)});
        return rows.length == 0 ? null : rows[0];
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object pk) {
        DynamicObject row = attachment(pk);
        return row == null ? null : new AttachmentDto(row.getPkValue(), row.getString("name"), row.getString("url"));
    }

    /** For each stored id (as a string): a map with the attachment's url and preview url. */
    public static Map<String, Object> getBatchAttPreUrlByIds(long[] ids) {
        Map<String, Object> urls = new HashMap<>();
        for (long id : ids) {
            DynamicObject row = attachment(id);
            if (row != null) {
                Map<String, Object> one = new HashMap<>();
                one.put("url", row.getString("url"));
                one.put("previewUrl", UrlService.getAttachmentFullUrl(row.getString("url")));
                urls.put(String.valueOf(id), one);
            }
        }
        return urls;
    }
}

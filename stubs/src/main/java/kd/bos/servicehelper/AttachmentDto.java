// Stand-in for the host's description of one stored attachment (bd_attachment row).
package kd.bos.servicehelper;

public class AttachmentDto {
    private final Object pk;
    private final String filename;
    private final String url;

    public AttachmentDto(Object pk, String filename, String url) {
        this.pk = pk;
        this.filename = filename;
        this.url = url;
    }

    public String getFilename() {
        return filename;
    }
}

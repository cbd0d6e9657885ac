// Stand-in for the host's URL service: the address of the running host and of stored attachments.
package kd.bos.url;

public final class UrlService {
    public static final String DOMAIN_CONTEXT_URL = "http://localhost:8080/ierp";

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return DOMAIN_CONTEXT_URL;
    }

    public static String getAttachmentFullUrl(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return DOMAIN_CONTEXT_URL + "/attachment/download.do?path=" + path;
    }
}

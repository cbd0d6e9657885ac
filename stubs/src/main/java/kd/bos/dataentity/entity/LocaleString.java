// Stand-in for the host's multi-language string: a map language -> text; the current language comes from the request.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    private static String current() {
        return RequestContext.get().getLang().name();
    }

    @Override
    public String getLocaleValue() {
        String v = get(current());
        if (v == null) {
            v = get("zh_CN");
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(current(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    @Override
    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}

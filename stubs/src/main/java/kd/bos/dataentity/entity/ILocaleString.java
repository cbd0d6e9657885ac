// Stand-in for the host's multi-language string interface.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String value);

    String getLocaleValue_en();

    void setLocaleValue_en(String value);
}

// Stand-in for the host's page cache: strings kept per opened page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);
}

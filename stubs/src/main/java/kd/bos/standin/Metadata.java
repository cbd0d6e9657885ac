// Stand-in host internal: reads metadata/<id>.json from the classpath (cached); an id with no file is an error.
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class Metadata {
    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    public static JSONObject json(String id) {
        JSONObject json = CACHE.get(id);
        if (json == null) {
            json = read(id);
            CACHE.put(id, json);
        }
        return json;
    }

    public static boolean exists(String id) {
        return CACHE.containsKey(id) || loader().getResource("metadata/" + id + ".json") != null;
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Metadata.class.getClassLoader();
    }

    private static JSONObject read(String id) {
        try (InputStream in = loader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalStateException("No metadata for form or entity '" + id + "' (metadata/" + id + ".json)");
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + id, e);
        }
    }

    /** The ids of all metadata files on the classpath. */
    public static List<String> allIds() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> dirs = loader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, name) -> name.endsWith(".json"));
                    if (files != null) {
                        for (File f : files) {
                            ids.add(f.getName().substring(0, f.getName().length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith("metadata/") && name.endsWith(".json") && name.indexOf('/', 9) < 0) {
                            ids.add(name.substring(9, name.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list metadata", e);
        }
        return ids;
    }

}

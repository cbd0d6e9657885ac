// Stand-in for the host's call into another application's service: only services registered by the host answer, others give null.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    private DispatchServiceHelper() {
    }

    private static String key(String cloudId, String appId, String serviceName, String methodName) {
        return cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
    }

    /** Host side: deploys one method of another application's service. */
    public static void register(String cloudId, String appId, String serviceName, String methodName, Function<Object[], Object> method) {
        SERVICES.put(key(cloudId, appId, serviceName, methodName), method);
    }

    /** Host side: undeploys every service (store reset). */
    public static void clear() {
        SERVICES.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> method = SERVICES.get(key(cloudId, appId, serviceName, methodName));
        return method == null ? null : method.apply(params);
    }
}

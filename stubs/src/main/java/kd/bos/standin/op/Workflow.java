// Stand-in host internal: the workflow engine's part the project sees: a process per form with a "workflow" key (node plug-ins),
// unless switched off, started by submit, ended by audit/unsubmit; node plug-ins notified with an AgentExecution.
package kd.bos.standin.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Metadata;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public final class Workflow {
    private static final Set<String> IN_PROCESS = new HashSet<>();
    private static final Set<String> DISABLED = new HashSet<>();

    private Workflow() {
    }

    /** Host side: ends every process and switches every form's process on again (store reset). */
    public static void clear() {
        IN_PROCESS.clear();
        DISABLED.clear();
    }

    /** Host side: the form's process is switched off, as an administrator disables it; the form then has none. */
    public static void disable(String formId) {
        DISABLED.add(formId);
    }

    private static JSONArray plugins(String formId) {
        return Metadata.exists(formId) ? Metadata.json(formId).getJSONArray("workflow") : null;
    }

    /** The process started by the operation (only submit starts one), when the form has a "workflow" key (a list, maybe empty). */
    public static List<EnabledProcessInfo> enabledProcesses(String formId, String operation) {
        List<EnabledProcessInfo> processes = new ArrayList<>();
        JSONArray plugins = plugins(formId);
        if (plugins != null && !DISABLED.contains(formId) && (operation == null || "submit".equals(operation))) {
            processes.add(new EnabledProcessInfo(formId, "submit"));
        }
        return processes;
    }

    public static boolean inProcess(String businessKey) {
        return IN_PROCESS.contains(businessKey);
    }

    static void submitted(String formId, DynamicObject[] objs) {
        if (!enabledProcesses(formId, "submit").isEmpty()) {
            for (DynamicObject obj : objs) {
                IN_PROCESS.add(String.valueOf(obj.getPkValue()));
            }
        }
    }

    static void ended(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            IN_PROCESS.remove(String.valueOf(obj.getPkValue()));
        }
    }

    /**
     * Drives a node of the bill's process: the form's workflow plug-in named by class (full or simple name) is notified
     * with the bill's id as business key, the node name, the approvers and the approver's comment.
     */
    public static void notifyNode(String formId, Object pk, String plugin, String nodeName, String comment, Long... approvers) {
        JSONArray plugins = plugins(formId);
        String className = null;
        if (plugins != null) {
            for (int i = 0; i < plugins.size(); i++) {
                String name = plugins.getString(i);
                if (name.equals(plugin) || name.endsWith("." + plugin)) {
                    className = name;
                }
            }
        }
        if (className == null) {
            throw new IllegalStateException("Form '" + formId + "' registers no workflow plug-in " + plugin);
        }
        Map<WFTaskResultEnum, Object> results = new EnumMap<>(WFTaskResultEnum.class);
        results.put(WFTaskResultEnum.auditMessage, JSON.toJSONString(new LocaleString(comment == null ? "" : comment)));
        AgentExecution execution = new AgentExecution(String.valueOf(pk), formId, new AgentTask(nodeName),
            new ArrayList<>(Arrays.asList(approvers)), results);
        Plugins.create(className, IWorkflowPlugin.class).notify(execution);
    }
}

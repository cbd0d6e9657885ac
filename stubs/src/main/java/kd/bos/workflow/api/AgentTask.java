// Stand-in for the host's current workflow task as a node plug-in sees it: its name.
package kd.bos.workflow.api;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class AgentTask {
    private final ILocaleString name;

    public AgentTask(String name) {
        this.name = new LocaleString(name);
    }

    public ILocaleString getName() {
        return name;
    }
}

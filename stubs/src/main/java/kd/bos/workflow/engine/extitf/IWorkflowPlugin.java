// Stand-in for the host's workflow node plug-in interface: notify is called when a node is reached.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    void notify(AgentExecution execution);
}

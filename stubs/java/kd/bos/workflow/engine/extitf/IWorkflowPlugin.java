package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

/** Stand-in for the platform's IWorkflowPlugin: a plugin the workflow engine notifies at a node. */
public interface IWorkflowPlugin {
    void notify(AgentExecution execution);
}

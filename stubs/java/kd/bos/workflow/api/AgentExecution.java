package kd.bos.workflow.api;

/** Stand-in for the platform's AgentExecution: the process execution handed to a workflow plugin (bill id, current task). */
public class AgentExecution {
    private final String businessKey;
    private final Object currentTask;

    public AgentExecution(String businessKey, Object currentTask) {
        this.businessKey = businessKey;
        this.currentTask = currentTask;
    }

    public String getBusinessKey() { return businessKey; }

    public Object getCurrentTask() { return currentTask; }
}

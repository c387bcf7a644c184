package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's TaskEntity: a workflow task with the variables its decision set. */
public class TaskEntity {
    private final Map<String, Object> variables = new HashMap<>();

    public Map<String, Object> getVariables() { return variables; }

    public Object getVariable(String name) { return variables.get(name); }

    public void setVariable(String name, Object value) { variables.put(name, value); }
}

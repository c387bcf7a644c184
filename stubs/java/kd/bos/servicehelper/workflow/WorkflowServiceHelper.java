package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the platform's WorkflowServiceHelper: records the tasks completed, for the platform's part to read. */
public class WorkflowServiceHelper {
    private static final List<Object[]> COMPLETED = Collections.synchronizedList(new ArrayList<>());

    public static void completeTask(Long taskId, Long userId, String decision, String opinion) {
        COMPLETED.add(new Object[]{taskId, userId, decision, opinion});
    }

    /** Setup for the platform's part: the completed tasks, each {taskId, userId, decision, opinion}. */
    public static List<Object[]> getCompletedTasks() {
        return COMPLETED;
    }
}

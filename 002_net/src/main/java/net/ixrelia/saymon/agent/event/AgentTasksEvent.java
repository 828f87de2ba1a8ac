/*
 * Carries a list of agent tasks. The getter returns a read-only view of the same list, so later
 * changes by its owner remain visible.
 */
package net.ixrelia.saymon.agent.event;

import java.util.Collections;
import java.util.List;

import net.ixrelia.saymon.agent.task.AgentTask;

public class AgentTasksEvent {
    private final List<AgentTask> taskList;

    public AgentTasksEvent(List<AgentTask> taskList) {
        this.taskList = taskList;
    }

    public List<AgentTask> getTaskList() {
        return Collections.unmodifiableList(taskList);
    }
}

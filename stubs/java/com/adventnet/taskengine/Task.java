package com.adventnet.taskengine;

/**
 * Stand-in for the host's task engine: a task that the engine runs on its schedule.
 */
public interface Task {
    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}

package com.adventnet.taskengine;

/**
 * Stand-in for the host's task engine: a failed task run.
 */
public class TaskExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public TaskExecutionException(String message) {
        super(message);
    }
}

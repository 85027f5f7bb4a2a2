package com.adventnet.taskengine;

/**
 * Stand-in for the host's task engine: the context handed to a task run.
 */
public class TaskContext {
}

/*
 * Scheduled task that logs a start line, calls the cleanup of StateManager and then of
 * AuthnTokenManager on the running thread, and logs completion; stopping it does nothing.
 */
package com.calvodex.wsmfw.ids.authn.base.onpremise.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token.AuthnTokenManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task that cleans up the stored authentication states and tokens.
 * 
 */
public class CleanupTask implements Task
{

    private static final Logger LOGGER = Logger.getLogger(CleanupTask.class.getName());

    public CleanupTask()
    {
    }

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		
		LOGGER.log(Level.INFO,"CleanupTask.executeTask(): CleanUp job initiated...");
	
		// If this call throws, the token cleanup and the completion log are skipped.
		StateManager.cleanup();
		AuthnTokenManager.cleanup();
		
		LOGGER.log(Level.INFO,"CleanupTask.executeTask(): CleanUp job completed...");
		
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
	}
}

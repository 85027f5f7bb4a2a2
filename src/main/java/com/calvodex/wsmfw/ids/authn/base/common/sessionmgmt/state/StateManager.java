/*
 * Static entry points that create, look up and bulk-delete rows of the state table, each wrapping
 * State and turning failures into a logged null or false. createState writes a row and reloads it
 * through the State constructor, and getState only loads it. cleanup removes rows by absolute
 * expiry time and deleteState removes them by user.
 */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class StateManager
{
	private static final Logger LOGGER = Logger.getLogger(StateManager.class.getName());
	
	/**
	 * Defaults to no user and, through the next overload, to idle timeout -1, which State treats
	 * as no idle limit.
	 */
	public static State createState(JSONObject data, Long expiryTime)
	{
		return createState(data, expiryTime, null);		
	}
	
	public static State createState(JSONObject data, Long expiryTime, Long userId)
	{
		return createState(data, expiryTime, userId, -1);		
	}
	
	public static State createState(JSONObject data, Long expiryTime, Long userId, int idleTimeout)
	{
		try
		{
			// A random UUID with its dashes removed gives a 32-character hex token, which becomes
			// the lookup key.
			String token = UUID.randomUUID().toString().replace("-", "");
			
			JSONObject stateRowData = new JSONObject();
			// org.json drops a key whose value is null, so a null userId leaves USER_ID unset and
			// State later reads it as -1.
			stateRowData.put("USER_ID", userId);
			stateRowData.put("UNIQUE_TOKEN", token);
			stateRowData.put("STATE_DATA", data.toString());
			stateRowData.put("IDLE_TIMEOUT", idleTimeout);
			stateRowData.put("CREATED_TIME", System.currentTimeMillis());
			stateRowData.put("EXPIRY_TIME", expiryTime);
			DBUtil.addRow("IDSFwState", stateRowData);
			
			// Reloading by token returns the stored values rather than the arguments, and fails if
			// the row cannot be read back.
			State state = new State(token);
			LOGGER.log(Level.INFO, "StateManager.createState(): {0}", state.toString());
			
			return state;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "StateManager.createState(): Exception while creating state - ", e);
		}
		// Null stands for any exception above; the cause is only logged.
		return null;
	}	
	
	public static State getState(String token)
	{
		try
		{
			State state = new State(token);
			LOGGER.log(Level.INFO, "StateManager.getState() - {0}", state.toString());
			return state;
		}
		catch(NoSuchElementException e)
		{
			LOGGER.log(Level.SEVERE, "StateManager.getState(): Exception:: Token - {0}, Message - {1} ", new Object[] {token, e.getMessage()});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "StateManager.getState(): Exception while getting state - ", e);
		}
		return null;
	}
	
	/**
	 * Only the absolute expiry is tested here, so states expired by idle timeout stay until their
	 * EXPIRY_TIME passes.
	 */
	public static void cleanup()
	{
		try
		{
			DeleteQuery stateDeleteQuery = new DeleteQueryImpl("IDSFwState");
			stateDeleteQuery.setCriteria(new Criteria(Column.getColumn("IDSFwState", "EXPIRY_TIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
			CommonUtil.getPersistence().delete(stateDeleteQuery);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "StateManager.cleanup(): Exception while cleanup the unused state data - ", e);
		}
	}	
	
	public static boolean deleteState(Long userId)
	{
		try
		{
			DeleteQuery stateDeleteQuery = new DeleteQueryImpl("IDSFwState");
			stateDeleteQuery.setCriteria(new Criteria(Column.getColumn("IDSFwState", "USER_ID"), userId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(stateDeleteQuery);
			// True means the delete ran without error, even when the user had no rows.
			return true;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "StateManager.deleteState(): Exception while removing the user's state data - ", e);
		}
		return false;
	}	
}

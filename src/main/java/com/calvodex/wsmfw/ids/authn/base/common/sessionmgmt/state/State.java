/*
 * Loads one stored state row by its token, judges its expiry once at load time, and lets callers
 * read or replace its JSON payload and write it back. A caller looks a state up, reads the payload
 * with getData, changes it or calls setData, then calls update to store the payload and refresh
 * the idle clock; destroy deletes the row. isExpired is computed only in the constructor, so an
 * instance kept past a timeout keeps answering as it did when it was loaded.
 */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.NoSuchElementException;

import org.json.JSONObject;

public class State
{
	/**
	 * Primary key of the row, used by update and destroy; it is -1 after destroy.
	 */
	private long id;
	private String uniqueToken;
	private JSONObject data;
	private long expiryTime;
	private long userId;
	/**
	 * Idle limit in seconds. Zero or below, including the -1 read for a null column, turns the
	 * idle check off.
	 */
	private int idleTimeout;
	private long createdTime;
	private long lastUpdatedTime;
	private boolean isExpired;
	
	public State(String uniqueToken) throws Exception
	{
		Row stateRow = DBUtil.getRowFromTable("IDSFwState", "UNIQUE_TOKEN", uniqueToken);
		if(stateRow != null)
		{
			this.id = (Long) stateRow.get("STATE_ID");
			this.createdTime = (Long) stateRow.get("CREATED_TIME");
			// A null column means the state was never updated; -1 makes the Math.max below fall
			// back to createdTime.
			this.lastUpdatedTime = stateRow.get("LAST_UPDATED_TIME") != null ? (Long) stateRow.get("LAST_UPDATED_TIME") : -1L;
			this.expiryTime = (Long) stateRow.get("EXPIRY_TIME");
			this.idleTimeout = stateRow.get("IDLE_TIMEOUT") != null ? (Integer) stateRow.get("IDLE_TIMEOUT") : -1;
			// A state created without a user has a null USER_ID, which becomes -1.
			this.userId = stateRow.get("USER_ID") != null ? (Long) stateRow.get("USER_ID") : -1L;
			this.uniqueToken = uniqueToken;
			// STATE_DATA is stored as JSON text and parsed here, so malformed text makes the
			// constructor throw.
			this.data = new JSONObject((String) stateRow.get("STATE_DATA"));
			
			// Expired when past the absolute expiry or idle longer than the idle timeout (seconds)
			long currentTime = System.currentTimeMillis();
			// Example: createdTime 1,000,000, never updated, and idleTimeout 60 give expiry once
			// now passes 1,060,000, even when EXPIRY_TIME is later.
			this.isExpired = (expiryTime <= currentTime) || ((idleTimeout > 0) && ((currentTime - Math.max(createdTime, lastUpdatedTime)) > (idleTimeout * 1000L)));
		}
		else
		{
			throw new NoSuchElementException("No such State");
		}
	}
	
	public boolean isExpired()
	{
		return isExpired;
	}	
	
	/**
	 * Stores the current payload and stamps LAST_UPDATED_TIME, which restarts the idle clock for
	 * the next load. It is refused once this instance was judged expired.
	 */
	public void update() throws Exception
	{
		if(!isExpired())
		{
			Long currentTime = System.currentTimeMillis();
			UpdateQuery updateQuery = new UpdateQueryImpl("IDSFwState");
			Criteria updateCrit = new Criteria(Column.getColumn("IDSFwState", "STATE_ID"), this.id, QueryConstants.EQUAL);
			updateQuery.setCriteria(updateCrit);
			updateQuery.setUpdateColumn("STATE_DATA", data.toString());
			updateQuery.setUpdateColumn("LAST_UPDATED_TIME", currentTime);
			CommonUtil.getPersistence().update(updateQuery);	
			this.lastUpdatedTime = currentTime;
		}
		else
		{
			throw new Exception("State timed out");
		}
	}
	
	public void destroy() throws Exception
	{
		Criteria crit = new Criteria(new Column("IDSFwState", "STATE_ID"), this.id, QueryConstants.EQUAL);
		
		DeleteQuery deleteQuery = new DeleteQueryImpl("IDSFwState");
		deleteQuery.setCriteria(crit);
		
		CommonUtil.getPersistence().delete(deleteQuery);
		
		// Clears the fields so the instance no longer refers to the deleted row; isExpired keeps
		// its earlier value.
		reset();
	}	
	
	private void reset()
	{
		this.id = -1L;
		this.uniqueToken = null;
		this.idleTimeout = -1;
		this.userId = -1L;
		this.data = new JSONObject();
		this.expiryTime = -1L;
		this.createdTime = -1L;
		this.lastUpdatedTime = -1L;
	}
	
	public String getToken()
	{
		return uniqueToken;
	}
	
	/**
	 * The held object itself is returned, so edits made to it reach the row on the next update.
	 */
	public JSONObject getData() throws Exception
	{
		if(!isExpired())
		{
			return data;
		}
		else
		{
			throw new Exception("State timed out");
		}
	}
	
	/**
	 * No expiry check is made here; the new payload is stored only when update succeeds.
	 */
	public void setData(JSONObject data)
	{
		this.data = data;
	}
	
	public Long getExpiryTime()
	{
		return expiryTime;
	}
	
	public Long getUserId()
	{
		return userId;
	}
	
	public int getIdleTimeout()
	{
		return idleTimeout;
	}
	
	public String toString()
	{
		String data = "[";
		data += "id=" + id;
		data += "|expiryTime=" + expiryTime;
		data += "|userId=" + userId;
		data += "|idleTimeout=" + idleTimeout;
		data += "|createdTime=" + createdTime;		
		data += "|lastUpdatedTime=" + lastUpdatedTime;
		data += "|isExpired=" + isExpired;
		data += "]";
		
		return data;
	}	
}

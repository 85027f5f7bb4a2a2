/*
 * Represents one authentication token row and its per-resource grants, which are held in a second
 * table linked by the token id. The constructor finds the row by module, type, session and,
 * optionally, the token string, and discards the token when its bound session is not active.
 * Callers check grants with checkResourceValidity and queue new grants and expiry changes with
 * addResource and setExpiryTime, then commit them together with update. destroy removes the whole
 * token or a single grant, and every grant read or delete uses the id loaded by the constructor.
 */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.NoSuchElementException;

public class AuthnToken
{
	private long id;
	private String uniqueToken;
	private long tokenType;
	private long endpointModuleId;
	private long userEnrollmentId;
	private long expiryTime;
	/**
	 * Grants queued by addResource, mapping resource name to expiry in millis; only update writes
	 * them.
	 */
	private HashMap<String, Long> resourcesToBeAdded = new HashMap<>();	
	
	/**
	 * Module, type and session must all match. With a null uniqueToken, any token for that
	 * combination matches, and the token string stays null.
	 */
	public AuthnToken(String uniqueToken, Long aaaSessionId, Long endpointModuleId, Long tokenType) throws Exception
	{
		Criteria tokenCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "ENDPOINT_MODULE_ID"), endpointModuleId, QueryConstants.EQUAL);
		tokenCrit = tokenCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "TOKEN_TYPE"), tokenType, QueryConstants.EQUAL));
		tokenCrit = tokenCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "AAA_SESSION_ID"), aaaSessionId, QueryConstants.EQUAL));
		
		if(uniqueToken != null)
		{
			tokenCrit = tokenCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "UNIQUE_TOKEN"), uniqueToken, QueryConstants.EQUAL));
		}
		
		Row tokenRow = DBUtil.getRowFromTable("IDSAuthnFwAuthnToken", tokenCrit);
		if(tokenRow != null)
		{
			this.userEnrollmentId = (Long) tokenRow.get("USER_ENROLLMENT_ID");
			this.uniqueToken = uniqueToken;
			this.id = (Long) tokenRow.get("AUTHN_TOKEN_ID");
			this.expiryTime = (Long) tokenRow.get("EXPIRY_TIME");
			this.tokenType = (Long) tokenRow.get("TOKEN_TYPE");
			this.endpointModuleId = tokenRow.get("ENDPOINT_MODULE_ID") != null ? (Long) tokenRow.get("ENDPOINT_MODULE_ID") : -1L;
			
			// A token bound to a session is only valid while that session is active
			if(tokenRow.get("AAA_SESSION_ID") != null)
			{
				Criteria sessionCrit = new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), tokenRow.get("AAA_SESSION_ID"), QueryConstants.EQUAL);
				// A missing session row yields null here, which also fails the ACTIVE test below.
				String sessionStatus = (String) DBUtil.getColumnValue("AaaAccSession", "STATUS", sessionCrit);
				if(!"ACTIVE".equalsIgnoreCase(sessionStatus))
				{
					// The token row is deleted before the throw, so a later lookup for the same
					// session finds nothing.
					destroy();
					throw new NoSuchElementException("Invalid Authentication Token");
				}
			}
		}
		else
		{
			throw new NoSuchElementException("Invalid Authentication Token");
		}
	}
	
	/**
	 * Returns true only while now is before the grant's EXPIRY_TIME. A grant found expired is
	 * deleted on the spot and false is returned, as it is for a missing grant.
	 */
	public boolean checkResourceValidity(String resourceName) throws Exception
	{
		Criteria resourceCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "AUTHN_TOKEN_ID"), this.id, QueryConstants.EQUAL);
		resourceCrit = resourceCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "RESOURCE_NAME"), resourceName, QueryConstants.EQUAL));		
		
		Row resourceRow = DBUtil.getRowFromTable("IDSAuthnFwAuthnTokenVsResources", resourceCrit);
		if(resourceRow != null)
		{
			Long expiryTime = (Long) resourceRow.get("EXPIRY_TIME");
			if(System.currentTimeMillis() < expiryTime)
			{
				return true;
			}
			else
			{
				DeleteQuery resourceDeleteQuery = new DeleteQueryImpl("IDSAuthnFwAuthnTokenVsResources");
				resourceDeleteQuery.setCriteria(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "UNIQUE_ID"), resourceRow.get("UNIQUE_ID"), QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(resourceDeleteQuery);
			}			
		}
		return false;
	}
	
	/**
	 * A second call with the same name replaces the queued expiry; nothing is stored until update.
	 */
	public void addResource(String resourceName, Long expiryTime)
	{
		resourcesToBeAdded.put(resourceName, expiryTime);
	}
	
	/**
	 * The expiry check uses the in-memory value, so setExpiryTime can extend a token before this
	 * call stores it.
	 */
	public void update() throws Exception
	{		
		try
		{
			if(!isExpired())
			{
				Criteria crit = new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "AUTHN_TOKEN_ID"), this.id, QueryConstants.EQUAL);
				DataObject tokenDO = CommonUtil.getPersistence().get("IDSAuthnFwAuthnToken", crit);
				
				if(!tokenDO.isEmpty())
				{
					Row tokenRow = tokenDO.getFirstRow("IDSAuthnFwAuthnToken");
					tokenRow.set("EXPIRY_TIME", expiryTime);
					tokenDO.updateRow(tokenRow);
					
					// Each queued grant either refreshes the expiry of its existing link row or
					// becomes a new row, all gathered in tokenDO.
					for(String resourceName: resourcesToBeAdded.keySet())
					{
						Criteria resourceCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "AUTHN_TOKEN_ID"), this.id, QueryConstants.EQUAL);
						resourceCrit = resourceCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "RESOURCE_NAME"), resourceName, QueryConstants.EQUAL));
						
						Row resourceRow = DBUtil.getRowFromTable("IDSAuthnFwAuthnTokenVsResources", resourceCrit);
						if(resourceRow != null)
						{
							resourceRow.set("EXPIRY_TIME", resourcesToBeAdded.get(resourceName));
							tokenDO.updateRow(resourceRow);
						}
						else
						{
							resourceRow = new Row("IDSAuthnFwAuthnTokenVsResources");
							resourceRow.set("AUTHN_TOKEN_ID", this.id);
							resourceRow.set("RESOURCE_NAME", resourceName);
							resourceRow.set("CREATED_TIME", System.currentTimeMillis());
							resourceRow.set("EXPIRY_TIME", resourcesToBeAdded.get(resourceName));
							tokenDO.addRow(resourceRow);
						}
					}
					// One update call writes the token expiry and every queued grant together.
					CommonUtil.getPersistence().update(tokenDO);
					
					// The queue is cleared only after the write succeeds, so after a failed update
					// the queued grants are still held.
					this.resourcesToBeAdded = new HashMap<>();
				}
				else
				{
					// The token row no longer exists, so the fields are cleared before the error
					// is reported.
					reset();
					throw new Exception("Token data not exist.");
				}
			}
			else
			{
				throw new Exception("Token timed out");
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}	
	
	public void destroy() throws Exception
	{
		DeleteQuery deleteQuery = new DeleteQueryImpl("IDSAuthnFwAuthnToken");
		
		Criteria crit = new Criteria(new Column("IDSAuthnFwAuthnToken", "AUTHN_TOKEN_ID"), this.id, QueryConstants.EQUAL);
		deleteQuery.setCriteria(crit);
		
		CommonUtil.getPersistence().delete(deleteQuery);
		
		reset();
	}
	
	/**
	 * Removes only the named grant; the token row and its other grants stay.
	 */
	public void destroy(String resourceName) throws Exception
	{
		Criteria resourceCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "AUTHN_TOKEN_ID"), this.id, QueryConstants.EQUAL);
		resourceCrit = resourceCrit.and(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "RESOURCE_NAME"), resourceName, QueryConstants.EQUAL));
		
		DeleteQuery resourceDeleteQuery = new DeleteQueryImpl("IDSAuthnFwAuthnTokenVsResources");
		resourceDeleteQuery.setCriteria(resourceCrit);
		
		CommonUtil.getPersistence().delete(resourceDeleteQuery);		
	}
	
	private void reset()
	{
		this.id = -1L;
		this.uniqueToken = null;
		this.tokenType = -1L;
		this.endpointModuleId = -1L;
		this.userEnrollmentId = -1L;
		this.expiryTime = -1L;
		this.resourcesToBeAdded = new HashMap<>();
	}
	
	/**
	 * Compares against the in-memory expiry, which may hold an unsaved value from setExpiryTime.
	 * After reset, -1 makes this return true.
	 */
	public boolean isExpired()
	{
		return expiryTime <= System.currentTimeMillis();
	}
	
	public String getToken()
	{
		return uniqueToken;
	}
	
	public Long getTokenType()
	{
		return tokenType;
	}
	
	public Long getEndpointModuleId()
	{
		return endpointModuleId;
	}
	
	public Long getUserEnrollmentId()
	{
		return userEnrollmentId;
	}	
	
	public Long getExpiryTime()
	{
		return expiryTime;
	}
	
	public void setExpiryTime(Long expiryTime)
	{
		this.expiryTime = expiryTime;
	}
	
	public String toString()
	{
		String data = "[";
		data += "id=" + id;
		data += "|tokenType=" + tokenType;
		data += "|endpointModuleId=" + endpointModuleId;
		data += "|userEnrollmentId=" + userEnrollmentId;
		data += "|expiryTime=" + expiryTime;
		data += "|resourcesToBeAdded=" + resourcesToBeAdded;
		data += "]";
		
		return data;
	}	
}

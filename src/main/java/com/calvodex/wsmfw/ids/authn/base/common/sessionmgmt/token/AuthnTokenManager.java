/*
 * Static entry points to issue, look up and sweep authentication tokens. createToken writes the
 * token row and any initial resource grants in one data object, then reloads the token through the
 * AuthnToken constructor, which also applies the session check. getToken only loads a token.
 * cleanup deletes tokens by expiry or session state and deletes grants by their own expiry.
 * Failures are logged and come back as null rather than as exceptions.
 */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.token;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthnTokenManager
{
	private static final Logger LOGGER = Logger.getLogger(AuthnTokenManager.class.getName());
	
	/**
	 * The overloads default to no initial grants and no bound session.
	 */
	public static AuthnToken createToken(Long endpointModuleId, Long tokenType, Long userEnrollmentId, Long expiryTime) throws Exception
	{
		return createToken(endpointModuleId, tokenType, userEnrollmentId, expiryTime, null);
	}
	
	public static AuthnToken createToken(Long endpointModuleId, Long tokenType, Long userEnrollmentId, Long expiryTime, HashMap<String, Long> resources) throws Exception
	{
		return createToken(endpointModuleId, tokenType, userEnrollmentId, expiryTime, resources, null);
	}	
	
	public static AuthnToken createToken(Long endpointModuleId, Long tokenType, Long userEnrollmentId, Long expiryTime, HashMap<String, Long> resources, Long aaaSessionId) throws Exception
	{
		try
		{
			Long currentTime = System.currentTimeMillis();
			// A random UUID with its dashes removed gives 32 hex characters.
			String token = UUID.randomUUID().toString().replace("-", "");
			
			DataObject authnTokenDO = new WritableDataObject();
			
			Row tokenRow = new Row("IDSAuthnFwAuthnToken");
			tokenRow.set("USER_ENROLLMENT_ID", userEnrollmentId);
			tokenRow.set("UNIQUE_TOKEN", token);
			tokenRow.set("TOKEN_TYPE", tokenType);
			tokenRow.set("ENDPOINT_MODULE_ID", endpointModuleId);
			tokenRow.set("CREATED_TIME", currentTime);
			tokenRow.set("EXPIRY_TIME", expiryTime);
			// Null leaves the token unbound, so the constructor skips its session check.
			tokenRow.set("AAA_SESSION_ID", aaaSessionId);
			authnTokenDO.addRow(tokenRow);
			
			// A null or empty map adds only the token row.
			if(resources != null && resources.size() > 0)
			{					
				for(String resourceName: resources.keySet())
				{
					Row resourcesRow = new Row("IDSAuthnFwAuthnTokenVsResources");
					// Each grant is linked to the id held by the new token row in the same data
					// object, so the token and its grants are added in one call.
					resourcesRow.set("AUTHN_TOKEN_ID", tokenRow.get("AUTHN_TOKEN_ID"));
					resourcesRow.set("RESOURCE_NAME", resourceName);
					resourcesRow.set("CREATED_TIME", currentTime);
					resourcesRow.set("EXPIRY_TIME", resources.get(resourceName));
					authnTokenDO.addRow(resourcesRow);
				}
			}
			CommonUtil.getPersistence().add(authnTokenDO);
			
			// If aaaSessionId names a session that is not active, the constructor deletes the new
			// row and throws, and null is returned.
			AuthnToken authnToken = new AuthnToken(token, aaaSessionId, endpointModuleId, tokenType);
			LOGGER.log(Level.INFO, "AuthnTokenManager.createToken(): {0}", authnToken.toString());
			
			return authnToken;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "AuthnTokenManager.createToken(): Exception while creating authnToken - ", e);
		}
		// Despite the throws clause, every exception ends here as null.
		return null;
	}
	
	public static AuthnToken getToken(String token, Long aaaSessionId, Long endpointModuleId, Long tokenType)
	{
		try
		{
			AuthnToken authnToken = new AuthnToken(token, aaaSessionId, endpointModuleId, tokenType);
			LOGGER.log(Level.INFO, "AuthnTokenManager.getToken() - {0}", authnToken.toString());
			return authnToken;
		}
		catch(NoSuchElementException e)
		{
			// A missing token is an expected case, so only the message is logged, without a stack
			// trace.
			LOGGER.log(Level.SEVERE, "AuthnTokenManager.getToken(): Exception:: Token - {0}, Message - {1}", new Object[] {token, e.getMessage()});
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "AuthnTokenManager.getToken(): Exception while getting authnToken data - ", e);
		}
		return null;
	}
	
	public static void cleanup()
	{
		try
		{
			DeleteQuery tokenQuery = new DeleteQueryImpl("IDSAuthnFwAuthnToken");
			
			// Remove tokens that have expired or whose session is no longer active
			Criteria tokenCrit = new Criteria(Column.getColumn("IDSAuthnFwAuthnToken", "EXPIRY_TIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN);
			// The left join keeps tokens whose session row is missing, so the expiry test can
			// still select them.
			tokenCrit = tokenCrit.or(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.NOT_EQUAL));
			tokenQuery.addJoin(new Join("IDSAuthnFwAuthnToken", "AaaAccSession", new String[] {"AAA_SESSION_ID"}, new String[] {"SESSION_ID"}, Join.LEFT_JOIN));			
			tokenQuery.setCriteria(tokenCrit);
			
			CommonUtil.getPersistence().delete(tokenQuery);
			
			// Grants are swept by their own expiry, whether or not their token was deleted above.
			DeleteQuery resourceQuery = new DeleteQueryImpl("IDSAuthnFwAuthnTokenVsResources");
			resourceQuery.setCriteria(new Criteria(Column.getColumn("IDSAuthnFwAuthnTokenVsResources", "EXPIRY_TIME"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
			CommonUtil.getPersistence().delete(resourceQuery);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "AuthnTokenManager.cleanup(): Exception while cleanup the unused token data - ", e);
		}
	}
}

package com.calvodex.wsmfw.ids.authn.base.common.interfaces;

import org.json.JSONObject;

//The interface that each product should implement
public interface MFAProductInterface
{
	/**
	 * Each product implements this to receive the request attributes once an authentication
	 * attempt completes.
	 */
	void onAuthnAttemptCompletion(JSONObject requestAttrs);
}

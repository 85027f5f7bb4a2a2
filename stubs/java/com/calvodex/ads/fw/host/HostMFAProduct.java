package com.calvodex.ads.fw.host;

import com.calvodex.wsmfw.ids.authn.base.common.interfaces.MFAProductInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The host stand-in's MFAProductInterface (named in conf/ids-authn.properties): reports each
 * attempt on the host's log.
 */
public class HostMFAProduct implements MFAProductInterface {
    private static final Logger LOGGER = Logger.getLogger(HostMFAProduct.class.getName());

    @Override
    public void onAuthnAttemptCompletion(JSONObject requestAttrs) {
        LOGGER.log(Level.INFO, "Host: MFA attempt completed - {0}", requestAttrs);
    }
}

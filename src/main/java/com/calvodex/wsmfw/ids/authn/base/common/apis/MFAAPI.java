/*
 * Serves the two HTTP entry points of multi-factor sign-in. Each builds a JSON result, swaps its
 * status_msg key for localized text from the I18N bundle, formats it through the response builder
 * from ObjectFactory and writes it to the servlet response. preAuth accepts only the Login and
 * SensitiveResources modules and hands them to ProductEndpoint. authenticate loads the stored
 * transaction by txn_id and handles the missing, expired and cancelled cases itself. Otherwise it
 * passes the transaction data and user id to MFAController as request attributes, destroys the
 * transaction on a final success or failure, and updates it for any other result.
 */
package com.calvodex.wsmfw.ids.authn.base.common.apis;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.wsmfw.ids.authn.base.common.AuthnConstants;
import com.calvodex.wsmfw.ids.authn.base.common.endpoints.ProductEndpoint;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.MFAController;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.State;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MFAAPI {
    private static final Logger LOGGER = Logger.getLogger(MFAAPI.class.getName());
    
    /**
     * The lazily created single instance; volatile so the double-checked creation below publishes
     * a fully built object.
     */
    private static volatile MFAAPI instance = null;

    public static synchronized MFAAPI getInstance() {
        if (instance == null) {
            synchronized (MFAAPI.class) {
                if (instance == null) {
                    instance = new MFAAPI();
                }
            }
        }
        return instance;
    }

    public void preAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJSON = new JSONObject();

        String endpointModule = request.getParameter(AuthnConstants.MODULE_NAME);

        // The constant is the receiver of equalsIgnoreCase, so a missing module_name parameter
        // (null) simply falls into the invalid-request branch.
        if(AuthnConstants.PRODUCT_LOGIN_MODULE.equalsIgnoreCase(endpointModule) || AuthnConstants.PRODUCT_SENSITIVERESOURCES_MODULE.equalsIgnoreCase(endpointModule)){
            // Parse the request and perform the whole preAuthentication
            responseJSON = ProductEndpoint.preAuth(request);
        }
        else{
            LOGGER.log(Level.INFO, "Invalid preAuthn request params.");
            responseJSON.put(AuthnConstants.STATUS, "failed");
            responseJSON.put(AuthnConstants.STATUS_MSG, "ads.common.error.invalid_request");
        }

        // Covers both the key set just above and any key returned by ProductEndpoint, so the reply
        // always carries text rather than a bundle key.
        if (responseJSON.has(AuthnConstants.STATUS_MSG)) {
            responseJSON.put(AuthnConstants.STATUS_MSG, I18N.getInstance().getBundle().getString(responseJSON.getString(AuthnConstants.STATUS_MSG)));
        }
        // Formatting comes after translation, so the formatted payload already holds the localized
        // message.
        responseJSON = ObjectFactory.getInstance().getResponseBuilderImpl().setResult(responseJSON).setRequest(request).format().getResponseJson();

        CommonUtil.setResponseJSON(response, responseJSON);
    }

    // used to choose factor, used to initiate , used to send response, used to cancel
    public void authenticate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJSON = new JSONObject();

        String authnTxnId = request.getParameter(AuthnConstants.MFATransaction.TXN_ID);

        // This lookup is outside the try block, so any exception it throws goes to the caller
        // instead of becoming a failure response.
        State transaction = StateManager.getState(authnTxnId);
        
        try {
            // An unknown or missing txn_id gives a failure status with no authn_result field.
            if (transaction == null) {
                responseJSON.put(AuthnConstants.STATUS, "failure");
                responseJSON.put(AuthnConstants.STATUS_MSG, "ads.common.error.invalid_request");
            }
            else if(transaction.isExpired()){
                // An expired transaction is destroyed before the reply, and authn_result is set to
                // failure so the client ends the flow.
                transaction.destroy();
                responseJSON.put(AuthnConstants.STATUS, "failure");
                responseJSON.put(AuthnConstants.STATUS_MSG, "ids.authn.mfa.transaction.status_msg.transaction_expired");
                responseJSON.put(AuthnConstants.MFATransaction.AUTHN_RESULT, "failure");
            } else {
                JSONObject transactionData = transaction.getData();
                // parseBoolean yields true only for "true" in any case; an absent parameter means
                // false and the flow continues.
                boolean cancel = Boolean.parseBoolean(request.getParameter(AuthnConstants.MFATransaction.CANCEL));
                if (cancel) {
                    // A cancel counts as a handled request (status success), but sign-in is
                    // reported as not completed (authn_result failure).
                    transaction.destroy();
                    responseJSON.put(AuthnConstants.STATUS, "success");
                    responseJSON.put(AuthnConstants.MFATransaction.AUTHN_RESULT, "failure");
                } 
                else {
                    // These attributes are how MFAController receives the transaction; note the
                    // user id goes under the literal "USER_ID", not the user_id constant.
                    request.setAttribute(AuthnConstants.MFATransaction.MFA_TXN_DATA, transactionData);
                    request.setAttribute("USER_ID", transaction.getUserId());
                    responseJSON = MFAController.authenticate(request, response);
                    String authnResult = responseJSON.optString(AuthnConstants.MFATransaction.AUTHN_RESULT);
                    // Only a final success or failure ends the transaction; any other authn_result
                    // (for example, a factor step still pending) keeps it alive.
                    if("success".equalsIgnoreCase(authnResult) || "failure".equalsIgnoreCase(authnResult)){
                        transaction.destroy();
                        // This returns before the translation and write steps, so in this case the
                        // method itself writes nothing to the response.
                        if (request.getAttribute(AuthnConstants.MFATransaction.POST_AUTHN_DATA) != null) {
                            return;
                        }
                    }
                    else{
                        transaction.update();
                    }
                }
            }
        } catch (Exception e) {
            // Messages that start with "ids.authn" are kept as bundle keys, and all others are
            // replaced by a generic key. For example, "ids.authn.x" passes through, while a null
            // message or "NullPointer..." becomes unknown_error.
            String message = e.getMessage() != null && e.getMessage().startsWith("ids.authn") ? e.getMessage() : "ads.statuscode.displaytext.unknown_error";
            responseJSON.put(AuthnConstants.STATUS, "failure");
            responseJSON.put(AuthnConstants.STATUS_MSG, message);
            LOGGER.log(Level.SEVERE, "MFAAPI.authenticate(): Exception - ",e);
        }

        if (responseJSON.has(AuthnConstants.STATUS_MSG)) {
            responseJSON.put(AuthnConstants.STATUS_MSG, I18N.getInstance().getBundle().getString(responseJSON.getString(AuthnConstants.STATUS_MSG)));
        }
        
        responseJSON = ObjectFactory.getInstance().getResponseBuilderImpl().setResult(responseJSON).setRequest(request).format().getResponseJson();
        CommonUtil.setResponseJSON(response, responseJSON);
    }

}

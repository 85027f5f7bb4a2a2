/*
 * Decides whether a user has enrolled enough MFA factors to proceed. The constructor rejects empty
 * settings and calls constructEnrolledStatus. That method clears the lists and, for each
 * configured factor, builds its Authenticator by reflection from IMPL_CLASS in the SettingsHandler
 * factor details and asks whether it is enrolled. It sorts the factor ids into enabled, mandatory,
 * enrolled and still-to-enroll lists while counting down MFA_NO_OF_FACTORS. The getters return the
 * live lists, plus derived views of mandatory and optional enrolled factors.
 */
package com.calvodex.wsmfw.ids.authn.base.common.enrollment;

import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base.Authenticator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnrollmentToken {
    private Long userId;
    /**
     * Starts as true and is cleared only by the rules in constructEnrolledStatus.
     */
    private boolean isEnrolled = true;
    private List<Long> enabledAuths = new ArrayList<Long>();
    private List<Long> mandatoryAuths = new ArrayList<Long>();
    private List<Long> mandatoryAuthsToBeEnrolled = new ArrayList<Long>();
    private List<Long> enrolledAuths = new ArrayList<Long>();
    private static final Logger LOGGER = Logger.getLogger(EnrollmentToken.class.getName());

    /**
     * authnSettingsObject must be non-null and non-empty. A null or empty authDetailsList is
     * accepted and yields isEnrolled false.
     */
    public EnrollmentToken(Long userId, JSONObject authnSettingsObject, JSONArray authDetailsList) throws Exception {
        this.userId = userId;

        if(authnSettingsObject == null || authnSettingsObject.length() == 0){
            throw new Exception("Invalid Authn Settings");
        }
        constructEnrolledStatus(authnSettingsObject, authDetailsList);
    }


    public void resetProps(){
        this.isEnrolled = true;
        this.enabledAuths = new ArrayList<Long>();
        this.mandatoryAuths = new ArrayList<Long>();
        this.mandatoryAuthsToBeEnrolled = new ArrayList<Long>();
        this.enrolledAuths = new ArrayList<Long>();
    }


    //Construct the enrollment status for the MFA transaction from the enabled authn factor configs
    public void constructEnrolledStatus(JSONObject authnSettingsObject, JSONArray authDetailsList) throws Exception{

        try{
            // Clearing first keeps repeated calls from adding ids on top of an earlier run.
            resetProps();

            if(authDetailsList == null || authDetailsList.length() == 0){
                this.isEnrolled = false;
                return;
            }
            
            JSONObject allAuthnFactorData = SettingsHandler.getAuthnFactorDetails();

            // This is the count of factors still required, and it is 0 when the key is missing.
            // With 0, neither count-based rule below can clear isEnrolled.
            int noOfFactors = authnSettingsObject.optInt("MFA_NO_OF_FACTORS");
            List<Long> optionalAuthsToBeEnrolled = new ArrayList<Long>();

            for(int i = 0; i < authDetailsList.length(); i++){
                JSONObject authDetails = authDetailsList.optJSONObject(i);
                Long authnFactorConfigId = authDetails.optLong("AUTHN_FACTOR_CONFIG_ID");
                Boolean isMandatory = authDetails.optBoolean("IS_MANDATORY");
                
                enabledAuths.add(authnFactorConfigId);
                if (isMandatory) {
                    mandatoryAuths.add(authnFactorConfigId);
                }

                JSONObject authnFactorData = allAuthnFactorData.optJSONObject(authnFactorConfigId.toString());
                // IMPL_CLASS must have a public (Long, Long) constructor. A config id absent from
                // the factor details makes authnFactorData null, which throws and ends up as the
                // unknown_error exception.
                Authenticator authnImpl = (Authenticator) Class.forName((String) authnFactorData.get("IMPL_CLASS"))
                        .getConstructor(new Class[] { Long.class, Long.class }).newInstance(getUserId(), authnFactorConfigId);

                boolean isEnrolled = authnImpl.isEnrolled();
                if (isEnrolled) {
                    enrolledAuths.add(authnFactorConfigId);
                    // Each enrolled factor lowers the remaining count, which never drops below
                    // zero.
                    if (noOfFactors > 0) {
                        noOfFactors--;
                    }
                } 
                else if (isMandatory) {
                    mandatoryAuthsToBeEnrolled.add(authnFactorConfigId);
                    // The check depends on loop order. With a count of 1, the list [A enrolled, B
                    // mandatory unenrolled] stays enrolled because A brings the count to 0 first,
                    // while [B, A] clears isEnrolled.
                    if (noOfFactors > 0) {
                        this.isEnrolled = false;
                    }
                }
                else {
                    optionalAuthsToBeEnrolled.add(authnFactorConfigId);
                }
            }

            // If factors are still owed and an optional factor could cover them, the user is not
            // enrolled. Example: count 2, one enrolled and one optional unenrolled leaves 1, so
            // the result is false.
            if (noOfFactors > 0 && optionalAuthsToBeEnrolled.size() > 0) {
                this.isEnrolled = false;
            }

        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "EnrollmentToken.constructEnrolledStatus(): Exception while constructing the MFA Enrollment status - ", e);
            // The cause is only logged; callers receive a bundle key as the message.
            throw new Exception("ads.statuscode.displaytext.unknown_error");
        }
    }


    public boolean isEnrolled() {
        return this.isEnrolled;
    }
    public boolean isEnrolled(Long authId) {
        return this.enrolledAuths.contains(authId);
    }
    public Long getUserId(){
        return this.userId;
    }
    /**
     * This returns the live internal list, so changes by the caller alter the token.
     */
    public List<Long> getEnrolledAuths(){
        return this.enrolledAuths;
    }
    public List<Long> getMandatoryAuths(){
        return this.mandatoryAuths;
    }
    public List<Long> getMandatoryAuthsToBeEnrolled(){
        return this.mandatoryAuthsToBeEnrolled;
    }
    public List<Long> getMandatoryEnrolledAuths(){
        // The intersection keeps the order of enrolledAuths.
        List<Long> mandatoryAuths = new ArrayList<Long>(this.enrolledAuths);
        mandatoryAuths.retainAll(this.mandatoryAuths);
        return mandatoryAuths;
    }
    public List<Long> getOptionalEnrolledAuths(){
        List<Long> optionalAuths = new ArrayList<Long>(this.enrolledAuths);
        // Enrolled factors that are not mandatory, in enrollment order.
        optionalAuths.removeAll(this.mandatoryAuths);
        return optionalAuths;
    }
    public List<Long> getEnabledAuths(){
        return this.enabledAuths;
    }
}

/*
 * Reads settings from ids-authn.properties in the conf folder under the server.home system
 * property, loading the file once and caching it for all callers. It also turns a period and a
 * unit code (1 seconds, 2 minutes, 3 hours, 4 days) into milliseconds or into a message key for
 * that unit.
 */
package com.calvodex.wsmfw.ids.authn.base.common.utils;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthnCommonUtil {
	/**
	 * Volatile, so the double-checked lazy load below hands the filled set to other threads.
	 */
	private static volatile Properties authnProperties = null;
	private static final Logger LOGGER = Logger.getLogger(AuthnCommonUtil.class.getName());


    public static String getAuthnPropertyValue(String propertyName) {
        if (authnProperties == null) {
            synchronized (AuthnCommonUtil.class) {
                if (authnProperties == null) {
                    // Loaded into a local set and published only when complete, so other threads
                    // never see a half-loaded set.
                    Properties properties = new Properties();
                    String propLocation = System.getProperty("server.home") + File.separator + "conf" + File.separator + "ids-authn.properties";
                    try (FileReader fileReader = new FileReader(propLocation)) {
                        properties.load(fileReader);
                    } catch (Exception e) {
                    	LOGGER.log(Level.SEVERE,"AuthnCommonUtil.getAuthnPropertyValue(): Exception while reading the ids-authn.properties file - ", e);
                    }
                    // This runs even when reading failed, so a missing or unreadable file leaves
                    // an empty set stored and every lookup returns null with no retry.
                    authnProperties = properties;
                }
            }
        }
        return authnProperties.getProperty(propertyName);
    }
    
    /**
     *  This method will convert the time value to milliseconds
     * @param period
     * @param unitType
     * @return
     */
	public static Long constructMilliSeconds(int period, int unitType) {
		Long milliSeconds = Long.valueOf(period);
		// No case has a break, so each one multiplies through all lower units: unitType 3 with
		// period 2 gives 2*60*60*1000 = 7,200,000. Any other unit code returns the period
		// unchanged.
		switch (unitType) {
		case 4:
			milliSeconds *= 24;
		case 3:
			milliSeconds *= 60;
		case 2:
			milliSeconds *= 60;
		case 1:
			milliSeconds *= 1000;

		default:
			break;
		}
		return milliSeconds;
	}
	
	public static String constructTimeUnitType(int unitType) {
		String i18nUnitType = null;
		// Unit codes match constructMilliSeconds; any other code returns null.
		switch (unitType) {
		case 1:
			i18nUnitType = "ads.common.text.seconds";
			break;
		case 2:
			i18nUnitType = "ads.common.text.minutes";
			break;
		case 3:
			i18nUnitType = "ads.common.text.hours";
			break;
		case 4:
			i18nUnitType = "ads.common.text.days";
			break;
		default:
			break;
		}
		return i18nUnitType;
	}

}

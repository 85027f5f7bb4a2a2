package com.calvodex.wsmfw.ids.authn.base.common.utils;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * 
 * This Util class has methods for OTP related operations 
 *
 */

public class OTPUtil {
	
	/**
	 * This table is indexed by code length, so only lengths 0 to 8 work; larger lengths throw.
	 */
	public static final Long[] TENS_POWER = {1L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L, 10000000L, 100000000L};
	private static final String HMAC_PREFIX = "Hmac";
	private static final String SECRET_KEY_SPEC_ALGORITHM_RAW = "RAW";
	private static final String HASH_ALGORITHM_SHA1 = "SHA1";
	private static final int DEFAULT_TOTP_LENGTH = 6;
	private static final int DEFAULT_TIME_STEP = 30; //30 => 30s
	private static final int DEFAULT_CLOCK_DRIFT_FACTOR = 2; //if time step is 30, then 1 => +-30; 2=>+-60; 3=>+-90 and so on 

	/**
	*
	* This method invoked with Default params (totpLength = 6, hmacHashFunction = SHA1, timeStep = 30, clockDriftFactor = 2)
	*
	**/
	public static boolean isValidTOTP(String inputTotp, String secretKey) throws Exception {
		return isValidTOTP(inputTotp, secretKey, DEFAULT_TOTP_LENGTH, HASH_ALGORITHM_SHA1, DEFAULT_TIME_STEP, DEFAULT_CLOCK_DRIFT_FACTOR);
	}

	/**
	 * 
	 * This method validates whether the inputTotp is matching with  the generated one
	 * 
	 */
	public static boolean isValidTOTP(String inputTotp, String secretKey, final int totpLength,
												final String hmacHashFunction, final int timeStep, final int clockDriftFactor) throws Exception {
        Long currentTime = System.currentTimeMillis();
		// With the defaults this tries five steps, -2 to +2, so codes up to 60 seconds early or
		// late are accepted.
		for (int i = -clockDriftFactor; i <= clockDriftFactor; i++) { // for handling clock drift - Time synchronisation
			long timeUnit = currentTime / 1000 / timeStep;
			String generatedTotp = String.valueOf(getTOTP(secretKey, timeUnit + i, totpLength, hmacHashFunction));
			// codes are shown with leading zeros up to the configured length
			while (generatedTotp.length() < totpLength) {
				generatedTotp = "0" + generatedTotp;
			}
			// inputTotp must be non-null and already padded, e.g. "000042" rather than "42".
			if (inputTotp.equals(generatedTotp)) {
				return true;
			}
		}
		return false;
	}
	
	private static long getTOTP(String secretKey, long currentTimeUnit,final int totpLength,
			final String hmacHashFunction) throws Exception {
		byte[] secretKeyBytes = new Base32().decode(secretKey);
		ByteBuffer buffer = ByteBuffer.allocate(8);
		// The step counter is written as 8 big-endian bytes.
		buffer.putLong(currentTimeUnit);
		byte[] timeBytes = buffer.array();
		Mac hmac = Mac.getInstance(HMAC_PREFIX+hmacHashFunction);
		SecretKeySpec macKey = new SecretKeySpec(secretKeyBytes, SECRET_KEY_SPEC_ALGORITHM_RAW);
		hmac.init(macKey);
		byte[] hash = hmac.doFinal(timeBytes);
		// The last nibble picks an offset from 0 to 15. Four bytes are read from there, so the
		// hash must be at least 19 bytes long.
		int offset = hash[hash.length - 1] & 0xF;
		// Masking the top byte with 0x7F keeps the result a non-negative 31-bit number.
		long truncatedHash = hash[offset] & 0x7F;
		for (int i = 1; i < 4; i++) {
			truncatedHash <<= 8;
			truncatedHash |= hash[offset + i] & 0xFF;
		}
		// For example, 1234567890 % 1000000 gives 567890.
		return truncatedHash % TENS_POWER[totpLength];
	}

}

/*
 * Derives a short token by hashing a starting string with SHA-256 over and over, where each
 * round's input is the first 16 uppercase hex characters of the previous round's digest.
 * getInitialVectorToken returns the value after a given number of rounds. getCurrentTokenHashCount
 * walks the same chain and reports the first round at which the value equals a supplied token.
 * Both methods repeat identical per-round steps, so a change to one must be made in both or their
 * results stop agreeing.
 */
package com.me.edr.core.agenttoken.handler;

import com.me.edr.core.util.EDRLogger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.logging.Level;

public class EDRAgentTokenGenerator {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static EDRAgentTokenGenerator instance = null;
	private static final String HASH_ALGORITHM = "SHA-256";

	private static final int HASH_SUBSTRING_START_POS = 0;
	private static final int HASH_SUBSTRING_END_POS = 16;

	private static final int MESSAGE_DIGEST_TO_HEXADECIMAL = 16;

	public static EDRAgentTokenGenerator getInstance() {
		if (instance == null) {
			instance = new EDRAgentTokenGenerator();
		}
		return instance;
	}

	protected String getInitialVectorToken(String initialVector, int iterationCount) {
		String hashedVector = initialVector;
		try {
			MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
			// With an iterationCount of zero or less the loop never runs and the input string is
			// returned unchanged; if hashing throws, the value from the last finished round is
			// returned.
			for (int itr = 0; itr < iterationCount; itr++) {
				byte[] encodedByteArray = md.digest(hashedVector.getBytes(StandardCharsets.UTF_8));
				// Signum 1 reads the digest as a positive number, so toString(16) gives lowercase
				// hex without a minus sign but also without leading zeros.
				BigInteger encodedHexadecimalNum = new BigInteger(1, encodedByteArray);
				StringBuilder hexadecimalStr = new StringBuilder(
						encodedHexadecimalNum.toString(MESSAGE_DIGEST_TO_HEXADECIMAL));
				// Pads back to 64 hex digits (32 digest bytes); a digest whose first byte is 0x0A
				// would otherwise print as 63 characters starting with "a" and shift the
				// 16-character cut.
				while (hexadecimalStr.length() < 64) {
					hexadecimalStr.insert(0, '0');
				}
				hashedVector = hexadecimalStr.toString();
				hashedVector = hashedVector.toUpperCase();
				hashedVector = hashedVector.substring(HASH_SUBSTRING_START_POS, HASH_SUBSTRING_END_POS);
			}
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentTokenGenerator", exp);
		}

		return hashedVector;
	}

	protected Integer getCurrentTokenHashCount(String initialVector, int iterationCount, String currentAgentHash) {
		Integer currentHashCount = null;
		String hashedVector = initialVector;
		try {
			MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
			// Returns null when no round within iterationCount matches or when hashing throws.
			for (int itr = 0; itr < iterationCount; itr++) {
				byte[] encodedByteArray = md.digest(hashedVector.getBytes(StandardCharsets.UTF_8));
				BigInteger encodedHexadecimalNum = new BigInteger(1, encodedByteArray);
				StringBuilder hexadecimalStr = new StringBuilder(
						encodedHexadecimalNum.toString(MESSAGE_DIGEST_TO_HEXADECIMAL));
				while (hexadecimalStr.length() < 64) {
					hexadecimalStr.insert(0, '0');
				}
				hashedVector = hexadecimalStr.toString();
				hashedVector = hashedVector.toUpperCase();
				hashedVector = hashedVector.substring(HASH_SUBSTRING_START_POS, HASH_SUBSTRING_END_POS);
				if (hashedVector.equals(currentAgentHash)) {
					// The index is zero-based: a match after the first hash gives 0, while
					// getInitialVectorToken needs iterationCount 1 for that same value, so a token
					// issued with count n is found at index n - 1.
					currentHashCount = itr;
					break;
				}
			}
		} catch (Exception exp) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred in EDRAgentTokenGenerator", exp);
		}
		return currentHashCount;
	}

}

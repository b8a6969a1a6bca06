/*
 * Produces a client or server one-time code for a Token at a given time. It picks a moving factor
 * from the token type and passes it, with the key, digit count and checksum flag, to
 * OneTimePasswordAlgorithm.generateOTP. Time-based types divide epoch seconds by a step, counter
 * types use the stored counter, and the combined type joins counter bytes and time bytes. A timer
 * of zero falls back to the default constant.
 */
package com.raldenor.andmob5.algorithm;

import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.util.Constants;

public class OTPAlgorithm {

	public static String generateClientOTP(Token token, long currentTimeMillis) {
		return otp(token, token.getClientKey(), currentTimeMillis);
	}

	/**
	 * Tokens that are not two-way get an empty string instead of a code.
	 */
	public static String generateServerOTP(Token token, long currentTimeMillis) {
		return token.isTwoWay()
				? otp(token, token.getServerKey(), currentTimeMillis)
				: "";
	}

	private static String otp(Token token, byte[] key, long currentTimeMillis) {
		String otp;
		if (token.getType() == Constants.OTPTYPE_TB) {
			// Time based, half-timer steps
			long epoch =
					currentTimeMillis / 1000 / ((token.getTimer() != 0 ? token.getTimer() : Constants.INT_DEFAULT_TIMER) / 2);
			otp = OneTimePasswordAlgorithm.generateOTP(key, epoch, token.getDigits(),
					token.isChecksum(), Constants.INT_TRUNCATION_OFFSET);
		} else if (token.getType() == Constants.OTPTYPE_TOTP) {
			// Time based, full-timer steps
			long epoch =
					currentTimeMillis / 1000 / (token.getTimer() != 0 ? token.getTimer() : Constants.INT_DEFAULT_TIMER);
			otp = OneTimePasswordAlgorithm.generateOTP(key, epoch, token.getDigits(),
					token.isChecksum(), Constants.INT_TRUNCATION_OFFSET);
		} else if (token.getType() == Constants.OTPTYPE_CT) {
			// Counter and time combined
			byte[] counterBytes = OneTimePasswordAlgorithm.SerializeInt(token.getCounter());
			long epoch =
					currentTimeMillis / 1000 / ((token.getTimer() != 0 ? token.getTimer() : Constants.INT_DEFAULT_TIMER) / 2);
			byte[] timeBytes = OneTimePasswordAlgorithm.SerializeInt(epoch);
			// The counter bytes come first and the time bytes follow, all in one array that is
			// passed as the moving factor.
			byte[] counterTime = new byte[counterBytes.length + timeBytes.length];
			System.arraycopy(counterBytes, 0, counterTime, 0, counterBytes.length);
			System.arraycopy(timeBytes, 0, counterTime, counterBytes.length, timeBytes.length);
			otp = OneTimePasswordAlgorithm.generateOTP(key, counterTime, token.getDigits(),
					token.isChecksum(), Constants.INT_TRUNCATION_OFFSET);
		} else if (token.getType() == Constants.OTPTYPE_CB || token.getType() == Constants.OTPTYPE_HOTP) {
			// Counter based
			otp = OneTimePasswordAlgorithm.generateOTP(key, token.getCounter(), token.getDigits(),
					token.isChecksum(), Constants.INT_TRUNCATION_OFFSET);
		} else {
			// Any unmatched type yields this fixed text instead of a code, for client and server
			// calls alike.
			otp = "Server OTP unavailable";
		}
		return otp;
	}

}

package com.raldenor.andmob5.algorithm;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * HOTP as in RFC 4226: HMAC-SHA1 over the moving factor, truncated to the given number of
 * digits, with an optional checksum digit appended.
 */
public class OneTimePasswordAlgorithm {

    // sum of the digits of 2 * n, for n = 0..9
    private static final int[] DOUBLE_DIGITS = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};

    /**
     * The checksum digit of the lowest digits of num, doubling every other digit from the right.
     */
    public static int calcChecksum(long num, int digits) {
        boolean doubleDigit = true;
        int total = 0;
        while (0 < digits--) {
            int digit = (int) (num % 10);
            num /= 10;
            if (doubleDigit) digit = DOUBLE_DIGITS[digit];
            total += digit;
            doubleDigit = !doubleDigit;
        }
        int result = total % 10;
        return result > 0 ? 10 - result : result;
    }

    /**
     * The value as 8 bytes, big-endian.
     */
    public static byte[] SerializeInt(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    public static String generateOTP(byte[] key, long movingFactor, int digits,
                                     boolean addChecksum, int truncationOffset) {
        return generateOTP(key, SerializeInt(movingFactor), digits, addChecksum, truncationOffset);
    }

    /**
     * A truncation offset outside 0..(hash length - 5) selects dynamic truncation.
     */
    public static String generateOTP(byte[] key, byte[] message, int digits,
                                     boolean addChecksum, int truncationOffset) {
        HMac hmac = new HMac(new SHA1Digest());
        byte[] hash = new byte[hmac.getMacSize()];
        hmac.init(new KeyParameter(key));
        hmac.update(message, 0, message.length);
        hmac.doFinal(hash, 0);

        int offset = hash[hash.length - 1] & 0xf;
        if (0 <= truncationOffset && truncationOffset < hash.length - 4)
            offset = truncationOffset;
        long binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);

        long otp = binary % (long) Math.pow(10, digits);
        if (addChecksum)
            otp = otp * 10 + calcChecksum(otp, digits);
        StringBuilder result = new StringBuilder(Long.toString(otp));
        while (result.length() < (addChecksum ? digits + 1 : digits))
            result.insert(0, '0');
        return result.toString();
    }
}

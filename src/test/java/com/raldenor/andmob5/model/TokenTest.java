/*
 * Checks that a bad seed is rejected in the same way by three paths: the Token constructor,
 * OTPAlgorithmYang's add-token validation and TokenRegistration.check, each with its own message.
 * It also checks what a seed's digits set on a Token, and that encrypting a token with a PIN hash
 * and decrypting it restores it. Tokens are built from TokenRegistration with a name, serial
 * number, seed and suite.
 */
package com.raldenor.andmob5.model;

import static org.junit.Assert.*;

import android.net.Uri;

import com.raldenor.andmob5.algorithm.OTPAlgorithmYang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;

/** The seed checks of TokenRegistration and Token, the seed's flags, and the token's encryption. */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    /**
     * A serial number and seed that together pass every check, used as the base for the rejected
     * cases.
     */
    static final String SN = "20240001", SEED = "060004412345678905";

    /** The registration's message for a bad seed, after Token and the add-token validation reject it too. */
    private static String rejected(String seed, int validateCode) {
        // The Token constructor must throw IllegalArgumentException, and when validateCode is
        // above 0 the validation must return that code. check's message is then returned. If check
        // passes, null comes back and the caller's comparison fails.
        TokenRegistration reg = new TokenRegistration(1, "Bank", SN, seed, "");
        try {
            new Token(reg);
            fail(seed);
        } catch (IllegalArgumentException expected) {
        }
        if (validateCode > 0)
            assertEquals(validateCode, OTPAlgorithmYang.profileConstructorThreeValidate("Bank", SN, seed, ""));
        try {
            reg.check();
        } catch (TokenRegistration.TokenException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void badSeedsAreRejected() throws Exception {
        // 17 digits, one fewer than the 18 of a valid seed, and validation code 5.
        assertEquals("Seed's length incorrect.", rejected("06000441234567890", 5));
        assertEquals("Seed's version incorrect.", rejected("260004412345678901", OTPAlgorithmYang.ERROR_TOKEN_SEED_VERSION));
        assertEquals("Serial number incorrect.", rejected("070004412345678904", OTPAlgorithmYang.ERROR_TOKEN_SERIAL));
        assertEquals("Seed incorrect.", rejected("060004412345678904", OTPAlgorithmYang.ERROR_TOKEN_SEED));
        // A code of 0 skips the validation call, and a character that is not a digit still gives
        // "Seed incorrect."
        assertEquals("Seed incorrect.", rejected("0600044\uFFFD2345678905", 0)); // decrypted with a wrong code
        // An OOBA link that carries a seed but no regURL must fail check with that message.
        TokenRegistration partOoba = new TokenRegistration(Uri.parse("http://h/t?sn=" + SN + "&seed=" + SEED + "&suite=&pn=1&sid=2"));
        try {
            partOoba.check();
            fail();
        } catch (TokenRegistration.TokenException e) {
            assertEquals("regURL can not be null.", e.getMessage());
        }
        // The valid pair must pass check without throwing.
        new TokenRegistration(1, "Bank", SN, SEED, "").check();
    }

    @Test
    public void seedFlagsGiveTypeDigitsTimesAndKeys() throws Exception {
        // flags 10103: type 3, checksum, locked, 8 digits, sleep code 3, step code 1, sync code 2
        Token t = new Token(new TokenRegistration(1, "Bank", "20240007", "031010331415926536", ""));
        assertEquals(3, t.getType());
        assertTrue(t.isChecksum());
        assertFalse(t.isTwoWay());
        assertTrue(t.isLockToDevice());
        assertEquals(8, t.getDigits());
        // The test expects sleep code 3 to become 30 s, step code 1 a 120-second timer, and sync
        // code 2 a size of 4.
        assertEquals(30, t.getSleep());
        assertEquals(120, t.getTimer());
        assertEquals(4, t.getSyncSize());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("3141592653".getBytes()), t.getClientKey());
        // version 1 turns types 0 and 1 into the OCRA types 4 and 5, each with its default suite
        Token hotp = new Token(new TokenRegistration(1, "A", "20240003", "120003255500011120", ""));
        assertEquals("OCRA-1:HOTP-SHA1-6:C-QN08", hotp.getOrcaSuite());
        assertEquals(4, hotp.getType());
        Token totp = new Token(new TokenRegistration(1, "B", "20240002", "140003398765432108", ""));
        assertEquals("OCRA-1:HOTP-SHA1-6:QN08-T1M", totp.getOrcaSuite());
        assertEquals(5, totp.getType());
    }

    @Test
    public void encryptionWithPinRoundTrips() {
        // The suite is given explicitly here instead of left empty.
        Token t = new Token(new TokenRegistration(1, "Bank", SN, SEED, "OCRA-1:HOTP-SHA1-6:C-QN08"));
        // The string form before encryption is the reference the decrypted token must match.
        String plain = t.toString();
        byte[] pin = "pin hash".getBytes();
        t.encrypt(pin);
        assertTrue(t.isEncrypted());
        // Encryption is expected to replace the stored seed, not only set the flag.
        assertNotEquals(SEED, t.getSeed());
        t.decrypt(pin);
        assertFalse(t.isEncrypted());
        assertEquals(plain, t.toString());
    }
}

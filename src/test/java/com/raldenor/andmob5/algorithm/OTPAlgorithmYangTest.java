/*
 * Checks OTPAlgorithmYang's client and server codes and its OCRA signing against values built
 * independently with OtpTabTest's code, counter and hash helpers. Each token is made from a
 * registration seed, and the expected code is the HOTP of the key that seed should yield over the
 * counter, the time step or both. All tests share one fixed instant T.
 */
package com.raldenor.andmob5.algorithm;

import static com.raldenor.andmob5.OtpTabTest.code;
import static com.raldenor.andmob5.OtpTabTest.counter;
import static com.raldenor.andmob5.OtpTabTest.hash;
import static org.junit.Assert.*;

import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.model.TokenRegistration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The moving factor of each token type, and signing with a time-based OCRA token. */
@RunWith(RobolectricTestRunner.class)
public class OTPAlgorithmYangTest {
    /**
     * A fixed instant in milliseconds. Each step computation drops its 123 ms through the division
     * by 1000: T/1000/60 is 28333333 and T/1000/30 is 56666666.
     */
    static final long T = 1_700_000_000_123L;

    private static Token token(String serial, String seed) {
        return new Token(new TokenRegistration(1, "t", serial, seed, ""));
    }

    /**
     * The test expects a client key to be the SHA-1 of ten of the seed's digits.
     */
    private static byte[] key(String digits) throws Exception {
        return hash("SHA-1", digits.getBytes());
    }

    @Test
    public void codesUseCounterTimeStepOrBoth() throws Exception {
        Token c = token("20240001", "060004412345678905"); // type 0, two-way, checksum
        c.setCounter(7);
        assertEquals(code(key("1234567890"), counter(7), 6, true), OTPAlgorithmYang.generateClientOTP(c, T));
        // The server key is expected to be the 16-byte MD5 of the same digits, zero-padded to 20
        // bytes by Arrays.copyOf.
        assertEquals(code(Arrays.copyOf(hash("MD5", "1234567890".getBytes()), 20), counter(7), 6, true),
                OTPAlgorithmYang.generateServerOTP(c, T));

        Token t5 = token("20240002", "140003398765432108"); // type 5: steps of the 60 s timer
        assertEquals(code(key("9876543210"), counter(T / 1000 / 60), 6, false), OTPAlgorithmYang.generateClientOTP(t5, T));
        // A one-way token has no server code.
        assertEquals("", OTPAlgorithmYang.generateServerOTP(t5, T));

        Token t1 = token("20240005", "070003344455566671"); // type 1: steps of half the timer
        assertEquals(code(key("4445556667"), counter(T / 1000 / 30), 6, false), OTPAlgorithmYang.generateClientOTP(t1, T));

        Token t3 = token("20240007", "031010331415926536"); // type 3: counter, then steps of half the 120 s timer
        // Counter 1 comes first, then the step of half the 120-second timer: 60 s, so T/1000/60.
        // Both are 8-byte big-endian values, and the expected code has 8 digits with a check
        // digit.
        byte[] msg = ByteBuffer.allocate(16).putLong(1).putLong(T / 1000 / 60).array();
        assertEquals(code(key("3141592653"), msg, 8, true), OTPAlgorithmYang.generateClientOTP(t3, T));
    }

    @Test
    public void signWithTimeBasedOcraTokenUsesItsTimeStep() throws Exception {
        Token t5 = token("20240002", "140003398765432108"); // suite OCRA-1:HOTP-SHA1-6:QN08-T1M
        String suite = t5.getOrcaSuite();
        ByteBuffer in = ByteBuffer.allocate(suite.length() + 1 + 128 + 8);
        // The OCRA message: the suite, a zero byte, a 128-byte question field whose first byte
        // 0x30 is 48 left-aligned and whose rest stays zero, then the 8-byte minute step.
        in.put(suite.getBytes()).put((byte) 0).put((byte) 0x30).position(suite.length() + 1 + 128); // question 48
        in.putLong(T / 1000 / 60);
        assertEquals(code(key("9876543210"), in.array(), 6, false), OTPAlgorithmYang.signClient(t5, "48", "", T));
        assertEquals("", OTPAlgorithmYang.signServer(t5, "48", "", T));
    }
}

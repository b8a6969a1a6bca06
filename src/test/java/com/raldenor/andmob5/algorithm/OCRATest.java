package com.raldenor.andmob5.algorithm;

import static org.junit.Assert.*;

import com.raldenor.andmob5.OtpTabTest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/** OCRA suites against the test vectors of RFC 6287, appendix C. */
public class OCRATest {
    static final byte[] K20 = "12345678901234567890".getBytes(), K32 = "12345678901234567890123456789012".getBytes(),
            K64 = "1234567890123456789012345678901234567890123456789012345678901234".getBytes();

    @Test
    public void suitesGiveRfc6287Responses() {
        assertEquals("243178", OCRA.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", K20, 0L, "11111111", "", "", 0L));
        // counter and hashed PIN
        assertEquals("86775851", OCRA.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", K32, 1L, "12345678", "1234", "", 0L));
        assertEquals("63947962", OCRA.generateOCRA("OCRA-1:HOTP-SHA512-8:C-QN08", K64, 1L, "11111111", "", "", 0L));
        // time in steps of one minute, given in seconds
        assertEquals("95209754", OCRA.generateOCRA("OCRA-1:HOTP-SHA512-8:QN08-T1M", K64, 0L, "00000000", "", "", 0x132d0b6L * 60));
    }

    /** RFC 6287 gives the hashed PIN the hash's own length: SHA-256's 32 bytes after the question. */
    @Test
    public void aSha256PinFillsItsOwnField() throws Exception {
        String suite = "OCRA-1:HOTP-SHA1-6:QN08-PSHA256";
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(suite.getBytes());
        in.write(0);
        byte[] question = new byte[128];
        question[0] = (byte) 0xbc; question[1] = 0x61; question[2] = 0x4e; // 12345678, left-aligned
        in.write(question);
        in.write(OtpTabTest.hash("SHA-256", "1234".getBytes()));
        assertEquals(OtpTabTest.code(K20, in.toByteArray(), 6, false),
                OCRA.generateOCRA(suite, K20, 0L, "12345678", "1234", "", 0L));
    }
}

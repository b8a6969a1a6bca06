/*
 * Checks the codes the app shows against codes computed here by code, an RFC 4226 HOTP with an
 * optional check digit, fed with keys and messages built from hash and counter. Generate toggles:
 * one click shows the codes and moves the stored counter on, and the next click clears them. tab
 * switches the bottom navigation and fills the data and PIN fields that the Sign and C/R tabs
 * read.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldenor.andmob5.database.PinStore;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Codes on the OTP, Sign and C/R tabs, Copy, and the active token. */
public class OtpTabTest extends AppTest {
    // HOTP (type 0), two-way, checksum digit, 6 digits; key digits 1234567890
    static final String SN = "20240001", SEED = "060004412345678905";
    /**
     * The key digits of SEED as bytes; both keys the app derives are hashes of them.
     */
    static final byte[] K = "1234567890".getBytes();

    /** RFC 4226 HOTP over msg: HMAC-SHA1, dynamic truncation, digits, and the checksum digit if asked. */
    public static String code(byte[] key, byte[] msg, int digits, boolean checksum) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(msg);
        // The last byte's low four bits pick a 4-byte window; the sign bit is masked off and the
        // rest reduced mod 10^digits, so 6 digits give 0 to 999999.
        int otp = (ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff) % (int) Math.pow(10, digits);
        // Zero padding keeps leading zeros, so 42 becomes 000042.
        String s = String.format("%0" + digits + "d", otp);
        if (!checksum) return s;
        int sum = 0;
        // Digits are doubled alternately from the rightmost one, a doubled digit above 9 adding
        // its two digits; for 123456 the sum is 3+5+8+3+4+1 = 24, so the check digit is (10-4)%10
        // = 6 and the result is 1234566.
        for (int i = 0; i < digits; i++) {
            int d = s.charAt(digits - 1 - i) - '0';
            sum += i % 2 == 0 ? d * 2 / 10 + d * 2 % 10 : d;
        }
        return s + (10 - sum % 10) % 10;
    }

    public static byte[] hash(String alg, byte[] b) throws Exception {
        return MessageDigest.getInstance(alg).digest(b);
    }

    public static byte[] counter(long c) {
        // Eight big-endian bytes, the HOTP counter format.
        return ByteBuffer.allocate(8).putLong(c).array();
    }

    private static String shown(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tv_otp_otp)).getText().toString();
    }

    private static void generate(MainActivity a) {
        a.findViewById(R.id.bt_otp_generate_otp).performClick();
    }

    private static void tab(MainActivity a, int id, String data, String pin) {
        ((BottomNavigationView) a.findViewById(R.id.navigation_bottom)).setSelectedItemId(id);
        ((EditText) a.findViewById(R.id.tv_otp_sign_data)).setText(data);
        ((EditText) a.findViewById(R.id.tv_otp_token_pin)).setText(pin);
    }

    @Test
    public void generateShowsHotpCodesAndSavesCounterThenStopHidesThem() throws Exception {
        MainActivity a = start(link("Bank", SN, SEED, ""));
        generate(a);
        // client key SHA-1 of the key digits, server key their MD5 in 20 bytes, counter 1
        assertEquals(code(hash("SHA-1", K), counter(1), 6, true) + "\n"
                + code(Arrays.copyOf(hash("MD5", K), 20), counter(1), 6, true), shown(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ib_copy_otp).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pb_otp_progress).getVisibility());
        // The first code used counter 1, and the saved counter is now 2.
        assertEquals(2, a.getTokens().get(0).getCounter());

        generate(a);
        // A second click clears the code without using a counter.
        assertEquals("", shown(a));
        generate(a);
        // The third click uses counter 2.
        assertTrue(shown(a).startsWith(code(hash("SHA-1", K), counter(2), 6, true) + "\n"));
        assertEquals(3, a.getTokens().get(0).getCounter());
    }

    @Test
    public void signAndChallengeTabsGiveCodesOverTheData() throws Exception {
        // C/R with a keyed code over the data bytes (type 0, two-way)
        MainActivity a = start(link("Bank", SN, SEED, ""));
        tab(a, R.id.action_cr, "4711", "");
        generate(a);
        // C/R uses the data's bytes in place of the counter, with both keys.
        assertEquals(code(hash("SHA-1", K), "4711".getBytes(), 6, true) + "\n"
                + code(Arrays.copyOf(hash("MD5", K), 20), "4711".getBytes(), 6, true), shown(a));
        controller.pause().stop().destroy();

        // Sign with OCRA (type 4) and a PIN: suite, 0, counter 1, question 12345678, SHA-1 of the PIN
        String suite = "OCRA-1:HOTP-SHA1-6:C-QN08-PSHA1";
        a = start(link("Sign", "20240003", "120003255500011120", suite));
        tab(a, R.id.action_sign, "12345678", "1234");
        generate(a);
        // The OCRA input is the suite, a zero byte, the 8-byte counter, a 128-byte question field
        // and then the 20-byte PIN hash.
        ByteBuffer in = ByteBuffer.allocate(suite.length() + 1 + 8 + 128 + 20);
        // 12345678 is 0xBC614E, written left-aligned in the zero-filled question field.
        in.put(suite.getBytes()).put((byte) 0).putLong(1).put(new byte[]{(byte) 0xbc, 0x61, 0x4e});
        in.position(suite.length() + 1 + 8 + 128);
        in.put(hash("SHA-1", "1234".getBytes()));
        // The sign token's key is the SHA-1 of this digit string, and no check digit is added.
        assertEquals(code(hash("SHA-1", "5550001112".getBytes()), in.array(), 6, false), shown(a));
    }

    @Test
    public void copyPutsShownCodeOnClipboard() throws Exception {
        MainActivity a = start(link("Bank", SN, SEED, ""));
        generate(a);
        a.findViewById(R.id.ib_copy_otp).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts exactly the shown text, both lines, on the clipboard.
        assertEquals(shown(a), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copy_password_to_clipboard), toast());
    }

    @Test
    public void choosingTokenInSpinnerMakesItActive() throws Exception {
        start(link("Bank", SN, SEED, ""));
        controller.pause().stop().destroy();
        MainActivity a = start(link("Shop", "20240004", "000003211122233349", ""));
        // The token from the last link becomes active.
        assertEquals("20240004", MainActivity.activeToken.getSerialN());
        Spinner s = spinner(a);
        // Both tokens are in the spinner, with Bank at position 0.
        assertEquals(2, s.getAdapter().getCount());
        s.setSelection(0);
        idle();
        assertEquals("Token Bank became active", toast());
        assertEquals(SN, MainActivity.activeToken.getSerialN());
        // The choice is stored, so the restart below brings Bank back as the active token.
        assertEquals(SN, PinStore.getActiveTokenSN(a));

        // a counter token chosen again keeps the counter that Generate moved on
        a = restart();
        // Two clicks show a code and clear it, moving the counter to 2.
        generate(a);
        generate(a);
        s = spinner(a);
        s.setSelection(1);
        idle();
        s.setSelection(0);
        idle();
        generate(a);
        // Choosing the token again does not reset its counter, so the next code uses 2.
        assertTrue(shown(a).startsWith(code(hash("SHA-1", K), counter(2), 6, true) + "\n"));
        assertEquals(3, a.getTokens().get(0).getCounter());
    }
}

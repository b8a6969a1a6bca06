/*
 * Robolectric tests of the PIN page that guards the token store. startWithPin seeds a token and
 * PIN settings, then restarts so that the page appears, and the tests drive it through enterPin,
 * restart and the activity controller from AppTest. Lockouts and return timeouts are reached by
 * moving Robolectric's clock with SystemClock.sleep, not by waiting. The timeout tests first set
 * that clock to the wall clock, so the time the app stores and the time the sleep advances agree.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.model.TokenRegistration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Date;

import javax.crypto.Cipher;

/** With the PIN on, a start and a return after two minutes ask for it. */
@Config(instrumentedPackages = "com.raldenor.andmob5.widgets") // AuthenticationHelper reads Robolectric's clock
public class AuthenticationTest extends AppTest {

    static String error() {
        return ((TextView) view(R.id.tv_pin_error_message)).getText().toString();
    }

    /** A store with a token and the PIN 1234, with a lockout after 2 fails, started again as a new process. */
    MainActivity startWithPin() throws Exception {
        MainActivity a = start();
        a.addToken(new TokenRegistration(MainActivity.METHOD_INSTALL, "Work", "1234567", "040000112345678907", ""));
        PinStore.setPin(a, "1234");
        PinStore.setLockout(a, true);
        PinStore.setMaxRetry(a, 2);
        PinStore.setLockoutLen(a, 1);
        // The settings are written through the first activity but take effect on the PIN page that
        // restart builds; with a lockout length of 1, the wrong-PIN test waits 61 seconds to get
        // past it.
        return restart();
    }

    @Test
    public void wrongPinCountsThenLocksThenTheRightPinOpensTheStore() throws Exception {
        fingerprintSensor(); // and fingerprint login off: the PIN page comes first
        MainActivity a = startWithPin();
        // No DAO exists before the right PIN, so the store stays closed while the page is up.
        assertNull(a.getDao());
        enterPin("0000");
        // The count reads fails over max: one wrong entry against the max of 2 gives 1/2, and the
        // second entry reaches the max and locks.
        assertEquals("Incorrect PIN, 1/2", error());
        enterPin("0000");
        assertTrue(error().startsWith("Mobile ID is locked for"));
        // The lock survives a restart, so it is kept in stored state and not only in the page.
        a = restart(); // a new PIN page while locked
        assertTrue(error().startsWith("Mobile ID is locked for"));
        assertFalse(view(R.id.second_dialog_button).isEnabled());
        assertFalse(view(R.id.password).isEnabled());
        // 61 seconds of Robolectric time outlasts the lockout length of 1; idle runs the page's
        // pending work so it re-enables its fields and hides the error.
        SystemClock.sleep(61_000);
        idle();
        assertEquals(View.GONE, view(R.id.tv_pin_error_message).getVisibility());
        assertTrue(view(R.id.password).isEnabled());
        enterPin("1234");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The token can only be read once the right PIN has opened the store.
        assertEquals("1234567", a.getTokens().get(0).getSerialN());
    }

    @Test
    public void cancelClosesTheApp() throws Exception {
        MainActivity a = startWithPin();
        view(R.id.cancel_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aReturnAfterTwoMinutesAsksAgainOnce() throws Exception {
        startWithPin();
        enterPin("1234");
        // The dialog left from the first unlock is kept to tell a new PIN dialog from the old one.
        Dialog first = ShadowDialog.getLatestDialog();
        SystemClock.setCurrentTimeMillis(new Date().getTime()); // startTimeout reads the wall clock
        controller.pause().stop();
        // 60 seconds away is under the two-minute limit, so the return shows no new dialog.
        SystemClock.sleep(60_000);
        controller.restart().resume();
        idle();
        assertSame(first, ShadowDialog.getLatestDialog());
        controller.pause().stop();
        // 150 seconds is over the limit, so the return shows a new PIN dialog.
        SystemClock.sleep(150_000);
        controller.restart().resume();
        idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        controller.pause().stop();
        // Another long absence while the dialog is still showing must not stack a second one.
        SystemClock.sleep(150_000);
        controller.restart().resume();
        idle();
        assertSame(again, ShadowDialog.getLatestDialog()); // still asking: no second dialog
        enterPin("1234");
        assertFalse(again.isShowing());
    }

    @Test
    public void theFingerprintDecryptsTheStoredPin() throws Exception {
        ShadowFingerprintManager fp = fingerprintSensor();
        MainActivity a = start();
        a.addToken(new TokenRegistration(MainActivity.METHOD_INSTALL, "Work", "1234567", "040000112345678907", ""));
        PinStore.setPin(a, "1234");
        // Encrypting the PIN with this cipher is what lets the fingerprint path decrypt it after
        // the restart.
        a.getAuthenticationHelper().encryptPin(Cipher.getInstance("AES/CBC/PKCS7Padding"));
        a = restart();
        assertEquals(View.VISIBLE, view(R.id.fingerprint_container).getVisibility());
        // A touch on the fake sensor decrypts the stored PIN and opens the store without typing.
        touch(fp);
        assertEquals("1234", PinStore.getPin());
        assertEquals(1, a.getTokens().size());

        PinStore.enableFingerprint(a, "AAAA"); // a stored PIN that the key cannot decrypt
        a = restart();
        // Here decryption fails, so the touch cannot open the store and typing is needed.
        touch(fp);
        enterPin("1234"); // the PIN page instead
        assertEquals(1, a.getTokens().size());
    }

    @Test
    public void aLinkIsHandledOnceThoughTheStoreOpensAgainAfterTheTimeout() throws Exception {
        PinStore.setPin(start(), "1234");
        // Destroying and starting a new process make the next start a fresh launch that handles
        // the link as its intent.
        controller.pause().stop().destroy();
        newProcess();
        MainActivity a = start(link("Bank", "20240001", "060004412345678905", ""));
        enterPin("1234");
        a.findViewById(R.id.bt_otp_generate_otp).performClick(); // the counter moves on
        // The counter after one Generate is the value the store must still hold once the timeout
        // has re-opened it.
        long counter = a.getTokens().get(0).getCounter();
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        controller.pause().stop();
        SystemClock.sleep(150_000);
        controller.restart().resume();
        idle();
        enterPin("1234");
        // Equal counters show that re-opening the store did not handle the link a second time.
        assertEquals(counter, a.getTokens().get(0).getCounter());
    }
}

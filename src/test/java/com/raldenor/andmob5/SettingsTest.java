/*
 * Drives MainActivity's settings screen through its switches, spinners and dialogs, and checks
 * what PinStore holds afterwards and how a restart behaves. flip sets a switch and runs the main
 * looper, so whatever the change posts has run before the next check. setPin fills both fields of
 * the PIN dialog, and the following check reads the dialog's error text and OK button.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.model.TokenRegistration;

import org.junit.Test;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The settings screen turns the PIN, the lockout, OOBA enforcement and fingerprint on and off. */
public class SettingsTest extends AppTest {

    static void flip(MainActivity a, int id, boolean on) {
        ((Switch) a.findViewById(id)).setChecked(on);
        // Without this, tasks the switch's listener posted would not have run yet.
        idle();
    }

    /** Types the new PIN and its confirmation into SetPinDialog. */
    static void setPin(String pin, String confirm) {
        ((TextView) view(R.id.et_pin)).setText(pin);
        ((TextView) view(R.id.et_pin_confirm)).setText(confirm);
    }

    @Test
    public void pinOnRewrapsTheStoreKeyAndPinOffNeedsThePassword() throws Exception {
        MainActivity a = start();
        a.addToken(new TokenRegistration(MainActivity.METHOD_INSTALL, "Work", "1234567", "040000112345678907", ""));
        drawer(a, R.id.nav_pin);
        flip(a, R.id.switch_pin_id, true);
        // Cancelling the PIN dialog is expected to turn the switch back off.
        view(R.id.bt_cancel).performClick();
        assertFalse(((Switch) a.findViewById(R.id.switch_pin_id)).isChecked());
        flip(a, R.id.switch_pin_id, true);
        setPin("1234", "4321");
        assertEquals(View.VISIBLE, view(R.id.tv_error_display).getVisibility());
        assertFalse(view(R.id.bt_ok).isEnabled());
        // Clearing and retyping the first field shows that the mismatch text comes back, not just
        // any visible error.
        setPin("", "4321");
        setPin("1234", "4321");
        assertEquals(a.getString(R.string.pin_mismatch), ((TextView) view(R.id.tv_error_display)).getText().toString());
        setPin("1234", "1234");
        view(R.id.bt_ok).performClick();
        assertTrue(PinStore.isPinEnabled(a) && PinStore.validate(a, "1234"));

        flip(a, R.id.switch_lockout_id, true);
        ((Spinner) a.findViewById(R.id.spinner_max_retries_id)).setSelection(4);
        ((Spinner) a.findViewById(R.id.spinner_lockout_period_id)).setSelection(1);
        flip(a, R.id.switch_enforce_ooba_id, true);
        assertTrue(PinStore.isLockoutEnabled(a));
        assertEquals(5, PinStore.getMaxRetry(a));
        assertEquals(2, PinStore.getLockoutLen(a));
        assertTrue(PinStore.getEnforceOOBAAuthc(a));

        a = restart();
        // Until the PIN is entered after a restart, there is no open store.
        assertNull(a.getDao());
        enterPin("1234");
        assertEquals("1234567", a.getTokens().get(0).getSerialN());

        drawer(a, R.id.nav_pin);
        // Turning the PIN off asks for the current PIN first. Afterwards OOBA enforcement is off
        // too and the default PIN is back.
        flip(a, R.id.switch_pin_id, false);
        enterPin("1234");
        assertFalse(PinStore.isPinEnabled(a) || PinStore.getEnforceOOBAAuthc(a));
        assertEquals(PinStore.DEFAULT_PIN, PinStore.getPin());
        // After a restart under the default PIN, the token is still readable.
        assertEquals(1, restart().getTokens().size());
    }

    @Test
    public void fingerprintOnSetsAPinThenEncryptsItAndOffClearsIt() throws Exception {
        // fingerprintSensor comes from AppTest and gives the shadow that touch reports readings
        // through.
        ShadowFingerprintManager fp = fingerprintSensor();
        MainActivity a = start();
        drawer(a, R.id.nav_pin);
        // Turning fingerprint on with no PIN first asks for a PIN in the same dialog, then shows
        // the fingerprint container.
        flip(a, R.id.switch_fingerprint_id, true);
        setPin("1234", "1234");
        view(R.id.bt_ok).performClick();
        idle();
        assertTrue(PinStore.isPinEnabled(a));
        assertEquals(View.VISIBLE, view(R.id.fingerprint_container).getVisibility());
        // A successful touch must enable fingerprint and store the PIN encrypted together with its
        // IV.
        touch(fp);
        assertTrue(PinStore.isFingerprintEnabled(a));
        assertFalse(PinStore.getPinEncryptedByFingerprint(a).isEmpty());
        assertFalse(PinStore.getIV(a).isEmpty());

        flip(a, R.id.switch_fingerprint_id, false);
        // Turning fingerprint off also waits for a touch, after which both stored values are
        // empty.
        touch(fp);
        assertFalse(PinStore.isFingerprintEnabled(a));
        assertEquals("", PinStore.getPinEncryptedByFingerprint(a) + PinStore.getIV(a));
    }
}

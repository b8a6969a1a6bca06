/*
 * Robolectric tests built on AppTest for the three ways a token arrives. In the add form, a
 * missing name, a bad seed and a bad serial must each be rejected before a valid token is stored.
 * A DpsServer link is accepted directly when it carries its authorization code and asks for the
 * code when it does not. A link passed as scanned text through CameraSource.show is registered
 * from the scan screen. Each test starts MainActivity through start() and runs the main looper
 * with idle() after every action.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.raldenor.andmob5.model.TokenRegistration;

import org.junit.After;
import org.junit.Test;

import dps.DpsServer;

/** A token added by hand, by link and by scan. */
public class AddTokenTest extends AppTest {
    /**
     * The eight-digit serial and a seed the form accepts; all three tests use this pair.
     */
    static final String SN = "20240001", SEED = "060004412345678905";

    @After
    public void clearScene() {
        CameraSource.show(null);
    }

    private static void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String message(AlertDialog d) {
        // The text of the latest alert, compared against the app's string resources.
        return shadowOf(d).getMessage().toString();
    }

    /** Types code into the authorization-code dialog and taps OK; true if the code is asked again. */
    private static boolean enterCode(String code) {
        // The current dialog is kept so that a new dialog shown after OK can be told apart from
        // it.
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(code);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Returns true when a different dialog is now showing, meaning the code was asked for
        // again, and false when the code was accepted.
        return dialog() != d && dialog().isShowing();
    }

    @Test
    public void addTokenShowsMistakesThenStoresValidToken() throws Exception {
        MainActivity a = start();
        drawer(a, R.id.token_add);
        // Saving an empty form shows the name error first.
        a.findViewById(R.id.bt_save_token).performClick();
        assertEquals(a.getString(R.string.error_require_token_name), message(dialog()));
        type(a, R.id.te_name_token, "Bank");
        type(a, R.id.te_serial_number_token, SN);
        // Differs from SEED only in its last digit.
        type(a, R.id.te_seed_token, "060004412345678904"); // wrong seed checksum digit
        a.findViewById(R.id.bt_save_token).performClick();
        assertEquals(a.getString(R.string.error_invalid_token_seed), message(dialog()));
        type(a, R.id.te_seed_token, "06000441234567890x");
        a.findViewById(R.id.bt_save_token).performClick();
        assertEquals(a.getString(R.string.error_invalid_token_seed), message(dialog()));
        // An eleven-digit serial with the valid seed is rejected with the serial error.
        type(a, R.id.te_serial_number_token, "20240001000");
        type(a, R.id.te_seed_token, SEED);
        a.findViewById(R.id.bt_save_token).performClick();
        assertEquals(a.getString(R.string.error_invalid_token_serial), message(dialog()));
        type(a, R.id.te_serial_number_token, SN);
        // The typed seed survives pause and resume, while the assertion below checks that no
        // preference holds it.
        controller.pause().resume(); // the seed is kept in memory, not in the preferences
        assertEquals(SEED, ((EditText) a.findViewById(R.id.te_seed_token)).getText().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getAll().containsValue(SEED));
        a.findViewById(R.id.bt_save_token).performClick();
        // Lets the work posted by the save finish before the stored token is checked.
        idle();

        assertEquals(SEED, a.getTokens().get(0).getSeed());
        assertEquals(SN, MainActivity.activeToken.getSerialN());
        assertTrue(a.findViewById(R.id.bt_otp_generate_otp).isEnabled());
        assertEquals("Bank", ((TextView) spinner(a).getSelectedView()).getText().toString());
        // A second token with the same seed but another serial is accepted, making two tokens.
        a.addToken(new TokenRegistration(MainActivity.METHOD_INSTALL, "Shop", "20240015", SEED, "")); // same key, other serial
        assertEquals(2, a.getTokens().size());
    }

    @Test
    public void linkWithCodeStoresTokenAndWithoutAsksForCode() throws Exception {
        DpsServer dps = new DpsServer();
        dps.addToken("Bank", SN, SEED, "");
        dps.addToken("Shop", "20240004", "000003211122233349", "");
        // The link carries code "1357", so the token is stored without a prompt.
        MainActivity a = start(dps.link(SN, "1357", true, false));
        assertEquals(a.getString(R.string.download_token_succssed), toast());
        assertEquals(SEED, MainActivity.activeToken.getSeed());
        assertEquals(MainActivity.METHOD_DOWNLOAD, MainActivity.activeToken.getObtain_method());
        // The first activity is destroyed so that a fresh one handles the second link; the stored
        // token is kept, as the count of 1 below shows.
        controller.pause().stop().destroy();

        a = start(dps.link("20240004", "8642", false, false));
        assertEquals(1, a.getTokens().size());
        assertTrue(enterCode(""));
        // A code one digit off is refused with a toast, and no token is added.
        assertTrue(enterCode("8641"));
        assertEquals("Authorization code incorrect", toast());
        assertEquals(1, a.getTokens().size());
        assertFalse(enterCode("8642"));
        assertEquals("000003211122233349", MainActivity.activeToken.getSeed());
        assertEquals(2, a.getTokens().size());
        dps.stop();
    }

    @Test
    public void scanPassesCameraQrTextToRegistration() throws Exception {
        DpsServer dps = new DpsServer();
        dps.addToken("Bank", SN, SEED, "");
        MainActivity a = start();
        // The camera permission is granted before the scan screen opens.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        drawer(a, R.id.token_scan);
        SurfaceView camera = a.findViewById(R.id.surface_view);
        // Each registered surfaceCreated callback is called by hand, as a real surface appearing
        // would do.
        for (SurfaceHolder.Callback c : shadowOf(camera).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(camera.getHolder());
        // The link is delivered as the text read from a QR code.
        CameraSource.show(dps.link(SN, "1357", true, false));
        idle();

        assertEquals(SEED, MainActivity.activeToken.getSeed());
        assertEquals(MainActivity.METHOD_SCAN, MainActivity.activeToken.getObtain_method());
        dps.stop();
    }
}

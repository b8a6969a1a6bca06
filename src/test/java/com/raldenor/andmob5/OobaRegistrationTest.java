/*
 * Runs a local DpsServer that knows one token, opens its registration link and checks the app's
 * state and the server's after Register, Unregister, Delete and an FCM id change. register opens a
 * link and presses Register on the OOBARegistrationFragment page that it shows; confirm picks a
 * drawer item and accepts its dialog. Failures are produced by pointing the app at a path that the
 * server answers with 404, by an unknown sid or device id, or by stopping the server.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.model.TokenRegistration;
import com.raldenor.andmob5.util.UtilsYang;
import com.raldenor.andmob5.widgets.OOBARegistrationFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dps.DpsServer;

/** Registration at the OOBA server, unregister, delete and a new FCM id. */
public class OobaRegistrationTest extends AppTest {
    private static final String SN = "10000001", SEED = "170004112345678908";
    private DpsServer dps;

    @Before
    public void server() throws Exception {
        dps = new DpsServer();
        dps.start();
        // The server must know the token before any link for it is made.
        dps.addToken("Bank", SN, SEED, null);
    }

    @After
    public void stop() {
        dps.stop();
    }

    /** Opens the link, then Register on the page that it opens. */
    private MainActivity register(String link) {
        MainActivity a = start(link);
        Fragment page = a.getSupportFragmentManager().findFragmentByTag(OOBARegistrationFragment.TAG);
        // start(link) opens the registration page, found here by its tag.
        page.getView().findViewById(R.id.bt_register_ooba).performClick();
        idle();
        return a;
    }

    private MainActivity register() throws Exception {
        return register(dps.link(SN, "4711", true, true));
    }

    private static void confirm(MainActivity a, int item) {
        drawer(a, item);
        // The positive button of the confirmation dialog that the drawer item opens.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean enabled(MainActivity a, int item) {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(item).isEnabled();
    }

    @Test
    public void registerStoresTheServersTokenAsRegistered() throws Exception {
        MainActivity a = register();
        assertEquals(a.getString(R.string.success), toast());
        assertEquals(1, a.getTokens().size());
        Token t = a.getTokens().get(0), linked = new Token(new TokenRegistration(1, "Bank", SN, SEED, null));
        // The stored token matches one built from the same seed and keeps the server's url for
        // later calls.
        assertEquals(Token.REGISTERED, t.getStatus_in_app());
        assertEquals(dps.url(), t.getDps_url());
        assertArrayEquals(linked.getClientKey(), t.getClientKey());
        assertArrayEquals(linked.getServerKey(), t.getServerKey());
        assertTrue(enabled(a, R.id.token_unregister));
        // Registration sends the current FCM id, which the server keeps for the serial.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), dps.fcmId(SN));
    }

    @Test
    public void answersOtherThanOkShowTheirFailureAndRegisterNothing() throws Exception {
        // Sid 1 is unknown to the server, which answers with its code 2 and a message that the app
        // shows as the toast.
        MainActivity a = register(dps.link(SN, "4711", true, true).replaceFirst("sid=\\w+", "sid=1"));
        assertEquals("Unknown sid", toast()); // the server's msg for its code 2
        // A wrong path gives HTTP 404 and the generic failure text; the token from the link is
        // kept but stays UNREGISTERED.
        a = register(dps.link(SN, "4711", true, true).replace("%2Fooba%2Fregister", "%2Fooba%2Fnone"));
        assertEquals(a.getString(R.string.failed_register_ooba), toast()); // HTTP 404
        assertEquals(Token.UNREGISTERED, a.getTokens().get(0).getStatus_in_app());
        assertFalse(dps.isRegistered(SN));

        // A code sent as the string 0 parses as 0, the success code.
        assertEquals(0, UtilsYang.parseResponseCode(new JSONObject("{\"code\":\"0\"}")));
        assertEquals(-1, UtilsYang.parseResponseCode(new JSONObject("{\"msg\":\"OK\"}"))); // no code: no success
        // A missing msg parses as an empty string.
        assertEquals("", UtilsYang.parseResponseMsg(new JSONObject("{\"code\":4}")));
    }

    @Test
    public void unregisterLeavesTheTokenUnregisteredThenDeleteAsksNoServer() throws Exception {
        MainActivity a = register();
        // activeToken is the token the drawer actions use, so changing its url redirects the
        // unregister call.
        MainActivity.activeToken.setDps_url(dps.url() + "/moved"); // the server answers 404
        confirm(a, R.id.token_unregister);
        assertEquals(a.getString(R.string.error_msg_is_null), toast());
        // A failed unregister leaves the token REGISTERED.
        assertEquals(Token.REGISTERED, a.getTokens().get(0).getStatus_in_app());
        MainActivity.activeToken.setDps_url(dps.url());
        confirm(a, R.id.token_unregister);
        assertFalse(dps.isRegistered(SN));
        assertEquals(Token.UNREGISTERED, a.getTokens().get(0).getStatus_in_app());
        // Once the token is unregistered, the Unregister item is disabled.
        assertFalse(enabled(a, R.id.token_unregister));

        int toasts = ShadowToast.shownToastCount();
        // With the server down any call would fail with a toast, so an unchanged count shows that
        // deleting an unregistered token makes no call.
        dps.stop();
        confirm(a, R.id.token_delete);
        assertTrue(a.getTokens().isEmpty());
        assertEquals(toasts, ShadowToast.shownToastCount()); // no server's answer
    }

    @Test
    public void deleteUnregistersAtTheServerFirst() throws Exception {
        MainActivity a = register();
        // Deleting a registered token first unregisters it at the server, shown by the Success
        // toast.
        confirm(a, R.id.token_delete);
        assertEquals("Success", toast());
        assertFalse(dps.isRegistered(SN));
        assertTrue(a.getTokens().isEmpty());
    }

    @Test
    public void aNewFcmIdReachesTheServerAtTheNextStartAndAServerErrorKeepsTheMark() throws Exception {
        register();
        controller.pause().stop().destroy();
        // The id is renewed and announced while no activity runs, so it can only reach the server
        // at the next start.
        String id = FirebaseInstanceId.getInstance().renewToken();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(id);

        // With an ANDROID_ID the server does not know, the update is refused, the renew mark stays
        // set and the server keeps the old id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0000000000000001"); // a device that the server doesn't know
        dps.addToken("Shop", "10000002", "150003298765432109", null);
        MainActivity a = start(dps.link("10000002", "4711", true, false)); // and a token without a server
        assertTrue(toast(), toast().endsWith("Unknown device"));
        assertTrue(PinStore.getFCMRenew(a));
        assertNotEquals(id, dps.fcmId(SN));

        controller.pause().stop().destroy();
        // With a device id the server accepts, a plain start sends the new id and clears the mark.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d1f2a9c7b3e4f60");
        a = start();
        assertEquals(id, dps.fcmId(SN));
        assertFalse(PinStore.getFCMRenew(a));
    }
}

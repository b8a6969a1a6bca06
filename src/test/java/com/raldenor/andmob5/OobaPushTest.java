/*
 * Runs a local DpsServer, feeds the app pushes through MyFirebaseMessagingService, follows each
 * request to OOBAActivity and reads the answer the server recorded. push builds the message data
 * and returns the new sid; tap fires one of the posted notification's actions as OOBAActivity's
 * start intent. Each test gets a fresh server and a Tokyo default time zone, both undone in stop,
 * because shown times are converted to local time. assertNotLogged checks that the sid never
 * reaches the device log.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.util.NotificationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import dps.DpsServer;

/** A push, the OOBA request page and its answer at the server, a pending push. */
public class OobaPushTest extends AppTest {
    private DpsServer dps;
    /**
     * Saved so that stop can restore the default zone for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void server() throws Exception {
        dps = new DpsServer();
        dps.start();
        // A fixed zone makes the shown request time predictable: 12:00 from the server is shown as
        // 21:00.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // UTC+9
    }

    @After
    public void stop() {
        dps.stop();
        TimeZone.setDefault(zone);
    }

    private static NotificationManager nm() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** The server's push of a new request, as the push host hands it to the app; gives its sid. */
    private String push(String auth, boolean enforce) {
        // The server opens the request first, so the answer later sent for this sid can be read
        // with dps.answer.
        String sid = dps.newRequest("10000001");
        Map<String, String> d = new HashMap<>();
        d.put("ackUrl", dps.ackUrl());
        d.put("sid", sid);
        d.put("serial", "10000001");
        d.put("serverTime", "2024-05-01 12:00:00");
        d.put("appName", "Web Bank");
        d.put("auth", auth);
        d.put("enforceLocalAuthentication", String.valueOf(enforce));
        d.put("timeout", "60");
        d.put("companyId", dps.companyId);
        d.put("appMsg", "Sign in to Web Bank");
        d.put("appNotification", "Sign-in request");
        d.put("clientIp", "203.0.113.7");
        // Clearing older notifications keeps the new one at index 0, which tap and the tests read.
        nm().cancelAll();
        // onMessageReceived is called directly, with the server's project number as the sender.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(dps.projectNumber, d, null));
        return sid;
    }

    /** Taps an action of the posted notification: 0 Deny, 1 Approve, 2 Details. */
    private static OOBAActivity tap(int action) throws Exception {
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        // The saved intent is the one the action's PendingIntent would send, so building the
        // activity from it acts as a tap.
        Intent i = shadowOf(n.actions[action].actionIntent).getSavedIntent();
        OOBAActivity o = Robolectric.buildActivity(OOBAActivity.class, i).setup().get();
        // idle lets the activity's call to the server finish before the caller checks the answer.
        idle();
        return o;
    }

    /** The device log, which other apps' log readers see, holds none of the request's session id. */
    private static void assertNotLogged(String sid) {
        // The log message is passed as the failure text, so the offending line is shown.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(sid));
    }

    private static String text(OOBAActivity o, int id) {
        return ((TextView) o.findViewById(id)).getText().toString();
    }

    @Test
    public void aPushPostsANotificationWithItsActionsAndInForegroundOpensTheRequest() {
        String sid = push("NONE", false);
        Notification n = shadowOf(nm()).getAllNotifications().get(0);
        assertEquals("Sign-in request", shadowOf(n).getContentTitle());
        assertEquals("Web Bank", shadowOf(n).getContentText());
        assertEquals(3, n.actions.length);
        assertEquals("Deny", n.actions[0].title);
        assertEquals("Approve", n.actions[1].title);
        assertEquals("Details", n.actions[2].title);
        assertEquals(OOBAActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(sid, NotificationHelper.first().getSid());
        // With no app running, the push only posts a notification and starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // With the app in front, the next push opens the request page directly, carrying the sid.
        start();
        sid = push("NONE", false);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OOBAActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(sid, i.getStringExtra("sid"));
    }

    @Test
    public void theRequestShowsItsDetailsAndApproveSendsYes() throws Exception {
        String sid = push("NONE", false);
        OOBAActivity o = tap(2);
        assertEquals("Web Bank", text(o, R.id.tv_req_app_name));
        // The server time plus nine hours for the Tokyo zone.
        assertEquals("2024-05-01 21:00:00", text(o, R.id.tv_req_time));
        // The bar expands the extra details, message and IP, before they are read.
        o.findViewById(R.id.more_content_view_bar).performClick();
        assertEquals("Sign in to Web Bank", text(o, R.id.tv_req_msg));
        assertEquals("203.0.113.7", text(o, R.id.tv_req_ip_address));

        o.findViewById(R.id.bt_approve).performClick();
        idle();
        // Approve sends Y to the server, then the page shows a toast and closes.
        assertEquals("Y", dps.answer(sid));
        assertEquals("Success", toast());
        assertTrue(o.isFinishing());
        assertNotLogged(sid);
    }

    @Test
    public void approveAuthenticatesAsTheRequestRequires() throws Exception {
        PinStore.setPin(RuntimeEnvironment.getApplication(), "2468");
        String sid = push("PIN_APP", false);
        OOBAActivity o = tap(2);
        o.findViewById(R.id.bt_approve).performClick();
        idle();
        // PIN_APP holds back the answer until the app PIN dialog is passed.
        assertNull(dps.answer(sid));
        // The PIN dialog is found by its fragment tag; entering the PIN set above and confirming
        // sends Y.
        DialogFragment pin = (DialogFragment) o.getFragmentManager().findFragmentByTag("myFragment");
        ((EditText) pin.getDialog().findViewById(R.id.password)).setText("2468");
        pin.getDialog().findViewById(R.id.second_dialog_button).performClick();
        idle();
        assertEquals("Y", dps.answer(sid));

        // A secure keyguard and a sensor with no enrolled finger make a fingerprint check
        // impossible.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fp = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true); // a sensor, and no finger enrolled
        sid = push("FINGERPRINT", true);
        o = tap(2);
        o.findViewById(R.id.bt_approve).performClick();
        idle();
        // The enforced fingerprint request then shows an explanation dialog and sends nothing.
        assertEquals(o.getString(R.string.fingerprint_not_enabled_ooba), shadowOf(dialog()).getMessage());
        assertNull(dps.answer(sid));
    }

    @Test
    public void denySendsNoAndTheNotificationsApproveActsAtOnce() throws Exception {
        String sid = push("NONE", false);
        tap(2).findViewById(R.id.bt_deny).performClick();
        idle();
        assertEquals("N", dps.answer(sid));

        sid = push("NONE", false);
        // The notification's Approve action answers on launch, with no click on the page.
        tap(1);
        assertEquals("Y", dps.answer(sid));

        push("NONE", false);
        Intent deny = shadowOf(shadowOf(nm()).getAllNotifications().get(0).actions[0].actionIntent).getSavedIntent();
        // Changing ackUrl in the deny intent shows that the activity posts to the URL it is given.
        deny.putExtra("ackUrl", dps.url() + "/moved"); // the server answers 404
        Robolectric.buildActivity(OOBAActivity.class, deny).setup();
        idle();
        // A failed answer shows the error_msg_is_null text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_msg_is_null), toast());
    }

    @Test
    public void aPendingPushOpensTheRequestAtStart() {
        String sid = push("NONE", false);
        // A push that arrived while the app was closed is opened by the next start.
        start();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OOBAActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(sid, i.getStringExtra("sid"));
        assertNotLogged(sid);
    }

    @Test
    public void aNotificationKeepsItsFieldsThroughItsBundleAndReadsItsAuthByName() {
        NotificationHelper.Notification n = new NotificationHelper.Notification.Builder().setPush("true")
                .setForeground(false).setNid(7).setAckUrl("http://a/ack").setClientIp("ip").setSid("s").setSerial("sn")
                .setServerTime("t").setAppName("app").setAuth("FINGERPRINT_ONLY").setEnforceLocalAuthentication(true)
                .setTimeout("60").setCompanyId("1").setAppLogo("logo").setAppMsg("msg").setAppNotification("title").build();
        Bundle b = n.toBundle();
        // toString equality serves as the field-by-field check of the bundle round trip.
        assertEquals(n.toString(), new NotificationHelper.Notification(b).toString());

        b.putString("auth", "");
        // An empty auth reads as NONE.
        assertEquals(NotificationHelper.Notification.Auth.NONE, new NotificationHelper.Notification(b).getAuth());
        b.putString("auth", "PIN_APP");
        assertEquals(NotificationHelper.Notification.Auth.PIN_APP, new NotificationHelper.Notification(b).getAuth());
        b.putString("auth", "pin");
        // Auth names must match exactly: lower-case pin is not PIN_APP and makes the constructor
        // throw.
        assertThrows(IllegalArgumentException.class, () -> new NotificationHelper.Notification(b));
    }
}

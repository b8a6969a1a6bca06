package com.raldenor.andmob5;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.util.NotificationHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import keystore.AndroidKeyStoreStandIn;

/** Starts the app as the host would: the platform's key store, a fresh process state, one looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void newProcess() throws Exception {
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d1f2a9c7b3e4f60"); // a device has one
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background work runs at once
        setStatic(PinStore.class, "pin", PinStore.DEFAULT_PIN);
        setStatic(PinStore.class, "isPinInMemory", false);
        PinStore.timestampOfTimeout = Long.MAX_VALUE;
        MainActivity.SWITCH = MainActivity.STOP;
        MainActivity.activeToken = null;
        MainActivity.isForeground = false;
        while (NotificationHelper.first() != null) NotificationHelper.remove(NotificationHelper.first().getNid()); // no cached push
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected ActivityController<MainActivity> controller;

    protected MainActivity start() {
        return start(null);
    }

    /** Starts MainActivity, with a token link when one is given. */
    protected MainActivity start(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a drawer item, as a tap in the navigation drawer does. */
    protected static void drawer(MainActivity a, int itemId) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** A token link that carries its authorization code, for tests that need a stored token. */
    protected static String link(String name, String serial, String seed, String suite) throws Exception {
        dps.DpsServer dps = new dps.DpsServer();
        dps.addToken(name, serial, seed, suite);
        String link = dps.link(serial, "2468", true, false);
        dps.stop();
        return link;
    }

    /** The toolbar's token spinner, made with the options menu. */
    protected static Spinner spinner(MainActivity a) {
        return (Spinner) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings).getActionView();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** A view of the latest dialog, e.g. a DialogFragment's (the PIN dialogs). */
    protected static View view(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Types a PIN into the password dialog and taps its OK. */
    protected static void enterPin(String pin) {
        ((TextView) view(R.id.password)).setText(pin);
        view(R.id.second_dialog_button).performClick();
        idle();
    }

    /** A secure lock screen and a fingerprint sensor with one enrolled finger. */
    protected static ShadowFingerprintManager fingerprintSensor() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager fp = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        return fp;
    }

    /** The enrolled finger on the sensor, and the dialog's pause after it. */
    protected static void touch(ShadowFingerprintManager fp) {
        fp.authenticationSucceeds();
        SystemClock.sleep(2000);
        idle();
    }

    /** A new start in a new process, after the running activity has gone. */
    protected MainActivity restart() throws Exception {
        controller.pause().stop().destroy();
        newProcess();
        return start();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

package com.raldenor.andmob5;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;

import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.util.NotificationHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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

    /** A token link that carries its authorization code (job 3), for tests that need a stored token. */
    protected static String link(String name, String serial, String seed, String suite) throws Exception {
        dps.DpsServer dps = new dps.DpsServer();
        dps.addToken(name, serial, seed, suite);
        String link = dps.link(serial, "2468", true, false);
        dps.stop();
        return link;
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

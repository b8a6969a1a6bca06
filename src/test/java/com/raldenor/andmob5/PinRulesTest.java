/*
 * Checks how PinStore counts failed PINs against a maximum and a lockout period, how it wraps the
 * database key under the PIN, and how the PIN prompt acts with and without lockout. The first test
 * calls PinStore directly on the application context. The other two start MainActivity through
 * AppTest's start and restart and drive the prompt with enterPin and view. Under Robolectric,
 * SystemClock.sleep advances the simulated clock, so a lockout period can pass at once.
 */
package com.raldenor.andmob5;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.raldenor.andmob5.database.Dao;
import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.database.SQLiteHelper;
import com.raldenor.andmob5.util.InstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules under the settings, the PIN prompt and migration: fail count and lockout, the wrap of the store's key, the dialog's lockout branches. */
@Config(instrumentedPackages = "com.raldenor.andmob5.database") // PinStore reads Robolectric's clock
public class PinRulesTest extends AppTest {

    @Test
    public void failsCountUpToTheMaxThenLockUntilTheLockoutPeriodEnds() {
        Context c = RuntimeEnvironment.getApplication();
        // With a maximum of 2, two fails reach the limit, but isLock stays false until lockout is
        // switched on.
        PinStore.setMaxRetry(c, 2);
        PinStore.increaseFailCount(c);
        PinStore.increaseFailCount(c);
        assertFalse(PinStore.isLock(c)); // lockout off
        PinStore.setLockout(c, true);
        assertTrue(PinStore.isLock(c));
        assertEquals(180, PinStore.getUnlockTime(c)); // no period saved: the default 3 minutes
        // The period is counted in minutes: 1 gives 60 seconds of unlock time, as the default 3
        // gives 180.
        PinStore.setLockoutLen(c, 1);
        assertEquals(60, PinStore.getUnlockTime(c));
        // 61 s outlasts the 60-second period, so the lock lifts without unlock being called.
        SystemClock.sleep(61_000);
        assertFalse(PinStore.isLock(c));
        PinStore.increaseFailCount(c); // a fail after the period starts the count again
        assertEquals(1, PinStore.getFailCount(c));
        assertFalse(PinStore.isLock(c));
        // The second fail of the new count reaches the maximum of 2 again, with lockout still on.
        PinStore.increaseFailCount(c);
        assertTrue(PinStore.isLock(c));
        // unlock is expected to reset the count to 0 as well as lift the lock.
        PinStore.unlock(c);
        assertEquals(0, PinStore.getFailCount(c));
        assertFalse(PinStore.isLock(c));
    }

    @Test
    public void theStoreKeyIsWrappedWithThePinAndRewrappedOnEachChange() {
        MainActivity a = start();
        String id = InstanceId.get();
        // The stored value is the key wrapped under a PIN and this instance's id. Unwrapping it
        // with the default PIN gives the reference key.
        String key = SQLiteHelper.decryptSQLPassword(PinStore.DEFAULT_PIN, id, PinStore.getSQLPassword(a));
        assertNotEquals(key, SQLiteHelper.decryptSQLPassword("1234", id, PinStore.getSQLPassword(a)));
        PinStore.setPin(a, "1234");
        assertEquals(key, SQLiteHelper.decryptSQLPassword("1234", id, PinStore.getSQLPassword(a)));
        // After the change, the default PIN no longer opens the store.
        assertFalse(new Dao(a, id).openDatabase(PinStore.DEFAULT_PIN));
        // Going back to the default PIN must rewrap the same key and turn the PIN off.
        PinStore.setPinAsDefault(a);
        assertEquals(key, SQLiteHelper.decryptSQLPassword(PinStore.DEFAULT_PIN, id, PinStore.getSQLPassword(a)));
        assertFalse(PinStore.isPinEnabled(a));
        assertTrue(new Dao(a, id).openDatabase(PinStore.DEFAULT_PIN));
    }

    @Test
    public void withoutLockoutAWrongPinIsNotCountedAndALockOutlastsARestart() throws Exception {
        MainActivity a = start();
        PinStore.setPin(a, "1234");
        // A restart with a PIN set opens the prompt that enterPin fills.
        restart();
        enterPin("0000");
        TextView error = (TextView) view(R.id.tv_pin_error_message);
        assertEquals("Incorrect PIN", error.getText().toString());
        // With lockout off, the wrong PIN shows an error but the count stays at 0.
        assertEquals(0, PinStore.getFailCount(a));

        PinStore.setLockout(a, true);
        PinStore.setMaxRetry(a, 1);
        PinStore.setLockoutLen(a, 1);
        // With a maximum of 1, this single fail locks. The restart must then show the lock message
        // and disable cancel.
        PinStore.increaseFailCount(a);
        restart();
        error = (TextView) view(R.id.tv_pin_error_message);
        assertTrue(error.getText().toString().startsWith("Mobile ID is locked for"));
        assertFalse(view(R.id.cancel_button).isEnabled());
        SystemClock.sleep(61_000);
        // idle runs the prompt's pending tasks, so the message hides once the minute has passed.
        idle();
        assertEquals(View.GONE, error.getVisibility());
    }
}

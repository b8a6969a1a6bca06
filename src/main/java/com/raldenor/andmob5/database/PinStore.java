/*
 * Keeps PIN state in static fields and in two private SharedPreferences files, PIN and FCM. The
 * PIN text is held in a static field and serves as the key for re-encrypting the stored SQL
 * password whenever a new PIN hash is written, so the previous PIN must still be in memory when
 * setPin or setPinAsDefault runs. Failed attempts are stored as a count plus the time, in seconds,
 * of the latest failure; isLock combines the lockout flag, that count measured against max_retry,
 * and the seconds left from getUnlockTime. The same store also holds fingerprint data, the active
 * token serial and the FCM token and renew flag.
 */
package com.raldenor.andmob5.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.raldenor.andmob5.util.InstanceId;

import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.util.encoders.Base64;

public class PinStore {

    /**
     * Stands in as the PIN while no user PIN is set: setPinAsDefault hashes it and encrypts the
     * SQL password with it.
     */
    public static final String DEFAULT_PIN = "Jordan Smith";

    /**
     * Becomes true through setPin(String), which both setPin(Context, String) and setPinAsDefault
     * call; nothing in this class sets it back to false.
     */
    private static boolean isPinInMemory = false;
    /**
     * Starts as DEFAULT_PIN, so before any setPin call getPin returns the default and the SQL
     * password is decrypted with it.
     */
    private static String pin = DEFAULT_PIN;

    public static String getPin() {
        return pin;
    }

    public static void setPin(String pin) {
        PinStore.pin = pin;
        PinStore.isPinInMemory = true;
    }

    public static boolean isFingerprintEnabled(Context context) {
        return sp(context).getBoolean("is_fingerprint_enabled", false);
    }

    /**
     * Each call to editor makes a new Editor, so the flag and the ciphertext are applied as two
     * separate writes.
     */
    public static void enableFingerprint(Context context, String pinEncryptedByFingerprint) {
        editor(context).putBoolean("is_fingerprint_enabled", true).apply();
        editor(context).putString("PIN_ENCRYPTED_BY_FINGERPRINT", pinEncryptedByFingerprint).apply();
    }

    /**
     * Returns an empty string, not null, when no IV is stored.
     */
    public static String getIV(Context context) {
        return sp(context).getString("IV_CIPHER_FINGERPRINT", "");
    }

    public static void setIV(Context context, String iv) {
        editor(context).putString("IV_CIPHER_FINGERPRINT", iv).apply();
    }

    public static String getPinEncryptedByFingerprint(Context context) {
        return sp(context).getString("PIN_ENCRYPTED_BY_FINGERPRINT", "");
    }

    /**
     * Clears the flag and removes both the encrypted PIN and its IV, so getIV and
     * getPinEncryptedByFingerprint return empty strings afterwards.
     */
    public static void disableFingerprint(Context context) {
        editor(context).putBoolean("is_fingerprint_enabled", false).apply();
        editor(context).remove("PIN_ENCRYPTED_BY_FINGERPRINT").apply();
        editor(context).remove("IV_CIPHER_FINGERPRINT").apply();
    }

    private static final String NAME = "PIN";
    private static final String KEY_PIN_HASH = "hash";

    public static boolean isPinEnabled(Context context) {
        return sp(context).getBoolean("enable", false);
    }

    public static Long timestampOfTimeout = Long.MAX_VALUE;

    public static Boolean isLockoutEnabled(Context context) {
        return sp(context).getBoolean("lock_enable", false);
    }

    public static int getMaxRetry(Context context) {
        return sp(context).getInt("max_retry", 3);
    }

    public static void setMaxRetry(Context context, int retry) {
        editor(context).putInt("max_retry", retry).apply();
    }

    /**
     * The value is in minutes; getUnlockTime multiplies it by 60, so the default of 3 gives a
     * 180-second window.
     */
    public static int getLockoutLen(Context context) {
        return sp(context).getInt("lockout_len", 3);
    }

    public static void setLockoutLen(Context context, int len) {
        editor(context).putInt("lockout_len", len).apply();
    }

    /**
     * Order matters here: the SQL password is decrypted with the PIN still in memory before being
     * re-encrypted with DEFAULT_PIN, and only after that does the in-memory PIN change. Also
     * writes enable as false; it always returns true.
     */
    public static boolean setPinAsDefault(Context context) {
        byte[] pinHash = SQLiteHelper.createPinHash(DEFAULT_PIN, InstanceId.get());
        editor(context).
                putString(KEY_PIN_HASH, Base64.toBase64String(pinHash)).
                putBoolean("enable", false).
                apply();

        String sqlPassword = SQLiteHelper.getSQLPassword(context, PinStore.getPin(), InstanceId.get());
        PinStore.setSQLPassword(context, SQLiteHelper.encryptSQLPassword(DEFAULT_PIN, InstanceId.get(), sqlPassword));
        PinStore.setPin(DEFAULT_PIN);
        return true;
    }

    /**
     * Writes the new hash with enable true, then, if an encrypted SQL password is stored, decrypts
     * it with the previous in-memory PIN and re-encrypts it with the new one; with no stored
     * password only the hash changes. Always returns true.
     */
    public static boolean setPin(Context context, String pin) {
        byte[] pinHash = SQLiteHelper.createPinHash(pin, InstanceId.get());
        editor(context).
                putString(KEY_PIN_HASH, Base64.toBase64String(pinHash)).
                putBoolean("enable", true).
                apply();
        String encryptedSQLPassword = PinStore.getSQLPassword(context);
        if (encryptedSQLPassword != null) {
            String sqlPassword = SQLiteHelper.decryptSQLPassword(PinStore.getPin(), InstanceId.get(), encryptedSQLPassword);
            PinStore.setSQLPassword(context, SQLiteHelper.encryptSQLPassword(pin, InstanceId.get(), sqlPassword));
        }


        // Must follow the re-encryption above, since the decryption there relies on getPin still
        // returning the previous PIN.
        PinStore.setPin(pin);

        return true;
    }

    /**
     * Holds ciphertext only; null means no SQL password has been stored yet.
     */
    public static String getSQLPassword(Context context) {
        return sp(context).getString("sql_password", null);
    }

    public static void setSQLPassword(Context context, String encryptedSqlPassword) {
        editor(context).
                putString("sql_password", encryptedSqlPassword).
                apply();
    }


    /**
     * Returns false only when getting the editor or calling apply throws.
     */
    public static boolean setLockout(Context context, boolean enabled) {
        try {
            editor(context).putBoolean("lock_enable", enabled).apply();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void setEnforceOOBAAuthc(Context context, boolean enforce) {
        editor(context).putBoolean("enforce_ooba_authentication", enforce).apply();
    }

    public static boolean getEnforceOOBAAuthc(Context context) {
        return sp(context).getBoolean("enforce_ooba_authentication", false);
    }

    /**
     * A null or empty PIN, or a missing stored hash, gives false; otherwise the Base64-decoded
     * stored hash must equal a fresh hash of pin and InstanceId.get(). A null context throws
     * NullPointerException.
     */
    public static boolean validate(Context context, String pin) {
        Objects.requireNonNull(context);
        if (pin == null || pin.length() == 0) {
            return false;
        }

        String rawHash = sp(context).getString(KEY_PIN_HASH, null);
        if (rawHash == null || rawHash.length() == 0) {
            return false;
        }

        byte[] expectedHash = Base64.decode(rawHash);

        return Arrays.equals(expectedHash, SQLiteHelper.createPinHash(pin, InstanceId.get()));

    }

    public static void increaseFailCount(Context context) {
        int failCount = sp(context).getInt("fail_count", 0);
        // Once the lockout window since the latest failure has passed (getUnlockTime at or below
        // 0), the old count is dropped, so this failure starts again at 1. Example: failures at
        // 10, 20 and 30 s with a 3-minute window; at 250 s, 30+180-250 = -40, so the count resets
        // and becomes 1.
        if (failCount != 0) {
            long unlockTime = PinStore.getUnlockTime(context);
            if (unlockTime <= 0) {
                // clear the count
                PinStore.resetFailCount(context);
                failCount = 0;
            }
        }

        failCount++;
        editor(context).
                putInt("fail_count", failCount).
                apply();
        // Stored in seconds and refreshed on every failure, so the window always runs from the
        // most recent failure.
        editor(context).
                putLong("fail_pin_last_timestamp", System.currentTimeMillis() / 1000).
                apply();
    }

    public static int getFailCount(Context context) {
        return sp(context).getInt("fail_count", 0);
    }

    public static void resetFailCount(Context context) {
        editor(context).
                putInt("fail_count", 0).
                apply();

        editor(context).
                remove("fail_pin_last_timestamp").
                apply();
    }

    /**
     * Locked only when lockout is on, the fail count has reached max retry, and seconds remain in
     * the window; with max 3 and 2 failures this returns false whatever the time.
     */
    public static boolean isLock(Context context) {
        if (!PinStore.isLockoutEnabled(context)) {
            return false;
        }
        if (PinStore.getFailCount(context) < PinStore.getMaxRetry(context)) {
            return false;
        }
        if (PinStore.getUnlockTime(context) <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Both values are written in one Editor, so they are applied together.
     */
    public static void unlock(Context context) {
        editor(context).
                putInt("fail_count", 0).
                putLong("fail_pin_last_timestamp", Long.MIN_VALUE).
                apply();
    }

    /**
     * Gives the seconds left until unlock: last failure time plus lockout minutes times 60, minus
     * the current time in seconds. Example: a failure at 1000, a 3-minute lockout and now = 1100
     * gives 1000+180-1100 = 80; zero or less means the window is over.
     */
    public static long getUnlockTime(Context context) {
        int lockoutMinutes = getLockoutLen(context);
        long unlockTime = sp(context).getLong("fail_pin_last_timestamp", Long.MIN_VALUE) + lockoutMinutes * 60
                - (int) (System.currentTimeMillis() / 1000);
        return unlockTime;
    }

    public static void setSyncToken2Wear(Context context, boolean sync) {
    }

    public static boolean getSyncToken2Wear(Context context) {
        return true;
    }

    public static void setActiveTokenSN(Context context, String sn) {
        Log.d("MobileID", "Active token: " + sn);
        editor(context).
                putString("activeTokenSN", sn).
                apply();
    }

    public static void removeActiveTokenSN(Context context) {
        editor(context).
                remove("activeTokenSN").
                apply();
    }

    public static String getActiveTokenSN(Context context) {
        return sp(context).getString("activeTokenSN", null);
    }


    /**
     * Every call creates a new Editor, so only puts chained on one editor are applied together.
     */
    private static SharedPreferences.Editor editor(Context context) {
        return editor(context, NAME);
    }

    private static SharedPreferences.Editor editor(Context context, String name) {
        return sp(context, name).edit();
    }

    private static SharedPreferences sp(Context context) {
        return sp(context, NAME);
    }

    /**
     * Both files use MODE_PRIVATE, and the helpers default to the PIN file when no name is given.
     */
    private static SharedPreferences sp(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A separate preferences file, so the FCM token and renew flag are kept apart from the PIN
     * keys.
     */
    private static final String NAME_FCM = "FCM";

    public static boolean getFCMRenew(Context context) {
        return sp(context, NAME_FCM).getBoolean("renew", false);
    }

    public static void setFCMRenew(boolean renew, Context context) {
        editor(context, NAME_FCM).putBoolean("renew", renew).apply();
    }

    public static String getFCMToken(Context context) {
        return sp(context, NAME_FCM).getString("token", null);
    }

    public static void setFCMToken(String token, Context context) {
        editor(context, NAME_FCM).putString("token", token).apply();
    }

    public static boolean isPinInMemory() {
        return isPinInMemory;
    }
}

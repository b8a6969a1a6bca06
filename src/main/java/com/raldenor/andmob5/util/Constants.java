/*
 * Shared constants for OTP types, OOBA request modes, preference keys and server values, plus
 * static helpers over the app's default shared preferences. Writes go through apply, so they
 * return before the change reaches disk, while reads in the same process already see the new
 * value.
 */
package com.raldenor.andmob5.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Constants {
    public final static boolean DEBUG_MODE = true;

    /**
     * OTP type codes run from -1 for unknown through 5.
     */
    public static final int OTPTYPE_UNKNOWN = -1;
    public final static int OTPTYPE_CB = 0;
    public final static int OTPTYPE_TB = 1;
    public final static int OTPTYPE_CR = 2;
    public final static int OTPTYPE_CT = 3;
	public final static int OTPTYPE_HOTP = 4;
	public final static int OTPTYPE_TOTP = 5;

	/**
	 * Mode values the request tasks pass to sendHTTPPost: register 0, update 1, response 2,
	 * unregister 3.
	 */
	public final static int OOBA_REGISTER_MODE = 0;
	public final static int OOBA_UPDATE_MODE = 1;
	public final static int OOBA_RESPONSE = 2;
	public final static int OOBA_UNREGISTER = 3;

    public final static int INT_TRUNCATION_OFFSET = 16;
    public final static int INT_DEFAULT_TIMER = 60;

    public final static String FOLDER_NAME = "RaldenorSecurity";

    /**
     * Keys under which values are stored in preferences.
     */
    public final static String OOBA_ProjectID = "oobaProjectID";
    public final static String OOBA_ProjectNumber = "oobaProjectNumber";
    public final static String REG_ID = "regId";

    /**
     * Single-letter values for an approved or denied answer.
     */
    public final static String APPROVED = "Y";
    public final static String DENIED = "N";

    /**
     * Path segment the tasks use to build "/ooba/update" and "/ooba/unregister" after a server
     * base URL.
     */
    public final static String OOBA = "ooba";

    public final static long MAX_DATE = 253392447600000L;

    public static void saveStringPref(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void removeStringPref(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }

    public static String readStringPref(Context context, String key) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key gives "" rather than null, so callers should test for the empty string.
        return pref.getString(key, "");
    }

    public static void saveBooleanPref(Context context, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Stores the value under the "regId" key through saveStringPref.
     */
    public static void saveRegIdPref(Context context, String regId) {
        saveStringPref(context, Constants.REG_ID, regId);
    }
}

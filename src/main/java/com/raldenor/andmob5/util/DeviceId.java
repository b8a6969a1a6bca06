package com.raldenor.andmob5.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The device's identifier (needs READ_PHONE_STATE), or its Android ID where the device id is not
 * available.
 */
public class DeviceId {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String get(Context context) {
        String id = null;
        try {
            id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            UtilsYang.print(e);
        }
        return id != null ? id : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

package com.raldenor.andmob5.util;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The FirebaseInstanceId is a globally unique identifier for the application instance
 * that is tied to the device installation.
 */
public class InstanceId {
	public static String get() {
        return FirebaseInstanceId.getInstance().getId();
    }
}

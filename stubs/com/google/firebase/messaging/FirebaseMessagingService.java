// Stand-in for Firebase Cloud Messaging's service: the real one needs Google Play services and
// Google's servers. The push host (a test or the launcher) builds the service and calls
// onMessageReceived or onNewToken on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for the Wearable data layer of Google Play services, which runs on both paired devices
// and isn't available on the JVM. One DataClient serves the whole process: a put data item reaches
// every listener registered at delivery time, on the main thread, so the phone app and the watch
// app in one process stand for the two paired devices.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final DataClient CLIENT = new DataClient();

    public static DataClient getDataClient(Context context) {
        return CLIENT;
    }
}

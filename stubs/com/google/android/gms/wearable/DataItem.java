// Stand-in for the Wearable data layer's DataItem (Google Play services, not on the JVM); see Wearable.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    final DataMap map;

    DataItem(Uri uri, DataMap map) {
        this.uri = uri;
        this.map = map;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "DataItem{" + uri + ", " + map + "}";
    }
}

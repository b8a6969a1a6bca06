// Stand-in for the Wearable data layer's PutDataRequest (Google Play services, not on the JVM); see Wearable.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap map;

    PutDataRequest(String path, DataMap map) {
        this.path = path;
        this.map = map;
    }

    /** Delivery is always prompt here; kept for the callers. */
    public PutDataRequest setUrgent() {
        return this;
    }
}

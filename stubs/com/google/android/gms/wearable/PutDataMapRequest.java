// Stand-in for the Wearable data layer's PutDataMapRequest (Google Play services, not on the JVM); see Wearable.
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String path;
    private final DataMap map = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return map;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, new DataMap(map));
    }
}

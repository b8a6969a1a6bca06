// Stand-in for the Wearable data layer's DataMap (Google Play services, not on the JVM); see Wearable.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values;

    DataMap() {
        values = new HashMap<>();
    }

    DataMap(DataMap copy) {
        values = new HashMap<>(copy.values);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

// Stand-in for the Wearable data layer's DataEventBuffer (Google Play services, not on the JVM); see Wearable.
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }

    @Override
    public String toString() {
        return "DataEventBuffer" + events;
    }
}

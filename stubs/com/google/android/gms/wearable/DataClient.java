// Stand-in for the Wearable data layer's DataClient (Google Play services, not on the JVM); see Wearable.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataClient {
    private final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();

    DataClient() {
    }

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer buffer);
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    /** Posts the item to the main thread, where each listener registered then receives it. */
    public Task<DataItem> putDataItem(PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority("local").path(request.path).build();
        final DataItem item = new DataItem(uri, new DataMap(request.map));
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnDataChangedListener l : listeners)
                l.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(item))));
        });
        return Tasks.forResult(item);
    }
}

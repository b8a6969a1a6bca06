// Stand-in for Mobile Vision's Detector (Google Play services, not on the JVM). Frames are the
// stand-in camera's scene: the text of the code that it is shown (see CameraSource).
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private volatile Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Finds the items in one frame; here a frame is the scene's text. */
    protected abstract SparseArray<T> detect(String scene);

    void receiveFrame(String scene) {
        Processor<T> p = processor;
        if (p != null) p.receiveDetections(new Detections<>(detect(scene)));
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}

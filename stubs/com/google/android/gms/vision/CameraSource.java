// Stand-in for Mobile Vision's CameraSource: there is no camera device on the JVM. A started camera
// passes the scene, set with show(text), to its detector on its own frames thread, as a device's
// camera does; show() returns once the detector's processor has had the frame.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraSource {
    private static final ExecutorService FRAMES = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CameraSource frames");
        t.setDaemon(true);
        return t;
    });
    private static final Set<CameraSource> STARTED = new CopyOnWriteArraySet<>();
    private static volatile String scene;
    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Puts a code with this text before the cameras: started ones see it now, later ones on start. null clears it. */
    public static void show(String text) {
        scene = text;
        for (CameraSource c : STARTED) c.see(text);
    }

    private void see(String text) {
        if (text == null) return;
        try {
            FRAMES.submit(() -> detector.receiveFrame(text)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public CameraSource start() throws IOException {
        STARTED.add(this);
        see(scene);
        return this;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        return start();
    }

    public void stop() {
        STARTED.remove(this);
    }

    public void release() {
        stop();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /** No preview here; the size is not used. */
        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        /** No lens here; nothing to focus. */
        public Builder setAutoFocusEnabled(boolean enabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}

package com.raldenor.andmob5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldenor.andmob5.algorithm.OneTimePasswordAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import dps.DpsServer;
import keystore.AndroidKeyStoreStandIn;

/**
 * The README's start command: does the host's part (the platform's key store, a device id, the
 * token issuer's server on 127.0.0.1), starts the phone app with a token link from that server and
 * shows its code, then starts the watch app, which asks the phone for its tokens. It prints the
 * texts that each screen shows and saves a PNG of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d1f2a9c7b3e4f60");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DpsServer server = new DpsServer();
        server.start();
        try {
            // A time-based token of 6 digits (flags 00033): version, serial check, flags, key digits, seed check.
            String serial = "12345678";
            String seed = "0" + OneTimePasswordAlgorithm.calcChecksum(Long.parseLong(serial), serial.length())
                    + "00033" + "4711081542";
            seed += OneTimePasswordAlgorithm.calcChecksum(Long.parseLong(seed), 17);
            server.addToken("Demo token", serial, seed, "");
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.link(serial, "2468", true, false)));

            MainActivity phone = Robolectric.buildActivity(MainActivity.class, link).setup().get();
            idle();
            phone.findViewById(R.id.bt_otp_generate_otp).performClick();
            idle();
            show("phone", phone);

            RuntimeEnvironment.setQualifiers("+watch");
            WearMainActivity watch = Robolectric.buildActivity(WearMainActivity.class).setup().get();
            for (int i = 0; i < 50 && watch.findViewById(R.id.no_token).getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(20); // the phone answers the watch's /sync from the data layer's thread
                idle();
            }
            show("watch", watch);
        } finally {
            server.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

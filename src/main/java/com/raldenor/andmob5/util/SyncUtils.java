/*
 * Sends tokens to paired wearables through the Wearable data layer. sync2Wear queues a
 * DataItemGenerator on a single-thread executor. The generator removes HOTP tokens from the given
 * list, turns the rest into JSON and writes it under /tokens with a running count, blocking its
 * thread until the put finishes.
 */
package com.raldenor.andmob5.util;

import android.util.Log;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.utils.JsonUtils;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SyncUtils {

    private static final String TAG = "MobileID";
    private static final String PATH = "/tokens";
    private static final String KEY = "tokens";
    /**
     * A single worker runs queued syncs in submission order and off the caller's thread, which
     * matters because run() blocks on Tasks.await.
     */
    private static final ScheduledExecutorService mGeneratorExecutor =
            new ScheduledThreadPoolExecutor(1);
    /**
     * Changed only on the worker thread, and written with each put, so consecutive data maps
     * differ even when the JSON is the same.
     */
    private static int count = 0;

    /**
     * Returns at once; the caller's list is read and edited later, on the worker thread.
     */
    public static void sync2Wear(List<Token> tokens) {
        mGeneratorExecutor.schedule(
                new DataItemGenerator(tokens), 0, TimeUnit.SECONDS);
    }

    private static class DataItemGenerator implements Runnable {

        List<Token> tokens = null;

        private DataItemGenerator(List<Token> tokens) {
            this.tokens = tokens;
        }

        @Override
        public void run() {
            try {
                if (tokens == null || tokens.size() == 0) return;
                PutDataMapRequest putRequest;
                putRequest = PutDataMapRequest.create(PATH);
                // Edits the caller's own list. If every token is HOTP, the emptied list is still
                // serialized and sent.
                for (Iterator<Token> i = tokens.iterator(); i.hasNext();) {
                    Token token = i.next();
                    if (token.isHOTP()) {
                        i.remove();
                    }
                }
                String json = JsonUtils.toJson(tokens);
                putRequest.getDataMap().putString(KEY, json);
                putRequest.getDataMap().putInt("count", count++);
                PutDataRequest request = putRequest.asPutDataRequest();
                request.setUrgent();

                // Depends on MainActivity.context being set before the sync runs. Failures are
                // only logged and never retried.
                DataItem dataItem =
                        Tasks.await(Wearable.getDataClient(MainActivity.context).putDataItem(request));
                Log.d(TAG, "Sync tokens: " + dataItem);
            } catch (ExecutionException exception) {
                Log.e(TAG, "Task failed: " + exception);

            } catch (InterruptedException exception) {
                Log.e(TAG, "Interrupt occurred: " + exception);
            }
        }
    }

}

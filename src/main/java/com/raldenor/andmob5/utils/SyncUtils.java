/*
 * Requests a token resend by writing a data item on the "/sync" path. The write runs on one
 * background thread because it blocks on Tasks.await until the Data Layer confirms it. Execution
 * and interrupt failures are logged, not rethrown.
 */
package com.raldenor.andmob5.utils;

import android.util.Log;

import com.raldenor.andmob5.WearMainActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SyncUtils {

    private static final String TAG = "MobileID";
    private static final String PATH = "/sync";
    /**
     * A single thread means sync calls run one after another, and count is only touched on this
     * thread.
     */
    private static final ScheduledExecutorService mGeneratorExecutor = new ScheduledThreadPoolExecutor(1);

    private static int count = 0;

    public static void syncTokenFromMobile() {
        mGeneratorExecutor.schedule(new DataItemGenerator(), 0, TimeUnit.SECONDS);
    }

    private static void sync() {
        try {
            PutDataMapRequest putRequest = PutDataMapRequest.create(PATH);
            // The rising count gives each request different content, because the Data Layer only
            // reports items whose data changed.
            putRequest.getDataMap().putInt("count", count ++);
            PutDataRequest request = putRequest.asPutDataRequest();
            // Marks the request to be sent without the usual batching delay.
            request.setUrgent();
            Task<DataItem> task = Wearable.getDataClient(WearMainActivity.context).putDataItem(request);

            DataItem dataItem = Tasks.await(task);
            Log.d(TAG, "Require MobileID Sync All Tokens to the Watch." + dataItem);

        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupt occurred: " + e);
        }
    }

    private static class DataItemGenerator implements Runnable {
        @Override
        public void run() {
            sync();
        }
    }

}

/*
 * Re-sends a fresh Firebase messaging token to the server for each registered token of the main
 * activity, off the UI thread, and reports one message string to the delegate. doInBackground
 * stops at the first failure and returns either the server's error message or the serial followed
 * by the response body. It returns "Success" only when every update it posted came back with code
 * 0. Any exception gives the exception's message instead.
 */
package com.raldenor.andmob5.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.R;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.util.Constants;
import com.raldenor.andmob5.util.UtilsYang;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Asynchronous task to transmit ooba update
 */
public class AutoNewFCMIDTask extends AsyncTask<String, Object, String> {
    /**
     * Held weakly so the task does not keep the activity alive; get() can return null, and in
     * doInBackground that becomes a caught NullPointerException.
     */
    private WeakReference<MainActivity> activity;
    private AsyncTaskResponse<String> delegate;

    public AutoNewFCMIDTask(WeakReference<MainActivity> activity, AsyncTaskResponse<String> delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread. The activity passed on may already be null.
        delegate.processFinish(result, activity.get());
    }

    @Override
    protected String doInBackground(String... args) {
        Context context;
        String message;

        try {
            context = activity.get().getApplicationContext();

            List<Token> tokens = activity.get().getTokens();
            for (Token t : tokens) {
                // Tokens without a regID or not registered are skipped. If none remain, the result
                // is "Success".
                if(t.regID == null || !t.isRegistered())
                    continue;

                // A blocking network call that uses the token's project ID as the sender and "FCM"
                // as the scope, which is why it runs in doInBackground.
                String newFcmID = FirebaseInstanceId.getInstance().getToken(t.getProjectID(), "FCM");

                HttpResponse httpResponse = UtilsYang.sendHTTPPost(t.getDps_url() + "/" + Constants.OOBA + "/update", Constants.OOBA_UPDATE_MODE,
                        context, newFcmID, null);

                int status = httpResponse.getStatusLine().getStatusCode();
                String sResponse = UtilsYang.getResponseBody(httpResponse);

                // Both 200 and 201 count as delivered. A JSON code of 0 then means the update was
                // accepted and the loop goes on to the next token.
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    JSONObject jsonObject = UtilsYang.parseResponseJson(sResponse);

                    int code = UtilsYang.parseResponseCode(jsonObject);

                    if (code != 0) {
                        String sMsg = UtilsYang.parseResponseMsg(jsonObject);

                        if (sMsg == null || sMsg.equals("")) {
                            sMsg = UtilsYang.giveMeString(context, R.string.error_msg_is_null);
                        }

                        message = sMsg;
                        return message;
                    }
                } else {
                    // The serial and body are joined with no separator; for example, serial "123"
                    // and body "err" give "123err".
                    message = t.getSerialN() + sResponse;
                    return message;
                }
            }

            message = "Success";
        } catch (Exception e) {
            UtilsYang.print(e);
            message = e.getMessage();
        }

        return message;
    }
}

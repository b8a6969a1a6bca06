/*
 * Sends one OOBA request chosen by args[0] while a progress dialog is shown, then hands a string
 * result to the delegate on the UI thread. args[1] is a base or full URL, and args[2] and args[3]
 * are passed on to sendHTTPPost. A socket timeout yields the connection-failed string, and a
 * nonzero JSON code yields the server message. On success, registration yields the raw response
 * body and the other commands yield "Success".
 */
package com.raldenor.andmob5.threads;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.raldenor.andmob5.R;
import com.raldenor.andmob5.util.Constants;
import com.raldenor.andmob5.util.UtilsYang;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Asynchronous task to transmit ooba requests (register, update, unregister, response)
 */
public class MyAsyncTask extends AsyncTask<String, Object, String> {

    private ProgressDialog dialog;
    private WeakReference<AppCompatActivity> activity;
    private AsyncTaskResponse<String> delegate;

    public MyAsyncTask(WeakReference<AppCompatActivity> activity, AsyncTaskResponse<String> delegate) {
        this.activity = activity;
        this.delegate = delegate;
        // The dialog is built from the activity here, so the activity must still be alive when the
        // task is constructed.
        dialog = new ProgressDialog(activity.get());
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Please wait...");
        dialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        // Checked first, since the dialog may already have been closed, for example when its
        // window went away.
        if (dialog.isShowing())
            dialog.dismiss();

        delegate.processFinish(result, activity.get());
    }

    @Override
    protected String doInBackground(String... args) {
        // Guards args[0]. The commands still index args[1] to args[3] without a length check.
        if (args.length < 1)
            return "No Command";

        Context context;

        try {
            context = activity.get().getApplicationContext();

            String message = null;
            HttpResponse httpResponse = null;

            try {
                // Unregister and update append "/ooba/unregister" or "/ooba/update" to args[1].
                // Registration and response post to args[1] as given.
                if (args[0].equals("UnregisterToken")) {
                    httpResponse = UtilsYang.sendHTTPPost(args[1] + "/" + Constants.OOBA + "/unregister", Constants.OOBA_UNREGISTER, context, args[2], "unregister");
                } else if (args[0].equals("SynchroniseToken")) {
                    httpResponse = UtilsYang.sendHTTPPost(args[1] + "/" + Constants.OOBA + "/update", Constants.OOBA_UPDATE_MODE, context, args[2], null);
                } else if (args[0].equals("OobaNewRegisterTask")) {
                    httpResponse = UtilsYang.sendHTTPPost(args[1], Constants.OOBA_REGISTER_MODE, context, args[2], args[3]);
                } else if (args[0].equals("ResponseTask")) {
                    httpResponse = UtilsYang.sendHTTPPost(args[1], Constants.OOBA_RESPONSE, context, args[2], args[3]);
                }
            } catch (SocketTimeoutException e) {
                UtilsYang.print(e);
                return UtilsYang.giveMeString(context, R.string.error_connection_failed);
            }

            int status = httpResponse.getStatusLine().getStatusCode();
            String sResponse = UtilsYang.getResponseBody(httpResponse);

            // For any other status, message is still null here, so null is returned to the
            // delegate.
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                JSONObject jsonObject = UtilsYang.parseResponseJson(sResponse);

                int code = UtilsYang.parseResponseCode(jsonObject);

                if (code != 0) {
                    String sMsg = UtilsYang.parseResponseMsg(jsonObject);

                    if (sMsg == null || sMsg.equals("")) {
                        sMsg = UtilsYang.giveMeString(context, R.string.error_msg_is_null);
                    }

                    return sMsg;
                } else {
                    // Registration returns the whole response body so the caller can read fields
                    // from it. The other commands only need to know that they succeeded.
                    if (args[0].equals("OobaNewRegisterTask")) {
                        message = sResponse;
                    } else {
                        message = "Success";
                    }
                }
            }

            return message;
        } catch (Exception e) {
            UtilsYang.print(e);
            return e.getMessage();
        }
    }
}

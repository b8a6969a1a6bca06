/*
 * Shows alert dialogs built from string resources whose only button is Close. The optional
 * callback runs when Close is pressed, and noFingerprint is a preset for a missing fingerprint
 * sensor.
 */
package com.raldenor.andmob5.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.raldenor.andmob5.R;

public class DialogUtils {
    public interface ErrorDialogCallback {
        void onCloseErrorDialog();
    }

    public static void error(Context context, int titleId, int messageId, final ErrorDialogCallback callback) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Not cancelable, so back or an outside touch cannot close it; Close is the only way out,
        // and so the only path to the callback.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(messageId).setTitle(titleId);
        alertDialogBuilder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A null callback is allowed; the dialog then just closes.
                if(callback != null)
                    callback.onCloseErrorDialog();
            }
        });

        alertDialogBuilder.show();
    }

    public static void noFingerprint(Context context, final ErrorDialogCallback callback) {
        DialogUtils.error(context, R.string.fingerprint, R.string.no_fingerprint_sensor, callback);
    }
}

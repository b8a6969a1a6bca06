/*
 * Creates the device RSA key pair in the background when the private preferences hold no public
 * key yet. Errors are only logged, and the result is always an empty string.
 */
package com.raldenor.andmob5.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.raldenor.andmob5.util.CryptoYang;
import com.raldenor.andmob5.util.UtilsYang;

import java.lang.ref.WeakReference;

public class GenerateRSATask extends AsyncTask<String, Integer, String> {
    private WeakReference<Context> context;

    public GenerateRSATask(WeakReference<Context> context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            checkRSAKeys();
        } catch (Exception e) {
            UtilsYang.print(e);
        }

        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    /**
     * Any stored non-empty public key counts as present, in which case generateKeys is not called
     * and existing keys are kept.
     */
    private void checkRSAKeys() throws Exception {
        if (!CryptoYang.isKeyGenerated(this.context.get())) {
            CryptoYang.generateKeys(this.context.get());
        }
    }
}

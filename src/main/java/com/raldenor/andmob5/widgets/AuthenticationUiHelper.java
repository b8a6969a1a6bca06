/*
 * Listens to the fingerprint sensor and updates an icon and a status text view to match.
 * startListening calls FingerprintManager.authenticate with this object as the callback. A failure
 * or help message shows a warning that resets to the hint after three seconds. An error notifies
 * Callback.onError after three seconds, and a success stops listening, shows the success state and
 * calls Callback.onAuthenticated after 1.3 seconds. isRunning, cleared by stopListening, makes
 * late callbacks after a stop do nothing, except help messages.
 */
package com.raldenor.andmob5.widgets;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldenor.andmob5.R;

public class AuthenticationUiHelper
        extends FingerprintManager.AuthenticationCallback {

    /**
     * Used both for resetting the error text and for delaying Callback.onError after an error.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 3000;
    /**
     * Delay before onAuthenticated, so the success icon and text stay visible briefly.
     */
    private static final long SUCCESS_DELAY_MILLIS = 1300;

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;
    /**
     * Read in every callback to drop events that arrive after stopListening.
     */
    private volatile boolean isRunning = false;


    /**
     * Constructor for {@link AuthenticationUiHelper}.
     */
    AuthenticationUiHelper(FingerprintManager fingerprintManager,
                           ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    private static void LOGD(String msg) {
        Log.d("MobileID", msg);
    }


    /**
     * Check if there is a fingerprint sensor with enrolled fingerprints
     */
    public boolean isFingerprintAuthAvailable(){
        // Check to ensure that the hardware is present
        if (  (mFingerprintManager == null)
                ||  (!mFingerprintManager.isHardwareDetected())
                ||  (!mFingerprintManager.hasEnrolledFingerprints()) ) {
             return false;
        }
        return true;
    }


    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Returns without notifying the Callback, so the caller gets no signal that listening
        // never began.
        if (!isFingerprintAuthAvailable()) {
            LOGD("Failed to listen fingerprint sensor");
            return;
        }

        LOGD("Start to listen fingerprint sensor...");
        // A new signal for each session, because stopListening cancels the old one and clears it.
        mCancellationSignal = new CancellationSignal();
        isRunning = true;
        mFingerprintManager
                .authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        mIcon.setImageResource(R.drawable.ic_fp_40px);
    }

    public void stopListening() {

        // the cancellation signal may be null here
        if (mCancellationSignal != null && isRunning) {
            LOGD("Stop to listen fingerprint sensor.");
            isRunning = false;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // Cancelling through stopListening also produces an error callback; isRunning is already
        // false then, so it is ignored.
        if (!isRunning)
            return;

        showError(errString);
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onError();
            }
        }, ERROR_TIMEOUT_MILLIS);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages are not gated by isRunning and can appear even after listening stops.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        if (!isRunning)
            return;
        LOGD("Fingerprint not recognized.");
        showError(mIcon.getResources().getString(
                R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (!isRunning)
            return;

        LOGD("Fingerprint recognized.");

        // Stopping first clears isRunning, so any callbacks after the success are ignored.
        stopListening();

        // Removes any pending reset so the success text is not replaced by the hint.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.ic_fingerprint_success);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.success_color, null));
        mErrorTextView.setText(
                mErrorTextView.getResources().getString(R.string.fingerprint_success));
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        mErrorTextView.setText(error);
        mErrorTextView.setTextColor(
                mErrorTextView.getResources().getColor(R.color.warning_color, null));
        // Removing before posting restarts the three-second window; with two failures one second
        // apart, the reset happens three seconds after the second one.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Restores the hint colour, text and idle icon.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {

            mErrorTextView.setTextColor(
                    mErrorTextView.getResources().getColor(R.color.hint_color, null));
            mErrorTextView.setText(
                    mErrorTextView.getResources().getString(R.string.fingerprint_hint));
            mIcon.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    public interface Callback {

        void onAuthenticated();
        void onError();
    }
}

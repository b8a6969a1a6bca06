/*
 * Authenticates the user in a dialog, by fingerprint first with a PIN page as fallback, and
 * reports the outcome to a Callback that onAttach resolves from the arguments set by newInstance.
 * onCreateDialog creates the window and its title, and onCreateView builds the views and an
 * AuthenticationUiHelper. onResume starts fingerprint listening only in the FINGERPRINT stage, and
 * onPause always stops it. showPinPage moves to the PASSWORD stage for good, and refreshView then
 * applies the fail count and lock state kept by PinStore. A wrong PIN with lockout enabled raises
 * that count, and a lock disables the inputs while a CountDownTimer shows the seconds left.
 */
package com.raldenor.andmob5.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldenor.andmob5.R;
import com.raldenor.andmob5.database.OldDao;
import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.util.UtilsYang;

/**
 * The caller sets stage, crypto object and stage switching through setters rather than arguments,
 * and setRetainInstance in onCreate keeps those fields across configuration changes.
 */
@SuppressLint("ValidFragment")
public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener, AuthenticationUiHelper.Callback{

    /**
     * Argument keys written by newInstance and read back in onAttach.
     */
    private static final String KEY_NEXT_STEP = "NEXT";
    private static final String KEY_TAG_FRAGMENT = "TAG_FRAGMENT";
    private static final String KEY_IS_FROM_ACTIVITY = "IS_FROM_ACTIVITY";

    private static void LOGD(String msg) {
        Log.d("MobileID", msg);
    }

    public enum Stage {
        FINGERPRINT,
        PASSWORD
    }

    /**
     * Starts at FINGERPRINT; showPinPage switches to PASSWORD, and only setStage can set it back.
     */
    private Stage mStage = Stage.FINGERPRINT;
    /**
     * updateStage copies this into the enabled state of the second button; on the PIN page, typing
     * re-enables that button through onChangedPassword.
     */
    private boolean allowChangeStage = false; // Disable position button when beginning

    /**
     * Handed to startListening in onResume and returned unchanged through
     * onFingerprintAuthenticated.
     */
    private FingerprintManager.CryptoObject mCryptoObject;
    private AuthenticationUiHelper mAuthenticationUiHelper;
    private InputMethodManager mInputMethodManager;

    private View mFingerprintContent;
    private View mBackupContent;
    private EditText etPin;
    private Button mSecondDialogButton;
    private Button btnCancel;
    private TextView mPasswordDescriptionTextView;
    private TextView tvErrorMessage;
    private TextView mNewFingerprintEnrolledTextView;
    /**
     * Resolved in onAttach, either as the host activity or as the fragment found by the tag
     * argument.
     */
    private Callback callback;
    private Activity activity;
    private SettingsFragment.NextStep nextStep;
    private Dialog mDialog;

    public static final String TAG = FingerprintAuthenticationDialogFragment.class.getSimpleName();

    /**
     * nextStep is stored by enum name and rebuilt with valueOf in onAttach; a null nextStep or tag
     * simply leaves that key out.
     */
    public static FingerprintAuthenticationDialogFragment newInstance(boolean isFromActivity,
                    String tagFragment, SettingsFragment.NextStep nextStep) {
        FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
        Bundle args = new Bundle();
        if (nextStep != null) {
            args.putString(KEY_NEXT_STEP, nextStep.name());
        }
        if (tagFragment != null) {
            args.putString(KEY_TAG_FRAGMENT, tagFragment);
        }
        args.putBoolean(KEY_IS_FROM_ACTIVITY, isFromActivity);
        fragment.setArguments(args);
        return fragment;
    }

    public void setAllowChangeStage(boolean allowChangeStage) {
        this.allowChangeStage = allowChangeStage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Routing the back key through onCancel tells the callback about the cancellation before
        // the dialog closes.
        mDialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                onCancel();
            }
        };

        // The title matches the stage when the window is created; showPinPage replaces it with the
        // sign-in title later.
        if (mStage == Stage.FINGERPRINT) {
            mDialog.setTitle(this.getString(R.string.fingerprint));
        } else {
            mDialog.setTitle(this.getString(R.string.sign_in));
        }

        return mDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGD("onCreate " + this);
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    /**
     * Cancel authentication.
     */
    private void onCancel() {
        LOGD("Cancel authentication window...");
        callback.onAuthcCancel();
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With the dialog not cancelable, the platform doesn't close it on its own, so the cancel
        // button and the overridden back key are the only paths through onCancel.
        setCancelable(false);
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

        // Cancel button
        btnCancel = (Button) v.findViewById(R.id.cancel_button);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        // Use PIN button
        mSecondDialogButton = (Button) v.findViewById(R.id.second_dialog_button);
        mSecondDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves both pages: on the fingerprint page it switches to the PIN
                // page, and on the PIN page it submits the PIN.
                if (mStage == Stage.FINGERPRINT) {
                    showPinPage();
                } else {
                    verifyPassword();
                }
            }
        });
        mFingerprintContent = v.findViewById(R.id.fingerprint_container);
        mBackupContent = v.findViewById(R.id.backup_container);

        // PIN code window's components
        etPin = (EditText) v.findViewById(R.id.password);
        etPin.setOnEditorActionListener(this);
        etPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the OK button follows whether the field is empty.
                onChangedPassword();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPasswordDescriptionTextView = (TextView) v.findViewById(R.id.password_description);
        tvErrorMessage = (TextView) v.findViewById(R.id.tv_pin_error_message);

        // Fingerprint window's components
        mAuthenticationUiHelper = new AuthenticationUiHelper(
                activity.getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status), this);


        // Without usable fingerprint authentication, or in the password stage, the dialog goes
        // straight to the PIN page, which applies any lock. mDialog is already set because
        // onCreateDialog runs before onCreateView.
        updateStage();

        // The PIN page is forced when the helper reports no usable fingerprint authentication, or
        // when the caller chose the PASSWORD stage through setStage.
        if (!mAuthenticationUiHelper.isFingerprintAuthAvailable() || mStage == Stage.PASSWORD) {
            showPinPage();
        }

        return v;
    }

    /**
     * PIN EditText listener
     */
    private void onChangedPassword() {
        final String configPin = etPin.getText().toString();
        // Clearing the field, as onPasswordWrong and resetView do, fires this through the
        // TextWatcher and disables OK again.
        mSecondDialogButton.setEnabled(!configPin.isEmpty());
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a switch to the PIN page, coming back from the background doesn't restart
        // fingerprint listening.
        if (mStage == Stage.FINGERPRINT) {
            mAuthenticationUiHelper.startListening(mCryptoObject);
        }
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening on every pause, whichever stage is showing.
        mAuthenticationUiHelper.stopListening();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A lock left on screen expires by its time alone; the next dialog shows what remains.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragmentCallback;
        String fragmentTag;

        // The callback is the activity when the activity flag is set; otherwise it is the support
        // fragment with the given tag, and it is assigned only if that fragment implements
        // Callback.
        if (getArguments() != null) {
            if (getArguments().getBoolean(KEY_IS_FROM_ACTIVITY)) {
                this.callback = (Callback) getActivity();
            } else {
                fragmentTag = getArguments().getString(KEY_TAG_FRAGMENT);
                fragmentCallback = ((AppCompatActivity) getActivity())
                                            .getSupportFragmentManager()
                                            .findFragmentByTag(fragmentTag);
                if (fragmentCallback instanceof Callback) {
                    this.callback = (Callback) fragmentCallback;
                }
            }

            if (getArguments().getString(KEY_NEXT_STEP) != null) {
                nextStep = SettingsFragment.NextStep.valueOf(getArguments().getString(KEY_NEXT_STEP));
            }
        }

        // Kept for the PinStore calls and for creating the helper in onCreateView.
        activity = getActivity();
        mInputMethodManager = context.getSystemService(InputMethodManager.class);
    }

    public void setCryptoObject(FingerprintManager.CryptoObject crypto) {
        mCryptoObject = crypto;
    }

    /**
     * Switch from fingerprint authentication to password authentication.
     */
    private void showPinPage() {
        LOGD("Switch to password page.");

        // Order matters: updateStage enables the OK button from allowChangeStage, and refreshView
        // at the end can override that, for example by disabling every control when PinStore
        // reports a lock.
        mDialog.setTitle(this.getString(R.string.sign_in));

        mStage = Stage.PASSWORD;
        updateStage();

        etPin.requestFocus();

        // Show the keyboard.
        etPin.postDelayed(mShowKeyboardRunnable, 300);

        // Fingerprint is not used anymore. Stop listening for it.
        mAuthenticationUiHelper.stopListening();

        refreshView();
    }

    // Show the keyboard for password input.
    private final Runnable mShowKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            mInputMethodManager.showSoftInput(etPin, 0);
        }
    };

    private void verifyPassword( ) {
        String password = etPin.getText().toString();
        Boolean isPasswordRight;

        // PINs kept by the old storage are checked by OldDao; otherwise PinStore checks the PIN.
        if (OldDao.isPinEnabledInOldVersion(getActivity())) {
            isPasswordRight = OldDao.validatePin(password, getActivity());
        } else {
            isPasswordRight = PinStore.validate(activity, password);
        }

        if (isPasswordRight) {
            onPasswordRight(password);
        } else {
            onPasswordWrong();
        }
    }

    private void onPasswordRight(String password) {
        // On success the dialog closes, the fail count is cleared, the entered PIN goes to
        // PinStore.setPin, and the callback then receives the PIN with the nextStep from the
        // arguments.
        dismiss();
        PinStore.resetFailCount(activity);
        PinStore.setPin(password);
        callback.onPasswordAuthenticated(password, nextStep);
        LOGD("Password successed in authentication window.");
    }

    private void onPasswordWrong() {
        // Clears the wrong PIN; with lockout enabled, the fail count goes up and refreshView
        // decides between the lock view and the count message.
        etPin.setText("");
        if (PinStore.isLockoutEnabled(activity)) {
            PinStore.increaseFailCount(activity);
            refreshView();
        } else {
            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(R.string.incorrectPIN);
        }
    }

    /**
     * The checks run in priority order: a lock wins, then a state with no failures resets the
     * view, and only then is a failure message shown.
     */
    private void refreshView() {
        if (isLock()) {
            onLock();
        }
        // From lock status to initial status, or from one fail reset to no fail status.
        else if (!hasFailedBefore()) {
            resetView();
        } else {
            if (PinStore.isLockoutEnabled(activity)) {
                showFailCount();
            } else {
                tvErrorMessage.setVisibility(View.VISIBLE);
                tvErrorMessage.setText(R.string.incorrectPIN);
            }
        }
    }

    private boolean isLock() {
        return PinStore.isLock(activity);
    }

    /**
     * Counts as a failure only when the fail count is positive and PinStore also holds an unlock
     * time above zero; for example, a count of 2 with an unlock time of 0 is reset and returns
     * false.
     */
    private boolean hasFailedBefore() {
        int failCount = PinStore.getFailCount(activity);
        if (failCount <= 0) {
            return false;
        }
        long unlockTime = PinStore.getUnlockTime(activity);
        boolean hasFailedBefore = unlockTime > 0;
        // A fail count without an unlock time is stale, so clear it.
        if (!hasFailedBefore) {
            PinStore.resetFailCount(activity);
        }
        return hasFailedBefore;
    }

    // Show the status that current App is locked.
    private CountDownTimer timer;
    /**
     * Disables every input, including Cancel, so the dialog can't be left or used while the
     * countdown runs.
     */
    private void onLock() {
        mSecondDialogButton.setEnabled(false);
        btnCancel.setEnabled(false);
        tvErrorMessage.setVisibility(View.VISIBLE);
        etPin.setEnabled(false);
        // PinStore's unlock time is multiplied by 1000 for the timer, so a value of 30 gives a
        // 30000 ms countdown with one tick per second.
        final long unlockTime = 1000 * PinStore.getUnlockTime(activity);
        final String strMobileIDLockedMsg = UtilsYang.giveMeString(getActivity(), R.string.mobileid_is_locked);
        final String seconds= UtilsYang.giveMeString(getActivity(), R.string.seconds);

        // Cancelling any earlier timer keeps a single countdown writing to the error text.
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(unlockTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds come from integer division, so 29999 ms remaining shows as 29.
                String textToWrite = String.format(strMobileIDLockedMsg+ " %d " + seconds, millisUntilFinished / 1000);
                tvErrorMessage.setText(textToWrite);
            }

            @Override
            public void onFinish() {
                // Clears the lock in PinStore, then refreshView chooses the next view from the
                // remaining fail state.
                PinStore.unlock(activity);
                refreshView();
                cancel();
            }
        }.start();
    }

    /**
     * Show number of incorrect PIN input times.
     */
    private void showFailCount() {
        int failCount = PinStore.getFailCount(activity);
        int maxRetry = PinStore.getMaxRetry(activity);

        // The message shows only below the limit; for example, a fail count of 2 with a maximum of
        // 5 shows the incorrect-PIN text followed by ", 2/5".
        if (failCount < maxRetry) {
            tvErrorMessage.setVisibility(View.VISIBLE);
            tvErrorMessage.setText(
                    UtilsYang.giveMeString(getActivity(), R.string.incorrectPIN)
                    + ", "
                    + failCount
                    + "/"
                    + maxRetry);
        }
    }

    /**
     * Reset view to initial status.
     */
    private void resetView() {
        // OK starts disabled until a PIN is typed, and any running lock timer is stopped.
        mSecondDialogButton.setEnabled(false);
        btnCancel.setEnabled(true);
        tvErrorMessage.setVisibility(View.GONE);
        etPin.setText("");
        etPin.setEnabled(true);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Switches out the UI to the given {@code stage}.
     */
    private void updateStage() {
        // Each stage shows exactly one of the two content views, and the second button reads
        // either "use PIN" or "OK".
        mSecondDialogButton.setEnabled(allowChangeStage);
        btnCancel.setText(R.string.cancel);

        switch (mStage) {
            case FINGERPRINT:
                mSecondDialogButton.setText(R.string.use_pin);
                mFingerprintContent.setVisibility(View.VISIBLE);
                mBackupContent.setVisibility(View.GONE);
                break;
            case PASSWORD:
                mSecondDialogButton.setText(R.string.ok);
                mFingerprintContent.setVisibility(View.GONE);
                mBackupContent.setVisibility(View.VISIBLE);

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Go action submits the PIN like the OK button; other actions return false
        // and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            verifyPassword();
            return true;
        }
        return false;
    }

    @Override
    public void onAuthenticated() {
        // The callback runs before dismiss, the reverse of the password path.
        callback.onFingerprintAuthenticated(mCryptoObject, nextStep);
        dismiss();
    }

    @Override
    public void onError() {
        LOGD("onError() " + this);
        // Only forwards the error; the dialog stays open.
        callback.onAuthcError();
    }

    /**
     * Implemented by the host; both success methods echo the nextStep passed to newInstance.
     */
    public interface Callback {
        void onFingerprintAuthenticated(FingerprintManager.CryptoObject crypto, SettingsFragment.NextStep nextStep);

        void onPasswordAuthenticated(String password, SettingsFragment.NextStep nextStep);

        void onAuthcCancel();

        void onAuthcError();
    }

}

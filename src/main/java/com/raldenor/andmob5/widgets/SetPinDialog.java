/*
 * Asks for a PIN twice and reports the result to the settings screen. onAttach takes the fragment
 * tagged SettingsFragment.TAG as the listener, provided it implements Callback. Text watchers on
 * both fields re-run the match check, which enables OK only for equal, non-empty entries. OK,
 * Cancel and the back key report to the listener with the next step read from the arguments, then
 * dismiss. On Android 3.x each constructed instance joins a static list, and dismissing any one of
 * them dismisses all of them.
 */
package com.raldenor.andmob5.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldenor.andmob5.R;
import com.raldenor.andmob5.util.UtilsYang;

import java.util.ArrayList;
import java.util.List;

public class SetPinDialog extends DialogFragment implements View.OnClickListener {
    final public static String TAG = "SET_PIN_DIALOG";
    private TextView tvErrorMessage;
    private EditText etPin, etPinConfirm;
    private Button btOk, btCancel;
    /**
     * Set in onAttach only when the tagged fragment implements Callback; onOk and onCancel call it
     * directly, so it must be set before the user can press a button or the back key.
     */
    Callback mListener;
    private InputMethodManager mInputMethodManager;
    // On Android 3.x every created instance is tracked so that all of them are dismissed together
    private static List<SetPinDialog> walk_around_for_3_x;

    /**
     * Creates the shared list on first use and then registers this instance, but only on Android
     * 3.x.
     */
    public SetPinDialog() {
        if (UtilsYang.isAndroid3_x()) {
            if (walk_around_for_3_x == null) {
                walk_around_for_3_x = new ArrayList<>();
            }
            walk_around_for_3_x.add(SetPinDialog.this);
        }
    }

    /**
     * A null step leaves the "NEXT" key out of the arguments, and nextStep() then returns null.
     */
    public static SetPinDialog newInstance(SettingsFragment.NextStep nextStep) {
        SetPinDialog dlg = new SetPinDialog();
        Bundle data = new Bundle();
        if(nextStep != null) {
            data.putString("NEXT", nextStep.name());
        }

        dlg.setArguments(data);
        return dlg;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Outside taps do not cancel, so the two buttons and the back key are the only exits, and
        // each of them reports to the listener.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.dialog_set_pin, container, false);
        tvErrorMessage = (TextView) view.findViewById(R.id.tv_error_display);
        etPin = (EditText) view.findViewById(R.id.et_pin);
        etPinConfirm = (EditText) view.findViewById(R.id.et_pin_confirm);
        btOk = (Button) view.findViewById(R.id.bt_ok);
        btCancel = (Button) view.findViewById(R.id.bt_cancel);
        btOk.setOnClickListener(this);
        btCancel.setOnClickListener(this);
        etPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(!s.equals("")) {
                    onPinChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etPinConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(!s.equals("")) {
                    onPinChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // open keyboard
        etPin.requestFocus();
        // The keyboard opens 300 ms later through the runnable posted to the PIN field;
        // mInputMethodManager is already set because onAttach runs before onCreateView.
        etPin.postDelayed(mShowKeyboardRunnable, 300);

        return view;
    }

    private final Runnable mShowKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            SetPinDialog.this.mInputMethodManager.showSoftInput(etPin, 0);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is looked up through the activity's fragment manager by tag, not taken from
        // the context argument.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if(fragment instanceof SetPinDialog.Callback) {
            mListener = (SetPinDialog.Callback) fragment;
        }
        mInputMethodManager = context.getSystemService(InputMethodManager.class);
    }

    /**
     * Returns whether both entries match and updates the UI to agree: "12"/"" disables OK and
     * hides the error; "12"/"13" disables OK and shows the error; "12"/"12" enables OK and hides
     * the error.
     */
    private boolean onPinChanged(){

        String pin = etPin.getText().toString();
        String pinConfirm = etPinConfirm.getText().toString();

        if (pin.isEmpty() || pinConfirm.isEmpty()) {
            btOk.setEnabled(false);
            tvErrorMessage.setVisibility(View.INVISIBLE);
            return false;
        } else if (!pin.equals(pinConfirm)) {
            btOk.setEnabled(false);
            tvErrorMessage.setVisibility(View.VISIBLE);
            return false;
        } else {
            btOk.setEnabled(true);
            tvErrorMessage.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_cancel:
                onCancel();
                break;
            case R.id.bt_ok:
                onOk();
                break;
            default:
                break;
        }
    }

    private void onOk() {

        // The match check runs again here so the listener only ever receives a confirmed PIN.
        if (!onPinChanged()) {
            return;
        }
        String pin = etPin.getText().toString();
        mListener.onSetPasswordSuccess(pin,nextStep());
        dismiss();
    }

    /**
     * Returns null when there are no arguments or no "NEXT" key; otherwise valueOf turns the
     * stored name back into its constant, so "ENABLE_FINGERPRINT_SWITCH" yields that constant.
     */
    private SettingsFragment.NextStep nextStep() {
        if(getArguments() == null) {
            return null;
        } else {
            return getArguments().getString("NEXT",null) == null ?
                    null : SettingsFragment.NextStep.valueOf(getArguments().getString("NEXT"));
        }
    }

    /**
     * Reached from the Cancel button and from the back-key override in onCreateDialog.
     */
    protected void onCancel() {
        mListener.onSetPasswordFailure(this,nextStep());
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Each tracked instance is dismissed and the list is then emptied, so dialogs opened later
        // start with a fresh list.
        if(UtilsYang.isAndroid3_x() && walk_around_for_3_x != null) {
            for (SetPinDialog dlg : walk_around_for_3_x) {
               dlg.dismiss();
            }
            walk_around_for_3_x.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the window is made full width and only as tall as its content; the cast
        // is needed because setAttributes takes WindowManager.LayoutParams.
        android.view.ViewGroup.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(
                (android.view.WindowManager.LayoutParams) params);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key goes to onCancel rather than the default cancel, so the listener hears
        // about it.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                onCancel();
            }
        };
    }

    /**
     * Success carries the confirmed PIN and failure carries the dialog; both also carry the step
     * given to newInstance.
     */
    public interface Callback{
        void onSetPasswordSuccess(String password,SettingsFragment.NextStep nextStep);
        void onSetPasswordFailure(DialogFragment dialog,SettingsFragment.NextStep nextStep);
    }

}

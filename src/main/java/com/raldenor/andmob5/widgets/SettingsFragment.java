/*
 * Settings screen for the PIN, fingerprint, lockout and OOBA options, with two spinners for retry
 * count and lockout length. Stored state comes from PinStore and the AuthenticationHelper.
 * refreshView copies that state into the switches and shows or hides the rows that depend on it,
 * and it runs again after each change and each callback. Switch changes that need confirmation
 * open SetPinDialog or one of the helper's authentication fragments. Each of these is passed a
 * NextStep, which returns through the callbacks and selects the action to take.
 */
package com.raldenor.andmob5.widgets;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.R;
import com.raldenor.andmob5.database.PinStore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class SettingsFragment extends Fragment implements SetPinDialog.Callback,
        FingerprintAuthenticationDialogFragment.Callback{

    public final static String TAG = "SettingsFragment";
    private Switch switchEnablePIN;
    private Switch switchEnableFingerprint;
    private Switch switchLockout;
    private Spinner spinnerMaxRetries;
    private LinearLayout pinLockoutLayout;
    private LinearLayout maxRetriesLayout;
    private LinearLayout lockoutPeriodLayout;
    private LinearLayout fingerprintLayout;
    private LinearLayout layoutEnforceOOBA;
    private Switch switchEnforceOOBA;
    /**
     * Obtained from MainActivity.context; it answers state queries (PIN, fingerprint, OOBA) and
     * opens the authentication fragments.
     */
    private AuthenticationHelper authHelper;
    /**
     * Display labels only: the item at index i stands for the stored value i+1, so "3 times" at
     * index 2 stores 3.
     */
    private static final List<String> MAX_RETRY_VALUE = Arrays.asList(
            "1 time", "2 times", "3 times", "4 times", "5 times", "6 times");

    private static final List<String> LOCKOUT_PERIOD_VALUE = Arrays.asList(
            "1 minute","2 minutes","3 minutes","4 minutes","5 minutes","6 minutes");
    /**
     * Set in onAttach and used as the context for every PinStore call.
     */
    private Activity activity;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    private static void LOGD(String msg) {
        Log.d("MobileID", msg);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        switchEnablePIN = (Switch) view.findViewById(R.id.switch_pin_id);
        switchEnableFingerprint = (Switch) view.findViewById(R.id.switch_fingerprint_id);
        switchLockout = (Switch) view.findViewById(R.id.switch_lockout_id);
        pinLockoutLayout = (LinearLayout) view.findViewById(R.id.pin_lockout_layout_id);
        maxRetriesLayout = (LinearLayout) view.findViewById(R.id.max_retries_layout_id);
        lockoutPeriodLayout = (LinearLayout) view.findViewById(R.id.lockout_period_layout_id);
        fingerprintLayout = (LinearLayout) view.findViewById(R.id.layout_fingerprint_id);

        // Must be fetched before refreshView, which reads PIN and OOBA state from it.
        authHelper = MainActivity.context.getAuthenticationHelper();

        // The OOBA switch and its layout must be found before refreshView, which sets both of
        // them.
        onCreateOOBASwitch(view);
        // Listeners on the PIN, fingerprint and lockout switches are attached after this first
        // refresh, so setting their initial state opens no dialog. The OOBA listener is already
        // attached, and if it fires it stores the value just read.
        refreshView();

        initToolbar();

        switchEnablePIN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               onClickPinSwitch();
            }
        });

        switchEnableFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onClickFingerprintSwitch();
            }
        });

        switchLockout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onChangedLockoutSwitch();
            }
        });
        
        onCreateSpinnerMaxRetry(view);
        onCreateSpinnerLockoutPeriod(view);

        return view;
    }

    private void onCreateOOBASwitch(View layoutMain) {
        layoutEnforceOOBA = (LinearLayout) layoutMain.findViewById(R.id.enforce_ooba_layout_id);
        // Hidden at first; refreshView then makes it visible or invisible to follow the PIN state.
        layoutEnforceOOBA.setVisibility(View.GONE);
        switchEnforceOOBA = (Switch) layoutMain.findViewById(R.id.switch_enforce_ooba_id);
        switchEnforceOOBA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onClickOOBASwitch();
            }
        });
    }

    private void onClickOOBASwitch() {
        PinStore.setEnforceOOBAAuthc(activity, switchEnforceOOBA.isChecked());
        refreshView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    private void onCreateSpinnerMaxRetry(View layoutMain){
        spinnerMaxRetries = (Spinner) layoutMain.findViewById(R.id.spinner_max_retries_id);

        ArrayAdapter adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, MAX_RETRY_VALUE);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerMaxRetries.setAdapter(adapter);
        // The stored count is turned into a 0-based index: a stored 1 selects "1 time" at index 0.
        spinnerMaxRetries.setSelection(PinStore.getMaxRetry(activity) - 1);

        spinnerMaxRetries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The 0-based position is stored as 1-based: position 5 stores 6.
                PinStore.setMaxRetry(activity,position + 1);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void onCreateSpinnerLockoutPeriod(View layoutMain){
        Spinner spinnerLockoutPeriod = (Spinner) layoutMain.findViewById(R.id.spinner_lockout_period_id);

        ArrayAdapter adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, LOCKOUT_PERIOD_VALUE);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerLockoutPeriod.setAdapter(adapter);
        // Same 1-based mapping as the retry spinner: a stored 4 selects "4 minutes" at index 3.
        spinnerLockoutPeriod.setSelection(PinStore.getLockoutLen(activity) - 1);

        spinnerLockoutPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PinStore.setLockoutLen(activity,position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void refreshView() {
        // The PIN and lockout branches set their switch and row visibility; the fingerprint
        // branches only change the switch when it differs from storage.
        if(authHelper.isPinEnabled()){ onCreatedViewPinEnable();} else { onCreatedViewPINDisabled();}
        switchEnforceOOBA.setChecked(authHelper.isEnabledEnforceOOBAAuthc());
        if(PinStore.isLockoutEnabled(activity)) { onCreatedViewLockoutEnable();} else { onCreatedViewLockoutDisabled();}
        if(PinStore.isFingerprintEnabled(activity)) { onCreatedViewFingerprintEnable();} else { onCreatedViewFingerprintDisabled();}
    }

    private void onCreatedViewFingerprintDisabled(){
        if(switchEnableFingerprint.isChecked()) {
            switchEnableFingerprint.setChecked(false);
        }
    }

    private void onCreatedViewFingerprintEnable(){
        if(!switchEnableFingerprint.isChecked()) {
            switchEnableFingerprint.setChecked(true);
        }
    }

    private void onChangedLockoutSwitch(){
        PinStore.setLockout(activity,switchLockout.isChecked());
        refreshView();
    }

    private void onClickFingerprintSwitch() {

        // Returns early when the switch already matches the helper's state. This is what happens
        // when refreshView or a rejected step sets the switch in code, so those updates do not
        // start another flow.
        if(switchEnableFingerprint.isChecked() == authHelper.isFingerprintEnabled()) {
            return;
        }

        LOGD("Try to set fingerprint switch -> " + switchEnableFingerprint.isChecked());

        if (switchEnableFingerprint.isChecked()) {
            onChangedFingerprintSwitch2True();
        } else {
            onChangedFingerprintSwitch2False();

        }
    }

    private void onChangedFingerprintSwitch2False() {
        authHelper.showAuthenticationFragment(TAG,NextStep.DISABLE_FINGERPRINT_SWITCH);
    }

    /**
     * Without a sensor, the switch is turned back off, which runs the listener again. With the PIN
     * already on, the fingerprint prompt opens directly. Otherwise a PIN must be set first: the
     * dialog carries ENABLE_FINGERPRINT_SWITCH, so onSetPasswordSuccess continues to
     * enableFingerprint.
     */
    private void onChangedFingerprintSwitch2True() {
        if(!authHelper.checkFingerprintSensor()) {
            switchEnableFingerprint.setChecked(false);
        } else if(switchEnablePIN.isChecked()){
            enableFingerprint();
        } else {
            SetPinDialog.newInstance(NextStep.ENABLE_FINGERPRINT_SWITCH)
                    .show(getActivity().getSupportFragmentManager(),
                            SetPinDialog.TAG);
        }
    }

    /**
     * The sensor is checked again because this is also reached from onSetPasswordSuccess.
     */
    private void enableFingerprint(){
        if(authHelper.checkFingerprintSensor()) {
            authHelper.showFingerprintFragment(TAG,NextStep.ENABLE_FINGERPRINT_SWITCH);
        }
    }

    private void disableSwitchEnforceOOBAAuthc(){
        PinStore.setEnforceOOBAAuthc(activity, false);
    }

    private void disableFingerprint(){
        PinStore.disableFingerprint(activity);
    }

    private void showSetPinDialog() {
        LOGD("Show set PIN window");
        SetPinDialog.newInstance(null)
                .show(getActivity().getSupportFragmentManager(),
                        SetPinDialog.TAG);
    }

    private void onClickPinSwitch() {

        // Same early return as the fingerprint switch, so refreshView's setChecked calls pass
        // through without opening dialogs.
        if(switchEnablePIN.isChecked() == authHelper.isPinEnabled()) {
            return;
        }

        LOGD("Try to set PIN switch -> " + switchEnablePIN.isChecked());

        // Turning on opens the PIN dialog with no next step. Turning off first requires
        // authentication, with fingerprint when that is enabled and with the password otherwise;
        // both routes return with DISABLE_PIN_SWITCH.
        if (switchEnablePIN.isChecked()) {
            showSetPinDialog();
        } else if(authHelper.isFingerprintEnabled()){
            authHelper.showAuthenticationFragment(TAG,NextStep.DISABLE_PIN_SWITCH);
        } else {
            authHelper.showPasswordFragment(TAG,NextStep.DISABLE_PIN_SWITCH);
        }
    }

    /**
     * Turning off the PIN resets it to the default and also turns off OOBA enforcement and
     * fingerprint.
     */
    private void disablePinSwitch() {
        PinStore.setPinAsDefault(activity);
        disableSwitchEnforceOOBAAuthc();
        disableFingerprint();
    }

    private void onCreatedViewPINDisabled(){
        switchEnablePIN.setChecked(false);
        // INVISIBLE keeps the rows' space, so the layout does not shift when the PIN is toggled.
        pinLockoutLayout.setVisibility(View.INVISIBLE);
        layoutEnforceOOBA.setVisibility(View.INVISIBLE);
    }

    private void onCreatedViewPinEnable(){
        switchEnablePIN.setChecked(true);
        pinLockoutLayout.setVisibility(View.VISIBLE);
        layoutEnforceOOBA.setVisibility(View.VISIBLE);
    }

    private void onCreatedViewLockoutEnable(){
        switchLockout.setChecked(true);
        maxRetriesLayout.setVisibility(View.VISIBLE);
        lockoutPeriodLayout.setVisibility(View.VISIBLE);
    }

    private void onCreatedViewLockoutDisabled(){
        switchLockout.setChecked(false);
        maxRetriesLayout.setVisibility(View.INVISIBLE);
        lockoutPeriodLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The toolbar belongs to the activity: the title and back arrow are replaced, and any menu
     * items are hidden while this screen is shown.
     */
    private void initToolbar(){
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_setting_name));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.context.onBackPressed();
            }});
        Menu toolbarMenu = toolbar.getMenu();
        if(toolbarMenu.hasVisibleItems()){
            for(int i=0;i<toolbarMenu.size();i++) {
                toolbarMenu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public void onSetPasswordSuccess(String password,NextStep nextStep) {
        LOGD("Successed to set PIN");
        PinStore.setPin(activity, password);
        if(nextStep != null) switch (nextStep){
            case ENABLE_FINGERPRINT_SWITCH:
                enableFingerprint();
                break;
        }
        refreshView();
    }

    @Override
    public void onSetPasswordFailure(DialogFragment dialog,NextStep nextStep) {
        // Cancelling the PIN dialog resets the PIN to its default, and the refresh brings the
        // switches back in line with storage.
        LOGD("Failed to set PIN ");
        PinStore.setPinAsDefault(activity);
        refreshView();
    }

    @Override
    public void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject, NextStep nextStep) {
        // A null step returns without refreshing.
        if(nextStep == null) return;
        switch (nextStep) {
            case ENABLE_FINGERPRINT_SWITCH:
                // The PIN is encrypted with the cipher unlocked by the fingerprint. If that fails,
                // fingerprint is disabled in storage and the refresh below turns the switch off.
                try {
                    authHelper.encryptPin(cryptoObject.getCipher());
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    Log.e(TAG, "Failed to encrypt password by the cipher of fingerprint.", e);
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                    PinStore.disableFingerprint(activity);
                }
                break;
            case DISABLE_PIN_SWITCH:
                disablePinSwitch();
                break;
            case DISABLE_FINGERPRINT_SWITCH:
                disableFingerprint();
                break;
        }
        // Runs after every step, including a failed encryption, so the switches follow storage.
        refreshView();
    }

    @Override
    public void onAuthcError() {
        // NOP
    }

    /**
     * A password cannot enable fingerprint, so that step only shows a message; the refresh then
     * sets the switch back to the stored state.
     */
    @Override
    public void onPasswordAuthenticated(String password,NextStep nextStep) {
        if(nextStep == null) return;
        switch (nextStep) {
            case ENABLE_FINGERPRINT_SWITCH:
                Toast.makeText(activity, "Must authenticated by fingerprint.", Toast.LENGTH_LONG).show();
                break;
            case DISABLE_PIN_SWITCH:
                disablePinSwitch();
                break;
            case DISABLE_FINGERPRINT_SWITCH:
                disableFingerprint();
                break;
        }
        refreshView();
    }

    @Override
    public void onAuthcCancel() {
        refreshView();
    }

    /**
     * Carried from the switch handler through a dialog or an authentication fragment, and back to
     * a callback to pick the action; SetPinDialog stores it by name in its arguments.
     */
    public enum NextStep implements Serializable {
        DISABLE_PIN_SWITCH,
        DISABLE_FINGERPRINT_SWITCH,
        ENABLE_FINGERPRINT_SWITCH
    }
}

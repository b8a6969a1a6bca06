/*
 * Shows a form where the user enters a token name, serial, seed and optional OCRA suite, checks
 * them and registers the token through the main activity. onResume sets up the fields for the mode
 * in mAddMethod and refills them from saved preferences, and onPause writes the non-secret fields
 * back. The save button copies the fields into the m-prefixed members, runs validateInputs, builds
 * a TokenRegistration and hands it to MainActivity.context.addToken. All mode switches branch on
 * mAddMethod, which this class sets only at its declaration (1). Validation and registration
 * errors appear through UtilsYang.giveMeErrorDialog.
 */
package com.raldenor.andmob5.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.R;
import com.raldenor.andmob5.algorithm.OTPAlgorithmYang;
import com.raldenor.andmob5.model.TokenRegistration;
import com.raldenor.andmob5.util.Constants;
import com.raldenor.andmob5.util.UtilsYang;

public class AddTokenFragment extends Fragment {
    public static final String TAG = "AddTokenFragment";

    private EditText teName;
    private EditText teSerialNumber;
    private EditText teSeed;
    private EditText teOCRA;
    private Button btSave;

    // 0 = download token, 1 = install token, 2 = scan barcode
    private int mAddMethod = 1;

    /**
     * Working copies of the four form fields. The click handler and saveToPreferences fill them
     * from the text views, and loadFromPreferences fills the text views from them.
     */
    private String mTokenName = "";
    private String mTokenSerial = "";
    private String mTokenSeed = "";
    private String mOCRASuite = "";

    /**
     * Set by validateInputs to the message for the first failed check, then shown by the click
     * handler.
     */
    private String errMessage;

    /**
     * Debug logging helper that writes under the fixed tag "MobileID" rather than the class TAG.
     */
    private static void LOGD(String msg) {
        Log.d("MobileID", msg);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.addtoken, container, false);

        teName = (EditText) v.findViewById(R.id.te_name_token);
        teSerialNumber = (EditText) v.findViewById(R.id.te_serial_number_token);
        teSeed = (EditText) v.findViewById(R.id.te_seed_token);
        teOCRA = (EditText) v.findViewById(R.id.te_ocra_token);
        btSave = (Button) v.findViewById(R.id.bt_save_token);
        btSave.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        initToolbar();
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LOGD("Add token start...");
                mTokenName = teName.getText().toString();
                mTokenSerial = teSerialNumber.getText().toString();
                mTokenSeed = teSeed.getText().toString();
                mOCRASuite = teOCRA.getText().toString();

                // The fields are copied into the members first because validateInputs reads the
                // members, not the text views.
                if (!validateInputs()) {
                     UtilsYang.giveMeErrorDialog(getContext(),errMessage);
                     return;
                }


                hideKeyboard();
                // The registration always uses METHOD_INSTALL whatever mAddMethod holds, and it
                // takes the name straight from the text view.
                TokenRegistration registration = new TokenRegistration(MainActivity.METHOD_INSTALL,
                        teName.getText().toString(),
                        mTokenSerial,mTokenSeed,mOCRASuite);
                LOGD("Add token: " + registration);
                try {
                    // When addToken returns false nothing else happens: the form stays filled and
                    // no message is shown. A TokenException instead shows its message in a dialog.
                    if (MainActivity.context.addToken(registration)) {
                        // onSuccess empties the text fields before leaving, so the onPause
                        // triggered by going back stores empty strings rather than the values just
                        // added.
                        onSuccess();
                        MainActivity.context.onBackPressed();
                    }
                }
                catch (TokenRegistration.TokenException tokenEx){
                    UtilsYang.giveMeErrorDialog(getContext(),tokenEx.getMessage());

                }
            }
        });


        return v;
    }



    /**
     * Same toolbar setup as the about screen but with the add-token title: the back arrow calls
     * MainActivity.context.onBackPressed and all visible menu items are hidden.
     */
    private void initToolbar() {
        // get the reference of Toolbar
        Toolbar mToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // set Toolbar title
        mToolbar.setTitle(getString(R.string.addtokenWays));
        // set navigation icon
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.context.onBackPressed();
            }
        });
        //hide top menu items
        Menu menu = mToolbar.getMenu();
        if(menu.hasVisibleItems())
            for (int i=0; i < menu.size(); i++){
                MenuItem mi = menu.getItem(i);
                mi.setVisible(false);
            }
    }



    /**
     * Clears all four fields and the stored preferences for the current mode once a token has been
     * added.
     */
    private void onSuccess() {
        teName.setText("");
        teSerialNumber.setText("");
        teSeed.setText("");
        teOCRA.setText("");
        clearPreferences();
    }



    private void hideKeyboard() {
        // Check if a view has focus:
        View view = this.getActivity().getCurrentFocus();
        // Only a focused view carries a window token that can close the soft keyboard; with
        // nothing focused there is no keyboard to hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Configures the form for mAddMethod. Mode 0 turns the fields into URL, user name and masked
     * password with OCRA hidden. Mode 1 shows all four token fields with numeric serial and seed
     * input. Mode 2 hides every field and the save button, and other values leave the views
     * unchanged.
     */
    private void updateControls() {
        teName.setEnabled(true);
        teSerialNumber.setEnabled(true);
        teSeed.setEnabled(true);

        switch (mAddMethod) {
            case 0:
                teSeed.setTransformationMethod(PasswordTransformationMethod.getInstance());
                teName.setVisibility(View.VISIBLE);
                teSerialNumber.setVisibility(View.VISIBLE);
                teSeed.setVisibility(View.VISIBLE);
                teOCRA.setVisibility(View.GONE);

                teName.setHint(R.string.serviceURL);
                teSerialNumber.setHint(R.string.userName);
                teSeed.setHint(R.string.passWord);

                teSerialNumber.setInputType(InputType.TYPE_CLASS_TEXT);
                teSeed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                btSave.setVisibility(View.VISIBLE);
                break;
            case 1:
                teSeed.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                teName.setVisibility(View.VISIBLE);
                teSerialNumber.setVisibility(View.VISIBLE);
                teSeed.setVisibility(View.VISIBLE);
                teOCRA.setVisibility(View.VISIBLE);

                teName.setHint(R.string.tokenName);
                teSerialNumber.setHint(R.string.tokenSerial);
                teSeed.setHint(R.string.tokenSeed);
                teOCRA.setHint(R.string.tokenOCRA);

                teSerialNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
                teSeed.setInputType(InputType.TYPE_CLASS_NUMBER);

                btSave.setVisibility(View.VISIBLE);
                break;
            case 2:
                teName.setVisibility(View.GONE);
                teSerialNumber.setVisibility(View.GONE);
                teSeed.setVisibility(View.GONE);
                teOCRA.setVisibility(View.GONE);

                btSave.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Restores the last saved name and serial, plus the OCRA suite in mode 1, from preferences.
     * The seed is not read from preferences, so teSeed gets whatever mTokenSeed still holds in
     * memory, which is empty on a fresh fragment.
     */
    private void loadFromPreferences() {
        switch (mAddMethod) {
            case 0:
                mTokenName = Constants.readStringPref(getContext(), "mLastTokenDownloadURL");
                mTokenSerial = Constants.readStringPref(getContext(), "mLastTokenDownloadUserName");
                break;
            case 1:
                mTokenName = Constants.readStringPref(getContext(), "mLastTokenInstallName");
                mTokenSerial = Constants.readStringPref(getContext(), "mLastTokenInstallSerial");
                mOCRASuite = Constants.readStringPref(getContext(), "mLastTokenInstallOCRA");
                break;
        }

        teName.setText(mTokenName);
        teSerialNumber.setText(mTokenSerial);
        teSeed.setText(mTokenSeed);
        teOCRA.setText(mOCRASuite);
    }

    private void saveToPreferences() {
        mTokenName = teName.getText().toString();
        mTokenSerial = teSerialNumber.getText().toString();
        mTokenSeed = teSeed.getText().toString();
        mOCRASuite = teOCRA.getText().toString();

        // The seed and the password stay in this fragment's memory; they are never stored.
        switch (mAddMethod) {
            case 0:
                Constants.saveStringPref(getContext(), "mLastTokenDownloadURL", mTokenName);
                Constants.saveStringPref(getContext(), "mLastTokenDownloadUserName", mTokenSerial);
                break;
            case 1:
                Constants.saveStringPref(getContext(), "mLastTokenInstallName", mTokenName);
                Constants.saveStringPref(getContext(), "mLastTokenInstallSerial", mTokenSerial);
                Constants.saveStringPref(getContext(), "mLastTokenInstallOCRA", mOCRASuite);
                break;
        }
    }

    private void clearPreferences() {
        Constants.saveBooleanPref(getContext(), "mLastTokenStatusAuth", false);
        switch (mAddMethod) {
            case 0:
                Constants.removeStringPref(getContext(), "mLastTokenDownloadURL");
                Constants.removeStringPref(getContext(), "mLastTokenDownloadUserName");
                Constants.removeStringPref(getContext(), "mLastTokenDownloadPassword");
                break;
            case 1:
                Constants.removeStringPref(getContext(), "mLastTokenInstallName");
                Constants.removeStringPref(getContext(), "mLastTokenInstallSerial");
                Constants.removeStringPref(getContext(), "mLastTokenInstallSeed");
                break;
        }
    }

    /**
     * Checks the members in a fixed order and stops at the first failure, leaving its message in
     * errMessage. Mode 0 only requires URL, user name and password to be non-empty. Other modes
     * require a name, a serial and a seed of exactly 18 characters. The OCRA suite must be empty
     * or start with "ocra-1:" ignoring case, and only then is OTPAlgorithmYang asked for a deeper
     * check.
     */
    private boolean validateInputs() {
        int errValue;
         if (mAddMethod == 0) {
            if (mTokenName.length() == 0) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_require_download_url);
                return false;
            } else if (mTokenSerial.length() == 0) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_require_username);
                return false;
            } else if (mTokenSeed.length() == 0) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_require_password);
                return false;
            }

        } else {
            if (mTokenName.length() == 0) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_require_token_name);
                return false;
            } else if (mTokenSerial.length() == 0) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_require_token_serial);
                return false;
            }
             else if (mTokenSeed.length() == 0) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_require_token_seed);
                return false;
            }
            else if (mTokenSeed.length() != 18) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_invalid_token_seed_len);
                return false;
            }

            else if (!mOCRASuite.equals("") && (mOCRASuite.toLowerCase().indexOf("ocra-1:") != 0)) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.tokenAddDialogInvalidOCRASuite);
                return false;
            }

            // Only the three listed error codes map to messages; any other return value counts as
            // valid.
            if ((errValue=OTPAlgorithmYang.profileConstructorThreeValidate(mTokenName,mTokenSerial,mTokenSeed,mOCRASuite))==OTPAlgorithmYang.ERROR_TOKEN_SERIAL) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_invalid_token_serial);
                return false;
            }
            else if (errValue == OTPAlgorithmYang.ERROR_TOKEN_SEED) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_invalid_token_seed);
                return false;
            }
            else if (errValue == OTPAlgorithmYang.ERROR_TOKEN_SEED_VERSION) {
                errMessage= UtilsYang.giveMeString(getContext(), R.string.error_invalid_token_seed_v);
                return false;
            }

        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateControls must run before loadFromPreferences so the refilled values go into fields
        // whose hints and input types already match the mode.
        updateControls();
        loadFromPreferences();
    }

    @Override
    public void onPause() {
        // Saving before super.onPause keeps the typed name, serial and OCRA suite for the next
        // onResume, while the seed stays only in the member field.
        saveToPreferences();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}

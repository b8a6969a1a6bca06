/*
 * Runs the main screen of a one-time-password app. It authenticates the user, opens the token
 * database (migrating an older one when needed), and shows the active token's OTP, signature or
 * challenge response under countdown progress bars. Startup runs from onCreate through
 * onCreateDatabase to onAuthSuccess, either directly or through an authentication callback, then
 * onCreateDAO and doAfterDAO, which renews the FCM id, reloads the token list and handles a
 * deep-link download. The static fields SWITCH, activeToken, myCountDownTimer and context link the
 * generate button, the timer callbacks and token changes. So switching tokens while a code is
 * shown stops the display and restarts it through onClickBtnGenerateOTP.
 */
package com.raldenor.andmob5;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.budiyev.android.circularprogressbar.CircularProgressBar;
import com.raldenor.andmob5.adapters.TokenAdapter;
import com.raldenor.andmob5.algorithm.OTPAlgorithmYang;
import com.raldenor.andmob5.database.CompanyStore;
import com.raldenor.andmob5.database.Dao;
import com.raldenor.andmob5.database.OldDao;
import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.database.SQLiteHelper;
import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.model.TokenRegistration;
import com.raldenor.andmob5.threads.AsyncTaskResponse;
import com.raldenor.andmob5.threads.AutoNewFCMIDTask;
import com.raldenor.andmob5.threads.GenerateRSATask;
import com.raldenor.andmob5.threads.MyAsyncTask;
import com.raldenor.andmob5.util.Constants;
import com.raldenor.andmob5.util.DeviceId;
import com.raldenor.andmob5.util.DialogUtils;
import com.raldenor.andmob5.util.InstanceId;
import com.raldenor.andmob5.util.NotificationHelper;
import com.raldenor.andmob5.util.SyncUtils;
import com.raldenor.andmob5.util.UtilsYang;
import com.raldenor.andmob5.widgets.AboutFragment;
import com.raldenor.andmob5.widgets.AddTokenFragment;
import com.raldenor.andmob5.widgets.AuthenticationHelper;
import com.raldenor.andmob5.widgets.DetailsFragment;
import com.raldenor.andmob5.widgets.FingerprintAuthenticationDialogFragment;
import com.raldenor.andmob5.widgets.OOBARegistrationFragment;
import com.raldenor.andmob5.widgets.ScanTokenFrag;
import com.raldenor.andmob5.widgets.SettingsFragment;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Listens to three sources: drawer item clicks, results from the fingerprint and password dialog,
 * and Wear data-layer changes while the activity is resumed.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        FingerprintAuthenticationDialogFragment.Callback,
        DataClient.OnDataChangedListener {

    public static final String TAG = "MobileID";
    /**
     * Writes a debug log line under TAG; every lifecycle and authentication step below reports
     * through it.
     */
    private static void LOGD(String m) { Log.d(TAG, m); }

    /**
     * Codes for how a token was obtained; in this class only METHOD_DOWNLOAD is set, on
     * registrations built from a deep link.
     */
    public static final int METHOD_INSTALL    = 1;
    public static final int METHOD_DOWNLOAD   = 2;
    public static final int METHOD_SCAN       = 3;
    public static final int METHOD_SCAN_OOB   = 4;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult to
     * decide how to continue.
     */
    public static final int PERMISSION_CALLBACK_PHONE_STATE = 100;
    public static final int PERMISSION_CALLBACK_CAMERA      = 101;

    // create flag for the Other Buttons: Spinner, Switch & Scan,
    // indicating current state of Generating Password.
    public static final int DISPLAYING_OTP_NOW = 10;
    public static final int STOP = 11;
    /**
     * Static display state shared by all instances. STOP means no code is on screen;
     * DISPLAYING_OTP_NOW means the countdown is running. The generate button toggles between them,
     * and onFinish, onHideOTP, switchMode and clearAll set it back to STOP.
     */
    public static int SWITCH = STOP;

    // create flag for OTP related Modes.
    public static final int POS_SIGN = 0;
    /**
     * Mode values kept in OTPMode; highlightMenuItem picks one from the bottom tab's title, and
     * every layout method switches on it.
     */
    public static final int POS_OTP = 1;
    public static final int POS_CR = 2;

    //--------------------FingerPrint related-----------------------------------------------------
    private AuthenticationHelper authHelper;
    //--------------------END---------------------------------------------------------------------

    private static CountDownTimer myCountDownTimer;
    /**
     * The token whose codes are generated. It is assigned through setActiveToken and reset to null
     * in onDestroy; the menu, spinner and generate button all follow it.
     */
    public static Token activeToken;

    // UI members
    private DrawerLayout drawer;
    private Toolbar toolbar;
    private ActionBarDrawerToggle toggle;
    /**
     * Remembers the last bottom tab handled, so selecting the same tab again does not reset the
     * layout.
     */
    private MenuItem lastHighlightedItem = null;
    /**
     * The spinner is the action view of the options menu, so it stays null until
     * onCreateOptionsMenu runs; onChangedSpinner returns early while it is null.
     */
    private Spinner spinner;
    private TokenAdapter mAdapter;
    private Button btGenerateOTP;
    private ImageButton btnCopyOTP;
    public ProgressBar pbOtpProgressRemain;
    private TextView tvOTPOTP, tvOTPTitle;
    private EditText tvOtpSignData, tvOtpTokenPin;
    private CircularProgressBar circularProgressBar;

    // database for token store
    private Dao dao;

    /**
     * True between onResume and onPause.
     */
    public static boolean isForeground;

    /**
     * Points at the most recently created instance; the authorization-code dialog and two error
     * dialogs build from it.
     */
    @SuppressLint("StaticFieldLeak")
    public static MainActivity context;

    //------ Used to switch modes among Sign, OTP, C/R ----------------------------------------
    private int OTPMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must exist before onCreateDatabase, because a disabled PIN leads straight to
        // onAuthSuccess, which refreshes the token list, enables the button and may register a
        // downloaded token.
        super.onCreate(savedInstanceState);
        LOGD("onCreate() " + this);
        context = this;

        authHelper = new AuthenticationHelper(context);

        onCreateView();
        onCreateFont();
        onCreateDatabase();  // authenticate, then open & migrate DB
    }

    @Override
    public void onBackPressed() {
        LOGD("onBackPressed() ...");
        // Open fragments are closed first; only with an empty back stack does Back close the
        // drawer or leave the activity.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }

        // popBackStack is queued rather than run at once, so a count of 1 here means the last
        // fragment is on its way out and the main toolbar should be restored.
        int nCount = fragmentManager.getBackStackEntryCount();
        if (nCount == 1) {
            initToolbar();
        }
    }

    /**
     * Makes the toolbar and every item of its menu visible again, resets the title and attaches a
     * new drawer toggle with the same labels as in onCreateView.
     */
    private void initToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.mobileid));
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(true);
        }
    }

    /**
     * Builds the screen in an order that matters. The mode is set before initializingModes reads
     * it, and the generate button starts disabled until onChangedActiveToken finds an active
     * token. The last step selects the OTP tab, which fires the listener and runs switchMode once;
     * lastHighlightedItem is still null, so that call is not skipped.
     */
    private void onCreateView() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setOTPMode(POS_OTP); // setting for the start point "OTP Mode"

        circularProgressBar = (CircularProgressBar) findViewById(R.id.pb_otp_progress);

        tvOtpSignData = (EditText) findViewById(R.id.tv_otp_sign_data);

        tvOtpTokenPin = (EditText) findViewById(R.id.tv_otp_token_pin);

        btnCopyOTP = (ImageButton) findViewById(R.id.ib_copy_otp);

        btGenerateOTP = (Button) findViewById(R.id.bt_otp_generate_otp);
        btGenerateOTP.setEnabled(false);

        btnCopyOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnCopyOTP(view);
            }
        });

        btGenerateOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnGenerateOTP();
            }
        });

        tvOTPOTP = (TextView) findViewById(R.id.tv_otp_otp);

        tvOTPTitle = (TextView) findViewById(R.id.tv_otp_title);

        pbOtpProgressRemain = (ProgressBar) findViewById(R.id.pb_otp_progress_remain);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        Context context = getApplicationContext();
        // Starts RSA key generation in the background with the application context held weakly, so
        // the task does not keep this activity alive.
        new GenerateRSATask(new WeakReference<Context>(context)).execute();

        initializingModes();

        BottomNavigationView mBottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation_bottom);
        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                highlightMenuItem(item);
                return true;
            }
        });
        mBottomNavigationView.setSelectedItemId(R.id.action_otp);
    }

    private void onCreateFont() {
        // Loads the digital-style font from the assets and applies it only to the text view that
        // shows codes.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGIT.TTF");
        if (tvOTPOTP != null) tvOTPOTP.setTypeface(tf);
    }

    /**
     * Handles a token link that opened the activity. doAfterDAO runs again after a permission
     * result or re-authentication, which is why the intent data is cleared once read. Any
     * TokenException from decrypting or checking the registration ends in the error dialog with
     * its message.
     */
    private void onCreateDownloadToken() {
        Intent intent = getIntent(); // get data from deep link.
        if (intent == null) return;

        Uri uri = intent.getData();
        if (uri == null) return;
        intent.setData(null); // handled once, not again after a re-authentication

        LOGD("Download Token.");
        TokenRegistration reg = new TokenRegistration(uri);
        reg.setObtain_method(METHOD_DOWNLOAD);
        try {
            registerToken(reg);
            if (reg.hasAC()) showMessage(R.string.download_token_succssed); // else once the code is right

        } catch (TokenRegistration.TokenException e) {
            e.printStackTrace();
            onError(R.string.DOWNLOAD_TOKEN_ERROR, e.getMessage()); // If any errors, Show error messages.
        }
    }

    /**
     * Registers a token in one of two ways. When the link carries an authorization code, the seed
     * is decrypted with it, checked, stored through addToken and passed on to OOBA registration.
     * Otherwise the user is asked for the code. A TokenException from check is not caught here and
     * goes to the caller.
     */
    public void registerToken(TokenRegistration reg) throws TokenRegistration.TokenException {
        LOGD("Register token: " + reg);
        // Case: AC in URI
        if (reg.hasAC()) {
            // Case: decrypt secret seed by AC in URI.
            LOGD("Skip verify authorization code.");
            String seed = reg.decryptSeed(reg.getAc());
            reg.setSeed(seed);
            reg.check();

            addToken(reg);
            onCreateOOBARegistration(reg); // register OOBA service for this token.

            // Case: No AC in URI
        } else {
            // 3. Show "Enter AC" window.
            LOGD("Require authorization code, show authorization code window.");
            showAuthorizationCodeWindow(reg);
        }
    }

    /**
     * Opens the OOBA registration fragment only when the registration asks for it; a token without
     * that need is simply left stored.
     */
    public void onCreateOOBARegistration(TokenRegistration reg) {
        // If need to register the Token to OOBA Server, jump to OOBA Registration page.
        if (reg.needRegisterOOBA()) {
            LOGD("Show OOBA Registration window.");
            showFragment(
                    OOBARegistrationFragment.TAG,
                    OOBARegistrationFragment.newInstance(reg));
        }
    }

    public Dao getDao() {
        return dao;
    }

    /**
     * Asks for the authorization code in a masked text field. OK decrypts the seed with the
     * entered code and validates it. On success it stores the token, shows a toast and starts OOBA
     * registration. On an empty code, a failed check or a storage error it opens a fresh dialog,
     * so the user retries until it succeeds or cancels. Cancel stores nothing.
     */
    private void showAuthorizationCodeWindow(final TokenRegistration reg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.authorization_code_dialog_title);

        // Set up the input
        final EditText input = new EditText(this);

        // Specify the type of input expected.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String ac = input.getText().toString();
                LOGD("User enter ac.");
                if (ac.length() == 0) {
                    LOGD("Authorization code failure.");
                    showAuthorizationCodeWindow(reg);
                    return;
                }

                // The decrypted seed is not stored until profileConstructorThreeValidate returns 0
                // for it along with the token's name, serial and suite.
                String seed = reg.decryptSeed(ac);
                LOGD("Check ac start...");
                // Starting at -1 means an exception during validation counts as a wrong code and
                // reopens the dialog.
                int ret = -1;
                try {
                    ret = OTPAlgorithmYang.profileConstructorThreeValidate(
                            reg.getName(), reg.getSerialN(), seed, reg.getOrcaSuite());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (ret != 0) {
                    LOGD("Failed to decrypt seed by ac");
                    showMessage("Authorization code incorrect");
                    LOGD("Authorization code failure.");
                    showAuthorizationCodeWindow(reg); // show "Enter AC" window again.
                    return; // if AC is wrong, show "Enter AC" window again.
                }

                LOGD("Successed to decrypt seed by ac.");
                // The previous seed is kept so that, if addToken throws, reg goes back to its
                // state before this attempt.
                String old_seed = reg.getSeed();
                reg.setSeed(seed);
                try { // if AC is correct, store the token in the data base
                    LOGD("Try to add token into database.");
                    // addToken returns true or throws, so the lines after this block run only
                    // after a TokenException.
                    if (context.addToken(reg)) {
                        LOGD("Successed to add token.");
                        showMessage(R.string.download_token_succssed);
                        context.onCreateOOBARegistration(reg); // register OOBA service for this token.
                        return;
                    }

                } catch (TokenRegistration.TokenException tex) {
                    tex.printStackTrace();
                    showMessage(tex.getMessage());
                    reg.setSeed(old_seed);
                }

                LOGD("Authorization code failure.");
                showAuthorizationCodeWindow(reg);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOGD("Authorization code dialog be canceled");
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Picks the authentication route. If the older storage format has a PIN enabled, only the
     * password dialog is offered. With the PIN off, the helper is logged in and onAuthSuccess runs
     * at once. An already authenticated session also goes straight there. Otherwise the
     * fingerprint or password dialog opens, and its callback later calls onAuthSuccess.
     */
    private void onCreateDatabase() {
        if (OldDao.isPinEnabledInOldVersion(this)) {
            LOGD("Show authentication window (password only), because PIN is enabled in old version.");
            authHelper.showPasswordFragment(this);
            return;
        }

        if (!authHelper.isPinEnabled()) {
            LOGD("Skip authentication, because PIN is disabled.");
            authHelper.login("Alex Sample");
            onAuthSuccess();
        } else if (authHelper.isAuthenticated()) {
            LOGD("Skip authentication, because isAuthenticated=Yes.");
            onAuthSuccess();
        } else {
            LOGD("Show authentication window, because Pin is enabled and isAuthenticated=No.");
            if (authHelper.isFingerprintEnabled()) {
                authHelper.showAuthenticationFragment(this);
            } else {
                authHelper.showPasswordFragment(this);
            }
        }
    }

    public AuthenticationHelper getAuthenticationHelper() {
        return authHelper;
    }

    /**
     * Toggles the code display. From STOP it cancels any old timer, flips SWITCH and switches the
     * layout. With an active token it draws the codes and starts a countdown that lasts one token
     * period in one-second ticks. From DISPLAYING_OTP_NOW it hides everything through onHideOTP.
     * With no active token, only the flag and the layout change.
     */
    private void onClickBtnGenerateOTP() {
        switch (SWITCH) {
            case STOP:
                if (myCountDownTimer != null) myCountDownTimer.cancel();
                SWITCH = DISPLAYING_OTP_NOW;
                whileGeneratingPassword(); // Change the layout into the mode as the screen showing
                // Show the details which below the OTP.
                if (activeToken != null) {
                    circularProgressBar.setVisibility(View.VISIBLE);
                    btnCopyOTP.setVisibility(View.VISIBLE); // display Btn COPY
                    circularProgressBar.setProgress(100);
                    // For TOTP the linear bar counts seconds inside the current period. With a 30
                    // s timer and an epoch time of 95 s, 95 % 30 = 5, so the bar starts at 6 of
                    // 30.
                    if (activeToken.isTOTP()) {
                        pbOtpProgressRemain.setVisibility(View.VISIBLE); // display progressBar
                        pbOtpProgressRemain.setMax(activeToken.getTimer());
                        long curr = System.currentTimeMillis() / 1000L;
                        curr = curr % activeToken.getTimer();
                        pbOtpProgressRemain.setProgress((int) curr + 1);
                    }

                    displayOTPs(); // shows the OTP according to its value on the COMPLETE layout.

                    myCountDownTimer = new CountDownTimer(activeToken.getTimer() * 1000, 1000) { // NOTE: must use "activeToken.getTimer() * 1000", otherwise the time is NOT right.
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // TOTP codes are recomputed on every tick, so a new period shows its
                            // new code without pressing the button. HOTP codes are drawn once,
                            // when the button is pressed.
                            if (activeToken.isTOTP()) {
                                displayOTPs();

                                // When the linear bar reaches the period length it wraps to 0 and
                                // then counts up to 1, staying in step with the period boundary.
                                // The button label is reapplied for the running state.
                                if(pbOtpProgressRemain.getProgress() == activeToken.getTimer()) {
                                    pbOtpProgressRemain.setProgress(0);
                                    resetBtnGenerateOTPText();
                                }

                                pbOtpProgressRemain.setProgress(pbOtpProgressRemain.getProgress() + 1);
                            }
                            // The circular bar shows the percentage left. With a 30 s timer and
                            // 15000 ms remaining, 15000 / (30 * 10) = 50.
                            circularProgressBar.setProgress(millisUntilFinished / (activeToken.getTimer() * 10));
                        }

                        @Override
                        public void onFinish() {
                            try {
                                tvOTPOTP.setText("");
                                circularProgressBar.setVisibility(View.INVISIBLE);
                                btnCopyOTP.setVisibility(View.INVISIBLE); // hide Btn COPY
                                switch (getOTPMode()) {
                                    case POS_OTP:
                                        btGenerateOTP.setText(R.string.txtbtngenotp);
                                        break;
                                    case POS_SIGN:
                                        btGenerateOTP.setText(R.string.txtbtngensign);
                                        tvOTPOTP.setVisibility(View.INVISIBLE); // hide TextView to display OTPs
                                        tvOtpSignData.setVisibility(View.VISIBLE);
                                        tvOtpTokenPin.setVisibility(View.VISIBLE);
                                        break;
                                    case POS_CR:
                                        btGenerateOTP.setText(R.string.txtbtngenresponse);
                                        tvOTPOTP.setVisibility(View.INVISIBLE); // hide TextView to display OTPs
                                        tvOtpSignData.setVisibility(View.VISIBLE);
                                        tvOtpTokenPin.setVisibility(View.VISIBLE);
                                        break;
                                }
                                SWITCH = STOP;
                                if (activeToken.isTOTP()) {
                                    pbOtpProgressRemain.setVisibility(View.INVISIBLE);
                                }
                                btGenerateOTP.setEnabled(true);
                            }
                            catch (NullPointerException ex) {
                                UtilsYang.print(ex);
                            }
                        }
                    }.start();
                }
                break;

            case DISPLAYING_OTP_NOW:
                onHideOTP();
                break;
        }
    }

    /**
     * Copies the full text of the code view, both lines when a server code is shown. It uses
     * ClipData on API 11 and above and the older text clipboard below that. Either way the same
     * toast follows.
     */
    private void onClickBtnCopyOTP(View view) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("OTP", tvOTPOTP.getText());
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            copyToClipboard(clipboard);
        }
        Toast.makeText(MainActivity.this, R.string.copy_password_to_clipboard, Toast.LENGTH_LONG).show();
    }

    private void showMessage(int resId) {
        Toast.makeText(MainActivity.this, resId, Toast.LENGTH_LONG).show();
    }

    private void showMessage(String message) {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A public way to reload the token list, menu state and Wear copy through onChangedTokenList.
     */
    public void refreshData() {
        onChangedTokenList();
    }

    /**
     * Moves tokens from the old database, opened with this diversifier and password, into dao. It
     * returns false when the old file cannot be opened or the copy fails. An old database with no
     * tokens counts as a success and is left in place. The old file is removed only after every
     * token was added, so a failed attempt keeps the data for the next try.
     */
    private boolean migrate(String diversifier, String password) {
        LOGD("Try to migrate database, deviceId=" + diversifier);
        OldDao oldDao = new OldDao(this, diversifier);
        if (!oldDao.isOpenDatabase(password)) {
            LOGD("Failed to open old database.");
            return false;
        }
        LOGD("Successed to open old database.");
        List<Token> tokens = oldDao.getTokens(password, diversifier);
        if ((tokens == null) || (tokens.size() == 0)) {
            LOGD("Skip migration, No token in old database.");
            return true; // No token in old database.
        }
        if (!dao.add(tokens)) {
            LOGD("Failed to migrate all tokens.");
            return false;
        }
        LOGD("Successed to migrate all tokens from old to new database.");
        LOGD("Try to remove old database.");
        oldDao.removeDatabaseFile(); // remove the old DB from the file.
        LOGD("Successed to remove old database.");
        return true;
    }

    /**
     * Tries migration with the default device id first, which needs no permission. Next it tries
     * the real device id, which requires READ_PHONE_STATE. Without that permission it returns
     * false after a request or dialog, and onRequestPermissionsResult later calls
     * onCreateDAO(true) to try again. The error dialog appears only when both ids failed with the
     * permission granted.
     */
    private boolean doMigrate(boolean isHasAsked) {
        LOGD("Try to migrate tokens...");
        if (migrate(SQLiteHelper.DEFAULT_DEVICE_ID, PinStore.getPin())) {
            LOGD("Successed to migrate tokens (with default deviceid)");
            return true;
        }

        if (!requestPhoneStatusPermission(isHasAsked)) { // Migrating database needs to read device data (permission.READ_PHONE_STATE)
            LOGD("Failed to migrate database, because not PERMISSION_CALLBACK_PHONE_STATE.");
            return false;

        } else if (migrate(DeviceId.get(this), PinStore.getPin())) {
            LOGD("Successed to migrate tokens (with deviceId)");
            return true;
        }

        LOGD("Failed to migrate tokens (with deviceId)");
        onError(R.string.error, R.string.migrate_database_failed);
        return false;
    }

    /**
     * The new database has to be open first, because migrate writes the old tokens into dao. When
     * OldDao reports nothing to migrate, opening alone decides the result. A false result stops
     * onAuthSuccess before doAfterDAO.
     */
    private boolean onCreateDAO(boolean isHasAsked) {
        LOGD("Init DAO.");
        if (!openDatabase()) {
            return false;
        }
        if (OldDao.needMigrate(this)) {
            LOGD("Try to migrate database start...");
            migrateSettings();
            return doMigrate(isHasAsked);
        }

        return true;
    }

    /**
     * Carries the PIN and lockout settings over from the old version, but only when the old
     * version had a PIN. A retry count or lockout length of zero or less becomes 3. For example, 0
     * gives 3 and 5 stays 5.
     */
    private void migrateSettings() {
        LOGD("Try to migrate settings.");
        if (!OldDao.isPinEnabledInOldVersion(this)) {
            LOGD("Skip to migrate PIN, because PIN is disabled in old version.");
            return;
        }
        LOGD("Successed to migrate PIN.");
        PinStore.setPin(context, PinStore.getPin());

        if (OldDao.isLockoutEnabled(this)) {
            PinStore.setLockout(this, true);

            int maxRetry = OldDao.getMaxRetry(this);
            maxRetry = maxRetry <= 0 ? 3 : maxRetry;
            PinStore.setMaxRetry(this, maxRetry);

            int lockoutLen = OldDao.getLockoutLen(this);
            lockoutLen = lockoutLen <= 0 ? 3 : lockoutLen;
            PinStore.setLockoutLen(this, lockoutLen);

            LOGD("Successed to migrate settings.");
        } else {
            LOGD("Skip to migrate settings. Cannot get LockOut from andmob5_2.db.");
        }
    }

    private boolean openDatabase() {
        // The database is opened with the instance id as diversifier and the PIN from PinStore as
        // password. On failure dao is set back to null, so getTokens yields an empty list and
        // onStart skips re-authentication.
        String diversifier = InstanceId.get();
        LOGD("Try to open database by InstanceId(deviceId) = " + diversifier);
        dao = new Dao(this, diversifier);
        if (dao.openDatabase(PinStore.getPin())) {
            LOGD("Successed to open database, InstanceId(deviceId)=" + diversifier);
            return true;
        }

        LOGD("Failed to open database, InstanceId(deviceId)=" + diversifier);
        dao = null;
        onError(R.string.error, R.string.failed_to_open_database);
        return false;
    }

    /**
     * Shows an error whose text is a string resource, through DialogUtils with no click handler.
     */
    private void onError(int titleId, int messageId) {
        DialogUtils.error(this, titleId, messageId, null);
    }

    /**
     * Shows an error with a runtime message, such as a TokenException text. The dialog cannot be
     * cancelled by touching outside it, and its Close button only dismisses it.
     */
    private void onError(int titleId, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
        builder.setCancelable(false);
        builder.setMessage(message).setTitle(titleId);
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the spinner's contents from the database, updates which drawer items are enabled,
     * and copies the list to Wear when that setting is on.
     */
    private void onChangedTokenList() {
        // The adapter exists only after the options menu has been created.
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.addAll(getTokens());
            mAdapter.notifyDataSetChanged();
        }

        updateOptionsMenu();

        if (PinStore.getSyncToken2Wear(getApplicationContext())) {
            SyncUtils.sync2Wear(getTokens());
        }
    }

    /**
     * Stops the display: flag to STOP, timer cancelled, layout restored and input fields emptied
     * by afterGeneratingPassword.
     */
    private void onHideOTP() {
        SWITCH = STOP;
        if (myCountDownTimer != null) myCountDownTimer.cancel();
        afterGeneratingPassword();
    }

    /**
     * Returns a new empty list while the database is missing or closed, so callers can loop
     * without a null check.
     */
    public List<Token> getTokens() {
        if (dao == null || !dao.isOpen()) {
            return new ArrayList<>();
        }

        return dao.getTokens();
    }

    /**
     * Picks the token whose serial matches the stored active serial. When no serial is stored, the
     * first token wins. When a serial is stored but matches none, the loop ends and activeToken
     * keeps its value. An empty list sets it to null.
     */
    private void initActiveToken() {
        List<Token> tokens = getTokens();

        if (tokens.isEmpty()) {
            setActiveToken(null);
            return;
        }

        String activeSerialNumber = PinStore.getActiveTokenSN(this);

        for (Token token : tokens) {
            // skip other token
            if (activeSerialNumber != null && !activeSerialNumber.equals(token.getSerialN())) {
                continue;
            }
            setActiveToken(token);
            return;
        }
    }

    /**
     * Announces a change only when one token replaces a different one. When a code is on screen,
     * the first onClickBtnGenerateOTP call hides it and the second, after the swap, starts the
     * display for the new token.
     */
    private void setActiveToken(Token token) {
        if (token != null && activeToken != null
                && !token.getSerialN().equals(activeToken.getSerialN())) {
            Toast.makeText(this, "Token " + token.getName() + " became active", Toast.LENGTH_LONG).show();
        }
        boolean isOTPDisplaying = isOTPDisplaying();
        if (isOTPDisplaying) {
            onClickBtnGenerateOTP();
        }
        activeToken = token;
        onChangedActiveToken();
        if (isOTPDisplaying) {
            onClickBtnGenerateOTP();
        }
    }

    private boolean isOTPDisplaying() {
        return SWITCH == DISPLAYING_OTP_NOW;
    }

    /**
     * Pushes the new active token into the UI: button state, drawer items, stored serial (written
     * only when it differs), the details fragment and the spinner selection.
     */
    private void onChangedActiveToken() {
        btGenerateOTP.setEnabled(activeToken != null);
        updateOptionsMenu();
        if (activeToken != null && !activeToken.getSerialN().equals(PinStore.getActiveTokenSN(this))) {
            PinStore.setActiveTokenSN(this, activeToken.getSerialN());
        }

        refreshTokenDetailFragment();
        onChangedSpinner();
    }

    /**
     * Selects the spinner row by position in a fresh getTokens list, which works because the
     * adapter is filled from the same list in the same order.
     */
    private void onChangedSpinner() {
        if (spinner == null) return;

        List<Token> list = getTokens();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSerialN().equals(activeToken.getSerialN())) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Keeps an open details fragment in step: it reloads its data when a token is active and is
     * removed when none is.
     */
    private void refreshTokenDetailFragment() {
        FragmentManager fmg = getSupportFragmentManager();
        if (fmg.findFragmentByTag(DetailsFragment.TAG) != null) {
            if (activeToken != null) {
                ((DetailsFragment) fmg.findFragmentByTag(DetailsFragment.TAG)).refreshData();
            } else {
                 fmg.beginTransaction().remove(fmg.findFragmentByTag(DetailsFragment.TAG)).commit();
            }
        }
    }

    /**
     * View and delete need an active token; unregister also needs that token to be registered.
     */
    public void updateOptionsMenu() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        menu.findItem(R.id.token_view).setEnabled(activeToken != null);
        menu.findItem(R.id.token_delete).setEnabled(activeToken != null);
        menu.findItem(R.id.token_unregister).setEnabled(activeToken != null && activeToken.isRegistered());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The spinner lives inside the settings action item, so it exists only once this menu is
        // inflated.
        spinner = (Spinner) menu.findItem(R.id.action_settings).getActionView();
        spinner.setPrompt("Select Token");

        mAdapter = new TokenAdapter(this, getTokens());
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(mAdapter);
        if (activeToken != null) onChangedSpinner(); // a token made active before the menu existed

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 with no active token is the spinner's first automatic selection; it
                // loads the stored choice instead of taking row 0.
                if (position == 0 && activeToken == null) {
                    initActiveToken();
                    refreshData();
                } else {
                    Token token = getTokens().get(position); // the stored token, not the spinner's older copy
                    setActiveToken(token);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return true;
    }

    /**
     * Chooses the mode from the tab title's text: a title with "OTP" selects OTP, one with "Sign"
     * selects signing, and any other selects challenge-response. Renaming a tab therefore changes
     * its mode.
     */
    void highlightMenuItem(MenuItem item) {
        if(item == lastHighlightedItem) {
            return;
        }

        String title = item.getTitle().toString();
        if(title.contains("OTP")){
            setOTPMode(POS_OTP);} else if (title.contains("Sign")){
            setOTPMode(POS_SIGN);} else {
            setOTPMode(POS_CR);}

        switchMode();
        lastHighlightedItem = item;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Scanning opens at once only when the camera permission is already granted; otherwise
        // onRequestPermissionsResult opens it after the grant. The drawer closes after any item.
        switch (id) {
            case R.id.token_view:
                showFragment(DetailsFragment.TAG, new DetailsFragment());
                break;

            case R.id.token_add:
                showFragment(AddTokenFragment.TAG, new AddTokenFragment());
                break;

            case R.id.token_scan:
                if (requestCameraPermission()) {
                    showFragment(ScanTokenFrag.TAG, new ScanTokenFrag());
                }
                break;

            case R.id.token_delete:
                deleteToken();
                break;

            case R.id.token_unregister:
                unregisterToken();
                break;

            case R.id.nav_pin:
                showFragment(SettingsFragment.TAG, SettingsFragment.newInstance());
                break;

            case R.id.nav_about:
                showFragment(AboutFragment.TAG, new AboutFragment());
                break;

            case R.id.wiki_help:
                onSelectedHelp();
                break;

            default:
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void onSelectedHelp() {
        // Hands the help page to whatever app handles ACTION_VIEW for that address.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wiki.example"));
        startActivity(intent);
    }

    /**
     * Replaces any fragment with the same tag, then adds the new one over content_frame and pushes
     * a back-stack entry that onBackPressed pops. commitAllowingStateLoss lets this run after the
     * state was saved, for example from a dialog or task callback.
     */
    public void showFragment(String fragmentTag, Fragment fragment) {
        FragmentManager fmg = getSupportFragmentManager();
        if (fmg.findFragmentByTag(fragmentTag) != null) {
            fmg.beginTransaction().remove(fmg.findFragmentByTag(fragmentTag)).commit();
        }
        fmg.beginTransaction()
                .add(R.id.content_frame, fragment, fragmentTag)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Asks for confirmation, then unregisters the active token on the server without deleting it
     * locally.
     */
    private void unregisterToken() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setTitle(UtilsYang.giveMeString(this, R.string.unregister_token));
        builder.setMessage(UtilsYang.giveMeString(this, R.string.unregister_token_confirm)
                + " (" + activeToken.getName() + ")");
        builder.setPositiveButton(UtilsYang.giveMeString(this, R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                unregisterOOBAToken(activeToken, false);
            }
        });
        builder.setNegativeButton(UtilsYang.giveMeString(this, R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Sets the first layout for the starting mode. Unlike switchMode it leaves the timer, progress
     * bars, copy button and SWITCH alone, since none is running yet.
     */
    private void initializingModes() //---- Used to initialize the layout for the current mode---------------------------------------------------------------------------------------------------------------------------------------------------------------
    {
        int position = getOTPMode();
        switch (position)  // set actions due to the current mode
        {
            case POS_OTP:
                tvOtpSignData.setEnabled(false);
                tvOtpTokenPin.setEnabled(false);
                tvOtpSignData.setVisibility(View.INVISIBLE); // hide EditText1
                tvOtpTokenPin.setVisibility(View.INVISIBLE); // hide EditText2
                tvOTPTitle.setText(R.string.one_time_password);
                setBtGenerateOTPText(R.string.txtbtngenotp);
                break;
            case POS_SIGN:
                tvOtpSignData.setEnabled(true);
                tvOtpTokenPin.setEnabled(true);
                tvOtpSignData.setHint(R.string.signing_data);
                tvOtpTokenPin.setHint(R.string.token_pin_optional);
                setBtGenerateOTPText(R.string.txtbtngensign);
                tvOTPTitle.setText(R.string.signature);
                tvOTPOTP.setVisibility(View.INVISIBLE); // hide TextView
                break;
            case POS_CR:
                tvOtpSignData.setEnabled(true);
                tvOtpTokenPin.setEnabled(true);
                tvOtpSignData.setHint(R.string.challenge_code);
                tvOtpTokenPin.setHint(R.string.token_pin_optional);
                setBtGenerateOTPText(R.string.txtbtngenresponse);
                tvOTPTitle.setText(R.string.challenge_response);
                tvOTPOTP.setVisibility(View.INVISIBLE); // hide TextView
                break;
        }
    }

    /**
     * Resets the layout when the user picks another tab. The OTP branch also stops a running
     * display by setting STOP and cancelling the timer; the sign and challenge-response branches
     * change visibility, hints and labels.
     */
    private void switchMode()   //--- Used to reset the whole layout if change the options.----------------------------------------------------------------------------------------------------------------------------------
    {
        int position = getOTPMode();
        switch (position) {
            case POS_OTP:
                tvOtpSignData.setEnabled(false);
                tvOtpTokenPin.setEnabled(false);
                tvOtpSignData.setVisibility(View.INVISIBLE); // hide EditText1
                tvOtpTokenPin.setVisibility(View.INVISIBLE); // hide EditText2
                tvOTPOTP.setVisibility(View.VISIBLE);
                tvOTPOTP.setText("");
                SWITCH = STOP;
                if (myCountDownTimer != null) myCountDownTimer.cancel();
                tvOTPTitle.setText(R.string.one_time_password);
                pbOtpProgressRemain.setVisibility(View.VISIBLE);
                pbOtpProgressRemain.setVisibility(View.INVISIBLE); // hide progress bar
                circularProgressBar.setVisibility(View.INVISIBLE); // hide progress bar
                btnCopyOTP.setVisibility(View.INVISIBLE); // hide Btn COPY
                setBtGenerateOTPText(R.string.txtbtngenotp);
                break;

            case POS_SIGN:
                tvOtpSignData.setEnabled(true);
                tvOtpTokenPin.setEnabled(true);
                tvOtpSignData.setHint(R.string.signing_data);
                tvOtpTokenPin.setHint(R.string.token_pin_optional);
                setBtGenerateOTPText(R.string.txtbtngensign);
                tvOTPTitle.setText(R.string.signature);
                tvOTPOTP.setVisibility(View.INVISIBLE); // hide TextView when direct click the tab 'SIGN'
                tvOtpSignData.setVisibility(View.VISIBLE); // show EditText1
                tvOtpTokenPin.setVisibility(View.VISIBLE); // show EditText2
                pbOtpProgressRemain.setVisibility(View.INVISIBLE); // hide progress bar
                circularProgressBar.setVisibility(View.INVISIBLE); // hide progress bar
                btnCopyOTP.setVisibility(View.INVISIBLE); // hide Btn COPY
                break;

            case POS_CR:
                tvOtpSignData.setEnabled(true);
                tvOtpTokenPin.setEnabled(true);
                tvOtpSignData.setHint(R.string.challenge_code);
                tvOtpTokenPin.setHint(R.string.token_pin_optional);
                setBtGenerateOTPText(R.string.txtbtngenresponse);
                tvOTPTitle.setText(R.string.challenge_response);
                tvOTPOTP.setVisibility(View.INVISIBLE); // hide TextView
                tvOtpSignData.setVisibility(View.VISIBLE); // show EditText1
                tvOtpTokenPin.setVisibility(View.VISIBLE); // show EditText2
                pbOtpProgressRemain.setVisibility(View.INVISIBLE); // hide progress bar
                circularProgressBar.setVisibility(View.INVISIBLE);  // hide progress bar
                btnCopyOTP.setVisibility(View.INVISIBLE); // hide Btn COPY
                break;
        }
    }

    //---- Used to display the OTPs according to their display value----------------------------------------------------------------------------------------------------------------------------------------------
    private void displayOTPs() {
        // One timestamp feeds both the client and the server value, so the two codes belong to the
        // same moment.
        long timestamp = System.currentTimeMillis();
        String client_otp, server_otp;

        if (getOTPMode() != POS_OTP) {
            // Signing and challenge-response modes use the typed data and optional PIN; OTP mode
            // needs only the token and the time.
            String pinCode = tvOtpTokenPin.getText().toString(); // OCRA input PIN.
            String data = tvOtpSignData.getText().toString(); // challenge code.
            client_otp = OTPAlgorithmYang.signClient(activeToken, data, pinCode, timestamp);
            server_otp = OTPAlgorithmYang.signServer(activeToken, data, pinCode, timestamp);
        } else {
            client_otp = OTPAlgorithmYang.generateClientOTP(activeToken, timestamp);
            server_otp = OTPAlgorithmYang.generateServerOTP(activeToken, timestamp);
        }

        // For HOTP each generation advances the token's counter and saves it at once, so the next
        // press gives the next code, even after a restart.
        if (activeToken.isHOTP()) {
            activeToken.Use();
            dao.updateToken(activeToken);
        }

        // An empty server value means a single line; otherwise the client and server codes appear
        // on two lines.
        if (server_otp.equals("")) {
            tvOTPOTP.setText(client_otp);

        } else {
            tvOTPOTP.setText(client_otp + "\n" + server_otp);
        }
    }

    //---- Change the layout into the mode as the screen showing---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void whileGeneratingPassword() {
        int position = getOTPMode();
        switch (position) {
            case POS_OTP:
                setBtGenerateOTPText(R.string.txtbtnstopotp);
                break;

            case POS_SIGN:
                setBtGenerateOTPText(R.string.txtbtnstopsign);
                tvOTPOTP.setVisibility(View.VISIBLE); // show TextView
                tvOtpSignData.setVisibility(View.INVISIBLE); // hide EditText1
                tvOtpTokenPin.setVisibility(View.INVISIBLE); // hide EditText2
                break;

            case POS_CR:
                setBtGenerateOTPText(R.string.txtbtnstopresponse);
                tvOTPOTP.setVisibility(View.VISIBLE); // show TextView
                tvOtpSignData.setVisibility(View.INVISIBLE); // hide EditText1
                tvOtpTokenPin.setVisibility(View.INVISIBLE); // hide EditText2
                break;
        }
    }

    /**
     * The label depends on both the mode and SWITCH. During a running display, as at each TOTP
     * period wrap, it shows the stop text for the mode.
     */
    private void resetBtnGenerateOTPText() {
        int position = getOTPMode();
        switch (position) {
            case POS_OTP:
                if (SWITCH == STOP)
                    setBtGenerateOTPText(R.string.txtbtngenotp);
                else
                    setBtGenerateOTPText(R.string.txtbtnstopotp);
                break;

            case POS_SIGN:
                if (SWITCH == STOP)
                    setBtGenerateOTPText(R.string.txtbtngensign);
                else
                    setBtGenerateOTPText(R.string.txtbtnstopsign);
                break;

            case POS_CR:
                if (SWITCH == STOP)
                    setBtGenerateOTPText(R.string.txtbtngenresponse);
                else
                    setBtGenerateOTPText(R.string.txtbtnstopresponse);
                break;
        }
    }

    /**
     * Called after SWITCH became STOP, so resetBtnGenerateOTPText shows the generate label. In
     * every mode the progress bars and copy button are hidden and both input fields are emptied.
     */
    private void afterGeneratingPassword() {
        resetBtnGenerateOTPText();
        int position = getOTPMode();
        switch (position) {
            case POS_OTP:
                tvOTPOTP.setText("");
                circularProgressBar.setVisibility(View.INVISIBLE); // hide progress bar
                pbOtpProgressRemain.setVisibility(View.INVISIBLE); // hide progress bar
                btnCopyOTP.setVisibility(View.INVISIBLE); // hide Btn COPY
                break;

            case POS_SIGN:
                tvOTPOTP.setVisibility(View.INVISIBLE); // hide TextView it works on the tab of 'SIGN'
                tvOtpSignData.setVisibility(View.VISIBLE); // show EditText1
                tvOtpTokenPin.setVisibility(View.VISIBLE); // show EditText2
                circularProgressBar.setVisibility(View.INVISIBLE); // hide progress bar
                pbOtpProgressRemain.setVisibility(View.INVISIBLE); // hide progress bar
                btnCopyOTP.setVisibility(View.INVISIBLE); // hide Btn COPY
                break;

            case POS_CR:
                tvOTPOTP.setVisibility(View.INVISIBLE); // hide TextView it works on the tab of 'C/R'
                tvOtpSignData.setVisibility(View.VISIBLE); // show EditText1
                tvOtpTokenPin.setVisibility(View.VISIBLE); // show EditText2
                circularProgressBar.setVisibility(View.INVISIBLE); // hide progress bar
                pbOtpProgressRemain.setVisibility(View.INVISIBLE); // hide progress bar
                btnCopyOTP.setVisibility(View.INVISIBLE); // hide Btn COPY
                break;
        }
        tvOtpSignData.setText("");
        tvOtpTokenPin.setText("");
    }

    private void setBtGenerateOTPText(int resourceId) {
        btGenerateOTP.setText(resourceId);
    }

    //---- Used to reset the OTP display when the activity resumes or is destroyed----------------------------------------------------------------------------
    private void clearAll() {
        if (myCountDownTimer != null) myCountDownTimer.cancel();
        tvOTPOTP.setText("");
        circularProgressBar.setProgress(100);
        circularProgressBar.setVisibility(View.INVISIBLE);
        btnCopyOTP.setVisibility(View.INVISIBLE); // hide Btn COPY
        SWITCH = STOP;
        afterGeneratingPassword();
    }

    //---save the Mode into the 'OTPMode'-
    private void setOTPMode(int OTPMode)  // initialize 'OTPMode'
    {
        this.OTPMode = OTPMode;
    }

    //---get the current mode from the 'OTPMode'---
    private int getOTPMode() {
        return OTPMode;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyToClipboard(android.text.ClipboardManager clipboard) {
        clipboard.setText(tvOTPOTP.getText());
    }

    @Override
    public void onPause() {
        super.onPause(); //FragmentActivity.onPause()
        isForeground = false;
        // Removing the Wear listener here and adding it again in onResume means onDataChanged runs
        // only while the screen is in front.
        Wearable.getDataClient(this).removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume(); //FragmentActivity.onResume()

        LOGD("onResume() " + this);
        isForeground = true;
        // Every return to the screen starts with no code shown and the countdown cancelled.
        clearAll();
        Wearable.getDataClient(this).addListener(this);
    }

    /**
     * A pending notification takes priority and opens the OOBA screen without authentication.
     * Otherwise the user must authenticate again only when the database is open, the timeout
     * started in onStop has passed, no authentication is already running, and the PIN is enabled.
     */
    @Override
    public void onStart() {
        super.onStart(); //FragmentActivity.onStart();
        LOGD("onStart() " + this);
        if (checkAndShowNotification()) {
            LOGD("onStart() redirect to OOBA, skip authentication.");
            return; // User clicks the notification, the OOBA activity is invoked, skip.
        }

        if (dao == null || !dao.isOpen()) {
            LOGD("onStart() Dao has not been initialized, skip authentication.");
        } else if (!authHelper.isTimeout()) {
            LOGD("onStart() timeout=No, skip authentication.");
        } else if (authHelper.isAuthenticating()) {
            LOGD("onStart() timeout=Yes, isAuthenticating=Yes, skip authentication.");
        } else if (!authHelper.isPinEnabled()) {
            LOGD("onStart() timeout=Yes, Pin=No, skip authentication.");
        } else if (authHelper.isFingerprintEnabled()) {
            LOGD("onStart() timeout=Yes, Pin=Yes, fingerprint=yes, show authentication window.");
            authHelper.showAuthenticationFragment(this);
        } else {
            LOGD("onStart() timeout=Yes, Pin=Yes fingerprint=No, show authentication window (password only).");
            authHelper.showPasswordFragment(this);
        }
    }

    @Override
    public void onStop() {
        LOGD("onStop()  " + this);
        // Starts the clock that isTimeout checks on the next onStart.
        authHelper.startTimeout();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels the shared timer and clears the static active token, so a later instance starts
        // without a selection.
        super.onDestroy();
        LOGD("onDestroy() " + this);
        clearAll();
        activeToken = null;
    }

    /**
     * Rejects a null token or serial with a NullPointerException, then stores the token (adding or
     * updating it) and records its company. It stores the token's serial as the active one, so the
     * following initActiveToken picks this token. The result is always true.
     */
    public boolean addToken(Token token) {
        if (token == null) throw new NullPointerException();
        if (token.getSerialN() == null) throw new NullPointerException("Serial number cannot be null.");

        LOGD("Add & update token: " + token.getSerialN());
        dao.addToken(token);
        CompanyStore.create(this, token.getCompany());
        if (!token.getSerialN().equals(PinStore.getActiveTokenSN(this))) {
            PinStore.setActiveTokenSN(this, token.getSerialN());
        }

        onChangedTokenList();
        initActiveToken();
        return true;
    }

    public boolean addToken(TokenRegistration reg) throws TokenRegistration.TokenException {
        // check runs before the Token is built, so a registration that fails it throws and stores
        // nothing.
        reg.check();
        return addToken(new Token(reg));
    }

    /**
     * Confirms, then deletes. A registered token is first unregistered on the server and deleted
     * in that request's callback; an unregistered one is deleted locally at once.
     */
    public void deleteToken() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(false);
        builder.setTitle(UtilsYang.giveMeString(this, R.string.delete_token));
        builder.setMessage(UtilsYang.giveMeString(this, R.string.delete_token_confirm)
                + " (" + activeToken.getName() + ")");
        builder.setPositiveButton(UtilsYang.giveMeString(this, R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (activeToken.isRegistered()) {
                    unregisterOOBAToken(activeToken, true); // delete after success.
                } else if (dao.deleteToken(activeToken)) {
                    onDeleteTokenSuccess();
                }
            }
        });
        builder.setNegativeButton(UtilsYang.giveMeString(this, R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Sends an "UnregisterToken" request with the server URL and serial, and does nothing for a
     * token that is not registered. A null response, from an HTTP error, is replaced by an error
     * text before the toast. With deleteAfter the token is deleted whatever the reply says.
     * Otherwise it is marked unregistered only when the reply contains "Success".
     */
    private void unregisterOOBAToken(final Token token, final boolean deleteAfter) {
        if (!token.isRegistered()) return;

        new MyAsyncTask(new WeakReference<AppCompatActivity>(this), new AsyncTaskResponse<String>() {
            @Override
            public void processFinish(String response, Activity context) {
                if (response == null) response = getString(R.string.error_msg_is_null); // an HTTP error status
                Toast.makeText(context.getApplicationContext(), response, Toast.LENGTH_LONG).show();
                if (deleteAfter) {
                    if (dao.deleteToken(token)) {
                        onDeleteTokenSuccess();
                    }

                } else if (response.contains("Success")) {
                    token.setStatus_in_app(Token.UNREGISTERED);
                    dao.updateToken(token);
                    onChangedActiveToken();
                }
            }
        }).execute("UnregisterToken", activeToken.getDps_url(), activeToken.getSerialN());
    }

    /**
     * Hides any code and clears the stored serial, so initActiveToken falls back to the first
     * remaining token, or to null when none is left.
     */
    private void onDeleteTokenSuccess() {
        LOGD("Delete token success");
        onHideOTP();
        PinStore.removeActiveTokenSN(this);
        onChangedTokenList();
        initActiveToken();
    }

    /**
     * Runs only when PinStore marks the FCM id for renewal. It saves the current id locally and
     * reports it to the server. The flag is cleared only on a "Success" reply, so a failure tries
     * again on the next doAfterDAO.
     */
    private void updateFCMToken() {
        if (!PinStore.getFCMRenew(this)) {
            return;
        }
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Constants.saveRegIdPref(this, refreshedToken);

        new AutoNewFCMIDTask(new WeakReference<MainActivity>(this), new AsyncTaskResponse<String>() {
            @Override
            public void processFinish(String response, Activity context) {
                if (response.equals("Success")) {
                    PinStore.setFCMRenew(false, getApplicationContext());
                    Toast.makeText(context.getApplicationContext(), "FCM new ID updated on server", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context.getApplicationContext(), "FCM new ID updated failed with error:" + response, Toast.LENGTH_LONG).show();
                }
            }
        }).execute("ReportNewFCMID");
    }

    @Override
    public void onDataChanged(@NonNull DataEventBuffer buffer) {
        // Each changed data item at "/sync" pushes the current token list to Wear, whether or not
        // the sync setting is on.
        for (DataEvent event : buffer) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                LOGD("onDataChanged:path:" + path);
                if ("/sync".equals(path)) {
                    SyncUtils.sync2Wear(getTokens());
                }
            }
        }
    }

    /**
     * Only the first pending notification is handled; when one exists the OOBA screen starts and
     * onStart skips authentication.
     */
    private boolean checkAndShowNotification() {
        NotificationHelper.Notification notification = NotificationHelper.first();
        if (notification == null) {
            LOGD("Skip OOBA, No notification.");
            return false;
        }

        LOGD("Start OOBA, notification id: " + notification.getNid());
        startOOBAActivity(notification);
        return true;
    }

    public void startOOBAActivity(NotificationHelper.Notification notification) {
        Intent intent = new Intent(this, OOBAActivity.class);
        intent.putExtras(notification.toBundle());
        // FLAG_ACTIVITY_NEW_TASK starts the OOBA screen in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The helper records success before the database is opened with the PIN now available. If
     * opening fails or migration waits for a permission answer, doAfterDAO waits too.
     */
    private void onAuthSuccess() {
        authHelper.onAuthSuccess();
        if (onCreateDAO(false)) {
            doAfterDAO();
        }
    }

    private void doAfterDAO() {
        // The FCM renewal, list refresh and deep-link registration all need an open database,
        // which is why they run only after onCreateDAO succeeds.
        updateFCMToken();
        refreshData();
        onCreateDownloadToken();
    }

    @Override
    public void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject, SettingsFragment.NextStep nextStep) {
        LOGD("onFingerprintAuthenticated() ==>");
        // When the PIN is not already in memory, it is decrypted with the fingerprint cipher. If
        // decryption fails, the user is sent to the password dialog instead of being let in.
        if (!PinStore.isPinInMemory()) {
            try {
                authHelper.decryptPin(cryptoObject.getCipher());

            } catch (BadPaddingException | IllegalBlockSizeException e) {
                Toast.makeText(this, "Can not decrypt password by fingerprint cipher.", Toast.LENGTH_LONG).show();
                authHelper.showPasswordFragment(this);
                return;
            }
        }
        onAuthSuccess();
    }

    @Override
    public void onPasswordAuthenticated(String password, SettingsFragment.NextStep nextStep) {
        LOGD("Successed to authenticate by password");
        onAuthSuccess();
    }

    /**
     * Authentication errors are only logged; no state changes here.
     */
    @Override
    public void onAuthcError() {
        LOGD("onAuthcError() ==>");
    }

    @Override
    public void onAuthcCancel() {
        // Cancelling authentication finishes this activity and removes its task.
        LOGD("onAuthcCancel() ==>");
        super.finishAndRemoveTask();
    }

    /**
     * After a phone-state answer the DAO setup runs again with isHasAsked true. A denial then
     * leads to the rationale or settings dialog instead of another silent request. A camera grant
     * opens the scanner; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CALLBACK_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LOGD("Allow permission(READ_PHONE_STATE).");
                } else {
                    LOGD("Deny permission(READ_PHONE_STATE).");
                }
                if (onCreateDAO(true)) {
                    doAfterDAO();
                }
                break;

            case PERMISSION_CALLBACK_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LOGD("Allow Manifest.permission.CAMERA.");
                    showFragment("ScanToken", new ScanTokenFrag());
                } else {
                    LOGD("Deny Manifest.permission.CAMERA.");
                }
                break;
        }
    }

    /**
     * Returns true only when READ_PHONE_STATE is already granted; every other branch returns
     * false. After a denial it explains the need. On the first run it asks the system. After
     * "never ask again" it offers Close, which finishes the activity, or Settings, which opens
     * this app's details page and then finishes.
     */
    private boolean requestPhoneStatusPermission(boolean isHasAsked) {
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true; // Device has permission PERMISSION_CALLBACK_PHONE_STATE.

        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            showDialogWhyWeNeedPhoneStatePermission();
            return false; // Let user to select Allow or Deny.

        } else if (!isHasAsked) { // First time to ask
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_CALLBACK_PHONE_STATE);

        } else { // User rejected and clicked "Never ask again".
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
            builder.setCancelable(false);
            builder.setMessage(R.string.ERROR_NO_PHONE_PERMISSION).setTitle(R.string.PERMISSION_REQUIRED);
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity.this.finish();
                }
            });
            builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                    MainActivity.this.startActivity(intent);
                    MainActivity.this.finish();
                }
            });
            builder.show();
        }
        return false;
    }

    /**
     * Returns true only with the camera permission already granted; otherwise it asks and leaves
     * opening the scanner to the permission callback.
     */
    private boolean requestCameraPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CALLBACK_CAMERA);
            return false;
        }
        return true;
    }

    /**
     * Continue asks for the permission again, which leads back to onRequestPermissionsResult; Quit
     * finishes the activity.
     */
    private void showDialogWhyWeNeedPhoneStatePermission() {
        LOGD("Show a dialog to explain why we need permission(READ_PHONE_STATE).");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.PHONE_PERMISSION_DIALOG_TITLE);
        builder.setMessage(R.string.PHONE_PERMISSION_DIALOG_MESSAGE);

        builder.setPositiveButton(UtilsYang.giveMeString(this, R.string.continue_), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LOGD("User click 'Yes' in request permission(READ_PHONE_STATE).");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_CALLBACK_PHONE_STATE);
            }
        });

        builder.setNegativeButton(UtilsYang.giveMeString(this, R.string.quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LOGD("User click 'No' in request permission(READ_PHONE_STATE).");
                MainActivity.this.finish();
            }
        });

        builder.show();
    }
}

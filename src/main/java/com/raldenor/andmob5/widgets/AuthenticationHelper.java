/*
 * Keeps an AES/CBC/PKCS7 key in the Android Keystore so the user's PIN can be stored encrypted and
 * recovered after a fingerprint check. It also checks for a lock screen, a fingerprint sensor and
 * enrolled fingerprints, opens FingerprintAuthenticationDialogFragment in fingerprint or password
 * stage, and runs a two-minute PIN session timeout. The constructor gets the keystore, key
 * generator and shared defaultCipher, then calls initCipher. initCipher makes a new key while
 * fingerprint login is off and readies defaultCipher for encryption, and showFragment hands that
 * cipher to the dialog. encryptPin saves the ciphertext and IV in PinStore, and decryptPin reads
 * both back, decrypts and logs in; the timeout lives in the static PinStore.timestampOfTimeout.
 */
package com.raldenor.andmob5.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.raldenor.andmob5.R;
import com.raldenor.andmob5.database.PinStore;
import com.raldenor.andmob5.util.DialogUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/** A helper to deal with the authentication common components.  */

public class AuthenticationHelper {

    /**
     * Used both to show the dialog and to look it up in isAuthenticating, so the two uses must
     * stay the same string.
     */
    private static final String DIALOG_FRAGMENT_TAG = "myFragment";
    /**
     * The only keystore alias used here; createKey generates a new key under it, which replaces
     * the existing entry, so a PIN encrypted with the earlier key can no longer be decrypted.
     */
    private static final String DEFAULT_KEY_NAME = "default_key_1";
    /**
     * Passed to startActivityForResult in showLockScreen; the activity's result handler has to
     * compare against this value to recognise the reply.
     */
    public static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1;

    private final AppCompatActivity activity;
    private Cipher defaultCipher;
    private KeyguardManager keyguardManager;
    /**
     * Set to true by any successful initCipher in either mode; showFragment reads it to skip
     * preparing the cipher again, and nothing in this class sets it back to false.
     */
    private boolean hasInitCipher = false;

    /**
     * Constructs an `AuthenticationHelper` instance.
     */
    public AuthenticationHelper(AppCompatActivity activity) {
        /*
         * Initialize AndroidKeyStore
         */
        this.activity = activity;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        try {
            // Loaded with load(null) in initCipher and createKey before any key is read or
            // generated.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        /*
         * Initialize KeyGenerator
         */
        try {
            // Taking the generator from the AndroidKeyStore provider means generated keys stay in
            // the keystore and are later fetched only by alias.
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }

        /*
         * Initialize defaultCipher
         */
        String transformation = KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7;
        try {
            // The transformation must match the block mode and padding allowed in createKey's
            // spec; otherwise cipher.init fails and initCipher turns that into a RuntimeException.
            defaultCipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        // Cached here for showLockScreen only; hasSetUpLockScreen fetches its own instance.
        keyguardManager = this.activity.getSystemService(KeyguardManager.class);

        // Prepares defaultCipher at construction time so showFragment normally has it ready; this
        // does nothing on devices without an enrolled fingerprint.
        initCipher();
    }


    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;

    private SharedPreferences mSharedPreferences;
    /**
     * 2 × 60 × 1000 = 120000 ms, added to the current time in startTimeout.
     */
    private static final long MINUTE_2 = 2 * 60 * 1000L;
    static private void LOGD(String msg) {
        Log.d("MobileID", msg);
    }


    /**
     * Without an enrolled fingerprint it returns at once and leaves hasInitCipher unchanged, so
     * showFragment will try again next time.
     */
    public void initCipher() {
        if (!hasEnrolledFingerprint() )
            return;

        /*
         * If fingerprint login is not enabled, generate a fresh key
         * before initializing the default cipher.
         */
        if (!PinStore.isFingerprintEnabled(activity)) {
            // While fingerprint login is off, each call replaces the key; once it is on, the
            // existing key is kept so the stored ciphertext stays decryptable.
            createKey();
        }
        // The boolean result is ignored because every failure path throws instead.
        initCipher(defaultCipher);
    }

    /**
     * init default cipher which is used to encrypt pin code
     */
    private boolean initCipher(Cipher cipher) {
        // No IV is passed for encryption, so the keystore picks a random IV on each init;
        // encryptPin reads it back with getIV.
        return initCipher(cipher, Cipher.ENCRYPT_MODE, null);
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey()}
     * method.
     *
     * @param cipher encrypt or decrypt the secret.
     * @param mode   决定是加密 (default) 还是解密
     * @param ivSpec 解密前要知道 ivSpec 是啥
     * @return {@code true} if initialization is successful
     */
    private boolean initCipher(Cipher cipher, int mode, IvParameterSpec ivSpec) {
        try {
            // For AndroidKeyStore, load(null) needs no file or password and must run before
            // getKey.
            mKeyStore.load(null);
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            Toast.makeText(activity, "Failed to load KeyStore.", Toast.LENGTH_LONG).show();
            throw new RuntimeException("Failed to load KeyStore.", e);
        }

        SecretKey key;
        try {
            // key is used as a parameter in init()
            key = (SecretKey) mKeyStore.getKey(DEFAULT_KEY_NAME, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            Toast.makeText(activity, "Failed to get SecretKey from KeyStore.", Toast.LENGTH_LONG).show();
            throw new RuntimeException("Failed to get SecretKey from KeyStore.", e);
        }

        // Any mode other than ENCRYPT_MODE is treated as decryption.
        try {
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
            else {
                // Decryption only works with the exact IV produced when the PIN was encrypted,
                // which decryptPin reads from PinStore.
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec); // 这里用的是初始 IV
            }
            hasInitCipher = true;
            return true;
        } catch (InvalidKeyException e) {
            // KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so a key
            // invalidated by a new fingerprint enrollment also ends up here as a RuntimeException.
            throw new RuntimeException("Failed to init Cipher", e);

        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Failed to init cipher as DECRYPT_MODE.", e);
        }
    }

    /**
     * 这里生成时没有指定 IV，在 init 的时候会生成随机的 IV
     */
    public void createKey() {
        try {
            // The keystore must be loaded before the generator can store a key under the alias.
            mKeyStore.load(null);

            /**
             *  Set the alias of the entry in Android KeyStore where the key will appear
             *  and the constrains (purposes) in the constructor of the Builder
             */
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(DEFAULT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(false)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment exists only from API 24; with true, enrolling a
            // new fingerprint makes this key unusable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // This is a workaround to avoid crashes on devices whose API level is < 24
                // because KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is a
                // visible API.
                builder.setInvalidatedByBiometricEnrollment(true);
            }

            // The spec carries the alias, so generateKey stores the key in the keystore and the
            // returned key object is not needed.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();

        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            // All checked failures are rethrown unchecked, so callers must be ready for a
            // RuntimeException.
            throw new RuntimeException(exc);
        }
    }

    /**
     * encrypt pin code using the given cipher
     *
     * @param cipher
     */
    public void encryptPin(Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        initCipher(cipher);
        // getBytes here and new String in decryptPin both use the platform default charset, so the
        // round trip gives back the same text.
        byte[] encryptedPin = cipher.doFinal(PinStore.getPin().getBytes());
        // URL_SAFE must match the flag used in decryptPin's Base64.decode.
        String encryptedPinInString = Base64.encodeToString(encryptedPin, Base64.URL_SAFE);
        // The stored ciphertext is handed to PinStore.enableFingerprint; initCipher checks
        // PinStore.isFingerprintEnabled to decide whether to replace the key.
        PinStore.enableFingerprint(activity, encryptedPinInString);
        // The IV is stored apart from the ciphertext, and decryption cannot work without it.
        setIV(cipher.getIV()); // got random IV
    }

    /* decrypt the pin code using the {cipher}, log in with it
        and return it
    */
    public String decryptPin(Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        // The IV has to be read before the cipher is initialised for decryption, because init
        // takes it as a parameter.
        IvParameterSpec iv = new IvParameterSpec(getIV());
        initCipher(cipher, Cipher.DECRYPT_MODE, iv);
        byte[] cipherText = Base64.decode(PinStore.getPinEncryptedByFingerprint(activity), Base64.URL_SAFE);
        byte[] pinInBytes = cipher.doFinal(cipherText);
        String pin = new String(pinInBytes);
        // The result of login is ignored, so the decrypted PIN is returned even if
        // PinStore.validate rejects it.
        login(pin);
        return pin;
    }

    public void showAuthenticationFragment(Activity fromActivity) {
        Objects.requireNonNull(fromActivity);
        // fromActivity is only checked for null; the dialog opens in fingerprint stage and may
        // switch to password.
        showFragment(true, null, null, FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT, true);
    }

    public void showAuthenticationFragment(String tagFragment, SettingsFragment.NextStep step) {
        LOGD("Show authentication windows... ");
        showFragment(false, tagFragment, step, FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT, true);
    }

    public void showFingerprintFragment(Activity fromActivity) {
        LOGD("Show authentication windows (fingerprint only)... ");
        showFragment(true, null, null, FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT, false);
    }

    public void showFingerprintFragment(String tagFragment, SettingsFragment.NextStep step) {
        LOGD("Show authentication windows (fingerprint only)... ");
        showFragment(false, tagFragment, step, FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT, false);
    }

    public void showPasswordFragment(Activity fromActivity) {
        LOGD("Show authentication windows (password only)... ");
        showFragment(true, null, null, FingerprintAuthenticationDialogFragment.Stage.PASSWORD, false);
    }

    public void showPasswordFragment(String tagFragment, SettingsFragment.NextStep step) {
        LOGD("Show authentication windows (password only)... ");
        showFragment(false, tagFragment, step, FingerprintAuthenticationDialogFragment.Stage.PASSWORD, false);
    }

    /**
     * All six public show methods lead here; the Activity variants pass isFromActivity true with
     * null tag and step.
     */
    private void showFragment(boolean isFromActivity, String tagFragment,
                              SettingsFragment.NextStep step,
                              FingerprintAuthenticationDialogFragment.Stage inputStage,
                              boolean allowChangeStage) {

        FingerprintAuthenticationDialogFragment fragment =
                FingerprintAuthenticationDialogFragment.newInstance(isFromActivity, tagFragment, step);
        fragment.setStage(inputStage);
        if (inputStage.equals(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT)) {
            // Covers the case where the constructor skipped preparation; initCipher can still
            // return early if no fingerprint is enrolled.
            if (! hasInitCipher) {
                initCipher();
            }
            // save the latest cipher for decryption
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(defaultCipher));
            // allowChangeStage is applied only in fingerprint stage; in password stage the
            // fragment keeps its own default.
            fragment.setAllowChangeStage(allowChangeStage);
        }
        fragment.show(activity.getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }






    // store the IV in PinStore as a Base64 string
    private void setIV(byte[] iv) {
        // URL_SAFE matches the decode in getIV.
        String encodedIv = Base64.encodeToString(iv, Base64.URL_SAFE);
        PinStore.setIV(activity, encodedIv);
    }


    private byte[] getIV() {
        String encodedIv = PinStore.getIV(activity);
        return Base64.decode(encodedIv, Base64.URL_SAFE);
    }



    public boolean hasSetUpLockScreen() {
        KeyguardManager keyguardManager = activity.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager counts the same as having no secure lock screen.
        if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) {
            return false;
        }
        return true;
    }

    public boolean hasFingerprintSensor() {
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            return false;
        }
        return true;
    }

    public boolean hasEnrolledFingerprint() {
        // Short-circuit order guarantees a non-null FingerprintManager before
        // hasEnrolledFingerprints is called below.
        if (!hasSetUpLockScreen() || !hasFingerprintSensor())
            return false;
        FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
        return fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * @return false unless fingerprint works
     */
    public boolean checkFingerprintSensor() {
        // Checks run from most basic to most specific, so the user sees only one dialog, for the
        // first missing requirement.
        if (!hasSetUpLockScreen()) {
            DialogUtils.error(activity, R.string.settings, R.string.no_security, null);
            return false;
        }

        if (!hasFingerprintSensor()) {
            DialogUtils.noFingerprint(activity, null);
            return false;
        }

        if (!hasEnrolledFingerprint()) {
            showDialogEnrollFingerprint();
            return false;
        }

        return true;
    }


    private void showDialogEnrollFingerprint() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(R.string.fingerprint_settings)
                .setTitle(R.string.fingerprint);

        builder.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system security settings; the result is not tracked, so callers must
                // run checkFingerprintSensor again afterwards.
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void showLockScreen() {
        // Returns null when no secure lock screen is set, and then nothing is started.
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
        }
    }


    public boolean isPinEnabled() {
        return PinStore.isPinEnabled(activity);
    }

    public boolean isFingerprintEnabled() {
        return PinStore.isFingerprintEnabled(activity);
    }

    public boolean isEnabledEnforceOOBAAuthc() {
        return PinStore.getEnforceOOBAAuthc(activity);
    }

    public boolean isAuthenticated() {
        // Needs both a PIN held in memory and no expired timeout; with PIN disabled, isTimeout is
        // always false.
        return (PinStore.isPinInMemory() && !isTimeout());
    }

    public boolean login(String pin) {
        // An invalid PIN leaves any PIN already held in memory unchanged.
        if (! PinStore.validate(activity, pin))
            return false;
        PinStore.setPin(pin);
        return true;
    }


    public void startTimeout() {
        // Skips when already expired or when PIN is off; otherwise it sets a new deadline, even if
        // a countdown is already running.
        if (isTimeout() || ! isPinEnabled()) {
            Log.i("MobileID", "Skip timeout...");
            return;
        }

        Log.i("MobileID", "Start timeout...");
        // For example, with the current time at 1,000,000 ms the deadline becomes 1,120,000 ms.
        PinStore.timestampOfTimeout = (new Date()).getTime() + MINUTE_2;
    }

    public boolean isTimeout() {
        // Uses a strict comparison, so once the deadline is Long.MAX_VALUE it never expires.
        return (isPinEnabled() && System.currentTimeMillis() > PinStore.timestampOfTimeout);
    }

    public void onAuthSuccess() {
        // Setting Long.MAX_VALUE turns the timeout off until startTimeout sets a real deadline.
        PinStore.timestampOfTimeout = Long.MAX_VALUE;
    }


    public boolean isAuthenticating() {
        // Counts only a visible dialog found under the same tag used in showFragment.
        Fragment frag = activity.getFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
        return (frag != null && frag.isVisible());
    }
}

// Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with a KeyStore, an AES KeyGenerator taking KeyGenParameterSpec (the key is
// kept under the spec's alias for the process) and the Cipher AES/CBC/PKCS7Padding, done by the
// JVM's AES/CBC/PKCS5Padding (the same padding for 16-byte blocks). install() does what the
// platform does on a device; call it inside Robolectric's sandbox.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    /** Adds the provider, replacing one left by another class loader (another sandbox). */
    public static synchronized void install() {
        if (Security.getProvider(NAME) instanceof AndroidKeyStoreStandIn) return;
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Android Keystore stand-in");
        service("KeyStore", NAME);
        service("KeyGenerator", "AES");
        service("Cipher", "AES/CBC/PKCS7Padding");
    }

    private void service(String type, String algorithm) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                if (type.equals("KeyStore")) return new Store();
                if (type.equals("KeyGenerator")) return new AesGenerator();
                try {
                    return new CbcCipher(Cipher.getInstance("AES/CBC/PKCS5Padding"));
                } catch (GeneralSecurityException e) {
                    throw new NoSuchAlgorithmException(e);
                }
            }
        });
    }

    static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException("init with a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalArgumentException("init with a KeyGenParameterSpec");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            this.random = random != null ? random : new SecureRandom();
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            // The real Keystore makes a 128-bit AES key when the spec sets no size, not 256, and
            // binds the key to the spec's purposes, block modes and paddings; this stub reads only
            // the alias and size from the spec, so the key works in any mode.
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            // The key here carries its raw bytes, whereas a real Keystore key never exposes its
            // material and its getEncoded gives null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * The real Keystore reports each entry's creation date; this stub always gives null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** Hands every call to the JVM's AES/CBC/PKCS5Padding cipher. */
    static final class CbcCipher extends CipherSpi {
        private final Cipher c;

        CbcCipher(Cipher c) { this.c = c; }

        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return c.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return c.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return c.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return c.getParameters(); }
        /**
         * Any AES key is accepted here, since the JVM cipher does the work; the real Keystore
         * cipher takes only keys held in the Keystore, and by default it refuses an IV that the
         * caller supplies for encryption.
         */
        @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            c.init(mode, key, random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            c.init(mode, key, params, random);
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            c.init(mode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return c.update(in, off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff)
                throws ShortBufferException {
            return c.update(in, off, len, out, outOff);
        }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len)
                throws IllegalBlockSizeException, BadPaddingException {
            return c.doFinal(in, off, len);
        }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return c.doFinal(in, off, len, out, outOff);
        }
    }
}

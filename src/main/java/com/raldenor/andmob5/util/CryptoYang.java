/*
 * Crypto helpers around a device RSA key pair kept in the private "KeyPair" preferences.
 * generateKeys creates a 2048-bit pair and stores both Base64 encodings; getPublicKey,
 * getPrivateKey and isKeyGenerated read them back, so generateKeys must have run first. Other
 * helpers cover RSA with PKCS#1 padding, AES-CBC with a random IV, and RC4 through Encryptor. They
 * also build a public key from a modulus and exponent and encrypt the device ID with a public key
 * bundled as an asset.
 */
package com.raldenor.andmob5.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.raldenor.andmob5.algorithm.Encryptor;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class CryptoYang {
    public static void generateKeys(Context context) throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        // 2048 bits gives a 256-byte modulus, which sets the RSA block limits below.
        keyPairGen.initialize(2048, new SecureRandom());

        KeyPair pair = keyPairGen.generateKeyPair();
        PublicKey pubKey = pair.getPublic();
        PrivateKey priKey = pair.getPrivate();

        // With the standard providers, getEncoded gives X.509 for the public key and PKCS#8 for
        // the private key. These are the formats the getters decode with, and the logged format
        // strings show them.
        String pub = new String(Base64.encode(pubKey.getEncoded()));
        String pri = new String(Base64.encode(priKey.getEncoded()));

        saveSSLKeyPair(context, pub, pri);

        String formatPub = pubKey.getFormat();
        String formatPri = priKey.getFormat();
        UtilsYang.log("", "formatPub" + formatPub);
        UtilsYang.log("", "formatPri" + formatPri);

        String algorithmPub = pubKey.getAlgorithm();
        String algorithmPri = priKey.getAlgorithm();
        UtilsYang.log("", "algorithmPub" + algorithmPub);
        UtilsYang.log("", "algorithmPri" + algorithmPri);
    }

    /**
     * Both keys go through one editor and one apply, so they are stored together.
     */
    private static void saveSSLKeyPair(Context context, String pub, String pri) {
        SharedPreferences pref = context.getSharedPreferences("KeyPair", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PublicKey", pub);
        editor.putString("PrivateKey", pri);
        editor.apply();
    }

    public static PublicKey getPublicKey(Context context) throws Exception {
        SharedPreferences pref = context.getSharedPreferences("KeyPair", Context.MODE_PRIVATE);
        // With no stored key, pubKey is "", the decoded bytes are empty, and generatePublic throws
        // rather than returning null.
        String pubKey = pref.getString("PublicKey", "");

        byte[] pubByte = Base64.decode(pubKey);

        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubByte);
        KeyFactory kf = KeyFactory.getInstance("RSA");

        return kf.generatePublic(spec);
    }

    /**
     * publicKeyStr must be Base64 of an X.509-encoded RSA public key.
     */
    public static PublicKey getPublicKey(String publicKeyStr) throws Exception {
        byte[] pubByte = Base64.decode(publicKeyStr);

        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubByte);
        KeyFactory kf = KeyFactory.getInstance("RSA");

        return kf.generatePublic(spec);
    }

    /**
     * Reads the stored key, parses it and re-encodes it, so a stored value that cannot be parsed
     * throws here.
     */
    public static String getPublicKeyBase64(Context context) throws Exception {
        PublicKey publicKey = CryptoYang.getPublicKey(context);
        if (publicKey != null) {
            return new String(Base64.encode(publicKey.getEncoded()));
        } else
            return null;
    }

    /**
     * As with the public key, a missing entry decodes to empty bytes and generatePrivate throws.
     */
    public static PrivateKey getPrivateKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SharedPreferences pref = context.getSharedPreferences("KeyPair", Context.MODE_PRIVATE);
        String priKey = pref.getString("PrivateKey", "");

        byte[] priByte = Base64.decode(priKey);

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(priByte);

        KeyFactory kf = KeyFactory.getInstance("RSA");

        return kf.generatePrivate(spec);
    }

    /**
     * True only when a non-empty public key is stored. The private key is not looked at, and
     * nothing is parsed.
     */
    public static boolean isKeyGenerated(Context context) {
        String str = "";

        try {
            SharedPreferences pref = context.getSharedPreferences("KeyPair", Context.MODE_PRIVATE);
            str = pref.getString("PublicKey", "");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if(str.equals(""))
            return false;
        else
            return true;
    }

    /**
     * With PKCS#1 padding, clear can be at most the modulus size minus 11 bytes; for a 2048-bit
     * key that is 256 − 11 = 245 bytes.
     */
    public static byte[] encryptUsingRSA(byte[] clear, Context context) throws Exception {
        PrivateKey priKey = CryptoYang.getPrivateKey(context);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.ENCRYPT_MODE, priKey);

        return cipher.doFinal(clear);
    }

    public static byte[] encryptUsingRSA(byte[] clear, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        return cipher.doFinal(clear);
    }

    /**
     * Uses the stored private key. enc must be one full block, 256 bytes for a 2048-bit key.
     */
    public static byte[] decryptUsingRSAPrivate(Context context, byte[] enc) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        cipher.init(Cipher.DECRYPT_MODE, CryptoYang.getPrivateKey(context));

        return cipher.doFinal(enc);
    }

    /**
     * Returns null when the asset cannot be read, the key cannot be parsed, or encryption fails;
     * the exception is logged. The device ID is turned into bytes with the platform default
     * charset.
     */
    public static byte[] encryptDeviceID(Context context) {
        byte[] encData = null;

        try {
            AssetManager mgr = context.getAssets();

            InputStream pubKeyStream = mgr.open("ssl/id_rsa_5.8.1.pub");
            String rsaPubKey = UtilsYang.getStringFromInputStream(pubKeyStream);

            PublicKey pub = CryptoYang.getPublicKey(rsaPubKey);
            encData = CryptoYang.encryptUsingRSA(DeviceId.get(context).getBytes(), pub);
        } catch (Exception e) {
            UtilsYang.print(e);
        }

        return encData;
    }

    /**
     * 16 bytes matches the AES block size that CBC mode needs for its IV.
     */
    public static byte[] generateIv() {
        SecureRandom random = new SecureRandom();
        byte[] ivBytes = new byte[16];
        random.nextBytes(ivBytes);
        return ivBytes;
    }

    /**
     * aesKey must be 16, 24 or 32 bytes. The IV is not included in the output, so the caller must
     * keep it in order to decrypt.
     */
    public static byte[] encrypt(String message, byte[] aesKey, byte[] iv) throws Exception {
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        Key keySpec = new SecretKeySpec(aesKey, "AES");
        Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        return encryptCipher.doFinal(message.getBytes("UTF-8"));
    }

    /**
     * SHA-256 always gives 32 bytes, so the copy takes the whole digest and yields a 32-byte AES
     * key.
     */
    public static byte[] generateAESSecretKeyInBytes() throws Exception{
        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[20];
        random.nextBytes(bytes);
        byte[] salt = bytes;
        salt = (new String(salt, "UTF-8")).getBytes("UTF-8");

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(salt);

        return UtilsYang.copyOfRange(hash, 0, 32);
    }

    // RC4 is symmetric, so encryption uses the same decrypt routine
    public static byte[] encryptUsingRC4(byte[] data, byte[] clientKey) {
        Encryptor enc = Encryptor.getInstance();
        return enc.decrypt(data, clientKey);
    }

    public static byte[] decryptUsingRC4(byte[] data, byte[] clientKey) {
        Encryptor enc = Encryptor.getInstance();
        return enc.decrypt(data, clientKey);
    }

    /**
     * The string is turned into bytes with the platform default charset, and the cipher output is
     * returned as Base64.
     */
    public static String encryptUsingRC4ToStr(String data, byte[] clientKey) {
        return Base64.toBase64String(encryptUsingRC4(data.getBytes(), clientKey));
    }

    /**
     * Reverses encryptUsingRC4ToStr: Base64-decodes, applies the same routine, and builds a String
     * with the default charset.
     */
    public static String decryptUsingRC4ToStr(String data, byte[] clientKey) {
        return new String(decryptUsingRC4(Base64.decode(data), clientKey));
    }

    /**
     * Signum 1 reads each array as an unsigned big-endian number, so a leading byte of 0x80 or
     * more does not turn the value negative. An invalid spec is logged and null is returned.
     */
    public static PublicKey getPublicKey(byte[] modulus, byte[] exponent) {
        BigInteger modulusInt = new BigInteger(1, modulus);
        BigInteger exponentInt = new BigInteger(1, exponent);

        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            UtilsYang.print(e);
        }

        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulusInt, exponentInt);
        RSAPublicKey publicKey = null;
        try {
            publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (InvalidKeySpecException e) {
            UtilsYang.print(e);
        }

        return publicKey;
    }
}

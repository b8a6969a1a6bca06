/*
 * Decrypts data with the RC4 stream cipher from Bouncy Castle and supplies the hashes used to
 * derive token keys. A String password is first turned into a 16-byte MD5 key, while a byte[] key
 * goes to RC4 unchanged. doSHA1 and doMD5_20L produce the 20-byte client and server keys built
 * from token seeds.
 */
package com.raldenor.andmob5.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class Encryptor {

    private static Encryptor _instance;
    public static Encryptor getInstance(){
        if(_instance == null){
            synchronized (Encryptor.class){
                _instance = new Encryptor();
            }
        }
        return _instance;
    }

    public byte[] decrypt(byte[] source, byte[] key){

        // RC4 is symmetric, so init(false) only sets up the keystream, and the output has exactly
        // the input's length.
        StreamCipher cipher = new RC4Engine();
        CipherParameters cp;
        cp = new KeyParameter(key);
        cipher.init(false, cp);
        byte[] cleartext = new byte[source.length];

        cipher.processBytes(source, 0, source.length, cleartext, 0);

        return cleartext;
    }

    public byte[] decrypt(byte[] source, String password){

        // getBytes uses the platform default charset, so for non-ASCII passwords the derived key
        // depends on that charset.
        byte[] key = password.getBytes();
        key = doMD5(key);


        return decrypt(source, key);
    }


    public static byte[] doSHA1(byte[] input){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        md.update(input);
        byte[] output = md.digest();

        return output;
    }

    private static byte[] doMD5(byte[] input){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        md.update(input);
        byte[] output = md.digest();

        return output;
    }
    /**
     * Pads the 16-byte MD5 digest to 20 bytes so that both derived token keys share the SHA-1
     * length; bytes 16 to 19 are always zero.
     */
    public static byte[] doMD5_20L(byte[] input){
        byte[] bytes = doMD5(input);
        byte[] padded = new byte[20];
        System.arraycopy(bytes,0,padded,0,bytes.length);
        for(int i =0; i< 4; i++){
            padded[16+i] = 0x00;
        }
        return padded;
    }
}

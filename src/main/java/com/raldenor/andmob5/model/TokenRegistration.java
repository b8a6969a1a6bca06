/*
 * Holds the parameters of a token registration, read either from the query string and host of a
 * URI or passed in directly, and validates them in check before use. check requires the serial,
 * seed and suite, requires pn, regURL and sid to be all present or all absent, and then verifies
 * the 18-character seed. The first seed digit is a version of 0 or 1, the second must match a
 * checksum of the serial, and the last must match a checksum of the first 17 digits. The seed is
 * mutable: decryptSeed derives a plain value from the stored Base64 seed and a code, and setSeed
 * can store it.
 */
package com.raldenor.andmob5.model;

import android.net.Uri;

import com.raldenor.andmob5.algorithm.Encryptor;
import com.raldenor.andmob5.algorithm.OneTimePasswordAlgorithm;

import java.io.Serializable;

import org.bouncycastle.util.encoders.Base64;

public final class TokenRegistration implements Serializable {
    private final String name;
    private final String serialN;
    private final String orcaSuite;
    private final String ac;
    private final String sid;
    private final String pn;
    private final String regURL;
    private final String domain;
    private String seed;
    private int obtain_method;

    /**
     * Each missing query parameter becomes null, and domain is taken from the URI host.
     * obtain_method is not set here and keeps its default of 0.
     */
    public TokenRegistration(Uri uri) {
        this.name = uri.getQueryParameter("tn");
        this.serialN = uri.getQueryParameter("sn");
        this.seed = uri.getQueryParameter("seed");
        this.orcaSuite = uri.getQueryParameter("suite");

        this.ac = uri.getQueryParameter("ac");
        this.sid  = uri.getQueryParameter("sid");
        this.pn = uri.getQueryParameter("pn");
        this.regURL = uri.getQueryParameter("regurl");

        this.domain = uri.getHost();
    }

    /**
     * Throws TokenException carrying the message of the first rule that fails and returns normally
     * only when every rule passes. The null checks come first so that the seed length and
     * substring calls below cannot meet a null seed.
     */
    public void check() throws TokenException {
        if (this.serialN == null) {
            throw new TokenException("sn can not be null.");
        }
        if (this.seed == null) {
            throw new TokenException("seed can not be null.");
        }
        if (this.orcaSuite == null) {
            throw new TokenException("suite can not be null.");
        }
        // pn, regURL and sid must be either all present or all absent
        if (areAllNull(this.pn, this.regURL, this.sid) || areAllNotNull(this.pn, this.regURL, this.sid)) {
            // consistent: the seed checks follow
        }
        else if (this.pn == null) {
            throw new TokenException("pn can not be null.");
        }
        else if (this.regURL == null) {
            throw new TokenException("regURL can not be null.");
        }
        else if (this.sid == null) {
            throw new TokenException("sid can not be null.");
        }


        // Only the length is checked before the digit checks. Because of it, the substrings up to
        // index 18 below cannot throw.
        if (this.seed.length() != 18) {
            throw new TokenException("Seed's length incorrect.");
        } else try { // a seed decrypted with a wrong code has other characters than digits
            int version = Integer.parseInt(this.seed.substring(0, 1));
            if ((version != 0) && (version != 1)) {
                throw new TokenException("Seed's version incorrect.");
            }
            int sn_check = OneTimePasswordAlgorithm.calcChecksum(
                    Integer.parseInt(this.serialN), this.serialN.length());
            if (Integer.parseInt(this.seed.substring(1, 2)) != sn_check) {
                throw new TokenException("Serial number incorrect.");
            }
            int seed_check = OneTimePasswordAlgorithm.calcChecksum(
                    Long.parseLong(this.seed.substring(0, 17)), 17);
            if (Integer.parseInt(this.seed.substring(17, 18)) != seed_check) {
                throw new TokenException("Seed incorrect.");
            }
        } catch (NumberFormatException e) {
            throw new TokenException("Seed incorrect.");
        }
    }

    /**
     * Returns true for an empty argument list, since no element is tested.
     */
    private boolean areAllNull(Object... values) {
        for (Object o: values) {
            if (o != null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true for an empty argument list, like areAllNull.
     */
    private boolean areAllNotNull(Object... values) {
        for (Object o: values) {
            if (o == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * pn, regURL, sid, ac and domain are all null here. check therefore passes the trio rule
     * through the all-absent case, and needRegisterOOBA returns false.
     */
    public TokenRegistration(int method, String name, String serial, String seed, String orcaSuite) {
        this.obtain_method = method;

        this.name = name;
        this.serialN = serial;
        this.seed = seed;
        this.orcaSuite = orcaSuite;

        this.sid = null;
        this.pn = null;
        this.ac = null;
        this.regURL = null;
        this.domain = null;
    }

    public String getName() {
        // Falls back to the serial number when no name was given, so the result is null only if
        // both are null.
        return this.name == null ? this.getSerialN() : this.name;
    }

    public String getSerialN() {
        return this.serialN;
    }

    public String getOrcaSuite() {
        return this.orcaSuite;
    }

    public String getSeed() {
        return this.seed;
    }

    public int getObtain_method() {
        return this.obtain_method;
    }

    public String getAc() {
        return this.ac;
    }

    public String getSid() {
        return this.sid;
    }

    public String getPn() {
        return this.pn;
    }

    public String getRegURL() {
        return this.regURL;
    }

    public String getDomain() {
        return this.domain;
    }

    public boolean hasAC() {
        // An empty ac counts the same as a missing one.
        return (this.ac != null) && (!this.ac.isEmpty());
    }

    /**
     * Base64-decodes the stored seed and decrypts it with the given code through Encryptor. The
     * bytes are turned into a String with the platform default charset. this.seed is left
     * unchanged; setSeed stores a result.
     */
    public String decryptSeed(String AC) {
        byte[] encryptedSeed = Base64.decode(this.getSeed());

        Encryptor encryptor = Encryptor.getInstance();
        byte[] result = encryptor.decrypt(encryptedSeed, AC);

        return new String(result);
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public void setObtain_method(int m) {
        this.obtain_method = m;
    }

    public boolean needRegisterOOBA() {
        // True exactly when regURL is present. After a successful check, that also means pn and
        // sid are present.
        if (this.regURL == null) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "TokenRegistration{" +
                "name='" + name + '\'' +
                ", serialN='" + serialN + '\'' +
                ", orcaSuite='" + orcaSuite + '\'' +
                ", seed='" + seed + '\'' +
                ", obtain_method=" + obtain_method +
                ", ac='" + ac + '\'' +
                ", sid='" + sid + '\'' +
                ", pn='" + pn + '\'' +
                ", regURL='" + regURL + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }

    /**
     * The constructor is package-private, so only code in this package can create this checked
     * exception.
     */
    public static class TokenException extends Exception {
        TokenException(String msg) {
            super(msg);
        }
    }
}

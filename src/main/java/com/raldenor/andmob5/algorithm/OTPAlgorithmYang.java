/*
 * Builds Token profiles and produces one-time passwords and challenge signatures from them. A
 * token comes either from an encrypted binary profile, RC4-decrypted and parsed field by field, or
 * from an 18-digit numeric seed whose digits hold a version, two checksums, packed flags and key
 * material hashed into 20-byte client and server keys. OTP generation picks a counter, time-step
 * or combined moving factor by token type and hands it to OneTimePasswordAlgorithm. Signing routes
 * OTPTYPE_HOTP and OTPTYPE_TOTP tokens through OCRA with the token's suite, and other types
 * through the raw challenge bytes. Server values exist only for two-way tokens.
 */
package com.raldenor.andmob5.algorithm;

import com.raldenor.andmob5.model.Token;
import com.raldenor.andmob5.util.Constants;
import com.raldenor.andmob5.util.UtilsYang;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The controller of generating one-time passwords.
 */
public class OTPAlgorithmYang {

    /**
     * Result codes of profileConstructorThreeValidate; NO_ERROR (0) means the seed passed every
     * check.
     */
    public static final int ERROR_TOKEN_NAME = 1;
    public static final int ERROR_TOKEN_SERIAL = 2;
    public static final int ERROR_TOKEN_SEED = 3;
    public static final int ERROR_TOKEN_SUITE = 4;
    private static final int ERROR_TOKEN_SEED_LENGTH = 5;
    public static final int ERROR_TOKEN_SEED_VERSION = 6;
    private static final int NO_ERROR = 0;

    /**
     * Passes a prepared message, such as a challenge's bytes, to OneTimePasswordAlgorithm together
     * with the token's digit count, checksum flag and the fixed truncation offset.
     */
    private static String GenerateOTP(Token token, byte[] key, byte[] msg){



        return OneTimePasswordAlgorithm.generateOTP(key, msg, token.getDigits(), token.isChecksum(), Constants.INT_TRUNCATION_OFFSET);

    }

    /**
     * time is in milliseconds, as the division in GenerateOTP shows; counter-based types ignore
     * it.
     */
    public static String generateClientOTP(Token token, long time) {


        return  GenerateOTP(token, token.getClientKey(), time);

    }

    public static String generateServerOTP(Token token, long time) {
        if(!token.isTwoWay())
            return  "";

        return  GenerateOTP(token, token.getServerKey(), time);
    }

    private static String generateClientOTP(Token token, byte[] message) {

        return GenerateOTP(token, token.getClientKey(), message);
    }

    private static String generateServerOTP(Token token, byte[] message) {
        String str = "";
        if(token.isTwoWay())
            str = GenerateOTP(token, token.getServerKey(), message);
        return str;
    }

    /**
     * Picks the moving factor by token type; time is in milliseconds, and a token timer of 0 means
     * Constants.INT_DEFAULT_TIMER is used.
     */
    private static String GenerateOTP(Token token, byte[] key, long time){
        String otp = "";
        // types 0 and 4 are counter based
        if (token.getType() == Constants.OTPTYPE_CB
                || token.getType() == Constants.OTPTYPE_HOTP) {
            // Counter types use the stored counter as it is; this method does not advance it.
            otp = OneTimePasswordAlgorithm.generateOTP(key, token.getCounter(), token.getDigits(), token.isChecksum(), Constants.INT_TRUNCATION_OFFSET);
        } else if (token.getType() == Constants.OTPTYPE_TB) {
            int timer;
            int i = Constants.INT_DEFAULT_TIMER;
            if (token.getTimer() != 0) {
                i = token.getTimer();
            }
            // With a 60-second timer the step is 30 s, so a time of 90000 ms gives 90 / 30 = step
            // 3.
            timer = i / 2; // this type uses half the time step
            long time_sec = time / 1000;
            long syncValue = time_sec / timer;

            otp = OneTimePasswordAlgorithm.generateOTP(key,syncValue, token
                    .getDigits(), token
                    .isChecksum(), Constants.INT_TRUNCATION_OFFSET);

        } else if (token.getType() == Constants.OTPTYPE_TOTP) {

            int i = Constants.INT_DEFAULT_TIMER;
            if (token.getTimer() != 0) {
                i = token.getTimer();
            }
            long time_sec = time / 1000;
            // Uses the full timer as the step: a 60-second timer and 90000 ms give 90 / 60 = 1.
            long syncValue = time_sec / i;

            otp = OneTimePasswordAlgorithm.generateOTP(key, syncValue, token.getDigits(), token
                    .isChecksum(), Constants.INT_TRUNCATION_OFFSET);

        }else if (token.getType() == Constants.OTPTYPE_CT) {

            // counter followed by the half-step time value
            byte counterbyte[] = OneTimePasswordAlgorithm.SerializeInt(token.getCounter());
            int timer;
            int i = Constants.INT_DEFAULT_TIMER;
            if (token.getTimer() != 0) {
                i = token.getTimer();
            }
            timer = i / 2;
            long time_sec = time / 1000;
            long syncValue = time_sec / timer;

            byte syncValuebyte[] = OneTimePasswordAlgorithm.SerializeInt(syncValue);

            // The two serialized values are concatenated, counter bytes first, so the result
            // changes when either the counter or the half step changes.
            int msgLen = counterbyte.length + syncValuebyte.length;
            byte[] msg = new byte[msgLen];
            System.arraycopy(counterbyte, 0, msg, 0, counterbyte.length);
            System.arraycopy(syncValuebyte, 0, msg, counterbyte.length,
                    syncValuebyte.length);
            otp = OneTimePasswordAlgorithm.generateOTP(key, msg, token.getDigits(), token
                    .isChecksum(), Constants.INT_TRUNCATION_OFFSET);


        } else {
            // Any other type yields this fixed text instead of digits, and callers receive it in
            // place of a code.
            otp = "Server OTP unavailable";

        }
        return otp;
    }


    /**
     * OCRA types sign through DoSign with the token's suite and PIN; other types ignore the PIN
     * and time and run the challenge's platform-default bytes through the message overload.
     */
    public static String signClient(Token token, String challenge, String strPassword, long time) {

        String str="";

        // types 4 and 5 sign with OCRA
        if(token.getType() == Constants.OTPTYPE_HOTP || token.getType() == Constants.OTPTYPE_TOTP)
            str = DoSign(token, token.getClientKey(),challenge,strPassword, time);
        else
            str = generateClientOTP(token, challenge.getBytes());


        return str;
    }

    /**
     * Uses the same dispatch as signClient but with the server key; one-way tokens get "".
     */
    public static String signServer(Token token, String challenge, String strPassword, long time) {

        String str = "";
        if( !token.isTwoWay())
            return str;

        if(token.getType() == Constants.OTPTYPE_HOTP || token.getType() == Constants.OTPTYPE_TOTP)
            str = DoSign(token, token.getServerKey(),challenge,strPassword, time);
        else
            str = generateServerOTP(token, challenge.getBytes());

        return str;

    }

    private static String DoSign(Token token, byte[] key, String challenge, String iPin, long time) {
        // Milliseconds become seconds for OCRA's time descriptor. Session information is passed as
        // "", which adds nothing unless the suite has an S descriptor; in that case it pads to 64
        // zero bytes.
        long lT = time/1000;
        return OCRA.generateOCRA(
                token.getOrcaSuite(),key,token.getCounter(),challenge,iPin,"",lT);
    }

    /**
     * The password bytes are used directly as the RC4 key, because this calls the byte[] overload
     * of decrypt rather than the MD5-hashed String one.
     */
    public static Token profileConstructorOne(byte[] srcBytes, byte[] password)
            throws Exception {

        byte[] cleartext = Encryptor.getInstance().decrypt(srcBytes, password);
        if (cleartext != null) {


            return Init(cleartext);
        } else {
            throw new Exception("Construct profile from bytes failed.");
        }



    }

    /**
     * Reads a big-endian profile between '{' and '}' markers: version, type, a 4-byte counter,
     * 2-byte timer and sleep, digit count, flag byte, sync size, a 4-byte expiry, two 20-byte
     * keys, then length-prefixed strings. Any marker mismatch throws, and a buffer too short for a
     * fixed-size field ends in an EOFException from DataInputStream.
     */
    private static Token Init(byte[] bytP) throws Exception {

        Token token = null;
        ByteArrayInputStream ms = new ByteArrayInputStream(bytP);
        DataInputStream sr = new DataInputStream(ms);

        if ((char) sr.readByte() != '{') {
            throw new Exception("Construct profile from bytes failed.");
        }

        token = new Token();

        byte bval = sr.readByte();
        token.setVersion(bval);

        bval = sr.readByte();
        token.setType(bval);

        token.setCounter(sr.readInt());

        int ival = sr.readShort();
        token.setTimer(ival);

        ival = sr.readShort();
        token.setSleep(ival);

        bval = sr.readByte();
        token.setDigits(bval);

        bval = sr.readByte();
        // Flag bits are 1 for checksum, 2 for two-way and 4 for lock to device; other bits are
        // ignored.
        token.setChecksum((bval & 1) != 0);
        token.setTwoWay((bval & 2) != 0);
        token.setLockToDevice((bval & 4) != 0);

        bval = sr.readByte();
        token.setSyncSize(bval);

        // readInt sign-extends into the long, and the int literal 0xffffffff below is -1, so the
        // never-expires case is a field of four 0xff bytes.
        long lval = sr.readInt();
        // -1 means the profile never expires
        if (lval == 0xffffffff)
            lval = Constants.MAX_DATE;

        token.setExpDate(lval);

        byte[] bytes1 = new byte[20];
        sr.read(bytes1);
        token.setClientKey(bytes1);

        bytes1 = new byte[20];
        sr.read(bytes1);
        token.setServerKey(bytes1);

        token.setSerialN(readString(sr));

        token.setServiceUrl(readString(sr));
        // The DPS URL is derived from the service URL, so the service URL must be set first.
        token.setDps_url(Token.parserUrl2DPSUrl(token.getServiceUrl()));

        token.setName(readString(sr));

        token.setUsername(readString(sr));

        // The app name and app ID are read only to keep the stream position; they are logged, not
        // stored.
        UtilsYang.log("", "appName:" + readString(sr));

        UtilsYang.log("", "appId:" + readString(sr));

        // skip a block prefixed by its short length
        int c = sr.readShort();

        byte[] hash_bytes = new byte[c];
        sr.read(hash_bytes);

        UtilsYang.log("", "appUrl:" + readString(sr));

        // The OCRA suite is the last field, and the closing '}' must follow it immediately.
        token.setOrcaSuite(readString(sr));

        if ((char) sr.readByte() != '}') {
            throw new Exception("Construct profile from bytes failed.");
        }

        return token;
    }

    private static String readString(DataInputStream sr) throws IOException {
        // The length is one signed byte, so a string holds at most 127 bytes; the bytes are
        // decoded with the platform default charset.
        int length = sr.readByte();

        byte[] bytes = new byte[length];
        sr.read(bytes);
        return new String(bytes);
    }

    /**
     * Builds a token from an 18-digit seed: digit 0 is the version, digit 1 a checksum of the
     * serial number, digits 2 to 6 the decimal flags, digits 7 to 16 the key material, and digit
     * 17 a checksum of the first 17. Failures throw with a message code, and non-numeric seeds or
     * serials surface as NumberFormatException from the parsing.
     */
    public static Token profileConstructorThree(String strName,
                                                String strSerialNumber, String strSeed, String orcaSuite)
            throws Exception {

        if (strSeed.length() != 18) {
            throw new Exception("S_ERR_SEED_LENGTH");
        }

        int result;
        int version = Integer.parseInt(strSeed.substring(0, 1));
        if (version != 0 && version != 1) {
            throw new Exception("S_ERR_SEED_VERSION");
        }

        // Serial Number Checksum
        int siChecksum = OneTimePasswordAlgorithm.calcChecksum(Integer
                .parseInt(strSerialNumber), strSerialNumber.length());
        int seedSiChecksum = Integer.parseInt(strSeed.substring(1, 2));
        if (seedSiChecksum != siChecksum) {
            throw new Exception("Incorrect Token Serial Number\n(S_ERR_SEED_SN_CHECKSUM)");
        }
        // Seed Data Checksum
        int sdChecksum = OneTimePasswordAlgorithm.calcChecksum(Long
                .parseLong(strSeed.substring(0, 17)), 17);
        int seedSdChecksum = Integer.parseInt(strSeed.substring(17, 18));
        if (seedSdChecksum != sdChecksum) {
            throw new Exception("Incorrect Seed Data\n(S_ERR_SEED_CHECKSUM)");
        }
        // Decode Flags
        int flags = Integer.parseInt(strSeed.substring(2, 7));
        // The flags are a decimal number read as bits. For example, "00102" is 102 = 0b1100110:
        // type 2, checksum on, two-way and lock off, digits (96 >> 5) + 5 = 8, sleep 5, timer 60,
        // sync size 2.
        int tokenType = flags & 3; /** Token Type * */
        // version 1 seeds map types 0 and 1 to the OCRA types 4 and 5
        if (version == 1) {
            if (tokenType == 0) {
                tokenType = Constants.OTPTYPE_HOTP;
            } else if (tokenType == 1) {
                tokenType = Constants.OTPTYPE_TOTP;
            }
        }
        // The flags give digits from 5 to 12, sleep of 5, 10, 15 or 30, a timer of 60 to 240
        // seconds in 60-second steps, and a sync size of 2 to 5; the counter starts at 1.
        Token token = new Token();
        token.setVersion(version);
        token.setType(tokenType);
        /** Require Checksum * */
        token.setChecksum((flags & 4) != 0);
        /** Require Authentication * */
        token.setTwoWay((flags & 8) != 0);
        /** Lock Token to Platform * */
        token.setLockToDevice((flags & 16) != 0);
        /** Token Response Length * */
        token.setDigits(((flags & 224) >> 5) + 5);
        /** Token Sleep Length * */
        result = (flags & 768) >> 8;
        /**maxsleep patch*/
        token.setSleep(result == 3 ? 30 : (result + 1) * 5);
        /** Token Step Length * */
        token.setTimer((((flags & 3072) >> 10) + 1) * 60);
        /** Token Sync Length * */
        token.setSyncSize(((flags & 12288) >> 12) + 2);
        /** Token Counter * */
        token.setCounter(1L);

        token.setServiceUrl("");

        token.setExpDate(Constants.MAX_DATE);

        // Auto populate Serial Number
        token.setSerialN( strSerialNumber);
        token.setSeed(strSeed);

        // Populate device name
        token.setName(strName);

        token.setUsername("");

        // The ten key digits are taken as ASCII bytes; SHA-1 gives the 20-byte client key and
        // padded MD5 the 20-byte server key, so both keys come from the same digits.
        byte[] keyBytes = strSeed.substring(7, 17).getBytes();

        token.setClientKey(Encryptor.doSHA1(keyBytes));
        token.setServerKey(Encryptor.doMD5_20L(keyBytes));

        // Without a given suite, OCRA token types get a default one
        if (orcaSuite == null || orcaSuite.length() == 0) {
            // The default suites are HOTP-SHA1 with 6 digits, over a counter and numeric question
            // or over a numeric question and a one-minute time step; other types get no suite
            // unless one is given.
            if (token.getType() == Constants.OTPTYPE_HOTP) {
                orcaSuite = "OCRA-1:HOTP-SHA1-6:C-QN08";
            } else if (token.getType() == Constants.OTPTYPE_TOTP) {
                orcaSuite = "OCRA-1:HOTP-SHA1-6:QN08-T1M";
            }
        }

        if (orcaSuite != null && orcaSuite.length() != 0) {
            token.setOrcaSuite(orcaSuite);
        }
        return token;

    }

    /**
     * Runs the same checks as profileConstructorThree but reports failures as codes, in this
     * order: seed length, digits only, version, serial checksum (a non-numeric serial counts as a
     * serial error), then seed checksum. Checking for digits first means the later parses of seed
     * slices cannot fail.
     */
    public static int profileConstructorThreeValidate(String strName,
                                                      String strSerialNumber, String strSeed, String orcaSuite) {

        if (strSeed.length() != 18) {
            return ERROR_TOKEN_SEED_LENGTH;
        }
        if (!strSeed.matches("[0-9]+")) {
            return ERROR_TOKEN_SEED;
        }


        int result;
        int version = Integer.parseInt(strSeed.substring(0, 1));
        if (version != 0 && version != 1) {
            return ERROR_TOKEN_SEED_VERSION;
        }

        // Serial Number Checksum
        int siChecksum;
        try {
            siChecksum = OneTimePasswordAlgorithm.calcChecksum(Integer
                    .parseInt(strSerialNumber), strSerialNumber.length());
        } catch (NumberFormatException e) {
            return ERROR_TOKEN_SERIAL;
        }
        int seedSiChecksum = Integer.parseInt(strSeed.substring(1, 2));
        if (seedSiChecksum != siChecksum) {
            return ERROR_TOKEN_SERIAL;
        }
        // Seed Data Checksum
        int sdChecksum = OneTimePasswordAlgorithm.calcChecksum(Long
                .parseLong(strSeed.substring(0, 17)), 17);
        int seedSdChecksum = Integer.parseInt(strSeed.substring(17, 18));
        if (seedSdChecksum != sdChecksum) {
            return ERROR_TOKEN_SEED;
        }
        // Decode Flags
        int flags = Integer.parseInt(strSeed.substring(2, 7));
        int tokenType = flags & 3; /** Token Type * */
        // version 1 seeds map types 0 and 1 to the OCRA types 4 and 5
        if (version == 1) {
            if (tokenType == 0) {
                tokenType = Constants.OTPTYPE_HOTP;
            } else if (tokenType == 1) {
                tokenType = Constants.OTPTYPE_TOTP;
            }
        }
        // The token below is decoded exactly as in profileConstructorThree; only the result code
        // leaves this method.
        Token token = new Token();
        token.setVersion(version);
        token.setType(tokenType);
        /** Require Checksum * */
        token.setChecksum((flags & 4) != 0);
        /** Require Authentication * */
        token.setTwoWay((flags & 8) != 0);
        /** Lock Token to Platform * */
        token.setLockToDevice((flags & 16) != 0);
        /** Token Response Length * */
        token.setDigits(((flags & 224) >> 5) + 5);
        /** Token Sleep Length * */
        result = (flags & 768) >> 8;
        /**maxsleep patch*/
        token.setSleep(result == 3 ? 30 : (result + 1) * 5);
        /** Token Step Length * */
        token.setTimer((((flags & 3072) >> 10) + 1) * 60);
        /** Token Sync Length * */
        token.setSyncSize(((flags & 12288) >> 12) + 2);
        /** Token Counter * */
        token.setCounter(1L);

        token.setServiceUrl("");

        token.setExpDate(Constants.MAX_DATE);

        // Auto populate Serial Number
        token.setSerialN( strSerialNumber);
        token.setSeed(strSeed);

        // Populate device name
        token.setName(strName);

        token.setUsername("");

        byte[] keyBytes = strSeed.substring(7, 17).getBytes();

        token.setClientKey(Encryptor.doSHA1(keyBytes));
        token.setServerKey(Encryptor.doMD5_20L(keyBytes));


        // Without a given suite, OCRA token types get a default one
        if (orcaSuite == null || orcaSuite.length() == 0) {
            if (token.getType() == Constants.OTPTYPE_HOTP) {
                orcaSuite = "OCRA-1:HOTP-SHA1-6:C-QN08";
            } else if (token.getType() == Constants.OTPTYPE_TOTP) {
                orcaSuite = "OCRA-1:HOTP-SHA1-6:QN08-T1M";
            }
        }
        if (orcaSuite != null && orcaSuite.length() != 0) {
            token.setOrcaSuite(orcaSuite);
        }

        return NO_ERROR;
    }

}

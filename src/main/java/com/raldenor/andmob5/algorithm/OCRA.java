/*
 * Computes OCRA challenge-response codes. The public generateOCRA turns the key, counter,
 * question, PIN, session data and time into hex strings. The private overload parses the suite
 * string to size and pad each field, packs the fields into one data-input buffer and runs HMAC
 * over it. The suite text drives every choice (hash function, digit count, which fields are
 * present, and how the PIN and time are encoded), so the helpers and the packing step must read it
 * the same way. The response is the HMAC, dynamically truncated to a 31-bit integer and reduced to
 * the requested number of decimal digits.
 */
package com.raldenor.andmob5.algorithm;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 *
 * Implements the OCRA challenge-response algorithm.
 *
 */

public class OCRA {


    /**
     * Powers of ten indexed by digit count; the suite's digit count must be 0 to 8 to index this
     * table.
     */
    private static final int[] DIGITS_POWER
            // 0  1   2    3     4      5       6        7         8
            = {1,10,100,1000,10000,100000,1000000,10000000,100000000 };

    private OCRA() {

    }

    /**
     * Picks the HMAC digest from the crypto name and falls back to SHA-1 for any other value,
     * including the empty string left when the suite names no known hash; the MAC is 20, 32 or 64
     * bytes.
     */
    private static byte[] hmac_sha1(String crypto, byte[] keyBytes,
                                    byte[] text) {
        Digest digest = new SHA1Digest();

        if(crypto.equals("HmacSHA256"))
            digest = new SHA256Digest();
        else if (crypto.equals("HmacSHA512"))
            digest = new SHA512Digest();

        HMac hmac = new HMac(digest);
        byte[] mac= new byte[hmac.getMacSize()];
        hmac.init(new KeyParameter(keyBytes));
        hmac.update(text, 0, text.length);
        hmac.doFinal(mac, 0);
        return mac;
    }

    private static byte[] hexStr2Bytes(String hex) {
        // Pad odd-length input with a leading "0"
        byte[] bArray = null;

        if((hex.length() % 2) != 0)
            hex = "0" + hex;

        // Each pair of hex characters becomes one byte, so "0a1" is first padded to "00a1" and
        // then gives bytes 0x00 and 0xa1.
        bArray = new byte[hex.length()/2];
        for (int i = 0; i < hex.length()/2; i++) {
            bArray[i] = (byte) (Integer.parseInt(hex.substring(2*i, 2*i+2),16) & 0xff);
        }
        return bArray;
    }

    private static String generateOCRA(String iOCRASuite,
                                       String iKey,
                                       String iCounter,
                                       String iQuestion,
                                       String iPassword,
                                       String iSessionInformation,
                                       String iTimeStamp)
    {
        // Put the "Data Input" together into a ByteArray

        // @ Suite can contain SHA1/SHA256/SHA512
        String codeDigits = "0";
        String crypto = "";

        int OCRASuiteLength = iOCRASuite.getBytes().length;
        int CounterLength = 0;
        int QuestionLength = 0;
        int PasswordLength = 0;
        int SessionInformationLength = 0;
        int TimeStampLength = 0;
        int DataInputLength = 0;
        // The crypto function comes before the last ':'; the data input after it may name a PIN hash.
        String function = iOCRASuite.substring(0, iOCRASuite.lastIndexOf(':')).toLowerCase();
        // Matching runs on the lowercased function part, so "OCRA-1:HOTP-SHA1-6" finds "sha1" at
        // index 12 and selects HmacSHA1.
        if (function.indexOf("sha1") > 1)
            crypto = "HmacSHA1";
        if (function.indexOf("sha256") > 1)
            crypto = "HmacSHA256";
        if (function.indexOf("sha512") > 1)
            crypto = "HmacSHA512";

        // CryptoOnly runs from the first ':' up to the second, e.g. ":HOTP-SHA1-6", and the text
        // after its last '-' gives the digit count "6".
        String CryptoOnly = iOCRASuite.substring(iOCRASuite.indexOf(":"),
                iOCRASuite.indexOf(":", iOCRASuite.indexOf(":") + 1));

        codeDigits = CryptoOnly.substring(CryptoOnly.lastIndexOf('-') + 1,
                CryptoOnly.length());
        int codeDigitsInteger = 0;

        codeDigitsInteger = Integer.parseInt(codeDigits);
        // Each data-input field is switched on by its descriptor after ':' or '-', and its hex
        // string is padded to a fixed size: the counter is left-padded to 16 hex characters (8
        // bytes), the question right-padded to 256 (128 bytes).
        if (iOCRASuite.toLowerCase().indexOf(":c") > 1) {
            CounterLength = 8;
            while (iCounter.length() < 16) {
                iCounter = "0" + iCounter;
            }
        }

        if (iOCRASuite.toLowerCase().indexOf(":q") > 1) {
            QuestionLength = 128;
            while (iQuestion.length() < 256) {
                iQuestion = iQuestion + "0";
            }

        }
        if (iOCRASuite.toLowerCase().indexOf("-q") > 1) {
            QuestionLength = 128;
            while ( iQuestion.length() < 256) {
                iQuestion = iQuestion + "0";
            }

        }
        if (iOCRASuite.toLowerCase().indexOf(":p") > 1) {

            // The PIN field length follows the PIN hash named in the suite: 32 bytes for PSHA256,
            // 64 for PSHA512, and 20 otherwise.
            PasswordLength = iOCRASuite.indexOf("PSHA256") != -1 ? 32 : iOCRASuite.indexOf("PSHA512") != -1 ? 64 : 20;
            while (iPassword.length() < PasswordLength * 2) {
                iPassword = "0" + iPassword;
            }
        }
        if (iOCRASuite.toLowerCase().indexOf("-p") > 1) {

            PasswordLength = iOCRASuite.indexOf("PSHA256") != -1 ? 32 : iOCRASuite.indexOf("PSHA512") != -1 ? 64 : 20;
            while (iPassword.length() < PasswordLength * 2) {
                iPassword = "0" + iPassword;
            }
        }
        if (iOCRASuite.toLowerCase().indexOf(":s") > 1) {

            SessionInformationLength = 64;
            while (iSessionInformation.length() < 128) {
                iSessionInformation = "0" + iSessionInformation;
            }
        }
        // The "-s" search starts after the second ':' so that the "-SHA" inside the crypto
        // function is not taken as a session descriptor.
        if (iOCRASuite
                .toLowerCase()
                .indexOf(
                        "-s",
                        iOCRASuite
                                .indexOf(
                                        ":",
                                        iOCRASuite
                                                .indexOf(":") + 1)) > 1) {

            SessionInformationLength = 64;
            while (iSessionInformation.length() < 128) {
                iSessionInformation = "0" + iSessionInformation;
            }

        }
        if (iOCRASuite.toLowerCase().indexOf(":t") > 1) {
            TimeStampLength = 8;
            while (iTimeStamp.length() < 16) {
                iTimeStamp = "0" + iTimeStamp;
            }
        }
        if (iOCRASuite.toLowerCase().indexOf("-t") > 1) {
            TimeStampLength = 8;
            while (iTimeStamp.length() < 16) {
                iTimeStamp = "0" + iTimeStamp;
            }
        }

        // The extra byte holds the 0x00 separator after the suite text; for
        // "OCRA-1:HOTP-SHA1-6:C-QN08" the length is 25 + 8 + 128 + 1 = 162 bytes.
        DataInputLength = (OCRASuiteLength + CounterLength +
                QuestionLength + PasswordLength +
                SessionInformationLength +
                TimeStampLength + 1);

        byte[] DataInput = new byte[DataInputLength];

        int BytesUsed =0;
        System.arraycopy(iOCRASuite.getBytes(),0,DataInput,BytesUsed,iOCRASuite.getBytes().length);
        BytesUsed = BytesUsed + iOCRASuite.getBytes().length;
        // The buffer holds the suite bytes and 0x00, then counter, question, PIN hash, session
        // data and time in that order; BytesUsed advances by each field's full size even when its
        // value is empty, so later fields keep fixed offsets.
        DataInput[BytesUsed] = (byte) 0x00;
        BytesUsed =  BytesUsed + 1;
        byte[] bHEX ;
        if ( CounterLength > 0) {
            bHEX = hexStr2Bytes(iCounter);
            for(int i =0; i< bHEX.length; i++){
                DataInput[BytesUsed+i] = bHEX[i];
            }

            BytesUsed = BytesUsed + CounterLength;
        }

        if ( QuestionLength > 0) {
            if (iQuestion.length() > 0) {
                bHEX = hexStr2Bytes(iQuestion);
                for(int i =0; i< bHEX.length; i++){
                    DataInput[BytesUsed+i] = bHEX[i];
                }
            }
            BytesUsed = BytesUsed + QuestionLength;

        }

        if ( PasswordLength > 0) {
            if (iPassword.length() > 0) {
                bHEX = hexStr2Bytes(iPassword);
                for(int i =0; i< bHEX.length; i++){
                    DataInput[BytesUsed+i] = bHEX[i];
                }
            }
            BytesUsed = BytesUsed +  PasswordLength;
        }

        if ( SessionInformationLength > 0) {
            if (iSessionInformation.length() > 0) {
                bHEX = hexStr2Bytes(iSessionInformation);
                for(int i =0; i< 128 && i< bHEX.length; i++){
                    DataInput[BytesUsed+i] = bHEX[i];
                }
            }
            BytesUsed = BytesUsed + SessionInformationLength;
        }

        if ( TimeStampLength > 0) {
            if (iTimeStamp.length() > 0) {
                bHEX = hexStr2Bytes(iTimeStamp);
                for(int i =0; i<8 && i< bHEX.length; i++){
                    DataInput[BytesUsed+i] = bHEX[i];
                }
            }
        }

        // The key arrives as hex from the public overload and is decoded back into bytes for the
        // HMAC.
        byte[] bHash = hmac_sha1(crypto,
                hexStr2Bytes(iKey), DataInput);

        // put selected bytes into result int
        int offset = bHash[bHash.length - 1] & 0xf;

        // Masking the first byte with 0x7f clears the sign bit, so binary is a non-negative 31-bit
        // value.
        int binary =
                ((bHash[offset] & 0x7f) << 24) |
                        ((bHash[offset + 1] & 0xff) << 16) |
                        ((bHash[offset + 2] & 0xff) << 8) |
                        (bHash[offset + 3] & 0xff) ;

        // For example, binary 1357872921 with 6 digits gives 1357872921 % 1000000 = 872921.
        int otp = binary % DIGITS_POWER[codeDigitsInteger];

        String result = Integer.toString(otp);
        // Left-pads with zeros to the digit count, so 4521 with 6 digits becomes "004521".
        while (result.length() < codeDigitsInteger) {
            result = "0" + result;
        }
        return result;


    }

    /**
     * Computes an OCRA response.
     *
     * @param iOCRASuite
     *            The suite, e.g. "OCRA-1:HOTP-SHA1-6:C-QN08".
     * @param iKey
     *            The secret key.
     * @param iCounter
     *            The counter value, may be null.
     * @param iQuestion
     *            The challenge; read as a decimal number when the suite uses QN.
     * @param iPassword
     *            The PIN; hashed when the suite names a PSHA function.
     * @param iSessionInformation
     *            Session specific data.
     * @param iTimeStamp
     *            The time in seconds, used when the suite has a T descriptor.
     * @return the response digits
     */
    public static String generateOCRA(String iOCRASuite,
                                      byte[] iKey,
                                      Long iCounter,
                                      String iQuestion,
                                      String iPassword,
                                      String iSessionInformation,
                                      Long iTimeStamp)
    {
        // Every input is reduced to a hex string here, and the private overload then pads and
        // decodes each one by the suite's rules. iSessionInformation must be non-null because its
        // bytes are read directly, while a null counter becomes an empty string that pads to
        // zeros.
        String key = asHex(iKey);
        String counter = getHexInteger(iCounter);
        String q = getHexQuestion(iOCRASuite, iQuestion);
        String p = getHexPin(iOCRASuite, iPassword);
        String s = asHex(iSessionInformation.getBytes());
        String ts = getHexTimeStamp(iOCRASuite, iTimeStamp);

        String response = generateOCRA(iOCRASuite, key, counter, q, p, s, ts);

        return response;
    }

    /**
     * Hashes the PIN text's platform-default bytes with SHA-1 unless SHA256 or SHA512 is named;
     * the caller turns the digest into hex.
     */
    private static byte[] DoSHA(String iCrypto, String iPlainText) {
        Digest digest =  new SHA1Digest();
        if(iCrypto.equals("SHA256"))
            digest = new SHA256Digest();
        else if (iCrypto.equals("SHA512"))
            digest = new SHA512Digest();

        byte[] iPinFinal = new byte[digest.getDigestSize()];
        digest.update(iPlainText.getBytes(),0,iPlainText.length());
        digest.doFinal(iPinFinal,0);
        return iPinFinal;
    }

    private static String getHexInteger(Long iCounter) {
        String result = "";

        if(iCounter == null){

            result = "";
        }else{
            // Produces lowercase hex without leading zeros, so counter 255 gives "ff"; padding to
            // 8 bytes happens in the private generateOCRA.
            result  = Long.toString(iCounter, 16);
        }

        return result;
    }

    private static String getHexTimeStamp(String iOCRASuite,
                                          Long iTimeStamp) {
        // @ We have first to parse the OCRA suite to see if "-T" or ":T" is available
        // @ next characters are the time step count
        // @ last character is M or H for minutes or hours, otherwise seconds
        int intLoc = -1;
        String result ="";
        String oV = "";
        int TSize = -1;
        intLoc = iOCRASuite.indexOf("-T");
        if ( intLoc == -1)
            intLoc = iOCRASuite.indexOf(":T");
        if ( intLoc == -1) {
            return result;
        }

        // @ found the T descriptor so now lets compute the time parameter
        oV = iOCRASuite.substring(intLoc);

        // The T descriptor is taken to run to the end of the suite. For "-T1M", the digits between
        // "T" and the unit give 1, and the unit M makes it 60 seconds; any last character other
        // than M or H leaves the count in seconds.
        TSize = Integer.parseInt(oV.substring(2,oV.length() -1));
        char CT = oV.charAt(oV.length()-1);
        if ( CT == 'M')
            TSize = TSize * 60;
        else if ( CT == 'H')
            TSize = TSize * 60 * 60;

        // The time-step count is the seconds value divided by the step, written in hex: 1200
        // seconds with T1M gives 20, written "14". iTimeStamp must be non-null whenever the suite
        // has a T descriptor.
        result = Long.toString(
                iTimeStamp / TSize, 16);

        return result;
    }

    private static String getHexPin(String iOCRASuite, String iPassword) {
        String iPin = "";
        if ( iPassword == null )
            iPassword = "";

        if ( iPassword.equals("")) {
            iPin = "";
        } else {
            // "PSHA1" never occurs inside "PSHA256" or "PSHA512", so the check order does not
            // change the choice; with no PSHA descriptor, the raw PIN bytes are sent as hex.
            if (iOCRASuite.indexOf("PSHA1") != -1)
            {
                iPin = asHex( DoSHA("SHA1",iPassword));
            } else if (iOCRASuite.indexOf("PSHA256") != -1)
            {
                iPin = asHex( DoSHA("SHA256",iPassword));
            } else if (iOCRASuite.indexOf("PSHA512") != -1)
            {
                iPin = asHex( DoSHA("SHA512",iPassword));
            } else {
                iPin = asHex(iPassword.getBytes());
            }
        }
        return  iPin;
    }

    private static String getHexQuestion(String iOCRASuite, String iQuestion) {
        String result = "";
        if (iQuestion == null)
            iQuestion = "";

        if (iQuestion.equals(""))
            result = "";
        else {
            // With a QN descriptor the question is a decimal number converted to hex, so
            // "12345678" becomes "bc614e"; otherwise its bytes are sent as hex text.
            if (
                    iOCRASuite.indexOf("-QN") == -1 &&
                            iOCRASuite.indexOf(":QN") == -1
                    ) {
                result = asHex(iQuestion.getBytes());
            }
            else {
                long lT = Long.parseLong(iQuestion,10);
                result = Long.toString(lT, 16);
            }
        }
        return result;
    }


    private static String asHex(byte buf[])
    {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        int i;

        for (i = 0; i < buf.length; i++)
        {
            // Values below 0x10 get a leading zero, so each byte is exactly two lowercase hex
            // characters: 0x0a gives "0a" and -1 gives "ff".
            if (((int) buf[i] & 0xff) < 0x10)
                strbuf.append("0");

            strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }


}

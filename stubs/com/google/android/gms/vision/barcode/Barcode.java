// Stand-in for Mobile Vision's Barcode (Google Play services, not on the JVM): a read code's text.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;
    public String rawValue;

    Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}

// Stand-in for Mobile Vision's BarcodeDetector (Google Play services, not on the JVM). The stand-in
// camera's frames are the text of the code in view, read as a QR code when that format is on.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(String scene) {
        SparseArray<Barcode> found = new SparseArray<>();
        if (formats == 0 || (formats & Barcode.QR_CODE) != 0) found.put(0, new Barcode(scene));
        return found;
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}

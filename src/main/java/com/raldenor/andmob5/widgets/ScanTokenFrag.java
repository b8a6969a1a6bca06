/*
 * Scans QR codes from the camera to start token registration. A Play Services barcode detector
 * limited to QR codes reads frames from a CameraSource that previews on a SurfaceView. The camera
 * starts when the surface is created and CAMERA permission is held, stops when the surface is
 * destroyed and on pause, and is released on destroy; below Android M, onResume also starts it.
 * The first detection hides the preview and parses the raw value as a URI into a
 * TokenRegistration. It then closes the scanner with a back press and passes the token to
 * MainActivity.registerToken. The volatile isQRcodeProcessing flag is shared between the posted
 * detection runnables and the lifecycle.
 */
package com.raldenor.andmob5.widgets;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raldenor.andmob5.MainActivity;
import com.raldenor.andmob5.R;
import com.raldenor.andmob5.model.TokenRegistration;
import com.raldenor.andmob5.util.UtilsYang;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class ScanTokenFrag extends Fragment {

    /**
     * Request code that onActivityResult checks before restarting the camera.
     */
    private static final int REQUEST_CAMERA = 1;

    private SurfaceView cameraView;
    private TextView qrCodeTextView;
    private CameraSource cameraSource;

    public static final String TAG = ScanTokenFrag.class.getSimpleName();

    /**
     * Set on the UI thread by the first handled detection and cleared in onPause, so scanning
     * works again after the fragment resumes.
     */
    private volatile boolean isQRcodeProcessing = false;

    private static void LOGD(String msg) {
        Log.d("MobileID", msg);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scantoken, container, false);
        // Hides the activity's shared toolbar while the scanner is shown.
        initToolbar();

        cameraView = (SurfaceView) view.findViewById(R.id.surface_view);
        qrCodeTextView = (TextView) view.findViewById(R.id.barcode_value);

        Context context = getContext();

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // Requests a 640x480 preview with autofocus; frames from this source feed the detector
        // built above.
        cameraSource = new CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(640, 480)
                .setAutoFocusEnabled(true)
                .build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Without CAMERA permission a SecurityException is thrown here instead of
                    // starting; the catch below handles only IOException from start.
                    if (getContext().checkSelfPermission(Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        throw new SecurityException("Request permission: Manifest.permission.CAMERA");
                    }
                    cameraSource.start(cameraView.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The preview surface is gone, so the camera stops with it.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0) {
                    // Empty detection batches are skipped, and only batches with at least one
                    // barcode reach the UI thread.
                    handleQrCodeDetection(barcodes);
                }
            }

            private void handleQrCodeDetection(final SparseArray<Barcode> barcodes) {
                // Posting to qrCodeTextView moves the handling onto the UI thread before any views
                // are touched.
                qrCodeTextView.post(new Runnable() {
                    public void run() {
                        // Avoiding multiple processing...
                        if (isQRcodeProcessing) {
                            return;
                        }

                        cameraView.setVisibility(View.INVISIBLE);
                        isQRcodeProcessing = true;

                        // When one frame holds several codes, only the first entry is used.
                        String registrationId = barcodes.valueAt(0).rawValue;
                        passBackRegIDForOOBAToken(registrationId);
                    }
                });
            }
        });

        return view;
    }

    private void passBackRegIDForOOBAToken(String regIDfromQRCode) {
        LOGD("Scan QRcode: " + regIDfromQRCode);

        // The scanned text is treated as a URI, and TokenRegistration builds its fields from it.
        Uri regUrl = Uri.parse(regIDfromQRCode);

        TokenRegistration token = new TokenRegistration(regUrl);
        // The obtain method records whether the scanned token still needs out-of-band
        // registration.
        if (token.needRegisterOOBA()) {
            token.setObtain_method(MainActivity.METHOD_SCAN_OOB);
        } else {
            token.setObtain_method(MainActivity.METHOD_SCAN);
        }

        // The scanner closes before registration, so a TokenException is shown as an error dialog
        // through the fragment's context instead of on the camera view.
        getActivity().onBackPressed();

        try {
            MainActivity.context.registerToken(token);
        } catch (TokenRegistration.TokenException e) {
            e.printStackTrace();
            UtilsYang.giveMeErrorDialog(getContext(), e.getMessage());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera and clears the flag, so the next resume accepts a new scan.
        cameraSource.stop();
        isQRcodeProcessing = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Below M, the no-argument start runs the camera without the preview holder that
        // surfaceCreated passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startCameraSource();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera source for good; it isn't started again after this.
        cameraSource.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAMERA: {
                // A successful result restarts the camera; any other result shows a toast with the
                // app name string.
                if (resultCode == Activity.RESULT_OK) {
                    startCameraSource();
                } else {
                    Toast.makeText(getActivity(), R.string.app_name, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void startCameraSource() {
        try {
            cameraSource.start();
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Each CAMERA entry in the result starts the camera on the preview surface.
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.CAMERA:
                    try {
                        cameraSource.start(cameraView.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Hides the activity's toolbar, which other pages such as OOBARegistrationFragment set up
        // again themselves.
        toolbar.setVisibility(View.GONE);
    }

}

/*
 * Camera screen that reads a QR code and signs in with it. Frames from CameraV1 arrive on the
 * camera's thread; at most one at a time is copied and decoded on a single decoder thread, and
 * found text is posted to onQrCode on the main thread. The volatile scanning flag stops frame
 * handling while a login request is out, and only loginTimeout turns it back on. The camera opens
 * only once both the preview surface and the permission exist, and stops whenever the screen
 * pauses or the surface goes away.
 */
package ru.torrobex.mobilelk.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.Engine.EngineCodes;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.helper.CameraV1;
import ru.torrobex.mobilelk.helper.UniversalCamera;
import ru.torrobex.mobilelk.helper.http.WebApiAuth;
import ru.torrobex.mobilelk.helper.http.WebApiContacts;

/**
 * Login by QR code. Frames of the back camera (CameraV1, NV21) are searched for a QR code; its text
 * is the hash key sent to POST /auth/by_hash_key by WebApiAuth.makeEnterQRCode, which calls
 * openMainActivity on success. That call reports no failure, so when no answer comes within
 * LOGIN_TIMEOUT the scan starts again.
 */
public class ScannedBarcodeActivity extends AppCompatActivity implements
        TextureView.SurfaceTextureListener,
        UniversalCamera.OnCameraFrameListener {

    private static final String TAG = "ScannedBarcodeActivity";
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;
    private static final int FRAME_FPS = 15;
    /**
     * 30 seconds, in milliseconds, as handler.postDelayed expects.
     */
    private static final long LOGIN_TIMEOUT = 30_000;

    private TextureView preview;
    private TextView statusText;
    private SurfaceTexture previewSurface;
    private CameraV1 camera;

    /**
     * Main-thread handler used both to deliver decoded text and to schedule loginTimeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * True while a frame is being decoded; frames arriving meanwhile are dropped rather than
     * queued.
     */
    private final AtomicBoolean decoding = new AtomicBoolean(false);
    private final QRCodeReader qrCodeReader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * Read on the camera, decoder and main threads, hence volatile; false from the moment a hash
     * key is sent until loginTimeout runs.
     */
    private volatile boolean scanning = true;

    /**
     * Filled asynchronously by Firebase; it stays null if the token has not arrived or the task
     * failed, and openMainActivity then leaves the stored device token unchanged.
     */
    private String firebaseMessagingToken;

    /**
     * Runs on the main thread LOGIN_TIMEOUT after a hash key is sent; openMainActivity and
     * onDestroy remove it.
     */
    private final Runnable loginTimeout = () -> {
        Toast.makeText(this, R.string.lk_qr_failed, Toast.LENGTH_LONG).show();
        statusText.setText(R.string.lk_qr_hint);
        scanning = true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanned_barcode);
        preview = findViewById(R.id.qrPreview);
        statusText = findViewById(R.id.qrStatusText);
        preview.setSurfaceTextureListener(this);

        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // Only QR codes are tried, and TRY_HARDER spends more decoding time on each frame for more
        // reliable reads.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null)
                        firebaseMessagingToken = task.getResult();
                });

        // Without the permission the camera stays closed until onRequestPermissionsResult reports
        // a grant; startCamera checks it again anyway.
        if (!isCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When returning from a pause the surface may already exist and onSurfaceTextureAvailable
        // will not fire again, so the camera is restarted here.
        if (preview.isAvailable()) {
            previewSurface = preview.getSurfaceTexture();
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(loginTimeout);
        decoder.shutdownNow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) return;
        // An empty result, as when the request is cancelled, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            statusText.setText(R.string.lk_qr_no_camera);
        }
    }

    private boolean isCameraPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    //------------------------------------- camera -------------------------------------------//

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        previewSurface = surface;
        startCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        rotatePreview();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stopCamera();
        previewSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Opens the back camera and starts the frames once the preview surface exists and the camera
     * permission is granted.
     */
    private void startCamera() {
        // This guard lets onResume, the surface callback and the permission result all call here
        // while the camera opens only once.
        if (camera != null || previewSurface == null || !isCameraPermission()) return;
        CameraV1 cameraV1 = new CameraV1(FRAME_WIDTH, FRAME_HEIGHT, FRAME_FPS);
        // On failure camera stays null, so a later call from onResume or the surface callback
        // tries again.
        if (!cameraV1.openCamera(0)) {
            statusText.setText(R.string.lk_qr_no_camera);
            return;
        }
        camera = cameraV1;
        camera.setOnCameraFrameListener(this);
        camera.setPreviewSurface(previewSurface);
        camera.startCapture();
        rotatePreview();
    }

    private void stopCamera() {
        if (camera == null) return;
        camera.setOnCameraFrameListener(null);
        camera.stopCapture();
        camera = null;
    }

    /**
     * The sensor image is landscape; the preview is turned by the camera's orientation to stand
     * upright in the view.
     */
    private void rotatePreview() {
        if (camera == null) return;
        float width = preview.getWidth();
        float height = preview.getHeight();
        if (width == 0 || height == 0) return;
        Matrix matrix = new Matrix();
        int orientation = camera.getCameraOrientation();
        // Only 90 and 270 need turning. For a 1080x1920 view at 90 degrees, the rotation about the
        // centre gives a 1920-wide, 1080-high image, and scaling by 1080/1920 = 0.5625 across and
        // 1920/1080 ≈ 1.78 down makes it fill the view again.
        if (orientation % 180 != 0) {
            matrix.postRotate(orientation, width / 2, height / 2);
            matrix.postScale(width / height, height / width, width / 2, height / 2);
        }
        preview.setTransform(matrix);
    }

    /**
     * Called on the thread that opened the camera. The buffer is given back to the camera when
     * this returns, so one frame at a time is copied and decoded on the decoder thread.
     */
    @Override
    public void onCameraFrame(byte[] data, int width, int height, int dataSize) {
        // A buffer shorter than the luminance plane cannot be decoded; 640x480 needs at least
        // 307200 bytes.
        if (!scanning || data.length < width * height) return;
        // Only the caller that flips false to true goes on; any other frame returns at once.
        if (!decoding.compareAndSet(false, true)) return;
        // Copied because the camera takes the buffer back once this method returns.
        final byte[] frame = data.clone();
        try {
            decoder.execute(() -> {
                String text = decodeQr(frame, width, height);
                // The flag clears before posting, so the next frame can be decoded while the main
                // thread handles the text.
                decoding.set(false);
                if (text != null) handler.post(() -> onQrCode(text));
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // After onDestroy shuts the executor down it rejects new tasks; the flag is reset
            // rather than left true.
            decoding.set(false);
        }
    }

    /**
     * Reads the luminance plane (the first width*height bytes of an NV21 frame); returns the QR
     * text, or null when the frame holds no readable QR code.
     */
    private String decodeQr(byte[] frame, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            return qrCodeReader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The one reader is reused for every frame and is reset after each attempt, found or
            // not.
            qrCodeReader.reset();
        }
    }

    //------------------------------------- login --------------------------------------------//

    private void onQrCode(String text) {
        // Several decoded frames can be posted before scanning turns false; this check lets only
        // the first start a login.
        if (!scanning || isFinishing()) return;
        String hashKey = text.trim();
        // Blank or whitespace-only codes are ignored and scanning continues.
        if (hashKey.isEmpty()) return;
        scanning = false;
        Log.d(TAG, "QR code read, hash key length " + hashKey.length());
        statusText.setText(R.string.lk_qr_sending);
        new WebApiAuth().makeEnterQRCode(this, hashKey);
        handler.postDelayed(loginTimeout, LOGIN_TIMEOUT);
    }

    /**
     * Success of the QR login. The SIP name, domain, password "0" and hash were stored by
     * WebApiAuth.parseHttpAuth; the rest of the account is stored as EnterActivity.enter() does.
     */
    public void openMainActivity() {
        handler.removeCallbacks(loginTimeout);
        AppSettings appSettings = new AppSettings(this);
        // Opus, PCMA and PCMU get descending priorities, 255 the highest, so Opus comes first.
        appSettings.setOpusPriority(255);
        appSettings.setPcmaPriority(254);
        appSettings.setPcmuPriority(253);
        // Built from the parts WebApiAuth stored: name "101" and domain "pbx" give "101@pbx".
        appSettings.setSipUri(appSettings.getSipUriName() + "@" + appSettings.getSipUriDomen());
        appSettings.setAccPort(Constants.defaultPort);
        appSettings.setLoginTimeOut(Constants.defaultRegTimeout);
        appSettings.setSipTransprot(EngineCodes.TRANSPORT_UDP);
        if (firebaseMessagingToken != null) appSettings.setDevToken(firebaseMessagingToken);
        appSettings.setAuthPlaySoundState(true);

        WebApiContacts webApiContacts = new WebApiContacts();
        // Contacts are requested before the main screen opens.
        webApiContacts.getContacts();
        // The login screen below is closed together with this one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}

package ru.torrobex.mobilelk.helper;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * The local camera's self preview on a small SurfaceView of the video call screen, with a legacy
 * android.hardware.Camera as CameraController does. The preview runs while videoPreviewActive is
 * true and the surface exists; updateVideoPreview applies a change of the flag.
 */
public class VideoPreviewHandler implements SurfaceHolder.Callback {

    private static final String TAG = "VideoPreviewHandler";

    public boolean videoPreviewActive = false;

    private Activity activity;
    private Context context;
    private SurfaceView cameraSurface;
    private Camera camera;
    private boolean isFrontCamera = true;

    // the box the preview is fitted into (px)
    private int previewWidth = 100;
    private int previewHeight = 100;
    // the cameras' preview sizes as the camera gives them (landscape), 0 when unknown
    private int frontCameraWidth, frontCameraHeight;
    private int backCameraWidth, backCameraHeight;

    public VideoPreviewHandler() {
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCameraSurface(SurfaceView cameraSurface) {
        this.cameraSurface = cameraSurface;
    }

    public void setPreviewSize(int width, int height) {
        this.previewWidth = width;
        this.previewHeight = height;
    }

    public void setFrontCameraSize(int width, int height) {
        this.frontCameraWidth = width;
        this.frontCameraHeight = height;
    }

    public void setBackCameraSize(int width, int height) {
        this.backCameraWidth = width;
        this.backCameraHeight = height;
    }

    /**
     * Starts the preview on holder when videoPreviewActive is true and its surface exists, stops
     * it and frees the camera otherwise.
     */
    public void updateVideoPreview(SurfaceHolder holder) {
        if (videoPreviewActive && holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            startPreview(holder);
        } else if (!videoPreviewActive) {
            releaseCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (videoPreviewActive) startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) return;
        camera.stopPreview();
        setCameraDisplayOrientation();
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "surfaceChanged: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            try {
                camera = Camera.open(getCameraId());
            } catch (RuntimeException e) {
                Log.d(TAG, "open camera: " + e.getMessage());
                camera = null;
                return;
            }
        }
        fitSurfaceSize();
        setCameraDisplayOrientation();
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "start preview: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private int getCameraId() {
        // the same indexes as CameraController: 1 front, 0 back
        return isFrontCamera ? 1 : 0;
    }

    /**
     * Fits the camera's picture into the preview box, keeping its proportions. The camera size is
     * landscape; in portrait width and height swap.
     */
    private void fitSurfaceSize() {
        if (cameraSurface == null || cameraSurface.getLayoutParams() == null) return;
        int camWidth = isFrontCamera ? frontCameraWidth : backCameraWidth;
        int camHeight = isFrontCamera ? frontCameraHeight : backCameraHeight;
        int width = previewWidth;
        int height = previewHeight;

        if (camWidth > 0 && camHeight > 0) {
            if (!isLandscape()) {
                int t = camWidth;
                camWidth = camHeight;
                camHeight = t;
            }
            float scale = Math.min((float) previewWidth / camWidth, (float) previewHeight / camHeight);
            width = (int) (camWidth * scale);
            height = (int) (camHeight * scale);
        }
        ViewGroup.LayoutParams params = cameraSurface.getLayoutParams();
        params.width = width;
        params.height = height;
        cameraSurface.setLayoutParams(params);
    }

    private boolean isLandscape() {
        if (activity == null) return false;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    private void setCameraDisplayOrientation() {
        if (camera == null || activity == null) return;
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraId(), info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - (info.orientation + degrees) % 360) % 360; // mirrored
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }
}

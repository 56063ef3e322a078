package ru.torrobex.mobilelk.helper;

import android.view.SurfaceHolder;

/**
 * The local camera's self preview on the small SurfaceView of the video call screen: a
 * CameraController that fits the camera's picture into the preview box. The preview runs while
 * videoPreviewActive is true and the surface exists; updateVideoPreview applies a change of the flag.
 */
public class VideoPreviewHandler extends CameraController {

    public boolean videoPreviewActive = false;

    public VideoPreviewHandler() {
        setIsFullScreen(false);
    }

    public void setPreviewSize(int width, int height) {
        setMiniPreviewSize(width, height);
    }

    /**
     * Not needed here: CameraController reads the open camera's own preview size, the size these
     * values were measured from at launch.
     */
    public void setFrontCameraSize(int width, int height) {
    }

    public void setBackCameraSize(int width, int height) {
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
        // surfaceChanged follows with the surface's size and starts the preview
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (videoPreviewActive) startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /** A legacy camera opens only once, so an open one is released before it opens on holder. */
    private void startPreview(SurfaceHolder holder) {
        releaseCamera();
        setSurfaceHolder(holder);
        openCamera();
    }
}

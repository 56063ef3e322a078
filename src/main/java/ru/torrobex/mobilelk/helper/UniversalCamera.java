package ru.torrobex.mobilelk.helper;

import android.graphics.SurfaceTexture;

/**
 * Camera source independent of the camera API behind it: open a camera, start capturing into a
 * preview surface, and receive every frame through onCameraFrameListener.
 */
public abstract class UniversalCamera {

    /**
     * Receives each frame: the pixel data in getOutputPixelFormat(), its width and height, and the
     * number of bytes that hold the frame. The data may be reused once the call returns.
     */
    public interface OnCameraFrameListener {
        void onCameraFrame(byte[] data, int width, int height, int dataSize);
    }

    protected OnCameraFrameListener onCameraFrameListener;

    public void setOnCameraFrameListener(OnCameraFrameListener onCameraFrameListener) {
        this.onCameraFrameListener = onCameraFrameListener;
    }

    /** Rotation of the camera image in degrees. */
    public abstract int getCameraOrientation();

    /** 0 for a back camera, 1 for a front one. */
    public abstract int getCameraType();

    /** Opens the camera of the given type (0 back, 1 front); false when none can be opened. */
    public abstract boolean openCamera(int desiredCamera);

    /** Opens the next camera in turn; false when none can be opened. */
    public abstract boolean openCameraNext();

    /** An android.graphics.ImageFormat constant. */
    public abstract int getOutputPixelFormat();

    public abstract int getOutputWidth();

    public abstract int getOutputHeight();

    public abstract void setPreviewSurface(SurfaceTexture surface);

    public abstract void startCapture();

    /** Stops capturing and releases the camera. */
    public abstract void stopCapture();
}

/*
 * Drives a legacy android.hardware.Camera as a UniversalCamera that delivers NV21 preview frames
 * to onCameraFrameListener. openCamera chooses a camera index, either by facing or by stepping to
 * the next index, opens it, and requests the nearest supported preview size and an fps range that
 * contains the target. It then reads back the size the driver actually accepted and stores the
 * frame byte count. startCapture queues one buffer of that size and starts the preview, and
 * onPreviewFrame hands each frame on and re-queues the same buffer. Call openCamera, then
 * setPreviewSurface if a surface is needed, then startCapture, and finish with stopCapture, which
 * releases the camera so another open can succeed.
 */
package ru.torrobex.mobilelk.helper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

import ru.torrobex.mobilelk.Application;

public class CameraV1 extends UniversalCamera implements Camera.PreviewCallback {
    private static final boolean LOG_EN = false;
    private static final String LOG_TAG = "CameraV1";

    /**
     * Non-null only between a successful open and stopCapture; openCamera refuses to run while it
     * is set, and the getters report 0 size while it is null.
     */
    private Camera mCamera = null;
    private SurfaceTexture previewSurface;
    private ByteBuffer byteBuffer;
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Byte size of one preview frame in the format the driver accepted, computed in openCamera and
     * used to size the callback buffer.
     */
    private int dataSize;
    private boolean isFacingFront = false;
    private boolean captureActive = false;
    /**
     * Guards byteBuffer between stopCapture and the preview callback's re-queue step.
     */
    private Object lock = new Object();
    private int desiredWidth;
    private int desiredHeight;
    private int desiredFps;
    /**
     * Stays -1 until the first open and keeps the last chosen index after stopCapture, so
     * openCameraNext can step on from it.
     */
    private int cameraIx;

    //--------------------------------------------------------------------------------------------
    public CameraV1(int frameWidth, int frameHeight, int fps) {
        desiredWidth = frameWidth;
        desiredHeight = frameHeight;
        desiredFps = fps;
        cameraIx = -1;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public int getCameraOrientation() {
        // The sensor orientation of the open camera, as its CameraInfo gives it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIx, info);
        return info.orientation;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public int getCameraType() {
        // 1 means the open camera faces the user and 0 means it does not, as recorded at the last
        // successful open.
        return isFacingFront ? 1 : 0;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean openCamera(int desiredCamera) {
        // Without the CAMERA permission nothing is opened; -1 tells the private overload to choose
        // by facing, where 0 requests the back camera.
        if (ActivityCompat.checkSelfPermission(Application.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return openCamera(-1, desiredCamera, desiredWidth, desiredHeight, desiredFps);
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public boolean openCameraNext() {
        // Example: with two cameras and cameraIx 1, the new index 2 is past the end, so the
        // private overload wraps it to 0; stopCapture must run first or the open is refused.
        int newCameraIx = cameraIx + 1;
        if (ActivityCompat.checkSelfPermission(Application.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return openCamera(newCameraIx, 0, desiredWidth, desiredHeight, desiredFps);
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------
    private boolean openCamera(int camIx, int desiredCamera, int desiredWidth, int desiredHeight, int desiredFps) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int camCount = Camera.getNumberOfCameras();

        // Only one camera may be held at a time; a second open is refused without touching the
        // current one.
        if (mCamera != null) {
            Log.w(LOG_TAG, "Another camera already open");
            return false;
        }

        if (camCount == 0) {
            return false;
        }

        if (camIx < 0) {
            cameraIx = 0;
            // 0 selects a back-facing camera and any other value a front-facing one; if none
            // matches, the loop leaves index 0.
            int reqCamType = (desiredCamera == 0) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;

            for (int i = 0; i < camCount; i++) {
                Camera.getCameraInfo(i, info);

                if(info.facing == reqCamType) {
                    cameraIx = i;
                    break;
                }
            }
        }
        else if(camIx >= camCount) {
            cameraIx = 0;
        } else {
            cameraIx = camIx;
        }

        // Camera.open throws a RuntimeException when the camera cannot be connected, for example
        // when it is in use, and this is turned into a false result.
        try {
            mCamera = Camera.open(cameraIx);
        } catch (RuntimeException e) {
            mCamera = null;
            Log.w(LOG_TAG, "Failed to open camera with ix=" + cameraIx);
        }

        if(mCamera == null) {
            return false;
        }

        Camera.Parameters params = mCamera.getParameters();

        // Set preferred output color format
        params.setPreviewFormat(ImageFormat.NV21);

        // Resolution
        Camera.Size mCameraPreviewSize = getNearestResolutionAvailableForCamera(params, desiredWidth, desiredHeight);
        // Null only when no size could be chosen; the driver then keeps its current preview size.
        if (mCameraPreviewSize != null) {
            params.setPreviewSize(mCameraPreviewSize.width, mCameraPreviewSize.height);
        }

        // Fps range
        int[] fpsRange = findClosestEnclosingFpsRange(params, desiredFps * 1000);
        // The target is multiplied by 1000 because the camera lists fps ranges in thousandths, so
        // a request for 30 fps is matched as 30000.
        if (fpsRange != null) {
            params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }

        // Tells the camera that the preview is meant for recording video.
        params.setRecordingHint(true);
        mCamera.setParameters(params);

        // Phase 2: getting the data back
        params = mCamera.getParameters();
        // The parameters are read back because the driver may not honour the requested size, and
        // the frame size must match what it really delivers.
        mCameraPreviewSize = params.getPreviewSize();

        previewWidth = mCameraPreviewSize.width;
        previewHeight = mCameraPreviewSize.height;

        // NV21 uses 12 bits per pixel, so a 640x480 preview gives 640*480*12/8 = 460800 bytes per
        // frame.
        dataSize = previewWidth*previewHeight* ImageFormat.getBitsPerPixel(params.getPreviewFormat())/8;

        Camera.getCameraInfo(cameraIx, info);
        // Read here so getCameraType can answer without querying the camera again.
        isFacingFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        return true;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public int getOutputPixelFormat() {
        // Matches the preview format requested in openCamera.
        return ImageFormat.NV21;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public int getOutputWidth() {
        if (mCamera == null) return 0;
        return previewWidth;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public int getOutputHeight() {
        if (mCamera == null) return 0;
        return previewHeight;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void setPreviewSurface(SurfaceTexture surface) {
        // Only stored here; it takes effect when startCapture attaches it, so it has to be set
        // before capture starts.
        previewSurface = surface;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void startCapture() {
        // Does nothing when no camera is open or a capture is already running.
        if (mCamera == null) return;
        if (captureActive) {
            Log.w(LOG_TAG, "Capture session already running");
            return;
        }

        // Only one buffer is queued, so the camera drops frames while the listener still holds it.
        byteBuffer = ByteBuffer.allocate(dataSize);

        try {
            mCamera.addCallbackBuffer(byteBuffer.array());
            mCamera.setPreviewCallbackWithBuffer(this);
            if (previewSurface != null) {
                mCamera.setPreviewTexture(previewSurface);
            }
        } catch (IOException ioe) {
            // An IOException from setPreviewTexture is rethrown unchecked, and capture is not
            // marked active.
            throw new RuntimeException(ioe);
        }
        mCamera.startPreview();
        captureActive = true;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void stopCapture() {
        if (mCamera != null) {
            // Stopping the preview before release ends the frame callbacks on a camera that is
            // still valid.
            mCamera.stopPreview();
            mCamera.release();
        }

        mCamera = null;
        // Clearing the buffer under the same lock the callback holds means a callback entering
        // later finds it null and does not re-queue it.
        synchronized(lock) {
            byteBuffer = null;
        }

        previewWidth = 0;
        previewHeight = 0;
        previewSurface = null;
        captureActive = false;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (null != onCameraFrameListener) {
            if (data != null) {
                // The data array is the single queued buffer, so the listener must finish with it
                // before returning, because it is handed back to the camera right after.
                onCameraFrameListener.onCameraFrame(data, previewWidth, previewHeight, dataSize);
            }
        }
        // Re-queue buffer
        synchronized(lock) {
            // The buffer is re-queued only while capture resources still exist; otherwise the
            // camera has been released.
            if ((byteBuffer!= null) && (mCamera != null)) {
                mCamera.addCallbackBuffer(byteBuffer.array());
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    private static Camera.Size getNearestResolutionAvailableForCamera(Camera.Parameters camParams, int desiredWidth, int desiredHeight) {
        List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();
        Camera.Size closestSize = null;
        Camera.Size size;

        int t;
        // Supported sizes are compared in landscape, so a 720x1280 request is treated as 1280x720.
        if (desiredHeight > desiredWidth) {
            t = desiredHeight;
            desiredHeight = desiredWidth;
            desiredWidth = t;
        }

        if (sizes != null) {
            // Example: a request for 1280x720 is 921600 pixels; 1920x1080 is 1152000 away and
            // 960x720 is 230400 away, so 960x720 wins unless an exact 1280x720 appears.
            final int requestedResolution = desiredWidth*desiredHeight;
            int minDistance = Integer.MAX_VALUE;
            try {
                for (Iterator<Camera.Size> i = sizes.iterator(); i.hasNext(); ) {
                    size = i.next();
                    int currResolutionDistance = Math.abs(requestedResolution - size.width*size.height);
                    // The comparison is strict, so among sizes at an equal distance the first
                    // listed is kept.
                    if (currResolutionDistance < minDistance) {
                        minDistance = currResolutionDistance;
                        closestSize = size;
                    }
                    // An exact width and height match wins at once and ends the search.
                    if ((size.width == desiredWidth) && (size.height == desiredHeight)) {
                        closestSize = size;
                        break;
                    }
                }
                // An empty list yields null here, not the fallback.
                return closestSize;
            } catch (Exception e) {
                Log.e(LOG_TAG, "resolution selection failed");
                e.printStackTrace();
            }
        } else {
            Log.e(LOG_TAG, "Failed to retrieve supported resolutions.");
        }

        // Fallback when the supported sizes could not be examined
        size = camParams.getPreferredPreviewSizeForVideo();

        // Reached when the supported list was null or scanning it threw; the preferred video size
        // may itself be null.
        if (size != null) {
            Log.d(LOG_TAG, "Camera preferred preview size for video is " + size.width + "x" + size.height);
        }

        return size;
    }

    //--------------------------------------------------------------------------------------------
    private static int[] findClosestEnclosingFpsRange(Camera.Parameters camParams, int expectedFps) {
        List<int[]> fpsRanges = camParams.getSupportedPreviewFpsRange();
        // The first listed range is the starting candidate and is returned when no range contains
        // the target.
        int[] closestFpsRange = fpsRanges.get(0);

        int measure = Math.abs(closestFpsRange[0] - expectedFps) + Math.abs(closestFpsRange[1] - expectedFps);
        for (int[] curRange : fpsRanges) {
            // Only ranges that contain the target can replace it, and the one whose two ends lie
            // closest in total wins. For a target of 30000, [15000,30000] scores 15000 and
            // [30000,30000] scores 0, so the second range is chosen.
            if (curRange[0]<=expectedFps && curRange[1]>=expectedFps) {
                int curMeasure = Math.abs(curRange[0] - expectedFps) + Math.abs(curRange[1] - expectedFps);
                if (curMeasure<measure) {
                    closestFpsRange = curRange;
                    measure = curMeasure;
                }
            }
        }

        return closestFpsRange;
    }

    //--------------------------------------------------------------------------------------------
}

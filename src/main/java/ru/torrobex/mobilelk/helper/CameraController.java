/*
 * Opens one device camera at a time and sizes the given SurfaceView so the preview keeps the
 * camera's aspect ratio, either covering the screen or fitting inside a small box. openCamera
 * opens by index, sizes the surface, sets the display rotation and starts the preview on the
 * stored holder. The surface callbacks rebind and restart the preview with the current rotation.
 * changeCamera flips the facing flag and reopens. The two size getters open a camera briefly only
 * to read its preview size.
 */
package ru.torrobex.mobilelk.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Drives a legacy android.hardware.Camera preview on a SurfaceView. setActivity, setCameraSurface
 * and setSurfaceHolder must be called before openCamera. The surface callbacks do nothing while no
 * camera is open.
 */
public class CameraController implements SurfaceHolder.Callback2 {

    private Camera camera;
    private Context context;
    private Activity activity;

    private SurfaceHolder surfaceHolder;
    private SurfaceView cameraSurface;
    /**
     * Starts true, so openCamera uses index 1 until changeCamera is called.
     */
    private boolean isFrontCamera = true;
    private boolean isFullScreenCamera = true;
    /**
     * Size of the box used when full screen is off, 100 by 100 by default.
     */
    private int miniPreviewWidth=100;
    private int miniPreviewHeight=100;

    public CameraController() {

    }

    public void changeCamera() {
        isFrontCamera = !isFrontCamera;
        // Releases the current handle before opening the other index, so only one camera is held
        // at a time.
        releaseCamera();
        openCamera();
    }

    public void openCamera() {
        Log.d("CameraController","open camera");
        try {
            // A failed open leaves camera null and returns. Every method that checks for a null
            // camera then does nothing until the next successful open.
            camera = Camera.open(getCameraId());
        } catch (Exception e) {
            Log.d("IOException", e.getMessage());
            return;
        }
        // Sizing and rotation both need the camera just opened, so they run after Camera.open and
        // before startPreview.
        setPreviewSize(isFullScreenCamera);
        setCameraDisplayOrientation(getCameraId());
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void releaseCamera() {
        Log.d("CameraController","releaseCamera");
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private int getCameraId() {
        // The same index is passed to setCameraDisplayOrientation, which reads the facing from
        // Camera.getCameraInfo for that index.
        return isFrontCamera == true ? 1 : 0;
    }

    private void setPreviewSize(boolean fullScreen) {
        // получаем размеры экрана
        if (camera == null) return;

        Display display = activity.getWindowManager().getDefaultDisplay();
        boolean widthIsMax = false;

        // widthIsMax is true in landscape, where the width is larger than the height. It decides
        // whether the preview size is swapped below.
        if (display.getWidth() > display.getHeight()) widthIsMax = true;

        // определяем размеры превью камеры
        Camera.Size size = camera.getParameters().getPreviewSize();
        RectF rectDisplay = new RectF();
        RectF rectPreview = new RectF();

        Log.d("CAMERASIZE",size.width+" *** "+ size.height);

        // RectF экрана, соотвествует размеру экрана
        if (fullScreen) {
            rectDisplay.set(0, 0, display.getWidth(), display.getHeight());
        } else {
            rectDisplay.set(0, 0, miniPreviewWidth, miniPreviewHeight);
        }

        // RectF первью
        if (widthIsMax) {
            // превью в горизонтальной ориентации
            rectPreview.set(0, 0, size.width, size.height);
        } else {
            // превью в вертикальной ориентации
            rectPreview.set(0, 0, size.height, size.width);
        }

        // Preview sizes are landscape, so in portrait the width and height are swapped above. In
        // box mode, setRectToRect with START scales the preview uniformly to fit inside the box: a
        // 640x480 preview in a 100x100 box scales by min(100/640, 100/480), giving 100x75. In
        // full-screen mode the matrix maps the display onto the preview and is then inverted, so
        // the preview grows until it covers the display. For example, a 1920x1080 display with a
        // 640x480 preview scales by max(1920/640, 1080/480) = 3, giving 1920x1440.
        Matrix matrix = new Matrix();
        // подготовка матрицы преобразования

        if (!fullScreen) {
            // превью вписываем в заданную область
            matrix.setRectToRect(rectPreview, rectDisplay, Matrix.ScaleToFit.START);
        } else {
            // режим полноэкранный, изображение заполнит нужную часть экрана
            matrix.setRectToRect(rectDisplay, rectPreview, Matrix.ScaleToFit.START);
            matrix.invert(matrix);
        }

        // преобразование
        matrix.mapRect(rectPreview);

        // установка размеров surface из получившегося преобразования
        cameraSurface.getLayoutParams().height = (int) (rectPreview.bottom);
        // Both rects start at 0,0 and START keeps that origin, so right and bottom are the final
        // width and height given to the surface's layout params.
        cameraSurface.getLayoutParams().width = (int) (rectPreview.right);

    }

    private void setCameraDisplayOrientation(int cameraId) {
        // определяем насколько повернут экран от нормального положения
        if (camera == null) return;

        // The screen rotation is turned into degrees so it can be combined with the sensor
        // orientation.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // For the back camera, subtract the screen rotation from the sensor orientation, adding
        // 360 to keep the result non-negative. Sensor 90 with the screen at 270 gives
        // (90-270+360)%360 = 180. For the front camera, add the rotation, then take 360 minus the
        // sum because the preview is mirrored. Sensor 270 with the screen at 0 gives 270, then
        // (360-270)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            result = (info.orientation - degrees + 360) % 360;
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        camera.setDisplayOrientation(result);

    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // No camera when openCamera failed (busy or absent).
        if (camera == null) return;
        // Rebinds the open camera to the holder passed in. surfaceDestroyed does nothing, so the
        // camera stays open until releaseCamera is called.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // останавливаем просмотр, меняем ориентацию, переустанавливаем просмотр
        if (camera == null) return;
        // Stops the preview before changing the rotation and rebinding. If rebinding throws, the
        // exception is printed and the preview stays stopped.
        camera.stopPreview();
        setCameraDisplayOrientation(getCameraId());
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {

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

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setMiniPreviewSize(int width,int height){
        // Read only by setPreviewSize inside openCamera, so a new box size, like setIsFullScreen,
        // takes effect at the next open.
        this.miniPreviewWidth=width;
        this.miniPreviewHeight=height;
    }

    public void setIsFullScreen(boolean isFullScreenCamera){
        this.isFullScreenCamera=isFullScreenCamera;
    }



    public Pair<Integer,Integer> getFrontCameraSize(){
        // Opens the index named by CAMERA_FACING_FRONT only to read its preview size, then
        // releases it. Returns (0,0) when open throws a RuntimeException, for example if the
        // camera is already in use.
        Pair<Integer,Integer> frontCamSize = new Pair<>(0,0);
        try
        {
            Camera cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            Camera.Size size = cam.getParameters().getPreviewSize();
            frontCamSize = new Pair<>(size.width,size.height);
            cam.release();
        }
        catch (RuntimeException ex){
            Log.d("FrontCameraSize",ex.getMessage());
        }
        return frontCamSize;
    }

    public Pair<Integer,Integer> getBackCameraSize(){
        // Same as the front getter, but for the index named by CAMERA_FACING_BACK.
        Pair<Integer,Integer> backCamSize = new Pair<>(0,0);
        try
        {
            Camera cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera.Size size = cam.getParameters().getPreviewSize();
            backCamSize = new Pair<>(size.width,size.height);
            cam.release();

        }
        catch (RuntimeException ex){
            Log.d("BackCameraSize",ex.getMessage());
        }
        return backCamSize;
    }
}

/*
 * Tracks device orientation from the rotation-vector sensor and measures the screen in pixels and
 * in diagonal inches. initSensorManager must run before registerService or unregisterService,
 * because both use the sensor manager it fetches. registerService attaches the caller's listener
 * to that sensor. onSensorChange takes a sensor event, handles at most one event per 500 ms and
 * turns it into an orientation code. defineScreenSize stores the display size and then computes
 * the diagonal, and the getters read these values back.
 */
package ru.torrobex.mobilelk.helper;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

public class ScreenData {

    private Context context;
    /**
     * Last code from getCurrentOrientation: 0 to 3, or -1 for an angle that matches no range.
     */
    private int currentOrientation = 0;
    private SensorManager sensorManager;
    private int width = 0;
    private int height = 0;
    private double screenInches = 0;
    private int proportion = 0;

    private SensorEventListener sensorEventListener;
    private long lastUpdateTime;
    /**
     * Minimum gap in milliseconds between two handled sensor events.
     */
    private float updatePeriod = 500;

    public ScreenData(Context context) {
        this.context = context;
    }

    public void initSensorManager(){
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Регистрация сервиса*/
    public void registerService(Activity activity, SensorEventListener sensorEventListener){
        try {
            // The earlier listener is unregistered first, so this object keeps at most one
            // listener registered. Any exception here, for example from a sensor manager that was
            // never set, is printed and swallowed.
            if (this.sensorEventListener != null) {
                sensorManager.unregisterListener(this.sensorEventListener);
            }
            this.sensorEventListener = sensorEventListener;
            sensorManager.registerListener(sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_GAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Отключение сервиса*/
    public void unregisterService(){
        sensorManager.unregisterListener(sensorEventListener);
    }

    /**
     * Проверка принадлежности попадание нужных значение дабовых границ
     * @param value текущее значение с сенсора
     * @param from минимальная граница для значения
     * @param to максимальная граница для значения
     * @return true - если число входит в промежуток, иначе false
     */
    private boolean in(float value, int from, int to){
        // Both bounds are exclusive, so a value equal to from or to falls outside.
        return value > from && value < to ? true : false;
    }

    private int getCurrentOrientation(SensorEvent event) {
        /** rotation Z */
        float rZ = event.values[2] * 100;

        // The third rotation-vector component is scaled by 100 and sorted into ranges. The ranges
        // meet only at their exclusive ends, so exact values such as 30, -15, -50 or -75 match
        // none and yield -1. Values at or above 75, or at or below -75, also yield -1.
        if (in(rZ, 30, 75)) {    // PORTRAIT
            return 0;
        } else if (in(rZ, -75, -50)) { // LANDSCAPE_LEFT
            return 1;
        } else if (in(rZ, -50, -15)) { // REVERS PORTRAIT
            return 2;
        } else if (in(rZ, -15, 30)) {    // LANDSCAPE RIGHT
            return 3;
        }
        // other orientation
        return -1;
    }

    public int onSensorChange(SensorEvent event){
        // lastUpdateTime starts at 0, so the first event always passes. An event inside the period
        // returns -1, the same code as an unmatched angle.
        if(System.currentTimeMillis() - lastUpdateTime < updatePeriod) return -1;
        lastUpdateTime = System.currentTimeMillis();

        currentOrientation = getCurrentOrientation(event);
        Log.d("ScreenData", "" + currentOrientation);
        return currentOrientation;
    }

    /** Определение ширины и высоты II */
    public void defineScreenSize(Display display){
        width = display.getWidth();
        height = display.getHeight();
        Log.d("Display", width + " " + height);
        calcDiagonalInches(display);
    }

    /** Функция вычисления диагонали в дюймах */
    public void calcDiagonalInches(Display display) {
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // These are the metrics' pixel sizes, kept in local variables; the width and height fields
        // keep the values stored by defineScreenSize.
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        //getting width and height in inches
        double wi = (double) width / (double) dm.xdpi;
        double hi = (double) height / (double) dm.ydpi;
        //calculating inches
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        screenInches = Math.sqrt(x + y);
        screenInches = roundingInches(screenInches);

        Log.d("DisplayDiagonal", screenInches + "");
    }

    /**
     * Округление числа в дюймах
     */
    private double roundingInches(double number) {
        double roundedNumber = 0;
        // The number's text is cut after the first decimal digit, which truncates rather than
        // rounds: 5.507 and 5.59 both become 5.5. If parsing fails, the result stays 0.
        String buff = number + "";
        String [] numberParts = buff.split("\\.");
        if(numberParts.length > 0){
            buff = numberParts[0] + "." + numberParts[1].substring(0, 1);
        }

        try{
            roundedNumber = Double.valueOf(buff);
        } catch (NumberFormatException e){
            Log.d("Rounding error", e.getMessage());
        }

        return roundedNumber;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getScreenProportion() {
        return proportion;
    }

    public double getDiagonal() {
        return screenInches;
    }
}

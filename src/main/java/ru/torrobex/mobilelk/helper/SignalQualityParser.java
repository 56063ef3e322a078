package ru.torrobex.mobilelk.helper;

import java.util.Arrays;
import java.util.HashMap;

import ru.torrobex.mobilelk.R;

/**
 * Smooths TxPacketLossPercentage over the last three readings and maps the average to a level from
 * 0 to 5.
 */
public class SignalQualityParser {

    private HashMap<String, Object> signalQualityData = new HashMap<>();
    private double[] data;
    private final int count = 3;
    private int signalQuality = 5;
    private double averageData;

    public SignalQualityParser(){
        data = new double[count];
        // -1 marks a window with no reading yet; a loss percentage is never negative.
        Arrays.fill(data, -1);
    }

    /***************
     * GETTERS & SETTERS
     */
    public void setSignalQualityData(HashMap<String, Object> signalQualityData) {
        this.signalQualityData = signalQualityData;
    }

    /*************
     * METHODS
     */
    public void parseSignalQuality() {
        if (signalQualityData == null) {
            return;
        }

        double lossPacket;
        Object oLossPacket;

        if ((oLossPacket = signalQualityData.get("TxPacketLossPercentage")) == null)
            return;

        // The value is read through its string form, so any object whose toString parses as a
        // double works; otherwise valueOf throws NumberFormatException.
        lossPacket = Double.valueOf(oLossPacket.toString());

        migrateData(lossPacket);
        calcAverageData();

        // Bounds are inclusive and checked in order, so a shared edge such as 10 belongs to the
        // higher level.
        if (in(0, 10, averageData)) {
            signalQuality = 5;
        } else if (in(10, 25, averageData)) {
            signalQuality = 4;
        } else if (in(25, 40, averageData)) {
            signalQuality = 3;
        } else if (in(40, 50, averageData)) {
            signalQuality = 2;
        } else if (in(50, 0, averageData)) {
            signalQuality = 1;
        } else {
            signalQuality = 0;
        }
    }

    public int getSignalQualityImage() {
        switch (signalQuality) {
            case 1:
                return R.drawable.signal_quality_1;
            case 2:
                return R.drawable.signal_quality_2;
            case 3:
                return R.drawable.signal_quality_3;
            case 4:
                return R.drawable.signal_quality_4;
            case 5:
                return R.drawable.signal_quality_5;
            default:
                return R.drawable.signal_quality_1;
        }
    }

    /********************
     * HELPER METHODS
     */
    private void migrateData(double value) {
        // The first reading fills the whole window, so it weighs fully. Otherwise the window
        // shifts left by one; the shift is written for a count of 3.
        if(data[0] < 0){
            for (int i = 0; i < count ;i++) {
                data[i] = value;
            }
        } else {
            for (int i = 0; i <= 1; i++) {
                data[i] = data[i + 1];
            }
            data[count - 1] = value;
        }
    }

    /**
     * Функция вычисления среднего арифметического значение с массива значении
     */
    private void calcAverageData() {
        // Example: a window of 10, 20, 30 averages 20, which maps to level 4.
        averageData = 0;
        for (int i = 0; i < count; i++) {
            averageData = averageData + data[i];
        }
        averageData = averageData / count;
    }

    /**
     * Убеждаемся что число входит в диапазон по параметрам.
     *
     * @param from  От
     * @param to    До
     * @param value Число
     * @return true - если входит. false - если не входит
     */
    private boolean in(double from, double to, double value) {
        boolean isIn = false;
        if (value >= from && value <= to) {
            isIn = true;
        }
        return isIn;
    }

}

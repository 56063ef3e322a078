/*
 * Formats chart axis values as whole numbers by casting to int, which truncates toward zero: 3.9
 * becomes "3" and -2.7 becomes "-2".
 */
package ru.torrobex.mobilelk.helper;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class BarYValueFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        return ((int) value) + "";
    }
}

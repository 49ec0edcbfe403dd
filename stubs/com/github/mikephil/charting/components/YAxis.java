/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private boolean mStartAtZero = true;
    private Float mAxisMinValue;
    private Float mAxisMaxValue;
    private YAxisValueFormatter mValueFormatter;

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public boolean isStartAtZeroEnabled() {
        return mStartAtZero;
    }

    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    public Float getAxisMinValue() {
        return mAxisMinValue;
    }

    public Float getAxisMaxValue() {
        return mAxisMaxValue;
    }

    public void setValueFormatter(YAxisValueFormatter f) {
        mValueFormatter = f;
    }

    public YAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}

/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, SINGLE_TAP
    }
}

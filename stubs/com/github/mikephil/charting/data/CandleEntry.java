/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    private float mHigh;

    public CandleEntry(int xIndex, float high) {
        super(high, xIndex);
        mHigh = high;
    }

    public float getHigh() {
        return mHigh;
    }
}

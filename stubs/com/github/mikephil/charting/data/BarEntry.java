/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.data;

/** A bar; a stacked bar holds one value a segment and its value is their sum. */
public class BarEntry extends Entry {

    private float[] mVals;

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }

    public BarEntry(float[] vals, int xIndex) {
        super(sum(vals), xIndex);
        mVals = vals;
    }

    public float[] getVals() {
        return mVals;
    }

    private static float sum(float[] vals) {
        float s = 0f;
        for (float v : vals) {
            s += v;
        }
        return s;
    }
}

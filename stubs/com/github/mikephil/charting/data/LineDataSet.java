/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    private float mLineWidth = 1f;
    private boolean mDrawCubic;
    private boolean mDrawFilled;
    private boolean mDrawCircles = true;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setColor(int color) {
        mColors = new int[]{color};
    }

    /** In dp. */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCubic(boolean enabled) {
        mDrawCubic = enabled;
    }

    public boolean isDrawCubicEnabled() {
        return mDrawCubic;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }
}

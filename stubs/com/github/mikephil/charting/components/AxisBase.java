/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    protected boolean mDrawLabels = true;
    protected boolean mDrawGridLines = true;
    protected final List<LimitLine> mLimitLines = new ArrayList<LimitLine>();

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void addLimitLine(LimitLine l) {
        mLimitLines.add(l);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}

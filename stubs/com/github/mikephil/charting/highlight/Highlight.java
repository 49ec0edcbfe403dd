/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.highlight;

/** A selected entry: its x slot, its series and, for a stacked bar, its segment (-1 for none). */
public class Highlight {

    private final int mXIndex;
    private final int mDataSetIndex;
    private final int mStackIndex;

    public Highlight(int xIndex, int dataSetIndex, int stackIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
        mStackIndex = stackIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    public int getStackIndex() {
        return mStackIndex;
    }
}

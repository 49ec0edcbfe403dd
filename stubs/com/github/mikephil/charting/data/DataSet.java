/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** The entries of one series in x order, with how they are drawn. */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    protected final List<T> mValues;
    protected final String mLabel;
    protected int[] mColors = {Color.rgb(64, 89, 128)};
    protected boolean mDrawValues = true;
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;

    public DataSet(List<T> values, String label) {
        mValues = values;
        mLabel = label;
    }

    @Override
    public void addEntry(T e) {
        mValues.add(e);
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public void removeFirst() {
        if (!mValues.isEmpty()) {
            mValues.remove(0);
        }
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    /** Colour of segment or point {@code i}; the colours repeat. */
    public int getColor(int i) {
        return mColors[i % mColors.length];
    }
}

/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

/** What axes and the legend share: shown or not, text colour and size. */
public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected int mTextColor = Color.BLACK;
    protected float mTextSize = 10f * Resources.getSystem().getDisplayMetrics().density;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /** In dp. */
    public void setTextSize(float size) {
        mTextSize = size * Resources.getSystem().getDisplayMetrics().density;
    }

    /** In pixels. */
    public float getTextSize() {
        return mTextSize;
    }
}

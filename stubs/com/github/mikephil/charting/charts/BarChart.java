/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/** One bar a slot and series, its segments stacked from zero in the colours of its series. */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean mDrawBarShadow;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) {
        mDrawBarShadow = enabled;
    }

    @Override
    protected float[] entryRange(Entry e) {
        float[] vals = ((BarEntry) e).getVals();
        if (vals == null) {
            return super.entryRange(e);
        }
        float neg = 0f;
        float pos = 0f;
        for (float v : vals) {
            if (v < 0) {
                neg += v;
            } else {
                pos += v;
            }
        }
        return new float[]{neg, pos};
    }

    /** Bottom and top value of each segment (one segment for a plain bar). */
    private float[][] segments(BarEntry e) {
        float[] vals = e.getVals() != null ? e.getVals() : new float[]{e.getVal()};
        float[][] r = new float[vals.length][];
        float neg = 0f;
        float pos = 0f;
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] < 0) {
                r[i] = new float[]{neg + vals[i], neg};
                neg += vals[i];
            } else {
                r[i] = new float[]{pos, pos + vals[i]};
                pos += vals[i];
            }
        }
        return r;
    }

    @Override
    protected void drawData(Canvas canvas) {
        int sets = mData.getDataSets().size();
        float groupWidth = slotWidth() * 0.8f;
        float barWidth = groupWidth / sets;
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < sets; s++) {
            IBarDataSet set = mData.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (e.getXIndex() > mPhaseX * getSlotCount()) {
                    continue;
                }
                float left = xPixel(e.getXIndex()) - groupWidth / 2 + s * barWidth;
                if (mDrawBarShadow) {
                    mRenderPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, mContent.top, left + barWidth, mContent.bottom, mRenderPaint);
                }
                float[][] seg = segments(e);
                for (int k = 0; k < seg.length; k++) {
                    mRenderPaint.setColor(((BarDataSet) set).getColor(k));
                    canvas.drawRect(left, yPixel(seg[k][1] * mPhaseY), left + barWidth, yPixel(seg[k][0] * mPhaseY),
                            mRenderPaint);
                }
            }
        }
    }

    @Override
    protected int stackIndexAt(Entry e, float y) {
        if (((BarEntry) e).getVals() == null) {
            return -1;
        }
        float[][] seg = segments((BarEntry) e);
        for (int k = 0; k < seg.length; k++) {
            if (y <= yPixel(seg[k][0]) && y >= yPixel(seg[k][1])) {
                return k;
            }
        }
        return -1;
    }
}

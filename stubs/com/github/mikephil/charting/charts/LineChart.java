/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Each series as a line through its entries in x order. */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (ILineDataSet s : mData.getDataSets()) {
            LineDataSet set = (LineDataSet) s;
            Path path = new Path();
            Path fill = new Path();
            float prevX = 0f;
            float prevY = 0f;
            float firstX = 0f;
            int drawn = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getXIndex() > mPhaseX * getSlotCount()) {
                    break;
                }
                float x = xPixel(e.getXIndex());
                float y = yPixel(e.getVal() * mPhaseY);
                if (drawn == 0) {
                    path.moveTo(x, y);
                    fill.moveTo(x, mContent.bottom);
                    fill.lineTo(x, y);
                    firstX = x;
                } else if (set.isDrawCubicEnabled()) {
                    float cx = (prevX + x) / 2;
                    path.cubicTo(cx, prevY, cx, y, x, y);
                    fill.cubicTo(cx, prevY, cx, y, x, y);
                } else {
                    path.lineTo(x, y);
                    fill.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
                drawn++;
                if (set.isDrawCirclesEnabled()) {
                    mRenderPaint.setStyle(Paint.Style.FILL);
                    mRenderPaint.setColor(set.getColor(i));
                    canvas.drawCircle(x, y, 3f * mDensity, mRenderPaint);
                }
            }
            if (drawn == 0) {
                continue;
            }
            if (set.isDrawFilledEnabled() && drawn > 1) {
                fill.lineTo(prevX, mContent.bottom);
                fill.lineTo(firstX, mContent.bottom);
                fill.close();
                mRenderPaint.setStyle(Paint.Style.FILL);
                mRenderPaint.setColor(set.getColor(0));
                mRenderPaint.setAlpha(85);
                canvas.drawPath(fill, mRenderPaint);
                mRenderPaint.setAlpha(255);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setColor(set.getColor(0));
            mRenderPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(path, mRenderPaint);
        }
    }
}

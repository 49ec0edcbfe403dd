/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * A chart of series over x slots (one a label of the data) against the left y axis: draws the grid, the axis
 * labels, the limit lines, the data (by the subclass), the values, the selected value's marker and the
 * description. A tap selects the value under it.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    /** The paint of the description text. */
    public static final int PAINT_DESCRIPTION = 4;

    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected final Legend mLegend = new Legend();
    protected final float mDensity;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mGridBackgroundPaint = new Paint();
    private Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mDescription = "";
    private String mNoDataTextDescription;
    private boolean mDrawBorders;
    private boolean mDrawGridBackground = true;
    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private MarkerView mMarkerView;
    private Highlight[] mHighlighted;
    private OnChartGestureListener mGestureListener;
    private OnChartValueSelectedListener mSelectionListener;
    /** Share of the x slots (phase x) and of the values' height (phase y) drawn while animating in. */
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;
    protected final RectF mContent = new RectF();
    protected float mYMin;
    protected float mYMax;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(mDensity / 2);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mDescPaint.setTextSize(9f * mDensity);
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        mTextPaint.setTextSize(9f * mDensity);
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
        mHighlighted = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
    }

    /** Shown with no data. */
    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public Paint getPaint(int which) {
        return which == PAINT_DESCRIPTION ? mDescPaint : null;
    }

    public void setPaint(Paint p, int which) {
        if (which == PAINT_DESCRIPTION) {
            mDescPaint = p;
        }
    }

    public void setMarkerView(MarkerView v) {
        mMarkerView = v;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    /** Selects these values (null or empty: none). */
    public void highlightValues(Highlight[] highs) {
        mHighlighted = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    public void animateX(int durationMillis) {
        animate(durationMillis, true, false);
    }

    public void animateY(int durationMillis) {
        animate(durationMillis, false, true);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animate(durationMillisX, true, false);
        animate(durationMillisY, false, true);
    }

    private void animate(int duration, final boolean x, final boolean y) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(duration);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float phase = (Float) animation.getAnimatedValue();
                if (x) {
                    mPhaseX = phase;
                }
                if (y) {
                    mPhaseY = phase;
                }
                invalidate();
            }
        });
        a.start();
    }

    /** Number of x slots: one a label, at least one. */
    protected int getSlotCount() {
        return mData == null ? 1 : Math.max(1, mData.getXVals().size());
    }

    protected float slotWidth() {
        return mContent.width() / getSlotCount();
    }

    /** Pixel x of the centre of slot {@code xIndex}. */
    protected float xPixel(int xIndex) {
        return mContent.left + (xIndex + 0.5f) * slotWidth();
    }

    /** Pixel y of value {@code v} on the left axis. */
    protected float yPixel(float v) {
        return mContent.bottom - (v - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    /** Lowest and highest value that the subclass draws for this entry. */
    protected float[] entryRange(Entry e) {
        return new float[]{e.getVal(), e.getVal()};
    }

    private void computeYRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float[] r = entryRange(set.getEntryForIndex(i));
                min = Math.min(min, r[0]);
                max = Math.max(max, r[1]);
            }
        }
        for (LimitLine l : mAxisLeft.getLimitLines()) {
            min = Math.min(min, l.getLimit());
            max = Math.max(max, l.getLimit());
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        if (mAxisLeft.isStartAtZeroEnabled()) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (mAxisLeft.getAxisMinValue() != null) {
            min = mAxisLeft.getAxisMinValue();
        }
        if (mAxisLeft.getAxisMaxValue() != null) {
            max = mAxisLeft.getAxisMaxValue();
        }
        if (max <= min) {
            max = min + 1f;
        }
        mYMin = min;
        mYMax = max;
    }

    private String yLabel(float v) {
        if (mAxisLeft.getValueFormatter() != null) {
            return mAxisLeft.getValueFormatter().getFormattedValue(v, mAxisLeft);
        }
        return Utils.formatNumber(v, mYMax - mYMin < 10 ? 1 : 0, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setColor(Color.DKGRAY);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            if (mNoDataTextDescription != null) {
                canvas.drawText(mNoDataTextDescription, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        computeYRange();
        int yLabels = 5;
        boolean leftLabels = mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled();
        mTextPaint.setTextSize(mAxisLeft.getTextSize());
        float labelWidth = 0f;
        if (leftLabels) {
            for (int i = 0; i <= yLabels; i++) {
                labelWidth = Math.max(labelWidth, mTextPaint.measureText(yLabel(mYMin + i * (mYMax - mYMin) / yLabels)));
            }
        }
        float m = 8f * mDensity;
        boolean xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        float xLabelHeight = xLabels ? mXAxis.getTextSize() + m / 2 : 0f;
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        mContent.set(getPaddingLeft() + labelWidth + m, getPaddingTop() + m + (xBottom ? 0 : xLabelHeight),
                getWidth() - getPaddingRight() - m, getHeight() - getPaddingBottom() - m - (xBottom ? xLabelHeight : 0)
                        - (mDescription.isEmpty() ? 0 : mDescPaint.getTextSize()));
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }

        if (mDrawGridBackground) {
            canvas.drawRect(mContent, mGridBackgroundPaint);
        }
        mTextPaint.setColor(mAxisLeft.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= yLabels; i++) {
            float v = mYMin + i * (mYMax - mYMin) / yLabels;
            float y = yPixel(v);
            if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(mContent.left, y, mContent.right, y, mGridPaint);
            }
            if (leftLabels) {
                canvas.drawText(yLabel(v), mContent.left - m / 2, y + mTextPaint.getTextSize() / 3, mTextPaint);
            }
        }
        List<String> xVals = mData.getXVals();
        mTextPaint.setTextSize(mXAxis.getTextSize());
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        int step = Math.max(1, mXAxis.getSpaceBetweenLabels() + 1);
        for (int i = 0; i < getSlotCount(); i++) {
            float x = xPixel(i);
            if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mGridPaint);
            }
            if (xLabels && i % step == 0 && i < xVals.size() && xVals.get(i) != null) {
                float y = xBottom ? mContent.bottom + mXAxis.getTextSize() + m / 4 : mContent.top - m / 4;
                canvas.drawText(xVals.get(i), x, y, mTextPaint);
            }
        }

        int save = canvas.save();
        canvas.clipRect(mContent);
        drawData(canvas);
        canvas.restoreToCount(save);

        for (LimitLine l : mAxisLeft.getLimitLines()) {
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setColor(l.getLineColor());
            mRenderPaint.setStrokeWidth(l.getLineWidth() * mDensity);
            mRenderPaint.setPathEffect(l.getDashPathEffect());
            float y = yPixel(l.getLimit());
            canvas.drawLine(mContent.left, y, mContent.right, y, mRenderPaint);
            mRenderPaint.setPathEffect(null);
        }

        drawValues(canvas);

        if (mDrawBorders) {
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setColor(Color.BLACK);
            mRenderPaint.setStrokeWidth(mDensity);
            canvas.drawRect(mContent, mRenderPaint);
        }

        if (mHighlighted != null && mMarkerView != null) {
            for (Highlight h : mHighlighted) {
                Entry e = entryFor(h);
                if (e != null && e.getXIndex() <= mPhaseX * getSlotCount()) {
                    mMarkerView.refreshContent(e, h);
                    mMarkerView.draw(canvas, xPixel(e.getXIndex()), yPixel(e.getVal() * mPhaseY));
                }
            }
        }

        if (!mDescription.isEmpty()) {
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - m, getHeight() - getPaddingBottom() - m / 2,
                    mDescPaint);
        }
    }

    /** Draws the series inside {@link #mContent}. */
    protected abstract void drawData(Canvas canvas);

    private void drawValues(Canvas canvas) {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(9f * mDensity);
        mTextPaint.setColor(Color.DKGRAY);
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (!(set instanceof DataSet) || !((DataSet<?>) set).isDrawValuesEnabled()) {
                continue;
            }
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getXIndex() >= 0 && e.getXIndex() <= mPhaseX * getSlotCount()) {
                    canvas.drawText(yLabel(e.getVal()), xPixel(e.getXIndex()), yPixel(e.getVal() * mPhaseY) - 4 * mDensity,
                            mTextPaint);
                }
            }
        }
    }

    protected Entry entryFor(Highlight h) {
        if (mData == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= mData.getDataSets().size()) {
            return null;
        }
        IDataSet<? extends Entry> set = mData.getDataSets().get(h.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (set.getEntryForIndex(i).getXIndex() == h.getXIndex()) {
                return set.getEntryForIndex(i);
            }
        }
        return null;
    }

    /** The segment of {@code e} at pixel height y, or -1. */
    protected int stackIndexAt(Entry e, float y) {
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mGestureListener != null) {
                mGestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
            }
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (mGestureListener != null) {
            mGestureListener.onChartSingleTapped(event);
            mGestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.SINGLE_TAP);
        }
        if (!mData.isHighlightEnabled() || mContent.width() <= 0) {
            return true;
        }
        int xIndex = (int) ((event.getX() - mContent.left) / slotWidth());
        Highlight h = null;
        Entry hit = null;
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        for (int s = 0; s < sets.size() && hit == null; s++) {
            for (int i = 0; i < sets.get(s).getEntryCount(); i++) {
                Entry e = sets.get(s).getEntryForIndex(i);
                if (e.getXIndex() == xIndex) {
                    hit = e;
                    h = new Highlight(xIndex, s, stackIndexAt(e, event.getY()));
                    break;
                }
            }
        }
        boolean same = h != null && mHighlighted != null && mHighlighted[0].getXIndex() == h.getXIndex()
                && mHighlighted[0].getDataSetIndex() == h.getDataSetIndex();
        if (hit == null || same) {
            highlightValues(null);
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            highlightValues(new Highlight[]{h});
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(hit, h.getDataSetIndex(), h);
            }
        }
        return true;
    }
}

/* Stands in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves: only the members the app calls. */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/** A view drawn by the chart over the selected value, filled from the layout it is given. */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        View inflated = LayoutInflater.from(context).inflate(layoutResource, this);
        inflated.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public abstract void refreshContent(Entry e, Highlight highlight);

    public abstract int getXOffset(float xpos);

    public abstract int getYOffset(float ypos);

    /** Lays the marker out and draws it with its offsets from the point (posX, posY). */
    public void draw(Canvas canvas, float posX, float posY) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        int save = canvas.save();
        canvas.translate(posX + getXOffset(posX), posY + getYOffset(posY));
        draw(canvas);
        canvas.restoreToCount(save);
    }
}

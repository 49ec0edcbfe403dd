/*
 * Draws a horizontal bar split into coloured segments whose widths are proportional to their
 * values. addSegment appends to the parallel values and colors lists, and one vertical
 * LinearGradient per colour is rebuilt whenever the view has a height, both on each add and in
 * onSizeChanged. onDraw walks the gradients list, so segments added before layout appear only
 * after a size change rebuilds the gradients.
 */
package ch.dorlevan.meltemex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SegmentedBarView extends View {

    public List<Float> values = new ArrayList<>();

    public List<Integer> colors = new ArrayList<>();

    public final Paint paint = new Paint();

    public List<LinearGradient> gradients = new ArrayList<>();

    public SegmentedBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Zero and negative values are dropped, which keeps the total in onDraw positive once any
     * segment exists.
     */
    public synchronized void addSegment(float value, Integer color) {
        if (value > 0) {
            values.add(value);
            colors.add(color);
            updateGradients();
            invalidate();
        }
    }

    public synchronized void updateGradients() {
        final int height = getHeight();
        // Before layout the height is 0 and the old gradients are kept; onSizeChanged calls this
        // again once the view is measured.
        if (height > 0) {
            gradients.clear();
            for (int i = 0; i < colors.size(); i++) {
                // end color is the start color converted to HSV and back
                int start = colors.get(i);
                float[] start_hsv = new float[3];
                Color.colorToHSV(start, start_hsv);
                int end = Color.HSVToColor(start_hsv);
                gradients.add(new LinearGradient(0, 0, 0, height, start, end, Shader.TileMode.MIRROR));
            }
        }
    }

    /**
     * Does not invalidate, so the bar keeps its last drawing until something else triggers a
     * redraw.
     */
    public synchronized void clear() {
        values.clear();
        colors.clear();
        gradients.clear();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float total = 0;

        for (float f : values) {
            total += f;
        }

        paint.setAntiAlias(true);

        float left = 0;
        float right = 0;

        // Iterates the gradients, which hold one entry per colour once rebuilt; when the list is
        // empty nothing is drawn.
        for (int i = 0; i < gradients.size(); i++) {
            paint.setShader(gradients.get(i));
            // Values 1 and 3 on a 400 px wide view give a total of 4, so the first segment spans
            // 0–100 and the second 100–400.
            right = left + values.get(i) / total * getWidth();

            canvas.drawRect(left, 0, right, getHeight(), paint);

            left = right;
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateGradients();
    }


}

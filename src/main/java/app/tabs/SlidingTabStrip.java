/*
 * A LinearLayout of tab views that paints its own decorations in onDraw. It draws a colored
 * indicator under the selected tab, a full-width bottom border, and vertical dividers between
 * tabs. The indicator position is read from selectedPosition and selectionOffset at draw time: an
 * offset between 0 and 1 slides and color-blends the indicator toward the next tab. Colors come
 * from customTabColorizer when it is set, otherwise from the built-in SimpleTabColorizer.
 */
package app.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import ch.dorlevan.meltemex.views.tabs.SlidingTabLayout;

public class SlidingTabStrip extends LinearLayout {

    public final int bottomBorderThickness;
    public final Paint selectedIndicatorPaint;
    public final Paint dividerPaint;
    public final Paint bottomBorderPaint;

    public final float dividerHeight;
    public final int selectedIndicatorThickness;

    public final SimpleTabColorizer defaultColorizer;
    public SlidingTabLayout.TabColorizer customTabColorizer;

    public int selectedPosition;
    public float selectionOffset;

    public final int dividerColor;

    public SlidingTabStrip(Context context) {
        super(context, null);
        // ViewGroups skip onDraw by default; without this call, none of the strip decorations
        // would be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        // Alpha 38 of 255 (about 15%) over the theme foreground color gives the bottom border
        // color; the default dividers use alpha 32.
        dividerColor  = Color.argb(38, Color.red(themeForegroundColor), Color.green(themeForegroundColor), Color.blue(themeForegroundColor));

        defaultColorizer = new SimpleTabColorizer();
        // A single entry means every position gets this color through the modulo lookup.
        defaultColorizer.indicatorColors = new int[]{0xFF33b5e5};
        defaultColorizer.dividerColors = new int[]{Color.argb(32, Color.red(themeForegroundColor), Color.green(themeForegroundColor), Color.blue(themeForegroundColor))};

        // Sizes are given in dp and converted to px; at density 2.0 the border is 4 px and the
        // indicator 8 px.
        bottomBorderThickness = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(dividerColor);

        selectedIndicatorThickness = (int) (4 * density);
        selectedIndicatorPaint = new Paint();

        // A fraction of the strip height, clamped to the range 0 to 1 in onDraw. For example, a
        // height of 96 gives a 48 px divider starting at y 24.
        dividerHeight = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultColorizer;

        if (childCount > 0) {
            // Relies on selectedPosition being a valid child index.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // With offset 0.25, a selected tab spanning 0 to 100 and a next tab spanning 100 to
            // 220, the indicator spans 25 to 130.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor is weighted by the offset, so the indicator color reaches the next
                    // tab's color as the offset approaches 1.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }
        // The border is drawn after the indicator, so it covers the indicator's bottom 2 dp.
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height,
                bottomBorderPaint);

        // Vertical dividers between the tabs
        int separatorTop = (height - dividerHeightPx) / 2;
        // The loop draws one divider at the right edge of each tab except the last.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Mixes each channel linearly and truncates the result. Red 255 blended with 0 at ratio 0.25
     * gives 63. Color.rgb makes the result fully opaque, so any alpha in the inputs is dropped.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        public int[] indicatorColors;
        public int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // The modulo cycles through the colors, so position 3 with two colors uses index 1. An
            // empty array throws ArithmeticException.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }
    }
}

/*
 * An ImageView that, with view-bound adjustment on and exactly one dimension fixed by the parent,
 * derives the other dimension from the drawable's intrinsic aspect ratio. setAdjustViewBounds
 * records the flag in a public field that onMeasure reads, and also passes it to ImageView.
 * hasDelayingParent decides whether the derived size may exceed what the measure spec offers. With
 * no drawable, no adjustment, or both or neither dimension exact, ImageView measures normally.
 */
package ch.dorlevan.meltemex.app.ui.speedtest.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AdjustableImageView extends ImageView {

    /**
     * Kept in step by setAdjustViewBounds; assigning it directly changes onMeasure without
     * updating ImageView's own setting.
     */
    public boolean adjustViewBounds;

    public AdjustableImageView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public AdjustableImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Walks up the ancestors until a null or non-ViewGroup parent, returning true at the first
     * ViewGroup whose shouldDelayChildPressedState is true.
     */
    public final boolean hasDelayingParent() {

        ViewParent parent = getParent();

        while (parent != null && parent instanceof ViewGroup) {

            ViewGroup viewGroup = (ViewGroup) parent;

            if (viewGroup.shouldDelayChildPressedState()) {
                return true;
            } else {
                parent = parent.getParent();
            }
        }

        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        if (d == null) {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            return;
        }

        // Follow the drawable's aspect ratio when view bounds are adjustable
        if (adjustViewBounds) {

            int drawableWidth = d.getIntrinsicWidth();
            int drawableHeight = d.getIntrinsicHeight();

            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            // height is exact but not the width
            if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {

                // Multiplying before dividing limits integer truncation; for a 200x100 drawable
                // and an exact height of 300, the width is 300*200/100 = 600. A positive intrinsic
                // height is required.
                int calculatedWidth = (heightSize * drawableWidth / drawableHeight);

                if (hasDelayingParent()) {

                    // Under a delaying ancestor the derived width is used uncapped, even beyond
                    // widthSize.
                    setMeasuredDimension(calculatedWidth, heightSize);

                } else {

                    // Otherwise the width is capped by the spec: with widthSize 400 the 600 above
                    // becomes 400 while the height stays 300, so the aspect ratio is not kept.
                    setMeasuredDimension(Math.min(calculatedWidth, widthSize), Math.min(heightSize, heightSize));
                }

            // width is exact but not the height
            } else if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {

                // For a 200x100 drawable and an exact width of 400, the height is 400*100/200 =
                // 200; a positive intrinsic width is required.
                int calculatedHeight = (widthSize * drawableHeight / drawableWidth);

                if (hasDelayingParent()) {

                    setMeasuredDimension(widthSize, calculatedHeight);

                } else {

                    // Without a delaying ancestor the derived height is capped by the spec's
                    // height size.
                    setMeasuredDimension(Math.min(widthSize, widthSize), Math.min(calculatedHeight, heightSize));
                }

            // both or neither dimension is exact
            } else {

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {

        // The field is set before the superclass call, so any layout the superclass then requests
        // measures with the new value.
        this.adjustViewBounds = adjustViewBounds;

        super.setAdjustViewBounds(adjustViewBounds);
    }
}

/*
 * A checkbox that draws its button image itself, centered horizontally, instead of leaving it to
 * the base class. The setButtonDrawable overrides only store the drawable in a field, the
 * constructors reread the android:button attribute into that field, and onDraw and
 * drawableStateChanged keep its state and position up to date.
 */
package ch.dorlevan.meltemex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;

public class CheckButton extends  CheckBox {

    public Drawable buttonDrawable;

    public CheckButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        // The override only stores into the field and does not pass the drawable to the base
        // class, so the base class gets no button image; clearing here comes before the attribute
        // is read again.
        setButtonDrawable(null);
        initResource(attrs);
    }

    public CheckButton(Context context, AttributeSet attrs , int defStyle) {
        super(context,attrs,defStyle);
        setButtonDrawable(null);
        initResource(attrs);
    }

    private void initResource(AttributeSet attrs) {
        // Returns -1 when the attribute is missing, and the check below then leaves the field
        // null.
        int drawableResId = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "button", -1);
        if (drawableResId > 0) {
            setButtonDrawable(drawableResId);
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (buttonDrawable != null) {
            final int[] myDrawableState = getDrawableState();
            buttonDrawable.setState(myDrawableState);
            // Redraws so a checked or pressed state shows at once.
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            buttonDrawable.setState(getDrawableState());

            final int verticalGravity = getGravity() &
                    Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();

            // y stays 0 for top or unset gravity; with a view 100 high and a drawable 40 high,
            // BOTTOM gives 60 and CENTER_VERTICAL gives 30.
            int y = 0;

            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            final int buttonWidth = buttonDrawable.getIntrinsicWidth();
            // For a view 200 wide and a drawable 48 wide, the left edge is at 76.
            final int buttonLeft = (getWidth() - buttonWidth) / 2;
            buttonDrawable.setBounds(buttonLeft, y, buttonLeft + buttonWidth, y
                    + height);
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    public void setButtonDrawable(int resid) {
        setButtonDrawable(getContext().getResources().getDrawable(resid));
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        buttonDrawable = d;
    }

}

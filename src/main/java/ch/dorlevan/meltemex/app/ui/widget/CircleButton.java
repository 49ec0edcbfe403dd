package ch.dorlevan.meltemex.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.styles.StyleableAttributes;

import pe.com.claro.qoe.selfcare.R;

/**
 * Circular button with an optional image inside, an optional rotating circle
 * around it and an optional color applied to both the circle and the image.
 */
public class CircleButton extends FrameLayout {

	public boolean rotating = false;

	public CircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	/**
	 * Called from both constructors. Because it is final, a subclass cannot override it while the
	 * view is still being built.
	 */
	public final void applyAttributes(Context context, AttributeSet attrs) {

		// Inflate the button layout into this view
		LayoutInflater.from(context).inflate(R.layout.circle_button, this);

		// Indices 0, 1 and 2 below are the rotating flag, the image and the color. They must match
		// the order of entries in tabsAttributes.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				StyleableAttributes.tabsAttributes, 0, 0);

		try {
			// Start the circle rotation if requested
			Animation rotate;
			this.rotating  = a.getBoolean(0, false);

			if (rotating) {
				rotate = AnimationUtils.loadAnimation(context, R.anim.rotate_circle);
				((ImageView) findViewById(R.id.RotateCircle))
						.startAnimation(rotate);
			}

			// Optional image inside the button
			Drawable d = a.getDrawable(1);
			if (d != null)
				((ImageView) findViewById(R.id.ButtonImage)).setImageDrawable(d);

			// Apply the content color to both the circle and the image
			Integer noColor = a.getInt(2, 1);

			if (noColor < 1) {
				((ImageView) findViewById(R.id.RotateCircle))
						.setColorFilter(noColor);
				((ImageView) findViewById(R.id.ButtonImage))
						.setColorFilter(noColor);
			}
			

		} // The TypedArray must be recycled after use
		finally {
			a.recycle();
		}

	}

	public CircleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		applyAttributes(context, attrs);

	}

}

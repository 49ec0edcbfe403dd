/*
 * A floating action button that opens the help screen. Its size, margins, image, elevation, white
 * tint and click listener are all applied inside onDraw, just before each draw. The inner listener
 * starts the help activity from the context of the view that was tapped.
 */
package ch.dorlevan.meltemex.app.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.dorlevan.meltemex.app.ui.help.MainHelpActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import pe.com.claro.qoe.selfcare.R;

public class HelpFAB extends FloatingActionButton
{
    public HelpFAB(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    public HelpFAB(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The first state spec that matches wins, but all four colors are white, so the tint is white
     * in every state.
     */
    private ColorStateList getColorStateList() {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[] {
                Color.WHITE,
                Color.WHITE,
                Color.WHITE,
                Color.WHITE
        };
        return new ColorStateList(states, colors);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The cast needs a LinearLayout parent; these settings change the existing params object
        // in place.
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.END|Gravity.BOTTOM;
        // These are raw pixel values, not density-independent units.
        layoutParams.bottomMargin = 16;
        layoutParams.topMargin = 16;
        layoutParams.leftMargin = 16;
        layoutParams.rightMargin = 16;

        setImageResource(R.drawable.help);
        setElevation((float) 6.0);
        setBackgroundTintList(getColorStateList());
        // A new listener replaces the old one on every draw.
        setOnClickListener(new HelpClickListener());

        super.onDraw(canvas);
    }


    public class HelpClickListener implements OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            final Intent intent = new Intent(view.getContext(), MainHelpActivity.class);
            // SINGLE_TOP reuses the help activity when it is already on top of the task instead of
            // stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            view.getContext().startActivity(intent);
        }
    }
}

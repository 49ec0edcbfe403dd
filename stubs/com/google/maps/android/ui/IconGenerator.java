/* Stands in for the Google Maps Android utility library 0.5 (com.google.maps.android), whose clusters show on a Google map only: a plain manager that runs the app's own algorithm and renderer on the stand-in map. */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Draws a marker icon: the content view, with its first TextView showing the text, over the background. */
public class IconGenerator {

    private View mContentView;
    private Drawable mBackground;

    public IconGenerator(Context context) {
        mContentView = new TextView(context);
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public Bitmap makeIcon(CharSequence text) {
        TextView tv = firstTextView(mContentView);
        if (tv != null) {
            tv.setText(text);
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContentView.measure(unspecified, unspecified);
        int w = Math.max(1, mContentView.getMeasuredWidth());
        int h = Math.max(1, mContentView.getMeasuredHeight());
        mContentView.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (mBackground != null) {
            mBackground.setBounds(0, 0, w, h);
            mBackground.draw(canvas);
        }
        mContentView.draw(canvas);
        return bitmap;
    }

    private static TextView firstTextView(View v) {
        if (v instanceof TextView) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView tv = firstTextView(((ViewGroup) v).getChildAt(i));
                if (tv != null) {
                    return tv;
                }
            }
        }
        return null;
    }
}

/*
 * A frame that fills itself with the loading layout in both constructors and lets callers set the
 * message shown in that layout.
 */
package ch.dorlevan.meltemex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import pe.com.claro.qoe.selfcare.R;

/**
 * <p> Inflates the loading layout and shows an optional loading message text
 * </p>
 */

public class LoadingView extends FrameLayout {

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // With a root given, inflate returns the root, so the cast to LoadingView holds.
        LoadingView fragment = (LoadingView) LayoutInflater.from(context).inflate(R.layout.loading_view, this);

    }

    /**
     * Looks up the LoadingText child on each call, so the inflated layout must contain it.
     */
    public void setText(String text)
    {
        ((TextView) findViewById(R.id.LoadingText)).setText(text);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LoadingView fragment = (LoadingView) LayoutInflater.from(context).inflate(R.layout.loading_view, this);

    }

}

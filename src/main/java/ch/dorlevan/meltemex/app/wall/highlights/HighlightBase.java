package ch.dorlevan.meltemex.app.wall.highlights;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.wall.highlight.HighlightType;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * A view shown on top of the wall. HighlightLoader runs load() on the executor and hands its
 * result to onLoadFinished on the main thread; one highlight loads at a time.
 */
public abstract class HighlightBase extends FrameLayout {

    public static final Semaphore loadSemaphore = new Semaphore(1);

    public final Executor executor = Executors.newSingleThreadExecutor();

    public HighlightBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract HighlightType getHighlightType();

    public abstract void onLoadStart();

    public abstract Object load();

    public abstract void onLoadFinished(Object result);
}

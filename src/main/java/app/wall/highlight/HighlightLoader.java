/*
 * Runnable that loads one highlight on the thread that runs it. It waits for the shared
 * loadSemaphore, then posts onLoadStart to the main thread ahead of queued messages. It runs load
 * on the current thread and then posts onLoadFinished with the result. The permit is released on
 * the main thread only after onLoadFinished, so the semaphore's permits limit how many loads
 * overlap.
 */
package app.wall.highlight;

import android.os.Handler;
import android.os.Looper;

import ch.dorlevan.meltemex.app.wall.highlights.HighlightBase;

public class HighlightLoader implements Runnable {

    public final HighlightBase highlight;

    public HighlightLoader(final HighlightBase highlight) {
        this.highlight = highlight;
    }

    @Override
    public void run() {
        try { HighlightBase.loadSemaphore.acquire(); }
        catch (final Exception e) { }

        final Handler handler = new Handler(Looper.getMainLooper()); // post updates on the MAIN thread
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                highlight.onLoadStart();
            }
        });

        final Object result = highlight.load();

        handler.post(new Runnable() {
            @Override
            public void run() {
                highlight.onLoadFinished(result);
                HighlightBase.loadSemaphore.release();
            }
        });
    }

}

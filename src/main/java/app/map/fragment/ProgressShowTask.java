/*
 * Raises the activity's shared load counter until it is positive, then shows the progress
 * indicator. For example, a counter at -1 is incremented to 0, then to 1.
 */
package app.map.fragment;

import ch.dorlevan.meltemex.app.ui.map.MapActivity;

public class ProgressShowTask implements Runnable {
    public final MapActivity activity;

    public ProgressShowTask(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (activity.loadCounter.incrementAndGet() <= 0) {
            // Increment until the counter is positive
        }
        activity.setProgressVisible(true);
    }
}

/*
 * Lowers the activity's shared load counter and hides the progress indicator only when it reaches
 * exactly zero, so overlapping loads keep it visible until the last one ends.
 */
package app.map.fragment;

import ch.dorlevan.meltemex.app.ui.map.MapActivity;

public class ProgressHideTask implements Runnable {
    public final MapActivity activity;

    public ProgressHideTask(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.loadCounter.decrementAndGet() == 0) {
            activity.setProgressVisible(false);
        }
    }
}

package ch.dorlevan.meltemex.core.device.monitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public static interface ForegroundListener {
        public void onBackgrounded();
        public void onForegrounded();
    }

    public boolean inForeground = false;
    /**
     * Starts paused and not in the foreground, so the first resume reports onForegrounded.
     */
    public boolean paused = true;
    public List<ForegroundListener> listeners = new ArrayList<>();

    /**
     * Handler() binds to the constructing thread's Looper, so construct this on a looper thread.
     */
    public Handler handler = new Handler();
    public Runnable pendingPause;

    public ForegroundTracker(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application)
            ((Application)appContext).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !inForeground;
        inForeground = true;

        // Cancels a pending background report so moving between activities doesn't report a brief
        // background.
        if (pendingPause != null) {
            handler.removeCallbacks(pendingPause);
        }

        // notify only when coming back from the background
        if (wasBackground) {
            // Listener exceptions are swallowed so one listener can't stop the others.
            for (ForegroundListener listener : this.listeners) {
                try {
                    listener.onForegrounded();
                } catch (Exception e) {
                }
                ;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;

        // report the background state only if no activity resumes within the delay
        handler.postDelayed(pendingPause = new Runnable() {
            @Override
            public void run() {
                // paused is false again if another activity resumed. inForeground prevents a
                // duplicate onBackgrounded.
                if (inForeground && paused) {
                    inForeground = false;

                    for (ForegroundListener listener : listeners) {
                        try {
                            listener.onBackgrounded();
                        } catch (Exception e) {
                        }
                        ;
                    }
                }
            }
        }, 500L);
    }

    @Override
    public void onActivityDestroyed(Activity arg0) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
    }

    @Override
    public void onActivityStarted(Activity arg0) {
    }

    @Override
    public void onActivityStopped(Activity arg0) {
    }

    @Override
    public void onActivityCreated(Activity arg0, Bundle arg1) {
    }
}

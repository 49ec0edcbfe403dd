/*
 * Forwards app-op change callbacks to the usage-stats subscribers. The constructor captures the
 * shared SdkCore instance. Each onOpChanged call hands the changed package name and the
 * subscriber's current listener list to a UsageStatsNotifier, which runs on the shared subscriber
 * executor rather than on the callback thread.
 */
package app.device;

import android.annotation.TargetApi;
import android.app.AppOpsManager;

import app.core.SdkCore;
import app.events.dispatch.UsageStatsNotifier;

import ch.dorlevan.meltemex.core.subscribers.Subscriber;
import ch.dorlevan.meltemex.core.subscribers.UsageStatsSubscriber;

import java.util.LinkedList;

public class AppOpsWatcher {

    public final SdkCore app;
    public final AppOpListener opListener;

    public AppOpsWatcher() {
        app = SdkCore.instance;
        opListener = new AppOpListener();
    }

    /**
     * AppOpsManager.OnOpChangedListener exists from API 19, so this listener is only usable from
     * that level.
     */
    @TargetApi(19)
    public class AppOpListener implements AppOpsManager.OnOpChangedListener {
        @Override
        public void onOpChanged(String op, String packageName) {
            UsageStatsSubscriber subscriber = app.subscribers.usageStats;
            // The subscriber monitor is held only while the listener list is read and the task is
            // queued; the notifier itself runs later, after the lock is released.
            synchronized (subscriber) {
                LinkedList<UsageStatsSubscriber.Listener> listeners = subscriber.listeners;
                Subscriber.executor.execute(new UsageStatsNotifier(subscriber, packageName, listeners));
            }
        }
    }

}

/*
 * Tells registered listeners that background monitoring was switched on or off.
 * dispatchMonitoringMessage snapshots the listener list under the subscriber's monitor and queues
 * a task on the inherited executor that calls the matching callback on each listener in turn.
 */
package ch.dorlevan.meltemex.core.subscribers;

import java.util.Iterator;
import java.util.LinkedList;

public class BackgroundMonitoringSubscriber extends Subscriber<BackgroundMonitoringSubscriber.Listener> {

    public static final int defaultValue = 0;

    public static enum Message {
        MSG_BACKGROUND_MONITORING_ENABLED,
        MSG_BACKGROUND_MONITORIN_DISABLED
    }

    public static interface Listener {
        void onBackgroundMonitoringEnabled();
        void onBackgroundMonitoringDisabled();
    }

    public synchronized void dispatchMonitoringMessage(final Message type) {
        final LinkedList listeners = new LinkedList(this.listeners);
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Iterator it = listeners.iterator(); it.hasNext();) {
                        Listener listener = (Listener) it.next();
                        // A null type matches neither branch, so every listener is skipped; an
                        // exception from one listener ends the loop and is discarded.
                        if (type == Message.MSG_BACKGROUND_MONITORING_ENABLED)
                            listener.onBackgroundMonitoringEnabled();
                        else
                        if (type == Message.MSG_BACKGROUND_MONITORIN_DISABLED)
                            listener.onBackgroundMonitoringDisabled();
                    }
                    
                } catch (Exception e) {}
            }

        });
    }
}

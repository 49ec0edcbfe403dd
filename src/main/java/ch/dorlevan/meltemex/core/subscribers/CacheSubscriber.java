/*
 * Delivers cache-update buckets to listeners through ResultNotifier, a Runnable that holds the
 * subscriber's monitor while calling each listener's onCacheUpdated. Its finally block then
 * releases the bucket into the tracker's pendingSnapshots under the tracker's own lock, so the
 * bucket is released even when a listener throws. Within run, the subscriber lock is always taken
 * before the tracker lock.
 */
package ch.dorlevan.meltemex.core.subscribers;

import java.util.Iterator;

import app.traffic.stats.TrafficTracker;

public class CacheSubscriber extends Subscriber<CacheSubscriber.Listener> {

    public static interface Listener {
        public void onCacheUpdated(TrafficTracker.Bucket bucket);
    }

    public class ResultNotifier implements Runnable {

        public TrafficTracker.Bucket result;

        public ResultNotifier(TrafficTracker.Bucket result) {
            this.result = result;
        }

        @Override
        public void run() {
            synchronized(CacheSubscriber.this) {
                Iterator it;
                try {
                    for (it = listeners.iterator(); it.hasNext();) {
                        Listener listener = (Listener) it.next();
                        listener.onCacheUpdated(result);
                    }
                } finally {
                    // status.ticker is read when the notifier runs, not when it is built.
                    TrafficTracker ticker = status.ticker;
                    TrafficTracker.Bucket bucket = result;
                    synchronized(ticker) {
                        ticker.pendingSnapshots.release(bucket);
                    }
                }
            }
        }
    };

    public Object lock;

    public CacheSubscriber() {
        lock = new Object();
    }
}

/*
 * Delivers one event to every item of an EventQueue by calling its dispatch for each, holding the
 * read lock so the list cannot change during the loop.
 */
package app.eventbus;

import app.analytics.CommonUtils;

public class SubscriberRunnable implements Runnable {
    public final EventQueue subscriber;
    public final EventData event;

    public SubscriberRunnable(EventQueue subscriber, EventData event) {
        this.subscriber = subscriber;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            subscriber.lock.readLock().lock();

            for (Object listener: subscriber.items) {
                subscriber.dispatch(listener, event);
            }
        } catch (Exception e) {
            // An exception from any dispatch stops delivery to the remaining items and is only
            // logged.
            subscriber.logger.log("Exception in a runnable of a subscriber. " + CommonUtils.stackTraceToString(e));
        } finally {
            subscriber.lock.readLock().unlock();
        }
    }
}

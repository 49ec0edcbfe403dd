/*
 * Creates the executor's worker threads and names each "Subscriber"; the queue passed to the
 * constructor is not kept.
 */
package app.eventbus;

import java.util.concurrent.ThreadFactory;

public class SubscriberThreadFactory implements ThreadFactory {
    public SubscriberThreadFactory(EventQueue queue) {

    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setName("Subscriber");
        return thread;
    }
}

/*
 * Holds a list of items of type T and changes it only through tasks run on a one-thread executor,
 * so post, remove and clear take effect in call order but later than the call. Changes take the
 * write lock. SubscriberRunnable reads the list under the read lock and calls the subclass's
 * dispatch for each item.
 */
package app.eventbus;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.log.Logger;

public abstract class EventQueue<T> {
    public ReadWriteLock lock;
    public Logger logger;
    public LinkedList<T> items;
    public ThreadPoolExecutor executor;


    public EventQueue(Logger logger) {
        TimeUnit timeUnit = TimeUnit.SECONDS;
        LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

        // Fair mode hands the lock out in roughly arrival order, so a steady run of dispatches
        // does not hold off a waiting change indefinitely.
        lock = new ReentrantReadWriteLock(true);
        this.logger = logger;
        items = new LinkedList<T>();

        // single worker thread runs all tasks in submission order
        executor = new ThreadPoolExecutor(1, 1, 0, timeUnit, taskQueue, new SubscriberThreadFactory(this));
    }

    /**
     * Returns at once; the item becomes visible to dispatch only after the executor has run the
     * AddTask.
     */
    public void post(T item) {
        executor.execute(new AddTask(this, item));
    }

    public void clear() {
        executor.execute(new Runnable() {
            // runs on the executor so it stays ordered with post and remove
            @Override
            public void run() {
                try {
                    lock.writeLock().lock();

                    items.clear();
                } finally {
                    lock.writeLock().unlock();
                }
            }
        });
    }

    public void remove(T t) {
        executor.execute(new RemoveTask(this, t));
    }

    /**
     * SubscriberRunnable calls this once per item for each event, with the read lock held.
     */
    public abstract void dispatch(T target, EventData event);
}

/*
 * Removes the first item equal to the given one from an EventQueue's list under its write lock; an
 * absent item leaves the list unchanged.
 */
package app.eventbus;

public class RemoveTask implements Runnable {
    private final Object item;
    private final EventQueue queue;

    public RemoveTask(EventQueue queue, Object item) {
        this.queue = queue;
        this.item = item;
    }

    @Override
    public void run() {
        try {
            queue.lock.writeLock().lock();

            queue.items.remove(item);
        } finally {
            queue.lock.writeLock().unlock();
        }
    }
}

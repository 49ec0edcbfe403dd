/*
 * Appends one item to an EventQueue's item list under the queue's write lock, keeping it out of
 * the way of readers iterating the list during dispatch.
 */
package app.eventbus;

public class AddTask implements Runnable {
    private final Object item;
    private final EventQueue queue;

    public AddTask(EventQueue queue, Object item) {
        this.queue = queue;
        this.item = item;
    }

    @Override
    public void run() {
        try {
            queue.lock.writeLock().lock();

            queue.items.add(item);
        } finally {
            queue.lock.writeLock().unlock();
        }
    }
}

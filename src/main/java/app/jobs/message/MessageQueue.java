/*
 * Holds the single message list of a job tree; lock both guards the list and is the wait and
 * notify monitor for the owner thread's run loop, which takes from index 0.
 */
package app.jobs.message;

import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import app.util.StringBuilders;

import java.util.LinkedList;
import java.util.List;

public class MessageQueue {

    public Thread owner;
    public Object lock;
    public List<QueuedMessage> queue;
    /**
     * Count of owner-thread messages placed at the front since the last take; after two such
     * enqueues the next goes to index 2.
     */
    public int insertCount = 0;

    public MessageQueue(Thread owner, JobExecutorAgent context) {
        this.owner = owner;
        this.lock = new Object();
        this.queue = new LinkedList<QueuedMessage>();
    }

    public void enqueue(JobTask sender, JobTask receiver, Message message) {

        synchronized (lock) {
            QueuedMessage msg = new QueuedMessage();
            msg.sender = sender;
            msg.receiver = receiver;
            msg.message = message;

            // messages from the owner thread go ahead of the others, in the order they were sent
            if (Thread.currentThread() == owner) {
                queue.add(insertCount, msg);
                insertCount++;
            } else {
                queue.add(msg);
            }
            // Wakes the run loop waiting on this lock.
            lock.notify();
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = StringBuilders.newBuilder("[");

        for (QueuedMessage msg : queue) {
            builder.append(msg);
        }

        builder.append("]");
        return builder.toString();
    }
}

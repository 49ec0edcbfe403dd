/*
 * Pairs a message with its sender and receiver for the queue; toString prints simple class names,
 * such as (Walker -> PingJob #StopMessage), and throws if any field is null.
 */
package app.jobs.message;

import app.job.agent.JobTask;
import app.util.StringBuilders;

public class QueuedMessage {

    public JobTask sender;
    public JobTask receiver;
    public Message message;

    public QueuedMessage() {
    }

    @Override
    public String toString() {
        return StringBuilders.newBuilder("(").append(sender.getClass().getSimpleName()).append(" -> ")
                .append(receiver.getClass().getSimpleName()).append(" #")
                .append(message.getClass().getSimpleName()).append(")").toString();
    }
}

/*
 * Tells registered listeners that the log writer started or ended. Each notification copies the
 * listener list under the instance lock. It then calls every copied listener on a thread of the
 * shared Subscriber executor, so the caller returns before any listener runs.
 */
package ch.dorlevan.meltemex.core.subscribers;

import java.util.LinkedList;

public class LogWriterAgentSubscriber extends Subscriber<LogWriterAgentSubscriber.Listener> {
    public static final int NONE = 0;

    public enum Message {
        MSG_LOG_WRITER_STARTED,
        MSG_LOG_WRITER_ENDED
    }

    public interface Listener {
        void onLogWriterStarted();

        void onLogWriterEnded();
    }

    public synchronized void notifyListeners(final Message message) {
        // A listener added or removed after this copy does not change this delivery. The loop also
        // never walks the live list while other threads edit it.
        final LinkedList<Listener> listeners = new LinkedList<Listener>(this.listeners);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An exception from one listener is swallowed; the listeners after it still get
                // this message.
                for (Listener listener : listeners) {
                    try {
                        if (message == Message.MSG_LOG_WRITER_STARTED) {
                            listener.onLogWriterStarted();
                        } else if (message == Message.MSG_LOG_WRITER_ENDED) {
                            listener.onLogWriterEnded();
                        }
                    } catch (Exception e) { }
                }
            }
        });
    }
}

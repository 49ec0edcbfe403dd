/*
 * Reports the stages of a log upload to registered listeners: the whole batch starting and ending,
 * each server upload starting, sending bytes and ending, and the server finishing a log. Each
 * notify call copies the listener list under the instance lock and becomes one task on the shared
 * executor. That task calls the callback chosen by the message on every copied listener.
 */
package ch.dorlevan.meltemex.core.subscribers;

import app.call.model.SessionTrigger;

import java.util.LinkedList;

public class UploadLogsSubscriber extends Subscriber<UploadLogsSubscriber.Listener> {
    public static final int NONE = 0;

    public enum Message {
        MSG_UPLOAD_STARTED,
        MSG_UPLOAD_ENDED,
        MSG_SERVER_UPLOAD_STARTED,
        MSG_SERVER_BYTES_SENDED,
        MSG_SERVER_UPLOAD_ENDED,
        MSG_SERVER_PROCESS_LOG_ENDED
    }

    /**
     * UploadLogsListener needs onUploadStarted and onServerUploadStarted before the byte and end
     * callbacks. This class does not enforce that order, because each notify call is a separate
     * task on the shared pool.
     */
    public interface Listener {
        void onUploadStarted(SessionTrigger sessionTrigger, int numberLogs);

        void onUploadEnded();

        void onServerUploadStarted(SessionTrigger sessionTrigger, int size);

        void onServerBytesSent(SessionTrigger sessionTrigger, int numberBytes);

        void onServerUploadEnded(SessionTrigger sessionTrigger);

        void onServerProcessLogEnded(SessionTrigger sessionTrigger);
    }

    /**
     * For the three started and bytes messages, count is cast to Integer and unboxed to int. Null
     * or another type throws, is swallowed, and skips the remaining listeners.
     */
    public synchronized void notifyListeners(final Message message, final Object sessionTrigger, final Object count) {
        // Listeners added or removed after this copy do not affect this delivery.
        final LinkedList<Listener> listeners = new LinkedList<Listener>(this.listeners);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    // The try covers one listener. A failed cast or a throwing listener ends only
                    // that listener's call, and the loop moves on to the next.
                    try {
                        // sessionTrigger is the SessionTrigger for every message except UPLOAD_ENDED,
                        // which ignores both params.
                        if (message == Message.MSG_UPLOAD_STARTED) {
                            listener.onUploadStarted((SessionTrigger) sessionTrigger, (Integer) count);
                        } else if (message == Message.MSG_UPLOAD_ENDED) {
                            listener.onUploadEnded();
                        } else if (message == Message.MSG_SERVER_UPLOAD_STARTED) {
                            listener.onServerUploadStarted((SessionTrigger) sessionTrigger, (Integer) count);
                        } else if (message == Message.MSG_SERVER_BYTES_SENDED) {
                            listener.onServerBytesSent((SessionTrigger) sessionTrigger, (Integer) count);
                        } else if (message == Message.MSG_SERVER_UPLOAD_ENDED) {
                            listener.onServerUploadEnded((SessionTrigger) sessionTrigger);
                        } else if (message == Message.MSG_SERVER_PROCESS_LOG_ENDED) {
                            listener.onServerProcessLogEnded((SessionTrigger) sessionTrigger);
                        }
                    } catch (Exception e) { }
                }
            }
        });
    }
}

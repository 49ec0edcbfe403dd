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

    public interface Listener {
        void onUploadStarted(SessionTrigger sessionTrigger, int numberLogs);

        void onUploadEnded();

        void onServerUploadStarted(SessionTrigger sessionTrigger, int size);

        void onServerBytesSent(SessionTrigger sessionTrigger, int numberBytes);

        void onServerUploadEnded(SessionTrigger sessionTrigger);

        void onServerProcessLogEnded(SessionTrigger sessionTrigger);
    }

    /**
     * For the three started and bytes messages, param2 is cast to Integer and unboxed to int. Null
     * or another type throws, is swallowed, and skips the remaining listeners.
     */
    public synchronized void notifyListeners(final Message message, final Object param1, final Object param2) {
        final LinkedList<Listener> listeners = new LinkedList<Listener>(this.listeners);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    try {
                        // param1 is the SessionTrigger for every message except UPLOAD_ENDED,
                        // which ignores both params.
                        if (message == Message.MSG_UPLOAD_STARTED) {
                            listener.onUploadStarted((SessionTrigger) param1, (Integer) param2);
                        } else if (message == Message.MSG_UPLOAD_ENDED) {
                            listener.onUploadEnded();
                        } else if (message == Message.MSG_SERVER_UPLOAD_STARTED) {
                            listener.onServerUploadStarted((SessionTrigger) param1, (Integer) param2);
                        } else if (message == Message.MSG_SERVER_BYTES_SENDED) {
                            listener.onServerBytesSent((SessionTrigger) param1, (Integer) param2);
                        } else if (message == Message.MSG_SERVER_UPLOAD_ENDED) {
                            listener.onServerUploadEnded((SessionTrigger) param1);
                        } else if (message == Message.MSG_SERVER_PROCESS_LOG_ENDED) {
                            listener.onServerProcessLogEnded((SessionTrigger) param1);
                        }
                    } catch (Exception e) { }
                }
            }
        });
    }
}

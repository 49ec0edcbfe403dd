/*
 * Tells registered listeners that the foreground process changed. Each call copies the listener
 * list under the instance lock and runs the callbacks on the shared executor.
 */
package ch.dorlevan.meltemex.core.subscribers;

import java.util.LinkedList;

public class ProcessSubscriber extends Subscriber<ProcessSubscriber.Listener> {
    public static final int NONE = 0;

    public enum Message {
        FOREGROUND_PROCESS_CHANGED
    }

    public interface Listener {
        void onForegroundProcessChanged(String packageName);
    }

    /**
     * processName is passed to each listener as its packageName argument. A message other than
     * FOREGROUND_PROCESS_CHANGED makes no call.
     */
    public synchronized void notifyListeners(final Message message, final String processName) {
        // The listeners are copied, so a listener list that changes during delivery does not
        // affect this notification.
        final LinkedList<Listener> listeners = new LinkedList<Listener>(this.listeners);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A listener that throws does not stop the remaining listeners from being called.
                for (Listener listener : listeners) {
                    try {
                        if (message == Message.FOREGROUND_PROCESS_CHANGED) {
                            listener.onForegroundProcessChanged(processName);
                        }
                    } catch (Exception e) { }
                }
            }
        });
    }
}

/*
 * Tells registered listeners that a package was added, removed or updated. Each call copies the
 * listener list under the instance lock and hands delivery to the shared executor. Every copied
 * listener then gets the callback for the message, with the package name.
 */
package ch.dorlevan.meltemex.core.subscribers;

import java.util.LinkedList;

public class PackageEventsSubscriber extends Subscriber<PackageEventsSubscriber.Listener> {
    public static final int NONE = 0;

    public enum Message {
        ADDED,
        REMOVED,
        UPDATED
    }

    public interface Listener {
        void onAdded(String packageName);

        void onUpdated(String packageName);

        void onRemoved(String packageName);
    }

    /**
     * The message picks the callback, and packageName goes unchanged to each listener. A null
     * message matches no branch, so no call is made.
     */
    public synchronized void notifyListeners(final Message message, final String packageName) {
        // The copy is taken under the same lock as addListener and removeListener, so delivery
        // uses the list as it stood at this call.
        final LinkedList<Listener> listeners = new LinkedList<Listener>(this.listeners);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An exception from any listener is swallowed; delivery goes on to the listeners
                // after it.
                for (Listener listener : listeners) {
                    try {
                        if (message == Message.ADDED) {
                            listener.onAdded(packageName);
                        } else if (message == Message.REMOVED) {
                            listener.onRemoved(packageName);
                        } else if (message == Message.UPDATED) {
                            listener.onUpdated(packageName);
                        }
                    } catch (Exception e) { }
                }
            }
        });
    }
}

/*
 * Tells registered listeners about server communication starting or ending, user profile changes
 * and license changes. Each call copies the listener list under the instance lock. The shared
 * executor then calls every copied listener with the callback chosen by the message. One notify
 * method serves all four messages, so the two Integer parameters are read differently per message.
 */
package ch.dorlevan.meltemex.core.subscribers;

import ch.dorlevan.meltemex.core.persistence.entities.Client;

import java.util.LinkedList;

public class ServerCommSubscriber extends Subscriber<ServerCommSubscriber.Listener> {
    public static final int NONE = 0;

    public enum Message {
        MSG_SERVER_COMM_STARTED,
        MSG_SERVER_COMM_ENDED,
        MSG_USER_PROFILE_CHANGED,
        MSG_SERVER_AGENT_LICENSE_CHANGED
    }

    public interface Listener {
        void onCommStarted();

        void onCommEnded();

        void onUserProfileChanged(Client client, Integer emailErr, Integer phoneErr);

        void onLicenseChanged(Client client, Integer code, Integer expireTime);
    }

    /**
     * For MSG_USER_PROFILE_CHANGED, errorCode becomes emailErr and expireTime becomes phoneErr.
     * For example, (c, 1, 2) calls onUserProfileChanged(c, 1, 2). For the license message they map
     * to code and expireTime. The start and end messages ignore client and both Integers, so those
     * may be null.
     */
    public synchronized void notifyListeners(final Message message, final Client client, final Integer errorCode, final Integer expireTime) {
        // Copied under the lock, so listeners registered after this call get nothing from it.
        final LinkedList<Listener> listeners = new LinkedList<Listener>(this.listeners);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A listener exception is swallowed; the listeners after it still get the message.
                for (Listener listener : listeners) {
                    try {
                        if (message == Message.MSG_SERVER_COMM_STARTED) {
                            listener.onCommStarted();
                        } else if (message == Message.MSG_SERVER_COMM_ENDED) {
                            listener.onCommEnded();
                        } else if (message == Message.MSG_USER_PROFILE_CHANGED) {
                            listener.onUserProfileChanged(client, errorCode, expireTime);
                        } else if (message == Message.MSG_SERVER_AGENT_LICENSE_CHANGED) {
                            listener.onLicenseChanged(client, errorCode, expireTime);
                        }
                    } catch (Exception e) { }
                }
            }
        });
    }
}

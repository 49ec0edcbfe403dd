package ch.dorlevan.meltemex.core.subscribers;

import java.util.LinkedList;

public class ServerHeatMapsSubscriber extends Subscriber<ServerHeatMapsSubscriber.Listener> {

    /**
     * The number of loads that have started and not yet ended.
     */
    public int activeLoads;

    public enum Message {
        MSG_LOAD_START,
        MSG_LOAD_END
    }

    public interface Listener {
        void onLoadStart();

        void onLoadEnd();
    }

    /**
     * Calls each listener in list order. An exception ends the loop for the rest.
     */
    public static void notifyLoadListeners(ServerHeatMapsSubscriber self, final Message message, final LinkedList<Listener> listeners) {
        for (Listener listener : listeners) {
            try {
                if (message == Message.MSG_LOAD_START) {
                    listener.onLoadStart();
                } else if (message == Message.MSG_LOAD_END) {
                    listener.onLoadEnd();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Start is reported only when leaving the idle state, and end only when the count reaches 0.
     * Example: START, START, END, END gives counts 1, 2, 1, 0, with one start and one end
     * notification.
     */
    public synchronized void updateLoadState(final Message message) {
        final LinkedList<Listener> listeners = new LinkedList<Listener>(this.listeners);
        if (message == Message.MSG_LOAD_START) {
            if (activeLoads <= 0) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ServerHeatMapsSubscriber.notifyLoadListeners(ServerHeatMapsSubscriber.this, message, listeners);
                    }
                });
            }

            activeLoads++;
        } else if (message == Message.MSG_LOAD_END) {
            // The clamp keeps an END without a matching START from driving the count negative.
            // Such an END still notifies listeners.
            if (--activeLoads <= 0) activeLoads = 0;

            if (activeLoads == 0) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ServerHeatMapsSubscriber.notifyLoadListeners(ServerHeatMapsSubscriber.this, message, listeners);
                    }
                });
            }
        }
    }
}

/*
 * Holds connected and ended message kinds and an empty listener type, with no delivery method.
 */
package ch.dorlevan.meltemex.core.subscribers;

public class ServiceLifeCycleSubscriber extends Subscriber<ServiceLifeCycleSubscriber.Listener> {
    public interface Listener {}

    public enum Message {
        MSG_CONNECTED,
        MSG_ENDED
    }
}

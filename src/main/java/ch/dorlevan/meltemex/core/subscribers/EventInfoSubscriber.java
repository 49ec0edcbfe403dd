/*
 * A Subscriber typed to a listener interface that declares no methods.
 */
package ch.dorlevan.meltemex.core.subscribers;

public class EventInfoSubscriber extends Subscriber<EventInfoSubscriber.Listener> {

    public static interface Listener {
        
    }
}

/*
 * A Subscriber whose listeners take one operation string through onProviderEvent.
 */
package ch.dorlevan.meltemex.core.subscribers;

public class ContentProviderSubscriber extends Subscriber<ContentProviderSubscriber.Listener> {

    public static final int defaultValue = 0;

    public static interface Listener {
        void onProviderEvent(String operation);
    }
}

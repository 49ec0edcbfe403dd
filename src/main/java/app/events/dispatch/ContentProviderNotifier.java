/*
 * Runnable that passes one message string to each listener in a raw list, in list order, on
 * whichever thread runs it; a null subscriber makes run throw before any listener is called.
 */
package app.events.dispatch;

import ch.dorlevan.meltemex.core.subscribers.ContentProviderSubscriber;

import java.util.LinkedList;
import java.util.Objects;

public class ContentProviderNotifier implements Runnable
{

	public final ContentProviderSubscriber subscriber;
	/**
	 * Raw list; run treats each element as a ContentProviderSubscriber.Listener.
	 */
	public final LinkedList               listeners;
	public final String                   message;

	public ContentProviderNotifier(ContentProviderSubscriber subscriber, LinkedList listeners, String message)
	{
		this.subscriber = subscriber;
		this.listeners = listeners;
		this.message = message;
	}

	@Override
	public void run()
	{
		Objects.requireNonNull(subscriber);
		// errors thrown by listeners are reported and do not stop the others
		for (ContentProviderSubscriber.Listener listener : (LinkedList<ContentProviderSubscriber.Listener>) listeners) {
			try {
				listener.onProviderEvent(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

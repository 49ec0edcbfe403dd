/*
 * Runnable that delivers one cache message to every listener of a CacheEventDispatcher while
 * holding that dispatcher's monitor. Afterwards it releases the message's Cache back to
 * CacheHolder.cache, so the Cache is only returned once all listeners have run.
 */
package app.events.dispatch;

import app.events.EventData;
import app.analytics.CacheHolder;
import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.events.Listener;

public class ListenerNotifier implements Runnable {

	public final CacheEventDispatcher dispatcher;

	public final EventData message;

	public ListenerNotifier(CacheEventDispatcher dispatcher, EventData message) {
		this.dispatcher = dispatcher;
		this.message = message;
	}

	@Override
	public void run() {

		try {

            // The dispatcher's monitor is held for the whole iteration over its listeners.
            synchronized (this.dispatcher) {
                // The inner try stops one failing listener from skipping the others.
                for(Listener listener : this.dispatcher.listeners)
                    try { this.dispatcher.dispatch(listener, this.message); } catch (Exception e) { e.printStackTrace(); }
            }

			Cache cache = (Cache)(message.payload.get(CacheEventDispatcher.PAYLOAD_BUCKET_KEY));
			// Runs only after every listener has finished. Any exception from the cast or the
			// release is caught by the outer block and discarded.
			CacheHolder.cache.release(cache);

		} catch (Exception e) { }
	}
}

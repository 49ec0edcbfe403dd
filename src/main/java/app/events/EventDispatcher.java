/*
 * Keeps a listener list and a one-thread executor for delivering events off the caller's thread.
 * Subclasses define dispatch for one listener. DispatchTask calls it for each listener while
 * holding the dispatcher's lock, the same lock taken by addListener and removeListener.
 */
package app.events;

import ch.dorlevan.meltemex.lib.events.Listener;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  Represents an event dispatcher/notifier, with a list of listeners and a
 *  single thread to execute the event handling.
 */

public abstract class EventDispatcher
{
	public LinkedList<Listener> listeners;
	public ThreadPoolExecutor executor;

	public abstract void dispatch(Listener listener, EventData event);


	public EventDispatcher()
	{
		listeners = new LinkedList<Listener>();
		
		// One core thread, one maximum thread and an unbounded queue, so queued tasks run one at a
		// time in the order they were submitted.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				return new Thread(r);
			}
		});
	}


	public synchronized void addListener(Listener listener)
	{
		listeners.add(listener);
	}


	public synchronized void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}
}

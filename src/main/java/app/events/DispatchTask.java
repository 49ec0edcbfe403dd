package app.events;

import ch.dorlevan.meltemex.lib.events.Listener;

import java.util.Iterator;

/**
 *  Task to handle the dispatching of events to listeners on a different thread.
 */

public class DispatchTask implements Runnable
{
	public final EventDispatcher dispatcher;
	public final EventData event;

	public DispatchTask(EventDispatcher dispatcher, EventData event)
	{
		this.dispatcher = dispatcher;
		this.event = event;
	}


	@Override
	public void run()
	{
		// An exception from one listener is caught and reported, so later listeners in the list
		// still receive this event.
		try
		{
			// Holding the dispatcher lock keeps addListener and removeListener from changing the
			// list mid-iteration.
			synchronized(dispatcher)
			{
				Iterator<Listener> iterator = dispatcher.listeners.iterator();
				while(iterator.hasNext())
				{
					Listener listener = iterator.next();
					try
					{
						dispatcher.dispatch(listener, this.event);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception e)
		{
			/*  There's nothing we can do about possible exceptions here.  */
		}
	}
}

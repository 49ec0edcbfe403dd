package app.telephony.call.state;

import app.events.CallEvent;

import java.util.LinkedList;
import java.util.List;

/**
 * Call events gathered by a CallMonitor until the tracker drains them.
 */
public class CallEventHistory {

	public LinkedList<CallEvent> events = new LinkedList<CallEvent>();

	/**
	 * Hands over the gathered events and starts a new list; null when there are none.
	 */
	public synchronized List<CallEvent> drainEvents() {
		if (events.isEmpty())
			return null;
		List<CallEvent> drained = events;
		events = new LinkedList<CallEvent>();
		return drained;
	}
}

/*
 * Abstract base whose subclasses implement refresh, while getCalls returns what the shared
 * CallEventHistory's drainEvents yields, under this monitor's lock.
 */
package app.telephony.monitor.call;

import app.events.CallEvent;
import app.telephony.call.state.CallEventHistory;

import java.util.List;

public abstract class CallMonitor {
	
	public enum CallState {
		Idle,
		Incoming,
		Dialing,
		Alerting,
		Active,
		Holding,
		Unknown
	}
	
	public CallEventHistory history;
	
	public CallMonitor() {
		history = new CallEventHistory();
	}
	
	public synchronized List<CallEvent> getCalls() {
		return history.drainEvents();
	}
	
	public abstract void refresh();
}

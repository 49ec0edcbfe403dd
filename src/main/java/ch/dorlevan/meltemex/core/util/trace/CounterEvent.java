/*
 * Trace event with phase 'C', with no fields beyond TraceEvent.
 */
package ch.dorlevan.meltemex.core.util.trace;

public class CounterEvent extends TraceEvent {

	public CounterEvent(String name) {
		super(name);
	}

	@Override
	public char getPhase() {
		return 'C';
	}

}

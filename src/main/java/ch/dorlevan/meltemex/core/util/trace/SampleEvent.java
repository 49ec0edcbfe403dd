/*
 * Trace event with phase 'P', with no fields beyond TraceEvent.
 */
package ch.dorlevan.meltemex.core.util.trace;

public class SampleEvent extends TraceEvent {

	public SampleEvent(String name) {
		super(name);
	}

	@Override
	public char getPhase() {
		return 'P';
	}

}

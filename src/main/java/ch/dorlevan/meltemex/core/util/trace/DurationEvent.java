/*
 * Abstract base shared by the 'B' and 'E' duration events; it adds nothing to TraceEvent.
 */
package ch.dorlevan.meltemex.core.util.trace;

public abstract class DurationEvent extends TraceEvent {

	public DurationEvent(String name) {
		super(name);
	}
}

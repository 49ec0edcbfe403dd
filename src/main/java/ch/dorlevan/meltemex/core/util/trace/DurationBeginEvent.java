/*
 * Duration trace event marked with phase 'B'.
 */
package ch.dorlevan.meltemex.core.util.trace;

public class DurationBeginEvent extends DurationEvent {

	public DurationBeginEvent(String name) {
		super(name);
	}

	@Override
	public char getPhase() {
		return 'B';
	}

}

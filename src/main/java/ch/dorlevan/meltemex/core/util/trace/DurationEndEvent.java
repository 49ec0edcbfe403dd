/*
 * Duration trace event marked with phase 'E'.
 */
package ch.dorlevan.meltemex.core.util.trace;

public class DurationEndEvent extends DurationEvent {

	public DurationEndEvent(String name) {
		super(name);
	}

	@Override
	public char getPhase() {
		return 'E';
	}

}

/*
 * Trace event with phase 'X' that carries a duration. It is valid only with at least one category,
 * and toString throws until closed is set, then appends the duration after the common fields.
 */
package ch.dorlevan.meltemex.core.util.trace;

public class CompleteEvent extends TraceEvent {

	public boolean closed = false;
	public long duration = 0;

	public CompleteEvent(String name) {
		super(name);
	}

	@Override
	public boolean isValid() {
		return !this.categories.isEmpty() && super.isValid();
	}

	@Override
	public String toString() {

		if (!this.closed) {
			throw new IllegalStateException("A Complete Event must be closed before parse it to string");
		}

		return String.format("%s,%d", super.toString(), duration);

	}

	@Override
	public char getPhase() {
		return 'X';
	}
}

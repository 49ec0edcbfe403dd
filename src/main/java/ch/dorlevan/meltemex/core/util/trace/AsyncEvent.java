/*
 * Base for asynchronous trace events; it adds an integer id, written after the common fields when
 * serialized.
 */
package ch.dorlevan.meltemex.core.util.trace;

public abstract class AsyncEvent extends TraceEvent {

	public int id;

	public AsyncEvent(String name, int id) {
		super(name);
		this.id = id;
	}

	@Override
	public String toString() {
		return String.format("%s,%d", super.toString(), id);
	}
}

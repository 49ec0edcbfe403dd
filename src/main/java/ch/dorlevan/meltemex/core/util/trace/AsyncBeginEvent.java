/*
 * Asynchronous trace event marked with phase 'b'; the id comes from AsyncEvent.
 */
package ch.dorlevan.meltemex.core.util.trace;

public class AsyncBeginEvent extends AsyncEvent {

	public AsyncBeginEvent(String name, int id) {
		super(name, id);
	}

	@Override
	public char getPhase() {
		return 'b';
	}

}

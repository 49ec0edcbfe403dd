/*
 * Asynchronous trace event marked with phase 'e'; the id comes from AsyncEvent.
 */
package ch.dorlevan.meltemex.core.util.trace;

public class AsyncEndEvent extends AsyncEvent {

	public AsyncEndEvent(String name, int id) {
		super(name, id);
	}

	@Override
	public char getPhase() {
		return 'e';
	}

}

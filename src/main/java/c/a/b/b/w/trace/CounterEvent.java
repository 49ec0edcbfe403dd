package c.a.b.b.w.trace;

public class CounterEvent extends TraceEvent {

	public CounterEvent(String name) {
		super(name);
	}

	@Override
	public char getPhase() {
		// Phase 'C'. Adds no fields to the base line.
		return 'C';
	}

}

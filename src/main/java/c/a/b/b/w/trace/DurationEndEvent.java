package c.a.b.b.w.trace;

public class DurationEndEvent extends DurationEvent {

	public DurationEndEvent(String name) {
		super(name);
	}

	@Override
	public char getPhase() {
		// Phase 'E' closes the span opened by the 'B' of DurationBeginEvent.
		return 'E';
	}

}

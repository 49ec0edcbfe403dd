package client.qoe.app.sdk.tracing.events;

import c.a.b.b.w.trace.TraceEvent;

public class InstantEvent extends TraceEvent {

	public InstantEvent(String name) {
		super(name);
	}

	@Override
	public char getPhase() {
		return 'I';
	}

}

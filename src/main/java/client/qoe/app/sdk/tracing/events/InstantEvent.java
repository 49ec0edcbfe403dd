package client.qoe.app.sdk.tracing.events;

import ch.dorlevan.meltemex.core.util.trace.TraceEvent;

public class InstantEvent extends TraceEvent {

	public InstantEvent(String name) {
		super(name);
	}

	@Override
	public char getPhase() {
		return 'I';
	}

}

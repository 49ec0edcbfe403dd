package c.a.b.b.w.trace;

public enum EventType {
	/**
	 * These are names only; each subclass's getPhase defines its phase character.
	 */
	CloseAsync, Close, Complete, Counter, Instant, OpenAsync, Open, Sample
}

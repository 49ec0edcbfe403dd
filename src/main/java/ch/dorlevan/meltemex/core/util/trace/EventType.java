/*
 * Enumerates named trace event kinds, such as open, close, counter, instant, complete and sample.
 */
package ch.dorlevan.meltemex.core.util.trace;

public enum EventType {
	OpenAsync, Open, Close, Counter, Instant, CloseAsync, Complete, Sample
}

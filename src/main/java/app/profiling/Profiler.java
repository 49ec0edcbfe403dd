/*
 * Records timed trace events in memory and writes them out through activeLogger, which is either
 * the file logger or a null logger. While the null logger is active, every method returns at once.
 * beginEvent stores an open CompleteEvent under its name, and endEvent closes it with a duration
 * and moves it to pendingEvents. flush drains that queue and writes each event's string form, plus
 * one more event that times the flush itself. openEvents and pendingEvents have separate locks,
 * which endEvent takes in that order.
 */
package app.profiling;

import app.core.Preferences;
import app.core.SdkCore;
import app.log.Logger;
import app.log.impl.NullLogger;
import app.meltemex.util.NxUtils;
import ch.dorlevan.meltemex.core.util.trace.CompleteEvent;
import ch.dorlevan.meltemex.core.util.trace.EventType;
import ch.dorlevan.meltemex.core.util.trace.TraceEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class Profiler {
	public final LinkedList<TraceEvent> pendingEvents;
	public final HashMap<String, TraceEvent> openEvents;

	public ProfilingFileLogger fileLogger;
	public NullLogger nullLogger;
	public Logger activeLogger;

	/**
	 * The flush must run before the switch: once the null logger is active, flush returns early
	 * and pending events would stay unwritten.
	 */
	public void setEnabled(Boolean enabled) {
		if (enabled) {
			activeLogger = fileLogger;
		} else {
			flush();
			activeLogger = nullLogger;
		}
	}

	public Profiler() {
		pendingEvents = new LinkedList<>();
		openEvents = new HashMap<>();
		new HashMap<>();

		fileLogger = new ProfilingFileLogger();
		nullLogger = new NullLogger();
		activeLogger = nullLogger;

		// At debug level 2, profiling needs both the debug logs flag and the profile flag. At any
		// other level, the profile flag alone selects the file logger.
		if (Preferences.getDebugLogLevel() == 2) {
			if (Preferences.isDebugLogs() && Preferences.isProfileActivated())
				activeLogger = fileLogger;
		} else {
			if (Preferences.isProfileActivated())
				activeLogger = fileLogger;
		}
	}

	/**
	 * Queue an event for writing later
	 *
	 * @param event the event to queue
	 */
	public void queueEvent(TraceEvent event) {
		if (activeLogger == nullLogger)
			return;

		int size;
		synchronized (pendingEvents) {
			pendingEvents.add(event);
			size = pendingEvents.size();
		}

		// The size is read under the lock, but the flush runs outside it. The 5001st queued event
		// triggers a flush.
		if (size > 5000) {
			flush();
		}
	}

	/**
	 * Begin an event in the profiler.
	 * Throws if the created event is not valid.
	 *
	 * @param name
	 */
	public void beginEvent(String name) {
		if (activeLogger == nullLogger)
			return;

		CompleteEvent event = (CompleteEvent) NxUtils.createEvent(EventType.Complete, name, "null", null, 0);

		if (!event.isValid())
			throw new IllegalArgumentException("Profiling: trying to open an Event without correct configuration. " + name);

		synchronized (openEvents) {
			// Reusing a name that is still open replaces the earlier event, which is then never
			// written.
			if (openEvents.containsKey(name))
				SdkCore.instance.logManager.defaultTarget.log("Profiling: trying to open a non-closed Event (" + name + "). Dropping the old one.");

			openEvents.put(name, event);
		}
	}

	/**
	 * Ends an event that was opened previously.
	 * Will add the event into the queue (without writing it to the file).
	 *
	 * @param name
	 */
	public void endEvent(String name) {
		if (activeLogger == nullLogger)
			return;

		synchronized (openEvents) {
			if (openEvents.containsKey(name)) {
				CompleteEvent event = (CompleteEvent) openEvents.get(name);
				// The duration is the System.nanoTime difference from the event's own timestamp.
				event.duration = System.nanoTime() - event.timestamp;
				event.closed = true;
				queueEvent(event);
				openEvents.remove(name);
			} else
				SdkCore.instance.logManager.defaultTarget.log("Profiling: trying to close a non-opened Event: " + name);
		}
	}

	/**
	 * Writes all the pending events to the file
	 */
	public void flush() {
		if (activeLogger == nullLogger)
			return;

		LinkedList<TraceEvent> clone = null;

		synchronized (pendingEvents) {
			// Copying and clearing under the lock lets other threads keep queueing while the copy
			// is written without the lock.
			clone = (LinkedList<TraceEvent>) pendingEvents.clone();
			pendingEvents.clear();
		}

		if (clone != null) {
			SdkCore.instance.logManager.defaultTarget.log("Profiling: start flush");

			CompleteEvent logEvent = (CompleteEvent) NxUtils.createEvent(
					EventType.Complete, "Profiling flush", "profiling", null, 0);

			Iterator<TraceEvent> iterator = clone.iterator();
			while (iterator.hasNext()) {
				TraceEvent event;
				activeLogger.log((event = iterator.next()).toString());
			}

			logEvent.duration = System.nanoTime() - logEvent.timestamp;
			logEvent.closed = true;

			activeLogger.log(logEvent.toString());
		}

		SdkCore.instance.logManager.defaultTarget.log("Profiling: end flush");
	}
}

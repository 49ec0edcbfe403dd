package app.events;

/**
 * Adds nothing beyond EventReport; the constructor only passes its arguments through.
 */
public class SystemEventReporter extends EventReport {

	public SystemEventReporter(SystemEvent event, long startTime, boolean useEventTimestamp) {
		super(event, startTime, useEventTimestamp);
	}

}

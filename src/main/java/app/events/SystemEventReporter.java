package app.events;

/**
 * Adds nothing beyond EventReport2; the constructor only passes its arguments through.
 */
public class SystemEventReporter extends EventReport2 {

	public SystemEventReporter(SystemEvent event, long startTime, boolean useEventTimestamp) {
		super(event, startTime, useEventTimestamp);
	}

}

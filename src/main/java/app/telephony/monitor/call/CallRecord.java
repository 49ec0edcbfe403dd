/*
 * Holds timing and outcome data for one call, built from CallEvents. The constructor captures the
 * start and end times from the first event. recordState files each later event report under a
 * CallState chosen from the event type's position. setRelease sets or clears the three release
 * fields together. CallRecordRegistry fills in the alert and pickup fields.
 */
package app.telephony.monitor.call;

import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;
import app.core.SdkCore;
import app.events.CallEvent;
import app.events.CallEventReport;

import java.util.HashMap;

public class CallRecord {
	
	public long startTime;
	public long endTime;
	public long createdTime;
	public long maxDuration;
	public long callDuration;
	public CallDirection firstEventInfo;
	public Integer alertDelay;
	public CallStatus alertInfo;
	public RetainabilityStatus pickupInfo;
	public Integer pickupDelay;
	public Long releaseTimestamp;
	public Long releaseTime;
	public Long releaseElapsed;
	public boolean reported = false;
	public HashMap<CallMonitor.CallState, CallEventReport> stateEvents;
	
	public CallRecord(CallEvent event, long createdTime) {
		stateEvents = new HashMap<CallMonitor.CallState, CallEventReport>();
		// startTime takes the raw event timestamp, while endTime takes getTimestampMillis of the
		// same event.
		startTime = event.timestamp;
		endTime = event.getTimestampMillis();
		this.createdTime = createdTime;
		maxDuration = SdkCore.instance.defaultService.gpsSink.startElapsed;
	}
	
	public void recordState(CallEvent event, boolean valid) {
		CallEventReport evnt = new CallEventReport(event, valid);
		// mapped by the position of the event type
		switch (event.eventType.ordinal()) {
			case 0:
				stateEvents.put(CallMonitor.CallState.Dialing, evnt);
				break;
			case 1:
				stateEvents.put(CallMonitor.CallState.Alerting, evnt);
				break;
			case 2:
				stateEvents.put(CallMonitor.CallState.Incoming, evnt);
				break;
			case 3:
				stateEvents.put(CallMonitor.CallState.Active, evnt);
				break;
			default:
				stateEvents.put(CallMonitor.CallState.Idle, evnt);
				break;
		}
	}
	
	public void setRelease(CallEvent event, long elapsed) {
		// A null event clears all three release fields, and the elapsed argument is then ignored.
		if (event == null) {
			releaseTime = null;
			releaseTimestamp = null;
			releaseElapsed = null;
		}
		else {
			releaseTime = event.timestamp;
			releaseTimestamp = event.getTimestampMillis();
			releaseElapsed = elapsed;
		}
	}
}

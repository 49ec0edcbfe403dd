/*
 * Turns numeric call state codes for a single call into typed CallEvents. handleCallEvent picks a
 * handler by code. Each handler then chooses an event type from the machine's current CallState
 * and passes it to recordEvent, which logs it and appends it to events unless it repeats the type
 * of the last recorded event. After every code except -1 and 0, the state returns to Idle and
 * lastEvent is cleared. As a result, the first event after that is never treated as a duplicate.
 * Each instance takes its callId from a static counter.
 */
package app.telephony.monitor.call;

import android.os.Build;

import app.analytics.CommonUtils;
import app.core.SdkCore;
import app.device.CallStrings;
import app.events.CallEvent;
import app.events.CallEventType;
import app.telephony.monitor.call.CallMonitor.CallState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class CallStateMachine {
	
	/**
	 * Incremented once per instance, so the first machine created gets callId 1.
	 */
	public static int instanceCount = 0;
	public SdkCore hub = SdkCore.instance;
	public CallState state = CallState.Idle;
	public int callId = 0;
	public CallEvent lastEvent = null;
	public LinkedList<CallEvent> events;
	public SimpleDateFormat timeFormat;
	
	public CallStateMachine() {
		events = new LinkedList<CallEvent>();
		callId = ++instanceCount;
		timeFormat = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	}
	
	public void handleCallEvent(long nowSeconds, long nowMilliseconds, int state, int cause) {
		
		// determine time for event, either nowMillis or nowSeconds
		long nowMillis = nowMilliseconds;
		// A millisecond value of -1 selects the seconds argument as is, without conversion.
		// Example: (42, -1) gives nowMillis 42.
		if (nowMilliseconds == -1)
			nowMillis = nowSeconds;
		
		switch (state) {
			
			// Codes -1 and 0 return early and leave state and lastEvent untouched, unlike every
			// other code.
			case -1:
			case 0:
				return;
				
			case 1:
			case 2:
				handleMissedOrNormal(nowMillis, state, cause);
				break;
			
			case 16:
			case 3:
				handleRejectOrCancel(nowMillis, state, cause);
				break;
			
			// Code 4 has its own mapping: Incoming gives UnknownEventI, Dialing gives B_Busy,
			// Alerting gives B_Reject, and Active or Holding gives DisconnectDrop.
			case 4:
				switch (this.state) {
					case Incoming:
						CallEvent ne = new CallEvent(callId, nowMillis, CallEventType.UnknownEventI);
						ne.addExtra("Cause", CallStrings.getAnswerText(state));
						ne.addExtra("PreciseCause", CallStrings.getCauseText(cause));
						recordEvent(ne);
						break;
					
					case Dialing:
						recordEvent(new CallEvent(callId, nowMillis, CallEventType.B_Busy));
						break;
					
					case Alerting:
						recordEvent(new CallEvent(callId, nowMillis, CallEventType.B_Reject));
						break;
					
					case Active:
					case Holding:
						CallEvent dropEvent = new CallEvent(callId, nowMillis, CallEventType.DisconnectDrop);
						dropEvent.addExtra("Cause", CallStrings.getAnswerText(state));
						dropEvent.addExtra("PreciseCause", CallStrings.getCauseText(cause));
						recordEvent(dropEvent);
						break;
					
					default:
						CallEvent unknownEvent = new CallEvent(callId, nowMillis, CallEventType.UnknownEvent);
						unknownEvent.addExtra("Cause", CallStrings.getAnswerText(state));
						unknownEvent.addExtra("PreciseCause", CallStrings.getCauseText(cause));
						recordEvent(unknownEvent);
						break;
				}
				break;
			
			// Codes 17 to 25, 36, 100 and every unlisted code all go to handleDisconnect. Codes 36
			// and 100 are listed apart because they change its Alerting outcome.
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				handleDisconnect(nowMillis, state, cause);
				break;

			case 36:
			case 100:
				handleDisconnect(nowMillis, state, cause);
				break;
				
			default:
				handleDisconnect(nowMillis, state, cause);
				break;
		}
		
		// The state is reset after every handled code, whatever event was recorded.
		this.state = CallState.Idle;
		lastEvent = null;
	}
	
	/**
	 * Chooses a failure, drop, no-answer or unknown event from the current state, adding the Cause
	 * and PreciseCause extras to every event it records.
	 */
	public final void handleDisconnect(long nowMillis, int state, int cause) {
		CallEventType disc = CallEventType.DisconnectDrop;
		CallEventType fail = CallEventType.FailedCall;
		switch (this.state) {
			case Incoming:
				CallEvent ne = new CallEvent(callId, nowMillis, fail);
				ne.addExtra("Cause", CallStrings.getAnswerText(state));
				ne.addExtra("PreciseCause", CallStrings.getCauseText(cause));
				recordEvent(ne);
				break;
			case Dialing:
				CallEvent dialingEvent;
				// On one specific device model, matched ignoring case, a dialing disconnect is
				// recorded as UnknownEventD instead of FailedCall.
				if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
					dialingEvent = new CallEvent(callId, nowMillis, CallEventType.UnknownEventD);
				}
				else {
					dialingEvent = new CallEvent(callId, nowMillis, fail);
				}
				dialingEvent.addExtra("Cause", CallStrings.getAnswerText(state));
				dialingEvent.addExtra("PreciseCause", CallStrings.getCauseText(cause));
				recordEvent(dialingEvent);
				break;
			case Alerting:
				CallEvent alertingEvent;
				// Example: Alerting with code 36 gives NoAnswer, while Alerting with code 17 gives
				// DisconnectDrop.
				if (state == 36 || state == 100) {
					alertingEvent = new CallEvent(callId, nowMillis, CallEventType.NoAnswer);
				}
				else alertingEvent = new CallEvent(callId, nowMillis, disc);
				alertingEvent.addExtra("Cause", CallStrings.getAnswerText(state));
				alertingEvent.addExtra("PreciseCause", CallStrings.getCauseText(cause));
				recordEvent(alertingEvent);
				break;
			case Active:
			case Holding:
				CallEvent dropEvent = new CallEvent(callId, nowMillis, disc);
				dropEvent.addExtra("Cause", CallStrings.getAnswerText(state));
				dropEvent.addExtra("PreciseCause", CallStrings.getCauseText(cause));
				recordEvent(dropEvent);
				break;
			
			case Idle:
			default:
				CallEvent unknownEvent = new CallEvent(callId, nowMillis, CallEventType.UnknownEvent);
				unknownEvent.addExtra("Cause", CallStrings.getAnswerText(state));
				unknownEvent.addExtra("PreciseCause", CallStrings.getCauseText(cause));
				recordEvent(unknownEvent);
				break;
		}
	}
	
	/**
	 * Handles codes 3 and 16: an incoming call becomes rejected, an alerting call cancelled, and
	 * an active or held call a local disconnect.
	 */
	public final void handleRejectOrCancel(long nowMillis, int state, int cause) {
		switch (this.state) {
			
			case Incoming:
				recordEvent(new CallEvent(callId, nowMillis, CallEventType.IncomingRejected));
				break;
			
			case Alerting:
				recordEvent(new CallEvent(callId, nowMillis, CallEventType.CancelledUser));
				break;
			
			case Dialing:
				// cancelled within 5 seconds of the previous event
				if (lastEvent != null && (nowMillis - lastEvent.timestamp) < 5000) {
					recordEvent(new CallEvent(callId, nowMillis, CallEventType.UserAborted));
				}
				else
					recordEvent(new CallEvent(callId, nowMillis, CallEventType.CancelAfterNoAlerting));
				break;
			
			case Active:
			case Holding:
				recordEvent(new CallEvent(callId, nowMillis, CallEventType.DisconnectLocal));
				break;
			
			default:
				CallEvent unknownEvent = new CallEvent(callId, nowMillis, CallEventType.UnknownEvent);
				unknownEvent.addExtra("Cause", CallStrings.getAnswerText(state));
				unknownEvent.addExtra("PreciseCause", CallStrings.getCauseText(cause));
				recordEvent(unknownEvent);
				break;
		}
	}
	
	/**
	 * Handles codes 1 and 2, mapping each call state to missed, failed, no answer or normal
	 * disconnect.
	 */
	public final void handleMissedOrNormal(long nowMillis, int state, int cause) {
		switch (this.state) {
			case Incoming:
				recordEvent(new CallEvent(callId, nowMillis, CallEventType.IncomingMissed));
				break;
			case Dialing:
				recordEvent(new CallEvent(callId, nowMillis, CallEventType.FailedCall));
				break;
			case Alerting:
				recordEvent(new CallEvent(callId, nowMillis, CallEventType.NoAnswer));
				break;
			
			case Active:
			case Holding:
				recordEvent(new CallEvent(callId, nowMillis, CallEventType.DisconnectNormal));
				break;
			
			default:
				CallEvent unknownEvent = new CallEvent(callId, nowMillis, CallEventType.UnknownEvent);
				unknownEvent.addExtra("Cause", CallStrings.getAnswerText(state));
				unknownEvent.addExtra("PreciseCause", CallStrings.getCauseText(cause));
				recordEvent(unknownEvent);
				break;
		}
	}
	
	// block duplicated events
	public void recordEvent(CallEvent event) {
		
		// Only the event type is compared. An event of the same type as lastEvent is dropped even
		// if its time or extras differ.
		boolean eventPassed = lastEvent == null || lastEvent.eventType != event.eventType;
		
		if (eventPassed) {
			hub.logManager.defaultTarget.log(CommonUtils.formatUs("%s Call(%d): %s", timeFormat.format(new Date(event.getTimestampMillis())), callId, event.toString()));
			events.add(event); // add to list
			
			lastEvent = event;
		}
		else {
			// A dropped event is still logged with the call id, but lastEvent and events are left
			// unchanged.
			hub.logManager.defaultTarget.log(CommonUtils.formatUs("Discarted duplicated event Call(%d): %s", callId, event.toString()));
		}
	}
	
	public void reset(long nowMillis, int state, int cause) {
		// This acts only when a call is in progress or an event is pending. Because state is set
		// to Idle first, handleDisconnect always takes its Idle branch and records an
		// UnknownEvent, unless lastEvent is already an UnknownEvent, in which case recordEvent
		// drops it as a duplicate.
		if (this.state != CallState.Idle || lastEvent != null) {
			this.state = CallState.Idle;
			handleDisconnect(nowMillis, state, cause);
			lastEvent = null;
		}
	}
}

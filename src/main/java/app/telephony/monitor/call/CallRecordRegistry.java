/*
 * Keeps call records by int id in a SparseArray and in a list of active records. It also offers
 * helpers that clear a record's alert, release and pickup fields or fill them from events. The
 * logger is taken from SdkCore at construction, so SdkCore.instance and its logManager must
 * already exist.
 */
package app.telephony.monitor.call;

import android.util.SparseArray;

import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;
import app.core.SdkCore;
import app.events.CallEvent;
import app.log.Logger;

import java.util.LinkedList;

public class CallRecordRegistry {
	
	public SparseArray<CallRecord> recordsById;
	public LinkedList<CallRecord> activeRecords;
	public Logger logger;
	
	public CallRecordRegistry() {
		recordsById = new SparseArray<CallRecord>();
		activeRecords = new LinkedList<CallRecord>();
		logger = SdkCore.instance.logManager.defaultTarget;
	}
	
	public final void clearRecord(CallRecord record) {
		record.alertInfo = null;
		record.alertDelay = null;
		// A null event clears the release fields, so the -1 passed here is never stored.
		record.setRelease(null, -1);
		record.pickupInfo = null;
		record.pickupDelay = null;
	}
	
	public final void setAlertInfo(CallRecord record, CallEvent evt, CallStatus alertInfo) {
		// The delay is measured from the record's start. Example: start 1000 and event 1500 give
		// alertDelay 500.
		record.alertDelay = (int) (evt.timestamp - record.startTime);
		record.alertInfo = alertInfo;
	}
	
	public final void setPickupInfo(CallRecord record, CallEvent evt, RetainabilityStatus pickupInfo) {
		long elapsed = evt.timestamp;
		// The pickup delay is measured from releaseTime and is 0 when no release has been set.
		record.pickupDelay = (record.releaseTime != null ? (int) (elapsed - record.releaseTime) : 0);
		record.pickupInfo = pickupInfo;
	}
}

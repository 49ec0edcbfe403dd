/*
 * Runs an SMS sending job and collects one result record per message. onStart registers a
 * broadcast receiver for sent-SMS results, syncs NTP time and starts a child loop. The child
 * reports SmsSentEvent and LoopStep messages, and the receiver turns sent-result broadcasts into
 * ResultEvents for onSelfMessage. Both paths fill the shared pendingResults map, and a second
 * event for the same key replaces receivedAt with the gap between the two timestamps. The job ends
 * in finish once every expected record has a status, or earlier on cancel, failure or child
 * completion.
 */
package ch.dorlevan.meltemex.core.jobs.tasks.impl.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;

import app.call.model.JobResult;
import app.call.model.SmsSendResult;
import app.job.agent.JobExecutorAgent;
import app.job.agent.JobTask;
import sms.geometry.FloatValue;
import app.call.state.PhoneRecord;
import app.call.state.ReadOnlyPhoneRecord;
import app.call.state.ReadOnlyRecordList;
import app.call.state.RecordList;
import app.job.state.LoopJob;
import app.jobs.task.impl.work.SmsSentEvent;
import app.jobs.message.Message;
import app.jobs.task.spec.DelegatingSpec;
import app.jobs.task.spec.LoopSpec;
import app.analytics.CommonUtils;
import app.format.NtpTimeSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SmsJobTaskManager extends JobTask {
	public SmsBroadcastReceiver smsReceiver;
	public int expectedCount;
	public HashMap<String, PhoneRecord> pendingResults;

	public SmsJobTaskManager(JobExecutorAgent context) {
		super(context);
		CommonUtils.createGmtDateFormat("yy/MM/dd HH:mm:ss:SSS", Locale.US);
	}

	@Override
	public void onStart() {
		pendingResults = new HashMap<>();

		// Requires spec to be a DelegatingSpec whose inner spec is a LoopSpec; any other shape
		// throws ClassCastException here.
		LoopSpec smsSpec = (LoopSpec) ((DelegatingSpec)spec).inner;

		// Completion needs at least this many map entries, each with a non-null status.
		expectedCount = smsSpec.repetitions;
		smsReceiver = new SmsBroadcastReceiver();
		// The receiver must stay registered until finish unregisters it, so finish should run once
		// per onStart; unregistering an unregistered receiver throws IllegalArgumentException.
		context.context.registerReceiver(smsReceiver, new IntentFilter("ch.dorlevan.meltemex.sent_sms_a"));
		NtpTimeSync.getInstance().syncTime(context.logger);
		// The child starts last, after the map, the receiver and the time sync are ready.
		startChild(smsSpec);
	}

	@Override
	public void onCancel(boolean userCancelled) {
		if (userCancelled){
			finish(JobResult.CancelledUser);
		}
		else {
			// Any cancel not made by the user is reported as UnknownError, which finish treats
			// like Timeout.
			finish(JobResult.UnknownError);
		}
	}

	@Override
	public void onStartMessage() {

	}

	@Override
	public void onChildFinished() {
		// Reaching here before allReceived means some records never got a status, and
		// finish(Timeout) marks them SmscDeliveryTimeout.
		finish(JobResult.Timeout);
	}

	@Override
	public void onMessageFromChild(Message msg) {

	}

	@Override
	public void onChildMessage(Message msg) {
		JobResult result = JobResult.Ok;
		if (msg instanceof SmsSentEvent) {
			ReadOnlyPhoneRecord record = ((SmsSentEvent) msg).record;
			// Works on a new PhoneRecord built from the read-only record so fields can be set
			// before storing.
			PhoneRecord clone = new PhoneRecord(record);
			// Every record stored on this path gets the same sequence value, the total repetition
			// count.
			clone.sequence = expectedCount;
			// Keyed by address here but by the broadcast uuid in onSelfMessage; the two paths
			// update one entry only when these strings are equal.
			if (!pendingResults.containsKey(record.address)) {
				pendingResults.put(record.address, clone);
				// NoCoverage is a final status, so completion is checked at once; any other status
				// is reported as StartingSend and waits for a later event.
				if (clone.status == SmsSendResult.NoCoverage) {
					sendToParent(new StatusEvent(record.attempts, SmsSendResult.NoCoverage.toString()));
					if (allReceived(pendingResults, expectedCount)) {
						finish(result);
						return;
					}
				}
				else
					sendToParent(new StatusEvent(record.attempts, SmsSendResult.StartingSend.toString()));
			}
			else {
				PhoneRecord oldRecord = pendingResults.get(clone.address);
				// On the second event receivedAt becomes the gap, e.g. 1000 then 1450 gives 450.
				clone.receivedAt = Math.abs(clone.receivedAt - oldRecord.receivedAt);
				// Keeps the earlier status when the new event carries none.
				if (record.status == null)
					clone.status = oldRecord.status;
				pendingResults.remove(oldRecord.address);

				pendingResults.put(clone.address, clone);

				sendToParent(new StatusEvent(clone.attempts, clone.status.toString()));

				if (allReceived(pendingResults, expectedCount)){
					finish(result);
					return;
				}
			}
		}
		else if (msg instanceof LoopJob.LoopStep) {
			sendToParent(msg);

			// Progress as a fraction, e.g. step 3 of 10 gives 0.3; a zero expectedCount gives
			// Infinity or NaN rather than an exception.
			sendToParent(new FloatValue((float)((LoopJob.LoopStep)msg).indexValue / (float)expectedCount));
		}
	}

	@Override
	public void onSelfMessage(Message msg) {
		if (msg instanceof ResultEvent) {
			boolean isComplete = false;
			ResultEvent result = (ResultEvent)msg;
			PhoneRecord record = pendingResults.get(result.uuid);
			// First broadcast for this uuid: the elapsed-time stamp is stored in receivedAt until
			// a second broadcast arrives.
			if (record == null) {
				record = new PhoneRecord();
				record.receivedAt = result.timestamp;
				record.attempts = result.repetition;
				record.createdAt = System.currentTimeMillis();
				pendingResults.put(result.uuid, record);
			}
			else {
				// Second broadcast: receivedAt becomes the elapsed gap, e.g. 5000 and 5800 gives
				// 800, and only this case can finish the job.
				record.setReceivedAt(Math.abs(result.timestamp - record.receivedAt));
				isComplete = true;
			}
			// The first non-null status stays, and later results do not overwrite it.
			if (record.status == null)
				record.setStatus(result.result);
			if (result.errorCode != null)
				record.setErrorCode(result.errorCode);

			sendToParent(new StatusEvent(record.attempts, record.status.toString()));

			if (isComplete && allReceived(pendingResults, expectedCount))
				finish(JobResult.Ok);
		}
	}

	@Override
	public void onFailed() {
		finish(JobResult.Timeout);
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onChildDone() {

	}

	@Override
	public void onProgress(int progress) {
	}

	/**
	 * Unregisters the receiver, gives every still-null status a value chosen by the result, then
	 * sends all records to the parent as a ReadOnlyRecordList and stops; Ok leaves statuses
	 * untouched.
	 */
	public final void finish(JobResult result){
		context.context.unregisterReceiver(smsReceiver);
		if (result == JobResult.Timeout || result == JobResult.UnknownError) {
			for (String key : pendingResults.keySet()) {
				PhoneRecord record = pendingResults.get(key);
				if (record.status == null) {
					record.setStatus(SmsSendResult.SmscDeliveryTimeout);
					record.setReceivedAt(null);
				}
			}
		}
		else if (result == JobResult.CancelledUser) {
			for (String key : pendingResults.keySet()) {
				PhoneRecord record = pendingResults.get(key);
				if (record.status == null) {
					record.setStatus(SmsSendResult.CancelledByUserWaitingSmscDelivery);
					record.setReceivedAt(null);
				}
			}
		}
		RecordList list = new RecordList();
		ArrayList<PhoneRecord> l = new ArrayList<>(pendingResults.values());
		list.items = new ArrayList<>(l);
		list.coverage = spec;
		sendToParent(new ReadOnlyRecordList(list));
		sendStop();
	}

	/**
	 * True only when there are at least expectedCount entries and none has a null status, e.g.
	 * expected 3 with 3 entries and one null status gives false; expected 0 with an empty map
	 * gives true.
	 */
	public final boolean allReceived(HashMap<String,PhoneRecord> records, int expectedCount){
		if (records.size() >= expectedCount) {
			for (String s : records.keySet()){
				PhoneRecord r = records.get(s);
				if (r.status == null)
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Carries one sent-result broadcast from the receiver to onSelfMessage.
	 */
	public class ResultEvent extends Message {
		public String uuid;
		public SmsSendResult result;
		public Long timestamp;
		public Integer repetition;
		public Integer errorCode;
	}

	/**
	 * Reports a record's attempts number, stored as pageId, together with a status name to the
	 * parent.
	 */
	public class StatusEvent extends Message {
		public StatusEvent(Integer id, String statusString){
			this.pageId = id;
			status = statusString;
		}
		public String status;
		public Integer pageId;

		public String getStatus(){
			return status;
		}

		public Integer getPageId(){
			return pageId;
		}
	}

	public class SmsBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			// getPackage is null for intents without an explicit package, so those are ignored as
			// well.
			if (!SmsJobTaskManager.this.context.context.getPackageName().equals(intent.getPackage()))
				return;

			if (intent.hasExtra("uuid")) {
				ResultEvent result = new ResultEvent();
				result.uuid = intent.getStringExtra("uuid");
				// elapsedRealtime is monotonic, so differences taken later are unaffected by
				// wall-clock changes.
				result.timestamp = SystemClock.elapsedRealtime();
				// -1 when the broadcast has no repetition extra.
				result.repetition = intent.getIntExtra("repetition", -1);
				// The result code is the one set for this broadcast; only OK and RADIO_OFF get
				// their own status, and every other code is a GenericFailure.
				switch (getResultCode()) {
					case Activity.RESULT_OK:
						result.result = SmsSendResult.Ok;
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						result.result = SmsSendResult.RadioOff;
						break;
					default:
						result.result = SmsSendResult.GenericFailure;
						if (intent.hasExtra("errorCode"))
							result.errorCode = intent.getIntExtra("errorCode", -1);
				}
				// Hands the event to dispatch; onSelfMessage is this class's handler for
				// ResultEvent.
				SmsJobTaskManager.this.dispatch(result);
			}
		}
	}
}

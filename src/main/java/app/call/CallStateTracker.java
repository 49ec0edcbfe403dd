/*
 * Turns the call events of a selectable data source into finished call records. updateOrigin asks
 * detectOrigin for a source. When that differs from the current one, it posts a switch to the
 * handler, which refreshes the old CallMonitor and installs a new one under dataLock;
 * originChanging blocks a second switch until then. fixCauses reads events from callData, rewrites
 * some disconnect causes, appends the events to the ticker bucket and may forward them to a
 * waiting call job. collectCalls walks a bucket's reports, keeps open records in callCache by call
 * id and returns those that finished.
 */
package app.call;

import android.os.Handler;

import app.core.SdkCore;
import app.device.ProviderAssistant;
import app.events.CallEvent;
import app.events.CallEventReport;
import app.events.CallEventType;
import app.job.agent.JobExecutorAgent;
import app.job.state.CallJobTask;
import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.RetainabilityStatus;
import app.telephony.monitor.call.CallMonitor;
import app.telephony.monitor.call.CallRecord;
import app.telephony.monitor.call.CallRecordRegistry;
import app.telephony.call.state.CallStateConsumer;
import app.telephony.call.state.RilCallTracker;
import app.telephony.call.state.SignalMonitor;
import app.traffic.stats.TrafficTracker;
import app.analytics.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as a ProviderAssistant completion callback so that origin detection runs again when the
 * assistant reports completion.
 */
public class CallStateTracker implements ProviderAssistant.CompletionCallback {
	/**
	 * Each value maps to the monitor installed by the posted switch: Provider to
	 * CallStateConsumer, Self to SignalMonitor, Legacy to RilCallTracker, None to no monitor.
	 */
	public enum DataOrigin {
		Provider,
		Self,
		Legacy,
		None
	}

	public SdkCore app = SdkCore.instance;

	/**
	 * Read and replaced only while dataLock is held; the posted switch is the only place that
	 * assigns it.
	 */
	public CallMonitor callData;
	public final Object dataLock = new Object();

	/**
	 * Holds open records in recordsById and finished ones in activeRecords until collectCalls
	 * hands the finished list out.
	 */
	public CallRecordRegistry callCache = new CallRecordRegistry();

	/**
	 * Set by the hub while a call job waits on its call.
	 */
	public volatile boolean forwardToJob = false;

	/**
	 * Written inside the posted switch under dataLock, but compared in updateOrigin under
	 * originLock.
	 */
	public DataOrigin origin = DataOrigin.None;
	public final Object originLock = new Object();
	/**
	 * Guarded by originLock; true from posting a switch until the switch runnable ends.
	 */
	public boolean originChanging = false;
	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so the tracker
	 * must be created on a thread that has one.
	 */
	public Handler handler = new Handler();

	public CallStateTracker() {
		// origin starts as None and detectOrigin never returns None, so construction always posts
		// a first switch.
		updateOrigin();
	}

	@Override
	public void onComplete() {
		updateOrigin();
	}

	/**
	 * Builds a new list and leaves the source unchanged; for example ["A","B"] with target "B" and
	 * replacement "C" gives ["A","C"]. Null items are kept, and _Target must not be null.
	 */
	public final List<String> replaceItem(List<String> _Source, String _Target, String _Replacement) {
		List<String> ReplacedItemList = new ArrayList<String>();

		for(String item : _Source) {
			String newItem = (_Target.equals(item)) ? _Replacement : item;
			ReplacedItemList.add(newItem);
		}
		return ReplacedItemList;
	}

	/**
	 * Exact equals match; _Value must not be null, while null items simply never match.
	 */
	public final boolean containsItem(List<String> _Source, String _Value) {
		for(String item : _Source) {
			if(_Value.equals(item))
				return true;
		}
		return false;
	}


	/**
	 * Returns the records that finished, or null when the bucket has no reports or nothing has
	 * finished yet.
	 */
	public List<CallRecord> collectCalls(TrafficTracker.Bucket _Data, long _TimeStamp, boolean _Verbose) {
		CallRecordRegistry registry = callCache;
		List reports = _Data.trafficEvents;
		if (reports != null) {
			for (CallEventReport report : (List<CallEventReport>) reports) {
				CallEvent event = (CallEvent) report.event;
				CallRecord record = registry.recordsById.get(event.callId);
				// A multicall event closes a known record as reported, so its later events are
				// ignored until a DisconnectIdle finishes it.
				if (record != null && event.eventType == CallEventType.MulticallDetected) {
					record.reported = true;
					registry.clearRecord(record);
				}

				boolean finished = false;
				if (record == null || !record.reported) {
					CallEventType type = event.eventType;

					// a new call starts
					if (type == CallEventType.Dialing || type == CallEventType.Incoming) {
						int callId = event.callId;
						// A second start event for an id that is still open closes the existing
						// record as a multicall and creates no new record.
						synchronized (registry) {
							CallRecord existing = registry.recordsById.get(callId);
							if (existing != null) {
								existing.reported = true;
								registry.clearRecord(existing);
								registry.logger.log("Late detection of MULTICALL");
								continue;
							}
							CallRecord created = new CallRecord(event, _TimeStamp);
							// New records start as UnknownError, so the branches below treat the
							// call as not yet alerted until an event sets Ok.
							created.alertInfo = CallStatus.UnknownError;
							created.recordState(event, _Verbose);
							// The first event fixes the direction, and the direction picks which
							// of the two switches handles all later events.
							if (event.eventType == CallEventType.Dialing)
								created.firstEventInfo = CallDirection.Moc;
							else
								created.firstEventInfo = CallDirection.Mtc;
							registry.recordsById.put(callId, created);
							continue;
						}
					}

					// no known call for this event
					if (record == null) {
						// Events for unknown ids are flagged and logged, except DisconnectIdle,
						// which is dropped without logging.
						if (type != CallEventType.DisconnectIdle) {
							event.unexpected = true;
							registry.logger.log(event.toString());
						}
						continue;
					}

					// events are told apart by the ordinal of their type
					boolean unexpected = false;
					// Cases depend on the declaration order of CallEventType, so reordering that
					// enum changes which branch an event takes.
					int ordinal = type.ordinal();
					// Events that fit only before Ok record an alert outcome, and events that fit
					// only after Ok record a pickup outcome. An event that arrives in the wrong
					// state is flagged as unexpected and leaves the record open.
					if (record.firstEventInfo == CallDirection.Moc) {
						switch (ordinal) {
							case 1:
								if (record.alertInfo != CallStatus.Ok)
									registry.setAlertInfo(record, event, CallStatus.Ok);
								break;
							case 3:
								// The first such event sets Ok, and the release time is only
								// filled in when it is still missing.
								if (record.alertInfo != CallStatus.Ok)
									registry.setAlertInfo(record, event, CallStatus.Ok);
								if (record.releaseTime == null)
									record.setRelease(event, _TimeStamp);
								break;
							case 4:
							case 5:
								if (record.alertInfo != CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setPickupInfo(record, event, RetainabilityStatus.Ok);
									finished = true;
								}
								break;
							case 6:
								// The record is cleared but still goes through the finishing step
								// below and ends up in activeRecords.
								registry.clearRecord(record);
								finished = true;
								break;
							case 7:
								if (record.alertInfo == CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setAlertInfo(record, event, CallStatus.UserAbort);
									finished = true;
								}
								break;
							case 8:
								if (record.alertInfo != CallStatus.Ok) {
									unexpected = true;
								} else {
									record.pickupInfo = RetainabilityStatus.CancelledUser;
									finished = true;
								}
								break;
							case 9:
								if (record.alertInfo == CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setAlertInfo(record, event, CallStatus.CancelAfterNoAlerting);
									finished = true;
								}
								break;
							case 10:
								if (record.alertInfo == CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setAlertInfo(record, event, CallStatus.BBusy);
									finished = true;
								}
								break;
							case 11:
								if (record.alertInfo != CallStatus.Ok) {
									unexpected = true;
								} else {
									record.pickupInfo = RetainabilityStatus.NoAnswer;
									finished = true;
								}
								break;
							case 12:
								if (record.alertInfo != CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setPickupInfo(record, event, RetainabilityStatus.Drop);
									finished = true;
								}
								break;
							case 13:
							case 14:
							case 15:
								// These end the call in either state: Fail before Ok, or Drop
								// after Ok with the release time filled in if missing.
								if (record.alertInfo != CallStatus.Ok) {
									registry.setAlertInfo(record, event, CallStatus.Fail);
								} else {
									if (record.releaseTime == null)
										record.setRelease(event, _TimeStamp);
									registry.setPickupInfo(record, event, RetainabilityStatus.Drop);
								}
								finished = true;
								break;
							case 16:
							case 17:
							case 18:
							case 19:
								if (record.alertInfo == CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setAlertInfo(record, event, CallStatus.Fail);
									finished = true;
								}
								break;
							case 22:
								if (record.alertInfo != CallStatus.Ok) {
									unexpected = true;
								} else {
									record.pickupInfo = RetainabilityStatus.BReject;
									finished = true;
								}
								break;
							case 24:
								if (record.alertInfo == CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setAlertInfo(record, event, CallStatus.UnknownError);
									finished = true;
								}
								break;
							case 25:
								if (record.alertInfo != CallStatus.Ok) {
									unexpected = true;
								} else {
									record.pickupInfo = RetainabilityStatus.UnknownError;
									finished = true;
								}
								break;
							default:
								// Unmatched ordinals are only logged; the record stays open and
								// the event is not flagged.
								registry.logger.log("Unknown MOC Call event:" + event.toString());
								break;
						}
					} else if (record.firstEventInfo == CallDirection.Mtc) {
						switch (ordinal) {
							case 3:
								// Unlike the MOC branch, the release time is set only together
								// with the first Ok and is not filled in later.
								if (record.alertInfo != CallStatus.Ok) {
									registry.setAlertInfo(record, event, CallStatus.Ok);
									record.setRelease(event, _TimeStamp);
								}
								break;
							case 4:
							case 5:
								if (record.alertInfo == CallStatus.Ok) {
									registry.setPickupInfo(record, event, RetainabilityStatus.Ok);
									finished = true;
								} else {
									unexpected = true;
								}
								break;
							case 6:
								registry.clearRecord(record);
								finished = true;
								break;
							case 12:
								if (record.alertInfo != CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setPickupInfo(record, event, RetainabilityStatus.Drop);
									finished = true;
								}
								break;
							case 13:
							case 14:
							case 15:
								// Unlike the MOC branch, a drop after Ok here does not fill in a
								// missing release time.
								if (record.alertInfo != CallStatus.Ok)
									registry.setAlertInfo(record, event, CallStatus.Fail);
								else
									registry.setPickupInfo(record, event, RetainabilityStatus.Drop);
								finished = true;
								break;
							case 16:
							case 17:
							case 18:
							case 19:
								if (record.alertInfo == CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setAlertInfo(record, event, CallStatus.Fail);
									finished = true;
								}
								break;
							case 20:
								if (record.alertInfo == CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setAlertInfo(record, event, CallStatus.IncomingRejected);
									finished = true;
								}
								break;
							case 21:
								if (record.alertInfo == CallStatus.Ok) {
									unexpected = true;
								} else {
									registry.setAlertInfo(record, event, CallStatus.IncomingMissed);
									finished = true;
								}
								break;
							case 26:
								// Finishes whatever the alert state is.
								registry.setAlertInfo(record, event, CallStatus.UnknownError);
								finished = true;
								break;
							default:
								registry.logger.log("Unknown MTC Call event:" + event.toString());
								break;
						}
					}

					if (unexpected) {
						event.unexpected = true;
						registry.logger.log(event.toString());
					}
					// Every event that reaches an open, unreported record is stored on it,
					// including flagged and unmatched ones.
					record.recordState(event, _Verbose);
				} else {
					// A reported record finishes only on DisconnectIdle.
					finished = event.eventType == CallEventType.DisconnectIdle;
				}

				if (finished) {
					record.endTime = _TimeStamp;

					// shift the times recorded under an older time offset
					long offset = SdkCore.instance.defaultService.gpsSink.startElapsed;
					// maxDuration holds the offset the record's times were taken against. For
					// example, startTime 100, record offset 50 and current offset 120 give 100 +
					// 50 - 120 = 30.
					long recordOffset = record.maxDuration;
					if (recordOffset != offset) {
						record.startTime = -(offset - (record.startTime + recordOffset));
						Long connectTime = record.releaseTime;
						if (connectTime != null)
							record.releaseTime = -(offset - (connectTime + recordOffset));
					}
					// Removing the id means a later event with the same id counts as unknown or
					// starts a new call.
					registry.activeRecords.add(record);
					registry.recordsById.remove(event.callId);
				}
				registry.logger.log(CommonUtils.formatUs("Managing %d calls", registry.recordsById.size()));
			}

			if (registry.activeRecords.size() > 0) {
				LinkedList<CallRecord> finishedCalls = registry.activeRecords;
				// A fresh list is swapped in, so each finished record is returned once.
				registry.activeRecords = new LinkedList<>();
				return finishedCalls;
			}
		}
		return null;
	}

	/**
	 * Gives Self when the store is enabled and the phone permission is present. It gives Provider
	 * when enabled without that permission but with "callstate" usable, and Legacy in every other
	 * case.
	 */
	public final DataOrigin detectOrigin() {
		DataOrigin origin = DataOrigin.None;

		// prefer own call state tracking, then the content provider
		if (app.deviceStore.enabled) {
			if (app.deviceStore.hasPhonePermission)
				origin = DataOrigin.Self;
			else if (app.deviceStore.isUsable("callstate"))
				origin = DataOrigin.Provider;
		}

		// fall back on legacy mode
		if (origin == DataOrigin.None)
			origin = DataOrigin.Legacy;

		return origin;
	}

	public void fixCauses() {
		try {
			// updateOrigin returns false only while a switch is pending. Right after it posts one,
			// callData still holds the old monitor.
			if (updateOrigin()) {

				// wait while the call data source is being switched
				synchronized (dataLock) {
					// move the call events into the current bucket
					if (callData != null) {

						List<CallEvent> callEventList = callData.getCalls();
						List<CallEvent> callListFixedCause = new ArrayList<CallEvent>();
						boolean isADisconnect = false;
						if (callEventList != null) {
							for (CallEvent event : callEventList) {
								if (event.extras != null) {


									// The event is changed in place. For example, extras
									// ["Cause=ErrorUnspecified","PreciseCause=2165"] become
									// ["Cause=Normal","PreciseCause=16"] and the type becomes
									// DisconnectNormal.
									isADisconnect = (containsItem(event.extras, "Cause=ErrorUnspecified") && containsItem(event.extras, "PreciseCause=2165"))
											|| (containsItem(event.extras, "Cause=ErrorUnspecified") && containsItem(event.extras, "PreciseCause=ErrorUnspecified"))
											|| (containsItem(event.extras, "Cause=ErrorUnspecified") && containsItem(event.extras, "PreciseCause=NormalUnspecified"));
									if (isADisconnect) {
										event.eventType = CallEventType.DisconnectNormal;
										event.extras = replaceItem(replaceItem(event.extras, "PreciseCause=2165", "PreciseCause=16"), "Cause=ErrorUnspecified", "Cause=Normal");
									}
								}

								callListFixedCause.add(event);
							}
						}

						// The ticker lock is taken inside dataLock, so any code that needs both
						// must take them in this order.
						synchronized (app.ticker) {
							if (app.ticker.bucket.connectionEvents == null)
								app.ticker.bucket.connectionEvents = new LinkedList<CallEvent>();

							app.ticker.bucket.connectionEvents.addAll(callListFixedCause);
						}

						// A call job waiting on its call takes the same events as modem events.
						JobExecutorAgent agent = forwardToJob ? app.components.jobExecutor : null;
						if (agent != null && agent.job != null) {
							for (CallEvent event : callListFixedCause) {
								agent.job.forward(new CallJobTask.ModemEventReceived(event.eventType, event.timestamp));
							}
						}

					}
				}
			}
		} catch (Exception ex) {
			try {
				app.logManager.defaultTarget.logError(ex);
			} catch (Exception ignored) { /* nop */ }
		}
	}

	/**
	 * The runnable detects the origin again because the result may change between posting and
	 * running.
	 */
	public final boolean updateOrigin() {
		synchronized (originLock) {
			if (originChanging)
				return false;

			DataOrigin newOrigin = detectOrigin();
			if (origin != newOrigin) {
				originChanging = true;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// stop the current call data source
						synchronized (dataLock) {
							// The old monitor is refreshed under its own lock before the new one
							// is chosen.
							if (callData != null)
								callData.refresh();
						}

						// detect new origin
						DataOrigin newOrigin = detectOrigin();

						// setup solution to use for events
						synchronized (dataLock) {
							app.logManager.defaultTarget.log("Call data origin changed");
							switch (newOrigin) {
								case Provider:
									callData = new CallStateConsumer(app.deviceStore.getValidAuthority(), CallStateTracker.this);
									app.logManager.defaultTarget.log("Call data origin set to: Content Provider Mode (" + app.deviceStore.getValidAuthority() + ")");
									break;
								case Self:
									callData = new SignalMonitor();
									app.logManager.defaultTarget.log("Call data origin set to: Self Mode");
									break;
								case Legacy:
									callData = new RilCallTracker();
									app.logManager.defaultTarget.log("Call data origin set to: Legacy Mode");
									break;
								default:
									callData = null;
									app.logManager.defaultTarget.log("Call data origin set to: None");
									break;
							}
							origin = newOrigin;
						}

						// work is done
						synchronized (originLock) {
							// Clearing the flag lets the next updateOrigin compare origins and
							// fixCauses read events again.
							originChanging = false;
						}
					}
				});
			}
			return true;
		}
	}
}

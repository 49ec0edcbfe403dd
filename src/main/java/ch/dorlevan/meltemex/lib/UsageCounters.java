/*
 * Reads and clears usage totals kept by the SDK core. Call durations come from the day call-result
 * store and traffic figures come from the traffic repository. The traffic readers first call
 * refreshIfStale, which has the current passive session save its traffic at most once per 30
 * seconds so that totals include recent data. reset deletes the install's traffic rows and zeroes
 * the per-usage call duration that getCallCounter filters on. The counter readers and reset return
 * 0 or do nothing when SdkCore.instance is null.
 */
package ch.dorlevan.meltemex.lib;

import android.os.SystemClock;

import app.core.SdkCore;
import app.device.agent.PassiveSessionManager;
import app.call.model.ActivationMode;
import app.call.model.CallDirection;
import app.call.model.CallStatus;
import app.call.model.TrafficCounters;
import app.client.store.CallDataCleaner;
import app.client.store.TrafficRepository;
import app.persistence.Condition;
import app.persistence.Selection;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.DayCallResults;
import ch.dorlevan.meltemex.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.entities.KernelProcessTraffic;

import java.util.Calendar;
import java.util.Date;

/**
 * Usage statistics for traffic and calls
 *
 */

public class UsageCounters
{
    // flush count every 30 seconds only
    private static final long FLUSH_TRAFFIC_RATE = 30000L;

    /**
     * Elapsed-realtime millis of the last flush. It starts at 0 and is only updated when a flush
     * target exists, so if the target is missing the next call tries again.
     */
    public static long lastRefreshMillis;


	/**
	 * Flushes only when more than FLUSH_TRAFFIC_RATE has passed since lastRefreshMillis. With the
	 * last flush at 100000 ms, a call at 125000 gives 95000, which is not above 100000, so it is
	 * skipped; a call at 131000 gives 101000 and flushes. SdkCore.instance is read without a null
	 * check, so callers check it first, as both traffic readers do.
	 */
	public static synchronized void refreshIfStale() {
        if (SystemClock.elapsedRealtime() - FLUSH_TRAFFIC_RATE > lastRefreshMillis) {
            if (SdkCore.instance.defaultService != null) {
                PassiveSessionManager psm = SdkCore.instance.defaultService.flushTarget;
                if (psm != null) {
                    // save the current traffic properly, so it is counted right away
                    psm.saveTraffic(null);
                    // The stamp is set only after saveTraffic returns, so if it throws, the old
                    // stamp stays and the next call retries.
                    lastRefreshMillis = SystemClock.elapsedRealtime();
                }
            }
        }
    }


	/**
	 * 
	 * @param isRoaming true if call counter is for roaming service, false otherwise
	 * @param rangeStart
	 * @param rangeEnd
	 * @return the total duration of outgoing calls in seconds
	 */
	public static long getCallCounter(boolean isRoaming, Date rangeStart, Date rangeEnd) {
		long totalTime = 0;
		SdkCore core = SdkCore.instance;
		if (core != null) {
			CallDataCleaner callCleaner = core.repositories.callDataCleaner;
			// The call cleaner's shared Calendar is reused for both conversions and is left set to
			// rangeEnd.
			callCleaner.calendar.setTime(rangeStart);
			int startDay = callCleaner.calendar.get(Calendar.DAY_OF_YEAR);
			int startYear = callCleaner.calendar.get(Calendar.YEAR);
			callCleaner.calendar.setTime(rangeEnd);
			int endDay = callCleaner.calendar.get(Calendar.DAY_OF_YEAR);
			int endYear = callCleaner.calendar.get(Calendar.YEAR);
			Client client = callCleaner.core.repositories.clientService.getCurrentClient();
			long totalMillis = 0;
			if (client != null) {
				// outgoing calls of the day range that count for the usage
				Selection selection = new Selection();
				Condition<DayCallResults> condition = callCleaner.core.defaultService.sequenceCounter.callResults.query();
				selection.andClauses.add(condition.equalTo(DayCallResults.INSTALL_ID, client.getInstallId()));
				// Day ids are year * 1000 + day of year (1 to 366), so they sort by year and then
				// by day: day 365 of year N gives N*1000+365, which is below N*1000+1001 for day 1
				// of year N+1. Both bounds are inclusive, so the time of day in the range dates
				// does not matter.
				selection.andClauses.add(condition.greaterOrEqual(DayCallResults.DAY_ID, startYear * 1000 + startDay));
				selection.andClauses.add(condition.lessOrEqual(DayCallResults.DAY_ID, endYear * 1000 + endDay));
				selection.andClauses.add(condition.equalTo(DayCallResults.ROAMING, isRoaming));
				// Rows whose usage duration reset has set to 0 fail this clause, which is how
				// reset clears this counter while keeping the call rows.
				selection.andClauses.add(condition.greaterThan(DayCallResults.RET_DURATION_FOR_MY_USAGE, 0));
				selection.andClauses.add(condition.equalTo(DayCallResults.DIRECTION, CallDirection.toValue(CallDirection.Moc)));
				for (DayCallResults results : callCleaner.core.defaultService.sequenceCounter.callResults.select(selection)) {
					results.getInitTimestamp();
					results.getLatitude();
					results.getLongitude();
					Integer retDuration = results.getRetDuration();
					if (results.getAccessStatus() == CallStatus.Ok) {
						results.getRetStatus();
					}
					results.getDirection();
					// Millis are summed first and divided by 1000 once after the loop. For
					// example, 1500 ms and 1800 ms give 3300 ms, which is 3 s, whereas truncating
					// each row would give 2.
					totalMillis += retDuration.intValue();
				}
				// milliseconds to seconds
				totalMillis /= 1000;
			}
			totalTime = totalMillis;
		}
		return totalTime;
	}	


	/**
	 * refreshIfStale may first push the live session's traffic into the repository. isRoaming
	 * picks ActivationMode.ON or OFF for the range query. Each connectivity type and direction
	 * adds its own fixed set of TrafficCounters fields. Unknown direction adds both the download
	 * and the upload set, and any connectivity type other than Mobile or Wifi adds nothing, giving
	 * 0.
	 */
	public static long getTrafficCounter(boolean isRoaming, Date countsSince, Date countsTill, Types.ConnectivityType ct, Types.NetDirection dir) {
		long totalBytes = 0;
		SdkCore core = SdkCore.instance;
		if (core != null) {
			refreshIfStale();
			TrafficRepository trafficRepository = core.repositories.trafficRepository;
			TrafficCounters tc = trafficRepository.getTotalTrafficForRange(countsSince, countsTill, (isRoaming?ActivationMode.ON:ActivationMode.OFF));
			if (dir == Types.NetDirection.Download || dir == Types.NetDirection.Unknown) {
				if (ct == Types.ConnectivityType.Mobile) totalBytes += tc.dropsIn + tc.dropsOut + tc.retries + tc.timeouts;
				if (ct == Types.ConnectivityType.Wifi)   totalBytes += tc.errorsOut;
			}
			if (dir == Types.NetDirection.Upload || dir == Types.NetDirection.Unknown) {
				if (ct == Types.ConnectivityType.Mobile) totalBytes += tc.bytesOut + tc.packetsIn + tc.packetsOut + tc.errorsIn;
				if (ct == Types.ConnectivityType.Wifi)   totalBytes += tc.bytesIn;
			}
		}
		return totalBytes;
	}
	
	/**
	 * Uses the same range lookup as the five-argument overload but adds count fields when
	 * retrieveCount is set and duration fields when retrieveDuration is set. With both set, the
	 * two kinds are summed into one number; with neither, it returns 0 before touching the core.
	 */
	public static long getTrafficCounter(boolean isRoaming, Date countsSince, Date countsTill, Types.ConnectivityType ct, Types.NetDirection dir, boolean retrieveDuration, boolean retrieveCount) {
		long totalBytes = 0;
        if (!retrieveCount && !retrieveDuration)
            return 0;

		SdkCore core = SdkCore.instance;
		if (core != null) {
            // check if dates are within todays bounds
            Calendar tomorrow = Calendar.getInstance();
            // Adding a day and then subtracting a second puts tomorrow one second short of 24
            // hours ahead, so 12:00:00 now gives 11:59:59 the next day.
            tomorrow.add(Calendar.DAY_OF_YEAR, 1);
            tomorrow.add(Calendar.SECOND, -1);
            Date future = tomorrow.getTime();
            Calendar past = Calendar.getInstance();
            past.setTime(countsSince);
            Calendar currentEnd = Calendar.getInstance();
            currentEnd.setTime(future);

            boolean shouldRefresh = (tomorrow.before(currentEnd)&&tomorrow.after(past)) || tomorrow.equals(currentEnd) || tomorrow.equals(past);
            if (shouldRefresh) {
                refreshIfStale();
            }

            TrafficRepository trafficRepository = core.repositories.trafficRepository;
            TrafficCounters tc = trafficRepository.getTotalTrafficForRange(countsSince, countsTill, (isRoaming?ActivationMode.ON:ActivationMode.OFF));
            if (ct == Types.ConnectivityType.Mobile) {
                if (dir == Types.NetDirection.Download || dir == Types.NetDirection.Unknown) {
                    if (retrieveCount) totalBytes += tc.totalCount;
                    if (retrieveDuration) totalBytes += tc.idleTime;
                }
                if (dir == Types.NetDirection.Upload || dir == Types.NetDirection.Unknown) {
                    if (retrieveCount) totalBytes += tc.earlyCount;
                    if (retrieveDuration) totalBytes += tc.resets;
                }
            }
            if (ct == Types.ConnectivityType.Wifi) {
                if (dir == Types.NetDirection.Download || dir == Types.NetDirection.Unknown) {
                    if (retrieveCount) totalBytes += tc.peakCount;
                    if (retrieveDuration) totalBytes += tc.totalTime;
                }
                if (dir == Types.NetDirection.Upload || dir == Types.NetDirection.Unknown) {
                    if (retrieveCount) totalBytes += tc.lateCount;
                    if (retrieveDuration) totalBytes += tc.sessions;
                }
            }
		}
		return totalBytes;
	}

	
	/**
	 * Reset all usage counters
	 */
	public static void reset() {
		SdkCore core = SdkCore.instance;
		if (core == null) {
			return;
		}
		
		// reset traffic
		TrafficRepository trafficRepository = core.repositories.trafficRepository;
		// Rows are deleted while the event store's monitor is held. They are matched by a template
		// carrying only the current install id, so every day and kernel traffic row of that
		// install is removed. With no current client, nothing is deleted.
		synchronized (trafficRepository.host.defaultService.eventStore) {
			Client client = trafficRepository.host.repositories.clientService.getCurrentClient();
			if (client != null) {
				DayProcessTraffic dayTemplate = trafficRepository.host.defaultService.eventStore.dayTraffic.newEntity();
				dayTemplate.setInstallId(client.getInstallId());
				for (DayProcessTraffic traffic : trafficRepository.host.defaultService.eventStore.dayTraffic.findMatching(dayTemplate)) {
					trafficRepository.host.defaultService.eventStore.dayTraffic.deleteById(traffic);
				}
				KernelProcessTraffic kernelTemplate = trafficRepository.host.defaultService.eventStore.kernelTraffic.newEntity();
				kernelTemplate.setInstallId(client.getInstallId());
				for (KernelProcessTraffic traffic : trafficRepository.host.defaultService.eventStore.kernelTraffic.findMatching(kernelTemplate)) {
					trafficRepository.host.defaultService.eventStore.kernelTraffic.deleteById(traffic);
				}
			}
		}
		
		// reset calls
		CallDataCleaner callCleaner = core.repositories.callDataCleaner;
		// This lock is taken only after the traffic lock has been released, so reset never holds
		// both. Each matching call row gets its usage duration set to 0 and is staged rather than
		// deleted.
		synchronized (callCleaner.core.defaultService.sequenceCounter) {
			Client client = callCleaner.core.repositories.clientService.getCurrentClient();
			if (client != null) {
				DayCallResults callTemplate = callCleaner.core.defaultService.sequenceCounter.callResults.newEntity();
				callTemplate.setInstallId(client.getInstallId());
				for (DayCallResults results : callCleaner.core.defaultService.sequenceCounter.callResults.findMatching(callTemplate)) {
					results.setRetDurationForMyUsage(0);
					callCleaner.core.defaultService.sequenceCounter.callResults.stage(results);
				}
			}
		}
	}
}

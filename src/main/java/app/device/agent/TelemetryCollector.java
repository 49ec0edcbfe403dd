/*
 * Turns the live measurements held by the shared SdkCore ticker into log rows, one entity per
 * call, written through Repository objects. Almost every writer follows the same steps: create an
 * entity with newEntity, fill it from nxState.ticker.current or from a Session, call stage, then
 * call remove. The last* fields keep what was written last, so that location, operator,
 * data-event, service-event and radio-technology rows are written only when something changed.
 * Located events are counted into in-memory maps by accumulateLocationCounts, and flushSummaries
 * later adds those counts into LogLocationSummary rows and clears the maps. computeLastFlushTime
 * and findLastSecBySec read back the latest recorded seconds and abort with IllegalStateException
 * when any of them is not earlier than the current second.
 */
package app.device.agent;

import android.location.Location;
import android.os.SystemClock;

import app.call.model.CallDirection;
import app.call.model.DataTechnology;
import app.call.model.LocationProvider;
import app.call.model.RadioTech;
import app.call.model.SessionTrigger;
import app.core.SdkCore;
import app.events.CallEvent;
import app.events.CallEventReport;
import app.events.CallEventType;
import app.events.DataTechReporter;
import app.events.EventInfo;
import app.events.EventReport;
import app.events.GeneralEventReport;
import app.events.NetworkEvent;
import app.events.PdpEvent;
import app.events.PdpEventType;
import app.events.ServiceStateReporter;
import app.events.SystemEvent;
import app.events.SystemEventReporter;
import app.events.SystemEventType;
import app.format.DateFormats;
import app.format.GeoPoint;
import app.analytics.CommonUtils;
import app.persistence.LogDatabase;
import app.persistence.Condition;
import app.persistence.Repository;
import app.persistence.Selection;
import app.telephony.monitor.call.CallMonitor;
import app.telephony.monitor.call.CallRecord;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.NxConfig;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.core.persistence.logentities.LogActivity;
import ch.dorlevan.meltemex.core.persistence.logentities.LogCall;
import ch.dorlevan.meltemex.core.persistence.logentities.LogDevice;
import ch.dorlevan.meltemex.core.persistence.logentities.LogEvents;
import ch.dorlevan.meltemex.core.persistence.logentities.LogIp;
import ch.dorlevan.meltemex.core.persistence.logentities.LogLocatedEvents;
import ch.dorlevan.meltemex.core.persistence.logentities.LogLocation;
import ch.dorlevan.meltemex.core.persistence.logentities.LogLocationSummary;
import ch.dorlevan.meltemex.core.persistence.logentities.LogMobile;
import ch.dorlevan.meltemex.core.persistence.logentities.LogNxRay;
import ch.dorlevan.meltemex.core.persistence.logentities.LogOperator;
import ch.dorlevan.meltemex.core.persistence.logentities.LogOs;
import ch.dorlevan.meltemex.core.persistence.logentities.LogRadio;
import ch.dorlevan.meltemex.core.persistence.logentities.LogRadioExtended;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSession;
import ch.dorlevan.meltemex.core.persistence.logentities.LogSystem;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the change-tracking state for one session. Only findLastSecBySec and computeLastFlushTime
 * are synchronized, so any other method that touches the fields or maps below relies on the caller
 * for thread confinement.
 */
public class TelemetryCollector {
    /**
     * Session whose id is stamped on every row. Methods that begin with a null check return
     * silently when it is null. The others call session.getSessionId() directly and throw
     * NullPointerException if it is unset.
     */
    public Session session = null;

    /**
     * Copy of the stable operator data that was last written. logOperator and logOperatorDetails
     * share it, so a change recorded by one of them is not recorded again by the other in the same
     * state.
     */
    public TrafficTracker.StableData lastOperator;
    public LogActivity lastActivity = null;
    /**
     * Holds the values of the last fix written by logLocation. It stays null until a fix with both
     * coordinates has been logged.
     */
    public TrafficTracker.LocationFix lastLocation;
    /**
     * The last PDP event that logCellEvents actually wrote. A new event is written only when its
     * type differs from this one.
     */
    public PdpEvent lastDataEvent = null;
    /**
     * The last system event that logServiceStates wrote. It drives that method's rule for skipping
     * repeated event types.
     */
    public SystemEvent lastServiceEvent = null;
    /**
     * Radio technology seen on the previous logHandover call. It is compared with the current one
     * to detect a handover between 2G, 3G and 4G.
     */
    public RadioTech lastRadioTech = null;
    public Integer lastRssi = null;
    /**
     * Located-event counts per summary key, built by accumulateLocationCounts. flushSummaries adds
     * them into the summary rows and then clears the map.
     */
    public HashMap<String, Integer> locatedCounts = new HashMap<String, Integer>();
    /**
     * Same keys as locatedCounts, but only events whose horizontal accuracy is 200 or less are
     * counted. A key therefore appears here only if it also appears in locatedCounts.
     */
    public HashMap<String, Integer> preciseLocatedCounts = new HashMap<String, Integer>();
    /**
     * Counts only events passed to accumulateLocationCounts with fullyAccounted true, which in
     * this class happens in logLocatedEventList.
     */
    public HashMap<String, Integer> userCounts = new HashMap<String, Integer>();
    public HashMap<String, Integer> preciseUserCounts = new HashMap<String, Integer>();
    /**
     * Per summary key, a map from counter names to values. flushSummaries reads exactly these
     * names: callsStartedMOC, callsStartedOkMOC, callsStartedMTC, callsStartedOkMTC,
     * callsEndedMOC, callsEndedOkMOC, callsEndedMTC, callsEndedOkMTC and callsSetupTime.
     */
    public HashMap<String, HashMap<String, Integer>> callCounts = new HashMap<String, HashMap<String, Integer>>();
    /**
     * Precise counterpart of callCounts. flushSummaries reads it only for keys that are already in
     * callCounts.
     */
    public HashMap<String, HashMap<String, Integer>> preciseCallCounts = new HashMap<String, HashMap<String, Integer>>();

    /**
     * Linear power for each whole dB magnitude, scaled so that sums of many samples stay exact
     * integers. For example, -85 dBm uses index 85, which holds 10^-8.5 × 1E18, about 3.16E9.
     */
    public static long[] linearRxLevTable = new long[121]; // indexed by -dBm, 0 to 120
    /**
     * Linear ratio for each whole dB of RSRQ magnitude. For example, -10 dB uses index 10, which
     * holds 10^-1 × 1E6 = 100000.
     */
    public static long[] linearRsrqTable;  // indexed by -dB, 0 to 120

    //----------------------------------------------------------

    static {
        // Linear values scaled by 1E18; levels above -37 are treated as -37
        for (int x = 0; x < 121; x++) {
            // Indexes 0 to 36 all hold the value for 37, about 1.995E14. This matches callers that
            // clamp stronger readings to -37, so the table entry and the clamped dB total describe
            // the same level.
            if (x < 37)
                linearRxLevTable[x] = (long) (Math.pow(10.0, -3.7) * 1E18);
            else
                linearRxLevTable[x] = (long) (Math.pow(10.0, -x / 10.0) * 1E18);
        }

        // And the RSRQ ones, scaled by 1E06
        linearRsrqTable = new long[121];
        // Unlike the RxLev table, RSRQ has no lower clamp here. Index 0 gives 1E6 and index 120
        // gives 10^-12 × 1E6, which truncates to 0 as a long.
        for (int x = 0; x < 121; x++) {
            linearRsrqTable[x] = (long) (Math.pow(10.0, -x / 10.0) * 1E06);
        }
    }

    /**
     * Shared singleton through which every method reads the ticker, the database, the
     * repositories, the environment and the log target.
     */
    public SdkCore nxState = SdkCore.instance;

    /**
     * Accepts the two repositories and the elapsed time and writes nothing, so callers can invoke
     * it without any effect.
     */
    public void logSessionTraffic(Repository ipLogger,
            Repository radioLogger,
            long secsElapsed) {
        // Nothing to log.
    }

    /**
     * Like logSessionTraffic, it writes nothing.
     */
    public void logTrafficSummary(
            Repository ipSummaryLogger,
            long secsElapsed) {
        // Nothing to log.
    }


    /**
     * Log the current location to the given logger
     * @param locationLogger
     * @param secsElapsed
     */
    public void logLocation(Repository<LogLocation> locationLogger, long secsElapsed) {
        // Stays 0 for the first logged fix, and whenever either fix lacks a coordinate.
        double distanceTravelled = 0.0;
        // The fix read on each call comes from the ticker's current snapshot. It may be null, and
        // then nothing is written.
        TrafficTracker.LocationFix currentLocation = nxState.ticker.current.locationFix;
        boolean addLocation = false;

        if (lastLocation != null && currentLocation != null) {
            boolean sameObject = sameValue(lastLocation.latitude, currentLocation.latitude) &&
                    sameValue(lastLocation.longitude, currentLocation.longitude) &&
                    sameValue(lastLocation.altitude, currentLocation.altitude) &&
                    sameValue(lastLocation.speed, currentLocation.speed) &&
                    sameValue(lastLocation.bearing, currentLocation.bearing) &&
                    sameValue(lastLocation.accuracy, currentLocation.accuracy) &&
                    sameValue(lastLocation.speedAccuracy, currentLocation.speedAccuracy) &&
                    lastLocation.provider == currentLocation.provider &&
                    lastLocation.fixMeta == currentLocation.fixMeta;

            // A difference in any single compared field writes a row, even when the coordinates
            // are unchanged and the distance stays 0.
            addLocation = !sameObject;

            if (!sameObject &&
                    lastLocation.longitude != null && lastLocation.latitude != null &&
                    currentLocation.longitude != null && currentLocation.latitude != null) {
                // Location.distanceBetween fills index 0 with the distance in metres and may also
                // fill the initial and final bearing. That is why the array has three slots, of
                // which only the first is read.
                float[] distanceResults = new float[3];
                Location.distanceBetween(lastLocation.latitude, lastLocation.longitude,
                        currentLocation.latitude, currentLocation.longitude, distanceResults);
                distanceTravelled = distanceResults[0];
            }
        } else if (currentLocation != null) {
            // It was null before and now it's non-null
            if (currentLocation.longitude != null && currentLocation.latitude != null) {
                // A first fix without coordinates is not logged and leaves lastLocation null, so
                // the next call is again treated as the first.
                addLocation = true;
            }
        }

        if (addLocation) {
            // Each value is taken from the current fix. distanceTravelled is the only value
            // computed here.
            LogLocation l = locationLogger.newEntity();
            l.setSecsElapsed((int) secsElapsed);
            l.setSessionId(session.getSessionId());
            l.setLatitude(currentLocation.latitude);
            l.setLongitude(currentLocation.longitude);
            l.setAltitude(currentLocation.altitude);
            l.setSpeed(currentLocation.speed);
            l.setDirection(currentLocation.bearing);
            l.setHorizontalAccuracy(currentLocation.accuracy);
            l.setVerticalAccuracy(currentLocation.speedAccuracy);
            l.setDistance(distanceTravelled);
            l.setProvider(currentLocation.provider);
            l.setEnabledProviders(currentLocation.fixMeta);
            // Staged for saving and then released from the repository. The row is not used again
            // after this call.
            locationLogger.stage(l);
            locationLogger.remove(l);

            // Allocated once and then updated through copyFrom, so the ticker's own fix object is
            // never stored in this field.
            if (lastLocation == null) {
                lastLocation = new TrafficTracker.LocationFix();
            }
            lastLocation.copyFrom(currentLocation);
        }
    }

    /**
     * Log a summary of sessions based on location, operator technology and other metrics.
     * @param locationSummaryLogger
     * @param secsElapsed
     */
    public void logLocationSummary(Repository<LogLocationSummary> locationSummaryLogger, long secsElapsed) {
        // Counts only fixes that have both coordinates and a provider other than none. Fixes with
        // accuracy above 200 are dropped just below.
        TrafficTracker.LocationFix currentLocation = nxState.ticker.current.locationFix;
        if (currentLocation != null && currentLocation.latitude != null && currentLocation.longitude != null && currentLocation.provider != LocationProvider.none) {
            // Nonsense Location
            if (currentLocation.accuracy > 200.0) {
                return; // Count nothing
            }

            // The data-technology generation taken from the stable snapshot. It is used further
            // down to ignore traffic carried over Wifi or with no data technology.
            DataTechnology.TechnologyGeneration techGen = DataTechnology.TechnologyGeneration.fromDataTechnology(nxState.ticker.current.stable.accuracyClass);
            RadioTech tech = nxState.ticker.current.stable.radioType;

            // True when at least one of the 2G, 3G or 4G signal values exists. The same three
            // fields, checked in the same order, pick the measurement branch below.
            boolean weHaveARadio = (nxState.ticker.current.signalStrength != null) ||
                    (nxState.ticker.current.band != null) ||
                    (nxState.ticker.current.accuracyClass != null);
            if (!weHaveARadio) {
                return;
            }

            if (session == null) {
                return;
            }

            // The stable signalLevel and signalStrength form the second and third parts of the
            // summary key, so a sample without both cannot be placed and is dropped.
            if (nxState.ticker.current.stable.signalLevel == null || nxState.ticker.current.stable.signalStrength == null) {
                return;
            }

            // The session is passed to the sessions store before its part count is read, and that
            // part count ends every key.
            nxState.database.sessions.update(session, session);
            int partCount = session.getPartCount();

            // Traffic
            long downloadTotal = nxState.ticker.current.uploadBytes;
            long uploadTotal = nxState.ticker.current.downloadBytes;

            // Stays at Integer.MAX_VALUE when there is no current client, so no interval is then
            // counted as activity. Otherwise the configured download threshold is divided by 8.
            // For example, 8000 gives 1000, which is then compared with downloaded bytes per
            // second.
            int activityThreshold = Integer.MAX_VALUE;
            Client client = nxState.repositories.clientService.getCurrentClient();
            if (client != null) {
                activityThreshold = nxState.repositories.configService.getOrCreateConfig(client.getInstallId()).getActivityIpDownloadThreshold() / 8;
            }

            // The grid below works on the integer latitudeE6 and longitudeE6 values of this point.
            GeoPoint p = new GeoPoint(currentLocation.latitude, currentLocation.longitude);
            int lat = p.latitudeE6;
            int lon = p.longitudeE6;

            // The formatted wall-clock time starts every key, so samples taken in different time
            // buckets of this format go into separate rows.
            String timeStamp = nxState.environment.timestampFormat.format(new Date(System.currentTimeMillis()));

            // Uses the same three cell sizes as accumulateLocationCounts, so each sample updates
            // three summary rows, one per size.
            int[] resolutions = {1000, 8000, 64000};
            String indexString;

            for (int secondaryIndex=0; secondaryIndex<resolutions.length; secondaryIndex++) {
                int r = resolutions[secondaryIndex];
                int currentLat = lat;
                int currentLon = lon;
                // Round negative coordinates down, not towards zero
                if (currentLon < 0) {
                    currentLon = currentLon - r + 1;
                }

                if (lat < 0) {
                    currentLat = currentLat - r + 1;
                }

                currentLat = (currentLat / r) * r;
                currentLon = (currentLon / r) * r;

                // The key layout is time/signalLevel/signalStrength/size/lat/lon/part.
                // accumulateLocationCounts builds keys with the same layout from a row's MCC and
                // MNC, so both methods add to the same row when those values match.
                indexString = new StringBuilder().append(timeStamp).append("/")
                        .append(nxState.ticker.current.stable.signalLevel).append("/")
                        .append(nxState.ticker.current.stable.signalStrength).append("/")
                        .append(r).append("/")
                        .append(currentLat).append("/")
                        .append(currentLon).append("/")
                        .append(partCount).toString();

                // An existing row for the key is loaded so the values below add to it. A missing
                // row is created with its key and part number.
                LogLocationSummary ll = locationSummaryLogger.findById(indexString);
                if (ll == null) {
                    ll = locationSummaryLogger.newEntity();
                    ll.setKey(indexString);
                    ll.setPart(partCount);
                }

                // Clamps the reading to -120..-37 and negates it to get a table index. For
                // example, -130 becomes index 120 and -30 becomes index 37. The sample count, the
                // dB sum and the linear sum are kept together, so both a dB mean and a power mean
                // can be derived per row.
                if (nxState.ticker.current.signalStrength != null) { // clamped to -120..-37
                    long rxlev = nxState.ticker.current.signalStrength;
                    if (rxlev > -37) { // Cap it
                        rxlev = -37;
                    }
                    if (rxlev < -120) {
                        rxlev = -120;
                    }
                    rxlev = -rxlev;
                    long rxlevLinear = linearRxLevTable[(int)rxlev];

                    ll.setSec2g(intOrZero(ll.getSec2g()) + 1);
                    ll.setTotalRxLevDb(longOrZero(ll.getTotalRxLevDb()) + rxlev);
                    ll.setTotalRxLevLinear(longOrZero(ll.getTotalRxLevLinear()) + rxlevLinear);
                } else if (nxState.ticker.current.band != null) {
                    // Same clamp, index and sums as the 2G branch, applied to the 3G value. It is
                    // reached only when the 2G value is null.
                    long rscp = nxState.ticker.current.band;
                    if (rscp > -37) { // Cap it
                        rscp = -37;
                    }
                    if (rscp < -120) {
                        rscp = -120;
                    }
                    rscp = -rscp;
                    long rscpLinear = linearRxLevTable[(int)rscp];

                    ll.setSec3g(intOrZero(ll.getSec3g()) + 1);
                    ll.setTotalRscpDb(longOrZero(ll.getTotalRscpDb()) + rscp);
                    ll.setTotalRscpLinear(longOrZero(ll.getTotalRscpLinear()) + rscpLinear);
                } else if (nxState.ticker.current.accuracyClass != null) {
                    // Same clamp and sums for the 4G value. It is reached only when both the 2G
                    // and the 3G values are null.
                    long rsrp = nxState.ticker.current.accuracyClass;
                    if (rsrp > -37) { // Cap it
                        rsrp = -37;
                    }
                    if (rsrp < -120) {
                        rsrp = -120;
                    }
                    rsrp = -rsrp;
                    long rsrpLinear = linearRxLevTable[(int)rsrp];

                    if (nxState.ticker.current.trafficClass != null) {
                        // RSRQ is optional. It is negated, and a positive reading becomes index 0.
                        // For example, -10 becomes index 10 and adds 100000 to the linear total.
                        int rsrq = -nxState.ticker.current.trafficClass;
                        if (rsrq < 0) {
                            rsrq = 0;
                        }

                        // Counted apart from sec4g because a 4G sample may carry RSRP without
                        // RSRQ. Each linear total then has its own sample count.
                        ll.setSec4gRsrq(intOrZero(ll.getSec4gRsrq()) + 1);
                        long rsrqLinear = linearRsrqTable[rsrq];
                        ll.setTotalRsrqLinear(longOrZero(ll.getTotalRsrqLinear()) + rsrqLinear);
                    }

                    ll.setSec4g(intOrZero(ll.getSec4g()) + 1);
                    ll.setTotalRsrpDb(longOrZero(ll.getTotalRsrpDb()) + rsrp);
                    ll.setTotalRsrpLinear(longOrZero(ll.getTotalRsrpLinear()) + rsrpLinear);
                }

                // Traffic is credited to the bucket of the stable radio type, but only when the
                // data technology is not Wifi or None and at least one byte moved. Example: 300000
                // bytes over 3 seconds is 100000 bytes per second; above a threshold of 1000, the
                // seconds and bytes are also added to the activity counters.
                if (tech == RadioTech._2g) {
                    if (techGen != DataTechnology.TechnologyGeneration.Wifi && techGen != DataTechnology.TechnologyGeneration.None) {
                        if (downloadTotal > 0 || uploadTotal > 0) {
                            ll.setSec2gTraffic((int) (intOrZero(ll.getSec2gTraffic()) + secsElapsed));
                            ll.setIpDown2g(longOrZero(ll.getIpDown2g()) + downloadTotal);
                            ll.setIpUp2g(longOrZero(ll.getIpUp2g()) + uploadTotal);

                            // Double division does not throw when secsElapsed is 0. A positive
                            // download then gives Infinity, which counts as activity, while 0/0
                            // gives NaN, which does not.
                            if (((double)downloadTotal / (double)secsElapsed) > activityThreshold) {
                                ll.setSec2gTrafficActivity((int) (intOrZero(ll.getSec2gTrafficActivity()) + secsElapsed));
                                ll.setTotal2gTrafficDownActivity(longOrZero(ll.getTotal2gTrafficDownActivity()) + downloadTotal);
                            }
                        }
                    }
                } else if (tech == RadioTech._3g) {
                    if (techGen != DataTechnology.TechnologyGeneration.Wifi && techGen != DataTechnology.TechnologyGeneration.None) {
                        if (downloadTotal > 0 || uploadTotal > 0) {
                            ll.setSec3gTraffic((int) (intOrZero(ll.getSec3gTraffic()) + secsElapsed));
                            ll.setIpDown3g(longOrZero(ll.getIpDown3g()) + downloadTotal);
                            ll.setIpUp3g(longOrZero(ll.getIpUp3g()) + uploadTotal);

                            if (((double)downloadTotal / (double)secsElapsed) > activityThreshold) {
                                ll.setSec3gTrafficActivity((int) (intOrZero(ll.getSec3gTrafficActivity()) + secsElapsed));
                                ll.setTotal3gTrafficDownActivity(longOrZero(ll.getTotal3gTrafficDownActivity()) + downloadTotal);
                            }
                        }
                    }
                } else if (tech == RadioTech._4g) {
                    if (techGen != DataTechnology.TechnologyGeneration.Wifi && techGen != DataTechnology.TechnologyGeneration.None) {
                        if (downloadTotal > 0 || uploadTotal > 0) {
                            ll.setSec4gTraffic((int) (intOrZero(ll.getSec4gTraffic()) + secsElapsed));
                            ll.setIpDown4g(longOrZero(ll.getIpDown4g()) + downloadTotal);
                            ll.setIpUp4g(longOrZero(ll.getIpUp4g()) + uploadTotal);

                            if (((double)downloadTotal / (double)secsElapsed) > activityThreshold) {
                                ll.setSec4gTrafficActivity((int) (intOrZero(ll.getSec4gTrafficActivity()) + secsElapsed));
                                ll.setTotal4gTrafficDownActivity(longOrZero(ll.getTotal4gTrafficDownActivity()) + downloadTotal);
                            }
                        }
                    }
                }

                // Staged once for each of the three cell sizes.
                locationSummaryLogger.stage(ll);
            }
        }
    }

    /**
     * Log the mobile info to the given logger. I.e. the IMSI.
     * @param mobileLogger          : The mobile logger itself.
     * @param client                : The client whose user id is logged.
     * @param aSession          	: The session for which to log the mobile.
     */
    public void logMobileInfo(Repository<LogMobile> mobileLogger,
            Client client,
            Session aSession) {
        // The client's user id is stored as the IMSI. The IMEI from the ticker is added only when
        // NxConfig.GetUserIdMethod() returns 0.
        LogMobile log = mobileLogger.newEntity();
        log.setSessionId(aSession.getSessionId());
        log.setImsi(client.getUserId());
        if (NxConfig.GetUserIdMethod() == 0) {
            log.setImei(nxState.ticker.deviceInfo.imei);
        }
        mobileLogger.stage(log);
        mobileLogger.remove(log);
    }

    /**
     * Writes every event in the list with no de-duplication. It does nothing if the session or the
     * list is null.
     */
    public void logEventList(List<? extends EventReport> events, Repository<LogEvents> eventLogger, int currentSecsElapsed) {
        if (session == null)
            return;

        if (events == null)
            return;

        for (EventReport wrapper : events) {
            EventInfo event = wrapper.event;

            LogEvents l = eventLogger.newEntity();
            l.setId(eventLogger, session.getSessionId(), currentSecsElapsed, event.offsetMillis, wrapper);
            l.setName(event.toString());
            l.fillParameters(wrapper);
            // A failed save is written to the error log, and the event is still written to the
            // text log and released.
            try {
                eventLogger.stage(l);
            } catch (Exception e) {
                nxState.logManager.defaultTarget.logError(e);
            }
            // Written to the text log after the save attempt, whether or not the save succeeded.
            nxState.logManager.defaultTarget.log(l.getName() + ": " + l.getParams() + " (Session: " + session.getSessionTrigger() + ")");
            eventLogger.remove(l);
        }
    }

    /**
     * Log the current operator to the given operator logger.
     * @param l
     * @param secsElapsed
     */
    public void logOperator(Repository<LogOperator> l, long secsElapsed) {
        // On the first call it copies the stable snapshot and writes a row. Later calls write only
        // when sameAs reports a change, and they update lastOperator in place first. The columns
        // reuse stable fields: signalLevel as MCC, signalStrength as MNC, signalQuality as LAC and
        // technologyId as cell id.
        boolean shouldLog = false;
        TrafficTracker.StableData current = nxState.ticker.current.stable;

        if (lastOperator == null) {
            lastOperator = current.copy();
            shouldLog = true;
        } else {
            if (!lastOperator.sameAs(current)) {
                shouldLog = true;
                // copyInto overwrites the tracked copy, so lastOperator keeps its own object
                // instead of pointing at the ticker's snapshot.
                current.copyInto(lastOperator);
            }
        }

        if (shouldLog) {
            LogOperator operator = l.newEntity();
            operator.setSecsElapsed((int) secsElapsed);
            operator.setSessionId(session.getSessionId());
            operator.setName(current.networkName);
            operator.setMcc(current.signalLevel);
            operator.setMnc(current.signalStrength);
            operator.setRat(current.radioType);
            operator.setDataTechnologyDownlink(current.accuracyClass);
            operator.setDataTechnologyUplink(current.trafficClass);
            operator.setLac(current.signalQuality);
            operator.setCellId(current.technologyId);
            l.stage(operator);
            l.remove(operator);
        }
    }

    /**
     * Log the current operator to the given operator logger.
     * @param l
     * @param secsElapsed
     */
    public void logOperatorDetails(Repository<LogOperator> l, long secsElapsed) {
        // Shares lastOperator and the same change test with logOperator. Calling both for one
        // unchanged state writes only one row, from whichever runs first.
        boolean shouldLog = false;
        TrafficTracker.StableData current = nxState.ticker.current.stable;

        if (lastOperator == null) {
            lastOperator = current.copy();
            shouldLog = true;
        } else {
            if (!lastOperator.sameAs(current)) {
                shouldLog = true;
                current.copyInto(lastOperator);
            }
        }

        if (shouldLog) {
            LogOperator operator = l.newEntity();
            operator.setSecsElapsed((int) secsElapsed);
            operator.setSessionId(session.getSessionId());
            operator.setName(current.networkName);
            operator.setMcc(current.signalLevel);
            operator.setMnc(current.signalStrength);
            operator.setLac(current.signalQuality);
            operator.setCellId(current.technologyId);
            operator.setRat(current.radioType);
            operator.setDataTechnologyDownlink(current.accuracyClass);
            operator.setDataTechnologyUplink(current.trafficClass);

            nxState.ticker.isInitialized();

            l.stage(operator);
            l.remove(operator);
        }
    }

    /**
     * Log the OS info to the given logger
     * @param logger
     * @param aSession
     */
    public void logOsInfo(Repository<LogOs> logger, Session aSession) {
        // Looks for an existing OS row for the session through a criteria entity, which is
        // released immediately after the lookup.
        LogOs criteria = logger.newEntity();
        criteria.setSessionId(aSession.getSessionId());
        LogOs os = logger.findById(criteria);
        logger.remove(criteria);
        // The static OS and device fields are filled only when a new row is created. The storage
        // and battery values below are refreshed on every call.
        if (os == null) {
            os = logger.newEntity();
            os.setSessionId(aSession.getSessionId());

            os.setName(nxState.ticker.deviceInfo.osName);
            os.setVersion(nxState.ticker.deviceInfo.osVersion);
            os.setKernelVersion(nxState.ticker.deviceInfo.kernelVersion);
            os.setBuildNumber(nxState.ticker.deviceInfo.buildNumber);
            os.setDefaultWebBrowser(nxState.ticker.deviceInfo.defaultWebBrowser);
        }
        // The storage values are refreshed first, so freeKb and totalKb reflect the moment of this
        // call.
        nxState.environment.storage.refresh();
        os.setFreeIntStorage(nxState.environment.storage.freeKb);
        os.setTotalIntStorage(nxState.environment.storage.totalKb);

        // Passive sessions keep whatever AC-power and battery values the row already has. A new
        // row for a passive session gets none.
        if (aSession.getSessionTrigger() != SessionTrigger.Passive) {
            os.setAcPower(nxState.environment.batteryMonitor.isPlugged() ? 1 : 0);
            os.setBatteryLevel(nxState.environment.batteryMonitor.getBatteryLevel());
        }
        logger.stage(os);
        logger.remove(os);
    }

    public void logCellEvents(Repository<LogEvents> eventsLogger, Repository<LogLocatedEvents> locatedEventsLogger, int currentSecsElapsed) {
        if (session == null)
            return;

        // Each element's event is cast to PdpEvent, so an element of any other event type throws
        // ClassCastException.
        List<DataTechReporter> dataEvents = nxState.ticker.current.statusEvents;
        if (dataEvents == null)
            return;

        for (DataTechReporter dtw : dataEvents) {
            PdpEvent dataEvent = (PdpEvent) dtw.event;
            // Consecutive events of the same type collapse into one, compared against the last
            // logged event. For example, types A, A, B produce rows for A and B only.
            boolean sendIt = lastDataEvent == null || lastDataEvent.type != dataEvent.type;

            if (sendIt) {
                // Fail events are always located. A Drop is located only while
                // SdkCore.monitorActive is set, except a dataDisabled drop whose previous state
                // was Active, Disconnecting or Default. Every other type, and any Drop while the
                // monitor is inactive, produces only the plain event row.
                boolean locatedEvent = true;
                if (dataEvent.type != PdpEventType.Fail) {
                    if (dataEvent.type == PdpEventType.Drop && SdkCore.monitorActive) {
                        // A drop due to disabled data is not located if the connection was up
                        if (dataEvent.cause != null && dataEvent.cause.equalsIgnoreCase("dataDisabled")) {
                            if (dataEvent.previousState == PdpEvent.PdpState.Active ||
                                    dataEvent.previousState == PdpEvent.PdpState.Disconnecting ||
                                    dataEvent.previousState == PdpEvent.PdpState.Default) {
                                locatedEvent = false;
                            }
                        }
                    } else {
                        locatedEvent = false;
                    }
                }

                if (locatedEvent) {
                    LogLocatedEvents ll = locatedEventsLogger.newEntity();
                    ll.setId(locatedEventsLogger, session.getSessionId(), currentSecsElapsed, dataEvent.offsetMillis, dtw);
                    ll.fillLocation(dtw);
                    ll.setUserId(dtw.userId);
                    ll.setMnc(dtw.signalStrengthB);     // MNC is on B
                    ll.setMcc(dtw.signalStrengthA);     // MCC is on A
                    ll.setCellId(dtw.signalStrengthC);  // Cellid is on C
                    ll.setLac(dtw.signalStrengthD);     // LAC is on D
                    ll.setName(dataEvent.toString());
                    ll.fillParameters(dtw);
                    try {
                        locatedEventsLogger.stage(ll);
                    } catch (Exception e) {
                        nxState.logManager.defaultTarget.logError(e);
                    }
                    // Passing false means the event counts toward the located maps only, not
                    // toward the user maps.
                    accumulateLocationCounts(ll, false);
                    locatedEventsLogger.remove(ll);
                }

                LogEvents e = eventsLogger.newEntity();
                e.setId(eventsLogger, session.getSessionId(), currentSecsElapsed, dataEvent.offsetMillis, dtw);
                e.setName(dataEvent.toString());
                e.fillParameters(dtw);

                // A failed save of the plain event is dropped without logging. The event still
                // becomes lastDataEvent.
                try {
                    eventsLogger.stage(e);
                } catch (Exception ignored) {
                }
                eventsLogger.remove(e);

                // Updated only for events that were written, so skipped repeats do not change the
                // comparison base.
                lastDataEvent = dataEvent;
            }
        }
    }

    /**
     * Log the OS info to the given logger
     * @param db
     * @param aSession
     */
    public void logOsForSession(LogDatabase db, Session aSession) {
        // Uses the database's operatingSystems repository and follows the same rules as logOsInfo.
        logOsInfo(db.operatingSystems, aSession);
    }

    //----------------------------------------------------------

    /**
     * Log the IP statistics
     * @param logger
     * @param currentSecsElapsed
     * @param secondsElapsed
     * @param activeSeconds
     */
    public void logIp(Repository<LogIp> logger, long currentSecsElapsed, long secondsElapsed, long activeSeconds) {
        // With active seconds, two all-zero rows are written. The first starts at
        // currentSecsElapsed - secondsElapsed and spans activeSeconds. The second ends at
        // currentSecsElapsed and spans secondsElapsed. For example, 100, 10 and 3 give rows at 90
        // (delta 3) and 100 (delta 10). Without active seconds, one row carries the ticker totals.
        LogIp entity;
        if (activeSeconds > 0) {
            entity = logger.newEntity();
            entity.setSecsElapsed((int) (currentSecsElapsed - secondsElapsed));
            entity.setSecsDelta((int) (activeSeconds));
            entity.setSessionId(session.getSessionId());
            entity.setTotalTrafficUp(0);
            entity.setTotalTrafficDown(0);

            // Maximums are set to zero on the first row only when exactly one second was active.
            // Otherwise they stay unset.
            if (activeSeconds == 1) {
                entity.setMaxTrafficUp(0);
                entity.setMaxTrafficDown(0);
            }
            logger.stage(entity);
            logger.remove(entity);


            entity = logger.newEntity();
            entity.setSecsElapsed((int) (currentSecsElapsed));
            entity.setSecsDelta((int) (secondsElapsed));
            entity.setSessionId(session.getSessionId());
            entity.setTotalTrafficUp(0);
            entity.setTotalTrafficDown(0);

            entity.setMaxTrafficUp(0);
            entity.setMaxTrafficDown(0);

            logger.stage(entity);
            logger.remove(entity);


        } else {
            entity = logger.newEntity();
            entity.setSecsElapsed((int) currentSecsElapsed);
            entity.setSecsDelta((int) secondsElapsed);
            entity.setSessionId(session.getSessionId());
            // Narrowing a long to int keeps its low 32 bits, so byte totals above
            // Integer.MAX_VALUE wrap around.
            entity.setTotalTrafficUp((int) nxState.ticker.current.downloadBytes);
            entity.setTotalTrafficDown((int) nxState.ticker.current.uploadBytes);

            entity.setMaxTrafficUp(nxState.ticker.current.uploadLevel);
            entity.setMaxTrafficDown(nxState.ticker.current.downloadLevel);

            logger.stage(entity);
            logger.remove(entity);
        }
    }

    /**
     * Records the session identifiers, the server version and the activity thresholds from the
     * install's config, obtained through getOrCreateConfig.
     */
    public void logNxRay(Repository<LogNxRay> logger, Session aSession) {
        LogNxRay entity = logger.newEntity();
        entity.setInstallId(aSession.getInstallId());
        entity.setSessionId(aSession.getSessionId());
        entity.setVersion(SdkCore.getServerVersion());
        entity.setSessionTrigger(aSession.getSessionTrigger());
        entity.setLicense(aSession.getLicense());
        Config config = nxState.repositories.configService.getOrCreateConfig(aSession.getInstallId());
        entity.setUserProfile(config.getUserProfile());
        entity.setActivityRadioUploadThreshold(config.getActivityRadioUploadThreshold());
        entity.setActivityRadioDownloadThreshold(config.getActivityRadioDownloadThreshold());
        entity.setActivityIpUploadThreshold(config.getActivityIpUploadThreshold());
        entity.setActivityIpDownloadThreshold(config.getActivityIpDownloadThreshold());

        logger.stage(entity);
        logger.remove(entity);
    }

    /**
     * When secondsElapsed is positive, it first writes an empty row marking the span before this
     * sample, starting at currentSecsElapsed - secsElapsed. It then always writes the full
     * details. For example, 50, 5 and 5 give a marker at 45 (delta 5) and details at 50 (delta 5).
     */
    public void logRadioSample(Repository<LogRadio> logger, long currentSecsElapsed, long secsElapsed, long secondsElapsed) {
        LogRadio entity;
        if (secondsElapsed > 0) {
            entity = logger.newEntity();
            entity.setSecsElapsed((int) (currentSecsElapsed - secsElapsed));
            entity.setSecsDelta((int) secondsElapsed);
            entity.setSessionId(session.getSessionId());
            logger.stage(entity);
            logger.remove(entity);
        }

        logRadioDetails(logger, currentSecsElapsed, secsElapsed);
    }

    /**
     * Same two-step pattern as logRadioSample: an optional marker row for the span, then a full
     * system row.
     */
    public void logSystemSample(Repository<LogSystem> logger, long currentSecsElapsed, long secsElapsed, long secondsElapsed) {
        LogSystem entity;
        if (secondsElapsed > 0) {
            entity = logger.newEntity();
            entity.setSecsElapsed((int) (currentSecsElapsed - secsElapsed));
            entity.setSecsDelta((int) secondsElapsed);
            entity.setSessionId(session.getSessionId());
            logger.stage(entity);
            logger.remove(entity);
        }

        logSystemDetails(logger, currentSecsElapsed, secsElapsed);
    }

    /**
     * Maps ticker fields to radio columns. The field names differ from the column names, so this
     * mapping is the only place that ties them together.
     */
    public void logRadioDetails(Repository<LogRadio> logger, long currentSecsElapsed, long sampleSecsElapsed) {
        LogRadio log = logger.newEntity();
        log.setSecsElapsed((int) currentSecsElapsed);
        log.setSecsDelta((int) sampleSecsElapsed);
        log.setSessionId(session.getSessionId());

        log.setDataTechnologyDownlink(nxState.ticker.current.stable.accuracyClass);
        log.setDataTechnologyUplink(nxState.ticker.current.stable.trafficClass);
        log.setRxLev(nxState.ticker.current.signalStrength);
        log.setRxQual(nxState.ticker.current.signalQuality);
        log.setBsic(nxState.ticker.current.signalDb);
        log.setRscp(nxState.ticker.current.band);
        log.setEcio(nxState.ticker.current.operatorCode);
        log.setRssi(nxState.ticker.current.rssi);
        log.setPsc(nxState.ticker.current.stable.band);
        log.setUarfcn(nxState.ticker.current.countryCode);
        log.setLteRsrp(nxState.ticker.current.accuracyClass);
        log.setLteRsrq(nxState.ticker.current.trafficClass);
        Long lteEarfcn = nxState.ticker.current.rsrp;
        // rsrp is a Long. intValue keeps its low 32 bits, and null is passed through as null.
        log.setLteEarfcn(lteEarfcn != null ? Integer.valueOf(lteEarfcn.intValue()) : null);
        log.setLteRssi(nxState.ticker.current.lowWater);
        log.setLteCqi(nxState.ticker.current.highWater);

        log.setLtePhysCellId(nxState.ticker.current.ltePhysCellId);

        logger.stage(log);
        logger.remove(log);
    }

    /**
     * Writes a reduced radio row holding only the scrambling code and the four main 2G, 3G and 4G
     * signal values.
     */
    public void logRadioBasic(Repository<LogRadio> logger, long currentSecsElapsed, long secsElapsed) {
        LogRadio log = logger.newEntity();
        log.setSecsElapsed((int) currentSecsElapsed);
        log.setSecsDelta((int) secsElapsed);
        log.setSessionId(session.getSessionId());

        log.setPsc(nxState.ticker.current.stable.band);
        log.setRxLev(nxState.ticker.current.signalStrength);
        log.setRscp(nxState.ticker.current.band);
        log.setLteRsrp(nxState.ticker.current.accuracyClass);
        log.setLteRsrq(nxState.ticker.current.trafficClass);

        if (!nxState.ticker.isInitialized()) {
            log.setPsc(nxState.ticker.current.stable.band);
            log.setRxLev(nxState.ticker.current.signalStrength);
            log.setRscp(nxState.ticker.current.band);
            log.setLteRsrp(nxState.ticker.current.accuracyClass);
            log.setLteRsrq(nxState.ticker.current.trafficClass);
        }

        logger.stage(log);
        logger.remove(log);
    }

    /**
     * Writes two rows that differ only in carrier, 0 and 1, and carry nothing but identifiers and
     * timing.
     */
    public void logRadioExtended(Repository<LogRadioExtended> logger, long currentSecsElapsed, long secsElapsed) {
        LogRadioExtended log = logger.newEntity();
        log.setCarrier(0);
        log.setSessionId(session.getSessionId());
        log.setSecsElapsed((int) currentSecsElapsed);
        log.setSecsDelta((int) secsElapsed);

        logger.stage(log);
        logger.remove(log);

        LogRadioExtended logb = logger.newEntity();
        logb.setCarrier(1);
        logb.setSessionId(session.getSessionId());
        logb.setSecsElapsed((int)currentSecsElapsed);
        logb.setSecsDelta((int)secsElapsed);
        logger.stage(logb);
        logger.remove(logb);
    }

    //----------------------------------------------------------

    /**
     * Log the current state of the services (for now cell locate related)
     */
    public void logServiceStates(Repository<LogEvents> eventsLogger,
            Repository<LogLocatedEvents> locatedEventsLogger,
            int currentSecsElapsed) {
        // Log the simple event
        // Log the located event
        if (session == null)
            return;

        // Reads the ticker's modemEvents and casts each element's event to SystemEvent.
        List<SystemEventReporter> systemEvents = nxState.ticker.current.modemEvents;
        if (systemEvents == null)
            return;

        for (SystemEventReporter wrapper : systemEvents) {
            SystemEvent event = (SystemEvent) wrapper.event;
            // An event is skipped when it repeats the type of the last written event, or when
            // nothing has been written yet and the event is RetrievedService. For example,
            // RetrievedService, Lost, Lost, RetrievedService writes Lost and then
            // RetrievedService.
            boolean send = !((lastServiceEvent != null && lastServiceEvent.type == event.type) ||
                    (lastServiceEvent == null && event.type == SystemEventType.RetrievedService));

            if (!send)
                continue;

            LogEvents l = eventsLogger.newEntity();
            l.setId(eventsLogger, session.getSessionId(), currentSecsElapsed, event.offsetMillis, wrapper);
            l.setName(event.toString());
            l.fillParameters(wrapper);

            // Only the first two event types are located
            int ordinal = event.type.ordinal();
            if (ordinal == 0 || ordinal == 1) {
                LogLocatedEvents ll = locatedEventsLogger.newEntity();
                ll.setId(locatedEventsLogger, session.getSessionId(), currentSecsElapsed, event.offsetMillis, wrapper);
                ll.fillLocation(wrapper);
                ll.setUserId(wrapper.userId);
                ll.setMnc(wrapper.signalStrengthB);     // MNC is on B
                ll.setMcc(wrapper.signalStrengthA);     // MCC is on A
                ll.setCellId(wrapper.signalStrengthC);  // Cellid is on C
                ll.setLac(wrapper.signalStrengthD);     // LAC is on D
                ll.setName(event.toString());
                ll.fillParameters(wrapper);
                // Unlike the other writers, there is no try block here. A failed save propagates,
                // ends the loop and leaves lastServiceEvent at its earlier value.
                locatedEventsLogger.stage(ll);
                accumulateLocationCounts(ll, false);
                locatedEventsLogger.remove(ll);
            }
            // The text-log line is written before the plain event row is saved.
            nxState.logManager.defaultTarget.log("SERVICE STATE: " + event.toString() + " (Session: "
                    + session.getSessionTrigger() + ")");
            eventsLogger.stage(l);
            eventsLogger.remove(l);

            lastServiceEvent = event;
        }
    }

    /**
     * Reads the CPU, RAM and foreground-process fields from the ticker and reads power and battery
     * live from the battery monitor.
     */
    public void logSystemDetails(Repository<LogSystem> op, long currentSecsElapsed, long secsElapsed) {
        LogSystem ss = op.newEntity();
        ss.setSecsElapsed((int) currentSecsElapsed);
        ss.setSecsDelta((int) secsElapsed);
        ss.setSessionId(session.getSessionId());

        ss.setCpuLoad(nxState.ticker.current.sessionCount);
        ss.setRamUsage(nxState.ticker.current.nrLevel);
        ss.setForegroundProcess(nxState.ticker.current.foregroundProcess);
        boolean isOnAcPower = nxState.environment.batteryMonitor.isPlugged();
        ss.setAcPower(isOnAcPower ? 1 : 0);
        ss.setBatteryLevel(nxState.environment.batteryMonitor.getBatteryLevel());
        op.stage(ss);
        op.remove(ss);
    }

    /**
     * Works like logEventList. On a failed save it also writes an extra text line before the
     * error.
     */
    public void logSystemEvents(List<ServiceStateReporter> systemEvents, Repository<LogEvents> eventLogger, int currentSecsElapsed) {
        if (session == null)
            return;

        if (systemEvents == null)
            return;

        for (ServiceStateReporter wrapper : systemEvents) {
            EventInfo event = wrapper.event;

            LogEvents l = eventLogger.newEntity();
            l.setId(eventLogger, session.getSessionId(), currentSecsElapsed, event.offsetMillis, wrapper);
            l.setName(event.toString());
            l.fillParameters(wrapper);

            try {
                eventLogger.stage(l);
            } catch (Exception e) {
                // After a failed save, the event is still written to the text log and released.
                nxState.logManager.defaultTarget.log("Exception saving SystemEvent.");
                nxState.logManager.defaultTarget.logError(e);
            }

            nxState.logManager.defaultTarget.log(l.getName() + ": " + l.getParams() + " (Session: " + session.getSessionTrigger() + ")");
            eventLogger.remove(l);
        }

    }

    //----------------------------------------------------------

    public void accumulateLocationCounts(LogLocatedEvents ll, boolean fullyAccounted) {
        // Events without coordinates are not counted. The session is dereferenced below, so
        // callers must check it first, as every caller here does.
        if (ll.getLatitude() == null || ll.getLongitude() == null)
            return;

        nxState.database.sessions.update(session, session);
        // Uses the same time bucket, the same part number and the same three cell sizes as
        // logLocationSummary, so these counts merge into those rows.
        String timeStamp = nxState.environment.timestampFormat.format(new Date(System.currentTimeMillis()));
        int partCount = session.getPartCount();

        int[] divisions = {1000, 8000, 64000};

        // Multiplying by 1E6 and casting truncates toward zero. For example, 47.123456 becomes
        // 47123456, which snaps to 47123000 with a 1000 cell.
        int lat = (int) (ll.getLatitude() * 1E6);
        int lon = (int) (ll.getLongitude() * 1E6);

        for (int i=0; i<divisions.length; i++) {
            int r = divisions[i];
            int currentLat = lat;
            int currentLon = lon;

            if (currentLat < 0) {
                currentLat = currentLat - r + 1;
            }
            if (currentLon < 0) {
                currentLon = currentLon - r + 1;
            }

            currentLat = (currentLat / r) * r;
            currentLon = (currentLon / r) * r;

            Object mcc = ll.getMcc();
            Object mnc = ll.getMnc();
            // A missing MCC or MNC becomes an empty key part rather than the text "null".
            if (mcc == null) {
                mcc = "";
            }
            if (mnc == null) {
                mnc = "";
            }
            String key = new StringBuilder().append(timeStamp).append("/")
                    .append(mcc).append("/")
                    .append(mnc).append("/")
                    .append(r).append("/")
                    .append(currentLat).append("/")
                    .append(currentLon).append("/")
                    .append(partCount).toString();

            // User counts grow only for fully accounted events. Located counts grow for every
            // event with coordinates. A precise count is added alongside each ordinary count when
            // accuracy is 200 or less.
            if (fullyAccounted) {
                if (ll.getHorizontalAccuracy() <= 200.0) {
                    if (preciseUserCounts.containsKey(key)) {
                        preciseUserCounts.put(key, +preciseUserCounts.get(key) + 1);
                    } else {
                        preciseUserCounts.put(key, 1);
                    }
                }

                if (userCounts.containsKey(key)) {
                    userCounts.put(key, +userCounts.get(key) + 1);
                } else {
                    userCounts.put(key, 1);
                }
            }

            if (ll.getHorizontalAccuracy() <= 200.0) {
                if (preciseLocatedCounts.containsKey(key)) {
                    preciseLocatedCounts.put(key, +preciseLocatedCounts.get(key) + 1);
                } else {
                    preciseLocatedCounts.put(key, 1);
                }
            }

            if (locatedCounts.containsKey(key)) {
                locatedCounts.put(key, +locatedCounts.get(key) + 1);
            } else {
                locatedCounts.put(key, 1);
            }
        }
    }

    /** If either is null, return the other */
    public final Long maxOf(Long r1, Long r2) {
        if (r1 == null)
            return r2;
        if (r2 == null)
            return r1;
        return (long) Math.max(r1.doubleValue(), r2.doubleValue());
    }

    /** True when both are null or equal by value */
    private static boolean sameValue(Object a, Object b) {
        // Null-safe value equality used by logLocation's change test.
        return a == null ? b == null : a.equals(b);
    }

    /** If null, return zero */
    public final Integer intOrZero(Integer i) {
        // Lets counters on a new summary row, which start as null, be incremented.
        return i == null ? 0 : i;
    }

    /**
     * Reads the secsElapsed of the first row that the systems selection returns and uses it as the
     * last per-second sample. It returns 0 when there are no rows or the value is null. This query
     * has no session condition, unlike the location and event queries in computeLastFlushTime.
     */
    public synchronized long findLastSecBySec(Session session, LogDatabase db, long currentSessionSec) {
        String sessionTimestamp = session.getDailyTimestamp();
        long lastSecBySecElapsed = 0;

        Selection localSelection = new Selection();
        Condition<LogSystem> statement = db.systems.query().lessOrEqual(LogSystem.SECS_ELAPSED, Integer.MAX_VALUE);
        localSelection.andClauses.add(statement);
        localSelection.enabled = false;
        localSelection.setKey(1);
        List<LogSystem> items = db.systems.select(localSelection);
        if (items.size() > 0) {
            Integer pendentLastSecBySec = items.get(0).getSecsElapsed();

            if (pendentLastSecBySec != null) {
                lastSecBySecElapsed = pendentLastSecBySec;
                // A recovered second at or beyond the current one means the stored data is ahead
                // of the session clock. The session status is updated, and the caller is stopped
                // with IllegalStateException.
                if (lastSecBySecElapsed >= currentSessionSec) {
                    nxState.repositories.sessionManager.updateSessionStatus(session);
                    throw new IllegalStateException(CommonUtils.formatUs(
                            "Aborting: Recovered a future lastSecBySecElapsed %d (%s). Close session.",
                            lastSecBySecElapsed, DateFormats.formatTimestampWithOffset(sessionTimestamp, lastSecBySecElapsed)));
                }
            }
        }

        return lastSecBySecElapsed;
    }

    /** If null, return zero */
    public final Long longOrZero(Long l) {
        // Long counterpart of intOrZero for the byte and level totals.
        return l == null ? 0 : l;
    }

    /**
     * Returns one past the greatest recovered second among the last flush, location, event,
     * session row and system row. Each one is checked first and throws if it is not earlier than
     * secsElapsed. For example, flushed 40, location 42, event 43500 ms and system 0 give max 44
     * and a result of 45.
     */
    public synchronized long computeLastFlushTime(Session s, LogDatabase db, long secsElapsed) {
        String sessionTimestamp = s.getDailyTimestamp();
        Long lastSessionFlushed = s.getLastTimeFlushed();

        if (lastSessionFlushed != null && lastSessionFlushed >= secsElapsed) {
            nxState.repositories.sessionManager.updateSessionStatus(s);
            throw new IllegalStateException(CommonUtils.formatUs(
                    "Aborting: Recovered a future lastSessionFlushed %d (%s). Close session.",
                    lastSessionFlushed, DateFormats.formatTimestampWithOffset(sessionTimestamp, lastSessionFlushed)));
        }

        // Last recovered element
        Integer pendentLastLocationSecsElapsed;
        Long lastLocationSecsElapsed = null;
        Selection q;
        Condition<LogLocation> locationQuery;

        q = new Selection();
        locationQuery = db.locations.query();
        q.andClauses.add(locationQuery.equalTo(LogLocation.SESSION_ID, s.getSessionId()));
        q.andClauses.add(locationQuery.lessOrEqual(LogLocation.SECS_ELAPSED, Integer.MAX_VALUE));
        q.enabled = false;
        q.setKey(1);
        List<LogLocation> locations = db.locations.select(q);
        if (locations.size() > 0) {
            pendentLastLocationSecsElapsed = locations.get(0).getSecsElapsed();
            if (pendentLastLocationSecsElapsed != null) {
                lastLocationSecsElapsed = (long) pendentLastLocationSecsElapsed;
                if (lastLocationSecsElapsed>=secsElapsed){
                    nxState.repositories.sessionManager.updateSessionStatus(s);
                    throw new IllegalStateException(CommonUtils.formatUs(
                            "Aborting: Recovered a future lastLocationSecsElapsed %d (%s). Close session.",
                            lastLocationSecsElapsed, DateFormats.formatTimestampWithOffset(sessionTimestamp, lastLocationSecsElapsed)));
                }
            }
        }

        // Last recovered event
        Long lastEventSecsElapsed = null;
        Condition<LogEvents> eventQuery;

        q = new Selection();
        eventQuery = db.events.query();
        q.andClauses.add(eventQuery.equalTo(LogEvents.SESSION_ID, s.getSessionId()));
        q.andClauses.add(eventQuery.lessOrEqual(LogEvents.MILISECS_ELAPSED, Integer.MAX_VALUE));
        q.enabled = false;
        q.setKey(1);
        List<LogEvents> events = db.events.select(q);
        if (events.size() > 0) {
            Long pendentLastEventMilisecsElapsed = events.get(0).getMilisecsElapsed();
            if (pendentLastEventMilisecsElapsed != null) {
                // Milliseconds are rounded up to whole seconds: 43500 becomes 44 and 43000 stays
                // 43. A partly elapsed second is therefore treated as already used.
                lastEventSecsElapsed = (long) Math.ceil(((float) pendentLastEventMilisecsElapsed / 1000.0f));
                if (lastEventSecsElapsed >= secsElapsed) {
                    nxState.repositories.sessionManager.updateSessionStatus(s);
                    throw new IllegalStateException(CommonUtils.formatUs(
                            "Aborting: Recovered a future lastEventSecsElapsed %d (%s). Close session.",
                            lastEventSecsElapsed, DateFormats.formatTimestampWithOffset(sessionTimestamp, lastEventSecsElapsed)));
                }
            }
        }

        // Last recovered session
        Long lastSessionSecsElapsed = null;
        Condition<LogSession> sessionQuery;

        q = new Selection();
        sessionQuery = db.sessions.query();
        q.andClauses.add(sessionQuery.lessOrEqual(LogSession.SECS_ELAPSED, Integer.MAX_VALUE));
        q.enabled = false;
        q.setKey(1);
        List<LogSession> sessions = db.sessions.select(q);
        if (sessions.size() > 0) {
            Integer pendentLastSessionSecsElapsed = sessions.get(0).getSecsElapsed();
            if (pendentLastSessionSecsElapsed != null) {
                lastSessionSecsElapsed = (long) pendentLastSessionSecsElapsed;
                if (lastSessionSecsElapsed >= secsElapsed) {
                    nxState.repositories.sessionManager.updateSessionStatus(s);
                    throw new IllegalStateException(CommonUtils.formatUs(
                            "Aborting: Recovered a future lastSessionSecsElapsed %d (%s). Close session.",
                            lastSessionSecsElapsed, DateFormats.formatTimestampWithOffset(sessionTimestamp, lastSessionSecsElapsed)));
                }
            }
        }

        // findLastSecBySec returns a primitive long, so this value is never null. maxOf below then
        // always yields a value, and the result is at least 1.
        Long lastSecBySecElapsed = findLastSecBySec(s, db, secsElapsed); // May throw ex.

        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("lastSessionFlushed: ........... %s (%s)",
                lastSessionFlushed == null ? "" : lastSessionFlushed,
                lastSessionFlushed == null ? "" : DateFormats.formatTimestampWithOffset(sessionTimestamp, lastSessionFlushed)));

        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("lastLocationSecsElapsed: ...... %s (%s)",
                lastLocationSecsElapsed == null ? "" : lastLocationSecsElapsed,
                lastLocationSecsElapsed == null ? "" : DateFormats.formatTimestampWithOffset(sessionTimestamp, lastLocationSecsElapsed)));

        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("lastEventSecsElapsed: ......... %s (%s)",
                lastEventSecsElapsed == null ? "" : lastEventSecsElapsed,
                lastEventSecsElapsed == null ? "" : DateFormats.formatTimestampWithOffset(sessionTimestamp, lastEventSecsElapsed)));

        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("lastSessionSecsElapsed: ....... %s (%s)",
                lastSessionSecsElapsed == null ? "" : lastSessionSecsElapsed,
                lastSessionSecsElapsed == null ? "" : DateFormats.formatTimestampWithOffset(sessionTimestamp, lastSessionSecsElapsed)));

        nxState.logManager.defaultTarget.log(CommonUtils.formatUs("lastSecBySecElapsed: .......... %s (%s)",
                lastSecBySecElapsed==null?"":lastSecBySecElapsed,
                lastSecBySecElapsed==null?"":DateFormats.formatTimestampWithOffset(sessionTimestamp,lastSecBySecElapsed)));

        Long sec;
        sec = maxOf(lastSessionFlushed, maxOf(lastLocationSecsElapsed,
                maxOf(lastEventSecsElapsed, maxOf(lastSessionSecsElapsed, lastSecBySecElapsed))));
        // The next second to flush is the one right after the latest recovered second.
        return sec == null ? 0 : sec + 1;
    }

    /**
     * Expected call events of the listed failure and drop types get a located row. The plain event
     * row is written for every event except those that are both DisconnectIdle and unexpected.
     */
    public void logDisconnectEvents(Repository<LogEvents> eventsLogger, Repository<LogLocatedEvents> locatedEventsLogger, int currentSecsElapsed) {
        if (session == null)
            return;

        List<CallEventReport> callEvents = nxState.ticker.current.trafficEvents;
        if (callEvents == null)
            return;

        for (CallEventReport wrapper : callEvents) {
            // Each element's event is cast to CallEvent, so any other event type throws
            // ClassCastException.
            CallEvent callEvent = (CallEvent) wrapper.event;
            if (!callEvent.unexpected) {
                CallEventType eventType = callEvent.eventType;
                boolean sendLocated = eventType == CallEventType.DisconnectDrop
                        || eventType == CallEventType.FailedCall
                        || eventType == CallEventType.CancelAfterNoAlerting
                        || eventType == CallEventType.DisconnectOutOfService
                        || eventType == CallEventType.DisconnectCongestion
                        || eventType == CallEventType.FailedCallOutOfService
                        || eventType == CallEventType.FailedCallCongestion
                        || eventType == CallEventType.DisconnectDestOutOfOrder
                        || eventType == CallEventType.FailedCallDestOutOfOrder;

                if (sendLocated) {
                    LogLocatedEvents ll = locatedEventsLogger.newEntity();
                    ll.setId(locatedEventsLogger, session.getSessionId(), currentSecsElapsed, callEvent.offsetMillis, wrapper);
                    ll.fillLocation(wrapper);
                    ll.setUserId(wrapper.userId);
                    ll.setMnc(wrapper.signalStrengthB);     // MNC is on B
                    ll.setMcc(wrapper.signalStrengthA);     // MCC is on A
                    ll.setCellId(wrapper.signalStrengthC);  // Cellid is on C
                    ll.setLac(wrapper.signalStrengthD);     // LAC is on D
                    ll.setName(callEvent.toString());
                    ll.fillParameters(wrapper);

                    try {
                        locatedEventsLogger.stage(ll);
                    } catch (Exception exception) {
                        nxState.logManager.defaultTarget.logError(exception);
                    }

                    // Counts toward the located maps only, even if the located save failed.
                    accumulateLocationCounts(ll, false);
                    locatedEventsLogger.remove(ll);
                }

            }


            boolean avoidSend = callEvent.eventType == CallEventType.DisconnectIdle;
            // True unless the event is both an idle disconnect and unexpected.
            if (!avoidSend || !callEvent.unexpected) {
                LogEvents l = eventsLogger.newEntity();
                l.setId(eventsLogger, session.getSessionId(), currentSecsElapsed, callEvent.offsetMillis, wrapper);
                l.setName(callEvent.toString());
                l.fillParameters(wrapper);

                try {
                    eventsLogger.stage(l);
                } catch (Exception ignored) {
                }
                eventsLogger.remove(l);
            }
        }
    }

    /**
     * Log the call list to the given logger.
     * @param logger 	: The log logger itself
     * @param callList 	: The call list to be logged.
     * @param currentSession : The session the calls belong to
     */
    public void logCalls(Repository<LogCall> logger, List<CallRecord> callList, Session currentSession) {
        // Writes one row per call record. The location is taken from the Dialing state event for
        // mobile-originated calls and from the Incoming state event otherwise. If that state event
        // is missing, the row has no coordinates.
        if (callList == null || currentSession == null) {
            return;
        }

        for (CallRecord call : callList) {
            LogCall log = logger.newEntity();
            // The elapsed and duration values are narrowed from long to int, keeping their low 32
            // bits.
            log.setMilisecsElapsed((int) call.createdTime);
            log.setEndMilisecsElapsed((int) call.callDuration);
            log.setInitTimestamp(call.endTime);
            log.setSessionId(currentSession.getSessionId());
            log.setDirection(call.firstEventInfo);
            log.setAccessStatus(call.alertInfo);
            log.setAccessTime(call.alertDelay);
            if (call.releaseElapsed != null) {
                log.setActiveTime(call.releaseElapsed.intValue());
            }
            log.setRetStatus(call.pickupInfo);
            log.setRetDuration(call.pickupDelay);

            CallEventReport wrapper;
            if (call.firstEventInfo == CallDirection.Moc) {
                wrapper = call.stateEvents.get(CallMonitor.CallState.Dialing);
            } else {
                wrapper = call.stateEvents.get(CallMonitor.CallState.Incoming);
            }
            if (wrapper != null) {
                log.setLatitude(wrapper.latitude);
                log.setLongitude(wrapper.longitude);
                log.setHorizontalAccuracy(wrapper.accuracy);
            }

            // These rows are not released after staging. printSaveTime runs after the save, using
            // the session's daily timestamp.
            logger.stage(log);
            log.printSaveTime(currentSession.getDailyTimestamp());
        }
    }

    /**
     *Log the mobile device to the given logger
     * @param deviceLogger
     * @param aSession
     */
    public void logDevice(Repository<LogDevice> deviceLogger, Session aSession) {
        // Records the static hardware fields from the ticker's device info. The driver version is
        // always written as null.
        LogDevice device = deviceLogger.newEntity();
        device.setSessionId(aSession.getSessionId());

        device.setManufacturer(nxState.ticker.deviceInfo.manufacturer);
        device.setModel(nxState.ticker.deviceInfo.model);
        device.setHardwareVersion(nxState.ticker.deviceInfo.hardwareVersion);
        device.setFirmwareVersion(nxState.ticker.deviceInfo.firmwareVersion);
        device.setDriverVersion(null);
        device.setRooted(nxState.ticker.deviceInfo.rooted);
        device.setTotalRam(nxState.ticker.deviceInfo.totalRam);

        deviceLogger.stage(device);
        deviceLogger.remove(device);
    }

    /**
     * Add the accumulated per-location counters to the location summaries and reset them.
     * @param summaryLogger
     */
    public void flushSummaries(Repository<LogLocationSummary> summaryLogger) {
        // Adds each accumulated count into the summary row with the same key, creating the row if
        // needed, and then empties all six maps. It returns early when the session is null or when
        // the user, located and call maps are all empty.
        if (session == null)
            return;

        if (userCounts.size() == 0 && locatedCounts.size() == 0 && callCounts.size() == 0)
            return;

        // The part number is refreshed as in logLocationSummary. It is applied only to rows
        // created here, while existing rows keep their own part.
        nxState.database.sessions.update(session, session);
        int partCount = session.getPartCount();

        for(String key : locatedCounts.keySet()) {
            LogLocationSummary ll = summaryLogger.findById(key);
            if (ll == null) {
                ll = summaryLogger.newEntity();
                ll.setKey(key);
                ll.setPart(partCount);
            }

            // The key comes from the map's own key set, so this lookup is never null. The precise
            // lookup just below can be null and is checked.
            ll.setLocatedEvents(intOrZero(ll.getLocatedEvents()) + locatedCounts.get(key));

            if (preciseLocatedCounts.get(key) != null) {
                ll.setLocatedEventsPrecise(intOrZero(ll.getLocatedEventsPrecise()) + preciseLocatedCounts.get(key));
            }

            summaryLogger.stage(ll);
        }

        for(String key : userCounts.keySet()) {
            LogLocationSummary ll = summaryLogger.findById(key);
            if (ll == null) {
                ll = summaryLogger.newEntity();
                ll.setKey(key);
                ll.setPart(partCount);
            }

            ll.setUserEvents(intOrZero(ll.getUserEvents()) + userCounts.get(key));

            if (preciseUserCounts.get(key) != null) {
                ll.setUserEventsPrecise(intOrZero(ll.getUserEventsPrecise()) + preciseUserCounts.get(key));
            }

            summaryLogger.stage(ll);
        }

        HashMap<String, Integer> value, preciseValue;
        for (String key : callCounts.keySet()) {
            LogLocationSummary ll = summaryLogger.findById(key);
            if (ll == null) {
                ll = summaryLogger.newEntity();
                ll.setKey(key);
                ll.setPart(partCount);
            }

            // A counter name missing from the inner map leaves that column unchanged. Adding a new
            // counter requires a matching branch here, since unknown names are ignored.
            value = callCounts.get(key);

            if (value.containsKey("callsStartedMOC")) {
                ll.setCallsStartedMOC(intOrZero(ll.getCallsStartedMOC()) + value.get("callsStartedMOC"));
            }
            if (value.containsKey("callsStartedOkMOC")) {
                ll.setCallsStartedOkMOC(intOrZero(ll.getCallsStartedOkMOC()) + value.get("callsStartedOkMOC"));
            }
            if (value.containsKey("callsStartedMTC")) {
                ll.setCallsStartedMTC(intOrZero(ll.getCallsStartedMTC()) + value.get("callsStartedMTC"));
            }
            if (value.containsKey("callsStartedOkMTC")) {
                ll.setCallsStartedOkMTC(intOrZero(ll.getCallsStartedOkMTC()) + value.get("callsStartedOkMTC"));
            }
            if (value.containsKey("callsEndedMOC")) {
                ll.setCallsEndedMOC(intOrZero(ll.getCallsEndedMOC()) + value.get("callsEndedMOC"));
            }
            if (value.containsKey("callsEndedOkMOC")) {
                ll.setCallsEndedOkMOC(intOrZero(ll.getCallsEndedOkMOC()) + value.get("callsEndedOkMOC"));
            }
            if (value.containsKey("callsEndedMTC")) {
                ll.setCallsEndedMTC(intOrZero(ll.getCallsEndedMTC()) + value.get("callsEndedMTC"));
            }
            if (value.containsKey("callsEndedOkMTC")) {
                ll.setCallsEndedOkMTC(intOrZero(ll.getCallsEndedOkMTC()) + value.get("callsEndedOkMTC"));
            }
            if (value.containsKey("callsSetupTime")) {
                // The call setup counter is stored under the callsSetupTime name but goes into the
                // totalCallSetup column.
                ll.setTotalCallSetup(intOrZero(ll.getTotalCallSetup()) + value.get("callsSetupTime"));
            }

            preciseValue = preciseCallCounts.get(key);
            if (preciseValue != null) {
                if (preciseValue.containsKey("callsStartedMOC")) {
                    ll.setCallsStartedMOCPrecise(intOrZero(ll.getCallsStartedMOCPrecise()) + preciseValue.get("callsStartedMOC"));
                }
                if (preciseValue.containsKey("callsStartedOkMOC")) {
                    ll.setCallsStartedOkMOCPrecise(intOrZero(ll.getCallsStartedOkMOCPrecise()) + preciseValue.get("callsStartedOkMOC"));
                }
                if (preciseValue.containsKey("callsStartedMTC")) {
                    ll.setCallsStartedMTCPrecise(intOrZero(ll.getCallsStartedMTCPrecise()) + preciseValue.get("callsStartedMTC"));
                }
                if (preciseValue.containsKey("callsStartedOkMTC")) {
                    ll.setCallsStartedOkMTCPrecise(intOrZero(ll.getCallsStartedOkMTCPrecise()) + preciseValue.get("callsStartedOkMTC"));
                }
                if (preciseValue.containsKey("callsEndedMOC")) {
                    ll.setCallsEndedMOCPrecise(intOrZero(ll.getCallsEndedMOCPrecise()) + preciseValue.get("callsEndedMOC"));
                }
                if (preciseValue.containsKey("callsEndedOkMOC")) {
                    ll.setCallsEndedOkMOCPrecise(intOrZero(ll.getCallsEndedOkMOCPrecise()) + preciseValue.get("callsEndedOkMOC"));
                }
                if (preciseValue.containsKey("callsEndedMTC")) {
                    ll.setCallsEndedMTCPrecise(intOrZero(ll.getCallsEndedMTCPrecise()) + preciseValue.get("callsEndedMTC"));
                }
                if (preciseValue.containsKey("callsEndedOkMTC")) {
                    ll.setCallsEndedOkMTCPrecise(intOrZero(ll.getCallsEndedOkMTCPrecise()) + preciseValue.get("callsEndedOkMTC"));
                }
                if (preciseValue.containsKey("callsSetupTime")) {
                    ll.setTotalCallSetupPrecise(intOrZero(ll.getTotalCallSetupPrecise()) + preciseValue.get("callsSetupTime"));
                }
            }

            summaryLogger.stage(ll);
        }

        // Clearing after all rows are staged means the next flush adds only counts gathered since
        // this one. Without clearing, the same counts would be added again.
        locatedCounts.clear();
        preciseLocatedCounts.clear();
        userCounts.clear();
        preciseUserCounts.clear();
        callCounts.clear();
        preciseCallCounts.clear();
    }

    /**
     * Raw types: the list is cast to EventReport and the repositories' entities to
     * LogLocatedEvents and LogEvents. An element or entity of another type throws
     * ClassCastException.
     */
    public void logLocatedEventList(List events, Repository eventLogger, Repository repositoryB, int currentSecsElapsed) {
        if (session == null)
            return;

        if (events == null)
            return;

        // Every element must be an EventReport, or the cast throws.
        for (EventReport wrapper : (List<EventReport>) events) {
            EventInfo event = wrapper.event;
            LogLocatedEvents ll = (LogLocatedEvents) repositoryB.newEntity();
            ll.setId(repositoryB, session.getSessionId(), currentSecsElapsed, event.offsetMillis, wrapper);
            ll.setUserId(wrapper.userId);
            ll.setMnc(wrapper.signalStrengthB);     // MNC is on B
            ll.setMcc(wrapper.signalStrengthA);     // MCC is on A
            ll.setCellId(wrapper.signalStrengthC);  // Cellid is on C
            ll.setLac(wrapper.signalStrengthD);     // LAC is on D
            ll.setName(event.toString());
            ll.fillParameters(wrapper);

            // An event that carries its own latitude is placed with fillCustomLocation, together
            // with the current fix. Otherwise the location is taken from the wrapper.
            if (event.latitude != null) {
                ll.fillCustomLocation(event, nxState.ticker.current.locationFix);
            } else {
                ll.fillLocation(wrapper);
            }

            try {
                repositoryB.stage(ll);
            } catch (Exception ignored) {
            }

            // Passing true adds these events to the user maps as well as the located maps. The
            // counts are taken even when the save above failed.
            accumulateLocationCounts(ll, true);
            repositoryB.remove(ll);

            LogEvents l = (LogEvents) eventLogger.newEntity();
            l.setId(eventLogger, session.getSessionId(), currentSecsElapsed, event.offsetMillis, wrapper);
            l.setName(event.toString());
            l.fillParameters(wrapper);

            try {
                eventLogger.stage(l);
            } catch (Exception ignored) {
            }

            nxState.logManager.defaultTarget.log(l.getName() + ": " + l.getParams() + " (Session: " + session.getSessionTrigger() + ")");
            eventLogger.remove(l);
        }
    }

    /**
     * Detects a switch between two different members of 2G, 3G and 4G since the previous call. Any
     * other pair, or the first call, only records the current technology.
     */
    public void logHandover(Repository<LogEvents> eventLogger, int currentSecsElapsed, long userId, boolean locationAvailable, boolean isTrigger) {
        if (session == null) {
            return;
        }

        if (nxState.ticker.current.stable.radioType != null) {
            RadioTech rt = nxState.ticker.current.stable.radioType;
            boolean handoverReported = false;
            DataTechnology dataTechDown = nxState.ticker.current.stable.accuracyClass;

            if (lastRadioTech != null) {
                if (lastRadioTech == RadioTech._2g && rt == RadioTech._3g ||
                        lastRadioTech == RadioTech._2g && rt == RadioTech._4g ||
                        lastRadioTech == RadioTech._3g && rt == RadioTech._2g ||
                        lastRadioTech == RadioTech._3g && rt == RadioTech._4g ||
                        lastRadioTech == RadioTech._4g && rt == RadioTech._2g ||
                        lastRadioTech == RadioTech._4g && rt == RadioTech._3g) {
                    handoverReported = true;
                }
            }

            if (handoverReported) {
                // Only reported with mobile traffic, unless triggered explicitly
                boolean reportHandover =
                        (nxState.ticker.current.downloadBytes > 0 || nxState.ticker.current.uploadBytes > 0) &&
                        (dataTechDown != DataTechnology.Wifi &&
                                dataTechDown != DataTechnology.None &&
                                dataTechDown != DataTechnology.Unknown);

                boolean weWantHandoverWithoutTraffic = isTrigger;
                if (reportHandover || weWantHandoverWithoutTraffic) {
                    // A fresh NetworkEvent stamped with SystemClock.elapsedRealtime. Its
                    // offsetMillis feeds the row id.
                    EventInfo event = new NetworkEvent(SystemClock.elapsedRealtime(), null);

                    EventReport wrapper = new EventReport(event, userId, locationAvailable);

                    LogEvents l = eventLogger.newEntity();
                    l.setId(eventLogger, session.getSessionId(), currentSecsElapsed, event.offsetMillis, wrapper);
                    // The row name joins the previous and the current technology, each
                    // upper-cased. lastRadioTech is non-null here because a handover requires it.
                    l.setName("HANDOVER " + lastRadioTech.toString().toUpperCase() + "-" + rt.toString().toUpperCase());
                    l.fillParameters(wrapper);

                    nxState.logManager.defaultTarget.log(CommonUtils.formatUs("%s <%s>", l.getName(), l.getParams()));
                    eventLogger.stage(l);
                    eventLogger.remove(l);
                }

                // The current technology is recorded whether or not the handover was written, so
                // one switch is reported at most once.
                lastRadioTech = rt;
            } else {
                // Only last one, not accumulated
                lastRadioTech = rt;
            }
        }
    }

    /**
     * Writes a full IP row: ticker totals and maximum levels, application byte counts narrowed to
     * int, and the packet counts stored as active traffic.
     */
    public void logIpDetails(Repository<LogIp> op, long currentSecsElapsed, long secsElapsed) {
        LogIp ip = op.newEntity();
        ip.setSecsElapsed((int) currentSecsElapsed);
        ip.setSecsDelta((int) secsElapsed);
        ip.setSessionId(session.getSessionId());

        ip.setTotalTrafficUp((int) nxState.ticker.current.downloadBytes);
        ip.setTotalTrafficDown((int) nxState.ticker.current.uploadBytes);

        ip.setMaxTrafficUp(nxState.ticker.current.uploadLevel);
        ip.setMaxTrafficDown(nxState.ticker.current.downloadLevel);

        ip.setAppTrafficUp((int)(nxState.ticker.current.lastTxBytes));
        ip.setAppTrafficDown((int)(nxState.ticker.current.lastRxBytes));

        ip.setActiveTrafficUp(nxState.ticker.current.packetsOut);
        ip.setActiveTrafficDown(nxState.ticker.current.packetsIn);

        op.stage(ip);
        op.remove(ip);
    }

}

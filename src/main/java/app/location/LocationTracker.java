/*
 * Tracks the device position by merging passive, network and GPS fixes from Android's
 * LocationManager into one current location. Timers clear that location, and the separate network
 * fix, once no fix has arrived for a while. start registers the passive listener. The caller
 * drives onTick with an elapsed time dt, which charges GPS use against hourly and daily quotas,
 * switches network updates on and off, and starts or stops GPS based on accuracy, movement, indoor
 * and static detection. NMEA GGA sentences supply a satellite count and a derived accuracy that
 * decide which GPS fixes gpsListener accepts. The timer and handler tasks synchronize on lock, the
 * monitor the synchronized methods also use.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import androidx.core.content.ContextCompat;

import app.analytics.CommonUtils;
import app.call.model.SessionTrigger;
import app.core.Preferences;
import app.core.SdkCore;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationTracker implements LocationSource {
    /**
     * Set by the first start call and cleared by stop. startGps, stopGps and the network toggling
     * in onTick act only while it is true.
     */
    public AtomicBoolean locating = new AtomicBoolean(false);

    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds between updates.
     */
    private static final int UPDATE_TIME = 1000;
    /**
     * Passed to requestLocationUpdates as the minimum distance between updates.
     */
    private static final int UPDATE_RANGE = 5; // meters

    /**
     * Halved by integer division to an HDOP limit of 20: with four or more satellites, a GGA HDOP
     * of 20 or more rejects the next GPS fix.
     */
    private static final int MIN_ACCURACY = 40;

    /**
     * Compared in onTick with staticDuration, which grows by dt while consecutive GPS fixes stay
     * within GPS_STATIC_DISTANCE.
     */
    private static final int GPS_STATIC_TIMEOUT = 5 * 60;
    /**
     * Compared with indoorDuration, which grows by dt on each tick that sees two or fewer
     * satellites.
     */
    private static final int GPS_INDOOR_TIMEOUT = 50;
    private static final int GPS_STATIC_DISTANCE = 5; // meters
    /**
     * Once idleTime, the time GPS has been off without a GPS fix or an accurate network fix,
     * exceeds this value, onTick starts GPS or marks a request as pending.
     */
    private static final int GPS_IDLE_TIME = 60 * 60;

    /**
     * Distance a coarse fix must move before onTick asks for GPS again. Doubled to 200, it is also
     * the network accuracy below which gpsListener trusts low-satellite fixes without a distance
     * check.
     */
    private static final int GPS_IMPROVE_DISTANCE = 100; // meters

    /**
     * Delay in milliseconds before the timer clears currentLocation, restarted on every fix; about
     * five minutes.
     */
    private static final long LOCATION_INVALIDATION_TIME = 5 * 60 * 1000;
    /**
     * Delay before networkLocation is cleared, one minute after the last network fix or start.
     */
    private static final long NETWORK_INVALIDATION_TIME = 1 * 60 * 1000;

    /**
     * Best fix from any provider, as judged by isBetterLocation. It is cleared by its invalidation
     * timer, stop and clearLocation.
     */
    public Location currentLocation = null;
    /**
     * Best network-provider fix only. gpsListener uses it to cross-check GPS fixes made with fewer
     * than four satellites.
     */
    public Location networkLocation = null;

    /**
     * startGps and onTick post provider registration here, so those requests are made on the main
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public boolean gpsActive = false;
    public boolean networkActive = false;

    public Timer invalidateLocationTimer = null;
    public Timer invalidateNetworkTimer = null;

    /**
     * Alias of this, so the anonymous timer tasks, the handler runnables and NetworkLocationTask
     * lock the same monitor as the synchronized methods.
     */
    public final LocationTracker lock = this;

    /**
     * Kept across calls so getGpsStatus can refill the same object instead of allocating a new one
     * for each GGA sentence.
     */
    public GpsStatus gpsStatus = null;

    /**
     * One-shot approval for the next GPS fix. It is set by the NMEA parser or by a passive GPS
     * fix, and gpsListener clears it after each fix, so every accepted fix needs fresh approval.
     */
    public boolean gpsFixed = false;

    /**
     * Null while GPS is not running (start, stop and stopGps), 0 right after startGps registers,
     * and after that the satellite count taken from each GGA sentence. onTick reads null or a
     * value above 2 as outdoors.
     */
    public Integer satelliteCount = null;

    /**
     * When positive, this value is written into the next GPS fix as its accuracy in meters before
     * the fix is compared. A value of 0 keeps the accuracy the fix reports itself.
     */
    public int minAccuracy = 0; // meters

    public TelephonyManager telephonyManager = (TelephonyManager) SdkCore.instance.context.getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * Lazily created by getInstance and cleared by release.
     */
    public static LocationTracker instance;

    /**
     * Tags each fix with a Passive extra and forwards it to the listener for its provider. A GPS
     * fix that arrives this way skips the NMEA gate: it sets gpsFixed and zeroes minAccuracy, so
     * gpsListener accepts it with its own accuracy. Fixes from any other provider are ignored.
     */
    public LocationListener passiveListener = new LocationListener() {
        public synchronized void onLocationChanged(Location location) {
            if(location == null) {
                return;
            }

            if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                Bundle extras = new Bundle(1);
                extras.putBoolean("Passive", true);
                // setExtras replaces whatever extras the fix already carried with this one-entry
                // bundle.
                location.setExtras(extras);
                if(networkListener != null) {
                    networkListener.onLocationChanged(location);
                }
            } else if(location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                Bundle extras = new Bundle(1);
                extras.putBoolean("Passive", true);
                location.setExtras(extras);
                gpsFixed = true;
                minAccuracy = 0;
                if(gpsListener != null) {
                    gpsListener.onLocationChanged(location);
                }
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Feeds each network fix into both currentLocation and networkLocation and restarts both
     * invalidation timers, so each fix pushes back the time at which the stored fixes expire.
     */
    public LocationListener networkListener = new LocationListener() {
        public synchronized void onLocationChanged(Location location) {
            boolean passive = (location != null && location.getExtras() != null && location.getExtras().getBoolean("Passive"));

            // isBetterLocation returns false for a null fix, so a null leaves both fields
            // unchanged, while the timers below still restart.
            if (isBetterLocation(currentLocation, location)) {
                currentLocation = location;
            }

            if (isBetterLocation(networkLocation, location)) {
                networkLocation = location;
            }

            scheduleLocationInvalidation();
            scheduleNetworkInvalidation();
        }

        public synchronized void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Accepts a GPS fix only when gpsFixed has approved it. The fix may have its accuracy
     * overridden, and it must beat currentLocation. With fewer than four satellites it must also
     * agree with the network fix.
     */
    public LocationListener gpsListener = new LocationListener() {
        public synchronized void onLocationChanged(Location location) {
            boolean passive = (location != null && location.getExtras() != null && location.getExtras().getBoolean("Passive"));

            // Without approval from a GGA sentence or a passive GPS fix, the fix is dropped and
            // neither timer is restarted.
            if (!gpsFixed) {
                return;
            }

            // For example, three satellites with HDOP 4.2 give threeSatAccuracy[4] = 100, so the
            // fix is compared as 100 m accurate whatever it reports.
            if (minAccuracy > 0 && location != null) {
                location.setAccuracy(minAccuracy);
            }

            if (isBetterLocation(currentLocation, location)) {
                boolean approved = true;
                // with few satellites the fix must agree with an inaccurate network location
                if (satelliteCount != null && satelliteCount<4) {
                    approved = false;
                    if (networkLocation == null) {
                        approved = true;
                    } else {
                        double networkAccuracy = networkLocation.getAccuracy();
                        // Network accuracy of 150 m approves the fix outright. At 500 m, a GPS fix
                        // 600 m from the network fix passes (600 < 750), while one 800 m away is
                        // rejected.
                        if (networkAccuracy < GPS_IMPROVE_DISTANCE * 2) {
                            approved = true;
                        } else {
                            // distanceBetween writes the distance in meters into res[0]; the other
                            // slots hold bearings.
                            float[] res = new float[3];
                            Location.distanceBetween(
                                    networkLocation.getLatitude(), networkLocation.getLongitude(), location.getLatitude(), location.getLongitude(),
                                    res
                            );

                            if (res[0] < networkAccuracy * 1.5) {
                                approved = true;
                            }
                        }
                    }
                }

                if(approved) {
                    currentLocation = location;
                }
            }
            // Restarted even when the fix is rejected, so the current location is kept alive by a
            // rejected GPS fix as well.
            scheduleLocationInvalidation();
            // Consumes the approval, so the next GPS fix waits for another GGA sentence or passive
            // fix.
            gpsFixed = false;
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Indexed by the HDOP from the GGA sentence, truncated to an int. The entry becomes
     * minAccuracy in meters. An HDOP at or past the table length rejects the fix: 20 or more with
     * three satellites, 11 or more with two.
     */
    private int[] threeSatAccuracy = new int[]{0, 0, 50, 60, 100, 125, 150, 350, 400, 500, 525, 550, 575, 600, 625, 750, 800, 850, 900, 1000};
    private int[] twoSatAccuracy = new int[]{0, 100, 350, 400, 500, 525, 550, 750, 800, 900, 1000};

    /**
     * Reacts to nothing. startGps and stopGps add and remove it together with the GPS updates.
     */
    public GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int i) {
        }
    };

    /**
     * API 24+ adapter that forwards each sentence to nmeaListener, swapping the argument order to
     * match the older callback.
     */
    public OnNmeaMessageListener nmeaMessageListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            nmeaListener.onNmeaReceived(timestamp, message);
        }
    };

    /**
     * Turns each GGA sentence into a satellite count and a gpsFixed/minAccuracy decision. The
     * thresholds depend on how many satellites both the status and the sentence report.
     */
    public GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
        synchronized public void onNmeaReceived(long timestamp, String nmea) {
            LocationManager locationManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return;
            }

            // Only sentences whose text starts with "$GPGGA" are used; every other NMEA sentence
            // is ignored.
            if (!(nmea != null && nmea.indexOf("$GPGGA") == 0)) {
                return;
            }

            // The first sentence allocates the status object, and later sentences refill it in
            // place.
            if (gpsStatus == null) {
                gpsStatus = locationManager.getGpsStatus(null);
            } else {
                locationManager.getGpsStatus(gpsStatus);
            }

            // Counts the satellites the platform reports as used in the current fix.
            int satUsed = 0;
            for (GpsSatellite s : gpsStatus.getSatellites()) {
                if (s.usedInFix()) {
                    satUsed++;
                }
            }

            // GGA sentence: field 7 is the number of satellites, field 8 the horizontal dilution of precision
            String[] nmeaSplit = nmea.split(",");
            // Reset first, so a sentence with a missing or non-numeric field 7 leaves the count at
            // 0 and the branch below clears gpsFixed.
            satelliteCount = 0;
            Integer satellitesInFix = 0;
            try {
                satellitesInFix = Integer.parseInt(nmeaSplit[7]);
                // The smaller of the two counts wins: if the status shows 5 satellites used but
                // the sentence says 3, the count is 3.
                Integer s = Math.min(satUsed, satellitesInFix);
                if (s != null) {
                    satelliteCount = s;
                }
            } catch (Exception e) {

            }

            // Zero or one satellite can never approve a fix.
            if (satelliteCount < 2) {
                gpsFixed = false;
            } else if (satelliteCount < 3) {
                // When field 8 does not parse, the default of 100 is past both tables and over the
                // four-satellite limit, so the fix is rejected.
                float accuracy = 100;
                try {
                    accuracy = Float.parseFloat(nmeaSplit[8]);
                } catch (NumberFormatException e) {
                }
                if ((int) accuracy >= twoSatAccuracy.length) {
                    gpsFixed = false;
                } else {
                    // For example, HDOP 1.8 with two satellites truncates to index 1 and gives
                    // twoSatAccuracy[1] = 100 m.
                    minAccuracy = twoSatAccuracy[(int) accuracy];
                    gpsFixed = true;
                }
            } else if (satelliteCount < 4) {
                float accuracy = 100;
                try {
                    accuracy = Float.parseFloat(nmeaSplit[8]);
                } catch (NumberFormatException e) {
                }
                if ((int) accuracy >= threeSatAccuracy.length) {
                    gpsFixed = false;
                } else {
                    minAccuracy = threeSatAccuracy[(int) accuracy];
                    gpsFixed = true;
                }
            } else {
                float accuracy = 100;
                try {
                    accuracy = Float.parseFloat(nmeaSplit[8]);
                } catch (NumberFormatException e) {
                }
                // With four or more satellites, HDOP 19.9 still passes with the fix's own
                // accuracy, while 20 rejects it.
                if (accuracy >= MIN_ACCURACY / 2) {
                    gpsFixed = false;
                } else {
                    minAccuracy = 0;
                    gpsFixed = true;
                }
            }
        }
    };

    /**
     * The next four fields are the onTick movement state. lastStaticLocation is the reference GPS
     * fix for static detection, and lastNetworkLocation is the previous coarse fix used to measure
     * movement.
     */
    public Location lastStaticLocation = null;
    public Location lastNetworkLocation = null;
    public long staticDuration = 0;
    public long indoorDuration = 0;
    public long idleTime = 0;
    /**
     * Starts true, so the first tick that reaches the monitored branch may start GPS. The idle
     * check sets it again when it defers a start.
     */
    public boolean gpsRequestPending = true;
    /**
     * Reused by onTick to derive the day and hour buckets for the quota counters.
     */
    public GregorianCalendar calendar = new GregorianCalendar();

    public boolean lowBatteryFlag = false;

    public SdkCore app;

    /**
     * Class-level synchronization makes creation happen once even when several threads call this
     * at the same time.
     */
    public synchronized static LocationTracker getInstance() {
        if(instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    public LocationTracker() {
        CommonUtils.createGmtDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        app = SdkCore.instance;
    }

    synchronized public Location getLocation() {
        return currentLocation;
    }

    /**
     * Reports whether the GPS provider is enabled in the device settings, not whether this tracker
     * is receiving GPS updates (see gpsActive).
     */
    synchronized public boolean isGpsEnabled() {
        LocationManager tempManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
        return tempManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public CellLocation getCellLocation() {
        return telephonyManager.getCellLocation();
    }

    synchronized public boolean isNetworkEnabled() {
        LocationManager tempManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
        return tempManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Idempotent: getAndSet lets only the first call after a stop register the passive listener.
     * That call seeds currentLocation from the last known passive fix and starts both invalidation
     * timers.
     */
    synchronized public void start() {
        try {
            if(!locating.getAndSet(true)) {
                LocationManager locationManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
                try {
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, UPDATE_TIME, UPDATE_RANGE, passiveListener);
                    Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (location != null) {
                        if (isBetterLocation(currentLocation,  location)) {
                            currentLocation = location;
                        }
                    }
                } catch (Exception e) {
                }

                // Null marks that GPS is not running, so onTick does not count indoor time until
                // startGps sets it to 0.
                satelliteCount = null;
                scheduleLocationInvalidation();
                scheduleNetworkInvalidation();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters all three location listeners and drops currentLocation and both timers. It does
     * nothing if start has not run.
     */
    synchronized public void stop() {
        if(locating.get()) {
            try {
                LocationManager locationManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(passiveListener);
                locationManager.removeUpdates(networkListener);
                locationManager.removeUpdates(gpsListener);

                locating.set(false);
                currentLocation = null;
                satelliteCount = null;
                if (invalidateLocationTimer != null) {
                    invalidateLocationTimer.cancel();
                    invalidateLocationTimer = null;
                }
                if (invalidateNetworkTimer != null) {
                    invalidateNetworkTimer.cancel();
                    invalidateNetworkTimer = null;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Cancels the previous timer and its thread and creates a new one, so networkLocation is
     * cleared one minute after the most recent call.
     */
    public final void scheduleNetworkInvalidation() {
        if(invalidateNetworkTimer != null) {
            invalidateNetworkTimer.cancel();
            invalidateNetworkTimer = null;
        }

        invalidateNetworkTimer = new Timer("Invalidate Network Location");
        invalidateNetworkTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Takes the tracker monitor so the clear cannot interleave with a
                            // listener or method that reads networkLocation under the same lock.
                            synchronized (lock) {
                                networkLocation = null;
                            }
                        } catch (Exception e) {

                        }
                    }
                },
                NETWORK_INVALIDATION_TIME
        );
    }

    /**
     * Same restart pattern as scheduleNetworkInvalidation, applied to currentLocation with the
     * longer delay.
     */
    public final void scheduleLocationInvalidation() {
        if(invalidateLocationTimer != null) {
            invalidateLocationTimer.cancel();
            invalidateLocationTimer = null;
        }

        invalidateLocationTimer = new Timer("Invalidate Location");
        invalidateLocationTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            currentLocation = null;
                        }
                    }
                },
                LOCATION_INVALIDATION_TIME
        );
    }

    /**
     * True while the device is plugged in, unless the debug preference forces quotas to apply.
     * Callers treat true as an exemption: shouldUseGps allows GPS, and the quota and battery
     * checks are skipped.
     */
    public final boolean isGpsBlocked() {
        return !Preferences.isDebugGpsQuotaWhilePlugged() && app.environment.batteryMonitor.isPlugged();
    }

    /**
     * Returns true when exempt, when the battery level is unknown, or when it is above the
     * configured threshold. For example, with a threshold of 15, a level of 15 returns false and
     * sets lowBatteryFlag, and 16 clears the flag.
     */
    public final boolean isBatteryOk(Config config) {
        if(!isGpsBlocked()) {
            Integer batteryLevel = app.environment.batteryMonitor.getBatteryLevel();
            if (batteryLevel != null) {
                if (batteryLevel <= config.getGpsLowBatteryValue()) {
                    if (!lowBatteryFlag) {
                        lowBatteryFlag = true;
                    }
                    return false;
                }
                lowBatteryFlag = false;
            }
        }
        return true;
    }

    /**
     * Checks in order: exemption allows GPS, low battery denies it, and a disabled quota allows
     * it. Otherwise GPS is allowed while either usage counter is below its limit. For example,
     * hourly usage 300 with limit 300 still passes if daily usage 1000 is below a daily limit of
     * 3600.
     */
    public final boolean shouldUseGps(Config config) {
        if (isGpsBlocked()) {
            return true;
        }

        if (!isBatteryOk(config)) {
            return false;
        }

        if (!config.getGpsQuotaEnabled()) {
            return true;
        }

        boolean gpsOK = false;
        if (Preferences.getGpsHourlyQuota() < config.getGpsHourQuota()) {
            gpsOK = true;
        } else if (Preferences.getGpsDailyQuota() < config.getGpsDayQuota()) {
            gpsOK = true;
        }

        return gpsOK;
    }

    /**
     * Acts only while GPS is off, the GPS preference allows it and the operator white list accepts the
     * client. Feedback never starts GPS, Passive obeys battery and quota, and any other trigger
     * starts it unconditionally.
     */
    synchronized public void requestUpdate(Client client, SessionTrigger sessionTrigger, String reason) {
        if (!gpsActive && Preferences.isGpsAllowed() && app.repositories.whiteLists.isOperatorSupported(client, app.ticker.current.stable.signalLevel, app.ticker.current.stable.signalStrength)) {
            if (sessionTrigger == SessionTrigger.Feedback) {
                return;
            } else if (sessionTrigger == SessionTrigger.Passive) {
                // Only Passive requests look up the client's config by install id to apply the
                // battery and quota checks.
                if (shouldUseGps(app.repositories.configService.getOrCreateConfig(client.getInstallId()))) {
                    startGps();
                }
            } else {
                startGps();
            }
        }
    }

    /**
     * Runs the per-tick policy in a fixed order. It first charges quota, then stops GPS for
     * exceeded quota or low battery, then applies the movement, indoor and static rules, then the
     * idle restart, and finally switches network updates. It returns early when there is no
     * current client.
     */
    @Override
    public void onTick(long dt, boolean passive, boolean hasOngoing, boolean hasMonitored, boolean vibrating) {
        Client client = app.repositories.clientService.getCurrentClient();
        if (client == null) {
            return;
        }

        Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());

        // Quota accounting runs only when not exempt. While plugged in the counters neither
        // advance nor reset here.
        boolean gpsQuotaExceeded = false;
        if(!isGpsBlocked()) {
            calendar.setTimeInMillis(System.currentTimeMillis());

            // The day key is year * 1000 + day of year, so year Y, day 45 gives Y*1000+45. It
            // keeps increasing across a year change because the day of year never reaches 1000.
            int gpsCounterDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
            int gpsCounterHour = calendar.get(Calendar.HOUR_OF_DAY);
            // A -1 default makes the first tick on a fresh install start a new day and reset both
            // counters.
            int gpsCurrentDay = Preferences.getInt("gps_current_day", -1, SdkCore.instance.context);
            int gpsCurrentHour = Preferences.getInt("gps_current_hour", -1, SdkCore.instance.context);

            int gpsDayQuota = Preferences.getGpsDailyQuota();
            int gpsHourQuota = Preferences.getGpsHourlyQuota();

            // Above 90% battery both counters are zeroed on every tick, so quota usage only builds
            // up at lower charge.
            if (app.environment.batteryMonitor.getBatteryLevel() > 90) {
                Preferences.setGpsDailyQuota(0);
                Preferences.setGpsHourlyQuota(0);
                gpsDayQuota = 0;
                gpsHourQuota = 0;
            }

            // The day is checked before the hour, so the tick that enters a new day also resets
            // the hour instead of comparing hour 0 with the stored late-evening hour.
            if (gpsCounterDay > gpsCurrentDay) {
                Preferences.putIntAsync("gps_current_day", gpsCounterDay, SdkCore.instance.context);
                Preferences.setGpsCurrentHour(gpsCounterHour);
                Preferences.setGpsDailyQuota(0);
                Preferences.setGpsHourlyQuota(0);
                gpsDayQuota = 0;
                gpsHourQuota = 0;
            } else if (gpsCounterHour > gpsCurrentHour) {
                gpsCurrentHour = gpsCounterHour;
                Preferences.setGpsCurrentHour(gpsCurrentHour);
                Preferences.setGpsHourlyQuota(0);
                gpsHourQuota = 0;
            }

            // Active GPS time is charged to the hourly counter first and to the daily counter only
            // once the hour is used up. For example, hourly limit 300, counter 295, dt 10 gives
            // 305, and the next tick charges the day.
            if (isGpsActive()) {
                if (gpsHourQuota < config.getGpsHourQuota()) {
                    gpsHourQuota += dt;
                    Preferences.setGpsHourlyQuota(gpsHourQuota);
                } else if (gpsDayQuota < config.getGpsDayQuota()) {
                    gpsDayQuota += dt;
                    Preferences.setGpsDailyQuota(gpsDayQuota);
                }
            }

            // The quota counts as exceeded only when both the hourly and daily counters have
            // reached their limits.
            if (gpsHourQuota >= config.getGpsHourQuota() && gpsDayQuota >= config.getGpsDayQuota()) {
                gpsQuotaExceeded = true;
            }
        }

        if(gpsQuotaExceeded) {
            stopIfNotNeeded(SessionTrigger.Passive, CommonUtils.formatUs("GPS quota exceeded. Hour: %d, Day: %d", Preferences.getGpsHourlyQuota(), Preferences.getGpsDailyQuota()));
        }

        if(!isBatteryOk(config)) {
            stopIfNotNeeded(SessionTrigger.Passive, CommonUtils.formatUs("Stop GPS due to low battery: %d", app.environment.batteryMonitor.getBatteryLevel()));
        }

        // idleTime grows while GPS is off and is reset by a GPS fix, by an accurate network fix,
        // or when the idle check fires.
        if(!isGpsActive()) {
            idleTime += dt;
        }

        // This parses as (!hasOngoing && !isGpsBlocked()) || !hasMonitored. The else branch runs
        // only while monitored and either ongoing or exempt. Inside this branch, state is reset
        // only when nothing is ongoing and nothing is vibrating.
        if(!hasOngoing && !isGpsBlocked() || !hasMonitored) {
            if (!hasOngoing && !vibrating) {
                stopIfNotNeeded(SessionTrigger.Passive, null);

                indoorDuration = 0;
                staticDuration = 0;
                lastStaticLocation = null;
            }
        } else {
            Location location;
            // Read under the monitor because the invalidation timer can null currentLocation at
            // any moment.
            synchronized (this) {
                location = currentLocation;
            }

            if(location != null) {
                // A coarse fix better than 100 m stops GPS and resets the movement state. A worse
                // one requests GPS when it is the first coarse fix or lies at least 100 m from the
                // previous one.
                if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) || location.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
                    if (location.getAccuracy() < 100) {
                        stopIfNotNeeded(SessionTrigger.Passive, "Network location enough accurate");
                        indoorDuration = 0;
                        staticDuration = 0;
                        lastStaticLocation = null;
                        idleTime = 0;
                    } else {
                        boolean farFromLast = lastNetworkLocation == null || lastNetworkLocation.distanceTo(location) >= GPS_IMPROVE_DISTANCE;
                        if (farFromLast) {
                            requestUpdate(client, SessionTrigger.Passive, "Network location moved away");
                        }
                    }
                    lastNetworkLocation = location;
                } else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    idleTime = 0;
                    boolean farFromLast = true;
                    if(lastStaticLocation != null) {
                        if(lastStaticLocation.distanceTo(location) <= GPS_STATIC_DISTANCE) {
                            farFromLast = false;

                            staticDuration += dt;
                            if(staticDuration > GPS_STATIC_TIMEOUT) {
                                stopIfNotNeeded(SessionTrigger.Passive, "Detected static location");
                                staticDuration = 0;
                            }

                            lastStaticLocation = null;
                        }
                    }

                    if(farFromLast) {
                        lastStaticLocation = location;
                    }
                }
            }

            // Zero to two satellites count as indoors, including the 0 that startGps sets before
            // the first GGA sentence. Staying indoors longer than GPS_INDOOR_TIMEOUT stops GPS.
            boolean indoor = true;
            synchronized (this) {
                if(this.satelliteCount == null || this.satelliteCount > 2) {
                    indoor = false;
                }
            }
            if(indoor) {
                indoorDuration += dt;
                if(indoorDuration > GPS_INDOOR_TIMEOUT) {
                    stopIfNotNeeded(SessionTrigger.Passive, "Detected indoor location");
                    indoorDuration = 0;
                }

                lastStaticLocation = null;
            }

            // A pending request is used up here once, so GPS is attempted at most once per request
            // even if shouldUseGps refuses.
            if(gpsRequestPending && !isGpsActive() && Preferences.isGpsAllowed() && app.repositories.whiteLists.isOperatorSupported(client, app.ticker.current.stable.signalLevel, app.ticker.current.stable.signalStrength)) {
                gpsRequestPending = false;
                boolean shouldUseGps = shouldUseGps(config);
                if(shouldUseGps) {
                    startGps();
                }
            }
        }

        // After GPS_IDLE_TIME of idling while monitored, passive or exempt ticks start GPS at
        // once. Otherwise the start is deferred through gpsRequestPending to the next tick that
        // reaches the monitored branch.
        if(hasMonitored && idleTime > GPS_IDLE_TIME) {
            idleTime = 0;
            if(passive || isGpsBlocked()) {
                if(!isGpsActive() && Preferences.isGpsAllowed() && app.repositories.whiteLists.isOperatorSupported(client, app.ticker.current.stable.signalLevel, app.ticker.current.stable.signalStrength)) {
                    boolean shouldUseGps = shouldUseGps(config);
                    if(shouldUseGps) {
                        startGps();
                    }
                }
            } else {
                gpsRequestPending = true;
            }
        }

        // Network updates run only while something is ongoing or vibrating. Removal happens
        // directly, while starting is posted to the main handler, and NetworkLocationTask sets
        // networkActive itself once it runs.
        if (!hasOngoing && !vibrating) {
            //try to stop the network location
            synchronized (this) {
                if (locating.get() && networkActive) {
                    try {
                        LocationManager locationManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
                        locationManager.removeUpdates(networkListener);
                        networkActive = false;
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            //try to start the network location
            synchronized (this) {
                if (locating.get() && !networkActive && isNetworkEnabled()) {
                    handler.post(new NetworkLocationTask(this));
                }
            }
        }
    }

    /**
     * Passive and Feedback triggers stop GPS only when the default service has no flush target
     * session. Any other trigger stops GPS only when the EULA or the GPS preference has been
     * withdrawn. The reason argument is not used.
     */
    synchronized public void stopIfNotNeeded(SessionTrigger sessionTrigger, String reason) {
        if(gpsActive) {
            if (sessionTrigger == SessionTrigger.Passive || sessionTrigger == SessionTrigger.Feedback) {
                if (app.defaultService.flushTarget == null || app.defaultService.flushTarget.session == null) {
                    stopGps();
                }
            } else if(!(Preferences.isEulaAccepted() && Preferences.isGpsAllowed())) {
                stopGps();
            }
        }
    }

    /**
     * Undoes what startGps registered: it ends the HighPowerGPS profiler event, removes the GPS,
     * status and NMEA listeners, and returns satelliteCount to null. Exceptions are swallowed.
     */
    public final synchronized void stopGps() {
        if (locating.get()) {
            try {
                app.profiler.endEvent("HighPowerGPS");
                LocationManager locationManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(gpsListener);
                gpsActive = false;
                locationManager.removeGpsStatusListener(gpsStatusListener);
                // The NMEA listener is removed under the same permission check used to add it.
                // Below API 24, the NmeaListener overload is called through reflection, and any
                // failure is ignored.
                if (ContextCompat.checkSelfPermission(app.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 24) {
                        locationManager.removeNmeaListener(nmeaMessageListener);
                    } else {
                        try {
                            Method nmeaRemove = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
                            nmeaRemove.invoke(locationManager, nmeaListener);
                        } catch (Exception e) {
                        }
                    }
                }
                satelliteCount = null;
            } catch (Exception e) {
            }
        }
    }

    synchronized public void clearLocation() {
        currentLocation = null;
    }

    /**
     * Posts the registration to the main handler, which runs nothing unless start has already run.
     * The runnable re-checks gpsActive under lock, because several requests can be queued before
     * the first one runs.
     */
    public final synchronized void startGps() {
        if(locating.get()) {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        synchronized (lock) {
                            if (!gpsActive && isGpsEnabled()) {
                                app.profiler.endEvent("LowPowerGPS");
                                app.profiler.beginEvent("HighPowerGPS");
                                start();
                                LocationManager locationManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_TIME, UPDATE_RANGE, gpsListener);
                                gpsActive = true;
                                locationManager.addGpsStatusListener(gpsStatusListener);
                                if (ContextCompat.checkSelfPermission(app.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        locationManager.addNmeaListener(nmeaMessageListener);
                                    } else {
                                        try {
                                            Method nmeaListen = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
                                            nmeaListen.invoke(locationManager, nmeaListener);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                // 0 instead of null switches on indoor counting in onTick until
                                // GGA sentences report real satellites.
                                satelliteCount = 0;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    synchronized public boolean isGpsActive() {
        return gpsActive;
    }

    /**
     * Ranks a new fix against the current one. A null new fix always loses and a null current fix
     * always loses to a non-null one. Being newer by over two minutes wins and being older by over
     * two minutes loses. Within that window, the new fix wins if it is more accurate, newer and no
     * less accurate, or newer from the same provider and at most 200 m less accurate. For example,
     * 30 m versus 250 m one minute later loses, since 220 > 200.
     */
    public final boolean isBetterLocation(Location currentLocation, Location newLocation) {
        boolean result = false;

        if(newLocation != null) {
            if (currentLocation == null) {
                result = true;
            } else {
                long timeDelta = newLocation.getTime() - currentLocation.getTime();
                boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
                boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;
                boolean isNewer = timeDelta > 0;

                if (isSignificantlyNewer) {
                    result = true;
                } else if (!isSignificantlyOlder) {
                    // The cast truncates, so accuracies differing by less than 1 m count as equal.
                    int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    String newProvider = newLocation.getProvider();
                    String currentProvider = currentLocation.getProvider();
                    // Compares providers null-safely: two null providers count as the same.
                    boolean sameProvider = newProvider == null ? currentProvider == null : newProvider.equals(currentProvider);

                    if (isMoreAccurate) {
                        result = true;
                    } else if (isNewer && !isLessAccurate) {
                        result = true;
                    } else if (isNewer && !isSignificantlyLessAccurate && sameProvider) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }


    /**
     * Only drops the singleton reference, so the next getInstance builds a new tracker. Any
     * listeners and timers of this one stay in place unless stop was called.
     */
    @Override
    public void release() {
        instance = null;
    }
}

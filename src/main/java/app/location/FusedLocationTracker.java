/*
 * Tracks the device location by combining passive LocationManager updates with a Google Play
 * services fused location client, and keeps the best recent fix in lastLocation until a timer
 * clears it. start() registers the passive listener and calls connect(), which builds the api
 * client with a low power request; ConnectionCallbacks.onConnected then subscribes this object to
 * fused updates. onTick, called periodically with the elapsed seconds and trigger flags, charges
 * high accuracy time against hourly and daily quotas kept in Preferences and watches battery,
 * stillness and accuracy. From these checks it either posts a high accuracy request through
 * postRequest() or drops back to low power through stopIfNotNeeded() and LocationRestarter. The
 * callbacks, posted runnables, timer task and LocationRestarter all lock the tracker itself before
 * touching shared state.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import app.analytics.CommonUtils;
import app.core.Preferences;
import app.core.SdkCore;
import app.call.model.SessionTrigger;
import app.device.PermissionChecker;

import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;


import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides location services. This class is responsible for
 * resolving a client location.
 */
public class FusedLocationTracker implements LocationSource, com.google.android.gms.location.LocationListener
{
    /**
     * SdkCore singleton taken in the constructor; supplies the context, profiler, repositories,
     * ticker and battery monitor used throughout.
     */
    public SdkCore app;

    // Settings of the requested location updates
    public LocationRequest locationRequest;

    /**
     * Non-null only between connect() and disconnect(); start(), requestUpdate() and
     * stopIfNotNeeded() treat null as "not running" and do nothing.
     */
    public GoogleApiClient apiClient;
    /**
     * Best fix picked by onLocationChanged; set to null when a mock fix arrives or when the
     * invalidate timer fires.
     */
    public Location lastLocation;

    /**
     * Listener for the passive provider; it drops null fixes, clears on mock fixes and forwards
     * the rest to the tracker's own onLocationChanged.
     */
    public LocationListener locationListener;
    /**
     * Set to null by stop(), which the invalidate timer task reads as "tracker stopped"; start()
     * fetches it again when null.
     */
    public LocationManager locationManager;

    // Handler helps us to post requests runnable on the main thread
    public Handler handler = new Handler(Looper.getMainLooper());

    // True if connected to google services, false otherwise
    public boolean connected = false;
    // True while high accuracy updates are requested
    public boolean updating = false;

    /**
     * Replaced on each scheduleInvalidate(), so only the most recently scheduled clear can fire.
     */
    public Timer invalidateTimer = null;

    /**
     * Created anew by each connect() and unregistered and dropped by disconnect().
     */
    public ConnectionCallbacks connectionListener;

    /**
     * 11 minutes (660000 ms) in low power; configureRequest lowers it to 5 minutes (300000 ms) and
     * resetRequest restores it.
     */
    public int invalidateDelay = 11 * 60 * 1000; // In milliseconds

    public boolean lowPowerMode = false; // True while the high power request is active

    /**
     * Reference fix for stillness detection during high accuracy; staticDuration counts the
     * seconds spent within 5 m of it.
     */
    public Location staticRefLocation;
    /**
     * Network phase fix from the previous tick, compared against the current one to detect
     * movement of 100 m or more.
     */
    public Location previousLocation;
    /**
     * Seconds the current fix has stayed within 5 m of staticRefLocation; onTick stops high
     * accuracy once this exceeds 300.
     */
    public long staticDuration;
    /**
     * Seconds accumulated while not updating; passing 3600 triggers the hourly recheck in onTick.
     */
    public long highAccuracyElapsed;
    /**
     * One-shot flag for a deferred recheck, consumed the next time onTick sees active triggers
     * while not updating.
     */
    public boolean pendingRecheck;

    /**
     * Reused by onTick to derive the current day key and hour of day.
     */
    public GregorianCalendar calendar;

    public TelephonyManager telephonyManager;

    /**
     * True while the battery is at or below the configured threshold; hasEnoughBattery sets and
     * clears it.
     */
    public boolean lowBatteryFlag;

    // Cleared by release()
    public static FusedLocationTracker instance;

    /**
     * Switches the request to high accuracy settings: a 10 s interval, 1 s fastest interval,
     * balanced power priority and 5 m displacement. It shortens the invalidation delay to 5
     * minutes. locationRequest must be non-null, which holds only between connect() and
     * disconnect(). The profiler switch happens only on the first switch after a reset, because
     * lowPowerMode guards it.
     */
    public static void configureRequest(FusedLocationTracker context) {
        if (!context.lowPowerMode) {
            context.app.profiler.endEvent("LowPowerGPS");
            context.app.profiler.beginEvent("HighPowerGPS");
            context.lowPowerMode = true;
        }

        context.locationRequest.setInterval(10000);
        context.locationRequest.setFastestInterval(1000);
        // The balanced priority doubles as the marker onConnected and onTick check to tell the
        // high accuracy phase from the PRIORITY_NO_POWER default set by resetRequest.
        context.locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Set the distance interval
        context.locationRequest.setSmallestDisplacement(5);

        context.invalidateDelay = 5 * 60 * 1000;
        // Restarting the timer makes the shorter 5 minute delay apply at once instead of after the
        // pending 11 minute one.
        context.scheduleInvalidate();
    }

    /**
     * Reads SdkCore.instance, so the core must exist before construction; nothing is registered or
     * connected until start().
     */
    public FusedLocationTracker() {
        CommonUtils.createGmtDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

        telephonyManager = (TelephonyManager) SdkCore.instance.context.getSystemService(Context.TELEPHONY_SERVICE);

        locationListener = new LocationListener() {
            @Override
            public synchronized void onLocationChanged(Location location) {
                // A null fix is ignored without clearing the current best fix.
                if (location == null) return;

                // We don't save any mock locations (mock locations are usually bad)
                if (!isValidLocation(location)) {
                    // A mock fix also discards the current best fix, so getLocation() returns null
                    // until a valid fix arrives.
                    clearLocation();
                    return;
                }

                FusedLocationTracker.this.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        staticRefLocation = null;
        previousLocation = null;
        staticDuration = 0;
        highAccuracyElapsed = 0;
        // Starts true, so the first tick with active triggers and a connected client can post one
        // high accuracy request if quota allows.
        pendingRecheck = true;

        calendar = new GregorianCalendar();

        lowBatteryFlag = false;

        app = SdkCore.instance;
        locationManager = (LocationManager) app.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Receives the api client's connection results. Each callback ends the
     * "GoogleServicesConnection" profiler event that connect() began, outside the lock.
     */
    public class ConnectionCallbacks
            implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnected(Bundle bundle) {
            synchronized (FusedLocationTracker.this) {
                // The callback can arrive after disconnect() has nulled the client; connected then
                // stays false and nothing is requested.
                if (apiClient != null) {
                    connected = true;

                    // A request already in high accuracy priority counts as updating, so onTick
                    // charges quota for it and postRequest will not apply it again.
                    if (locationRequest.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
                        updating = true;
                    }

                    // If the app has access to location
                    if (app != null && PermissionChecker.hasLocationPermission(app.context)) {
                        // Request location updates from services
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, FusedLocationTracker.this);
                    }
                    else {
                        // Without location permission stop() unregisters the passive listener and
                        // disconnects, leaving the tracker idle.
                        FusedLocationTracker.this.stop();
                    }
                }
            }

            app.profiler.endEvent("GoogleServicesConnection");
        }

        @Override
        public void onConnectionSuspended(int i) {
            synchronized (FusedLocationTracker.this) {
                if (apiClient != null) {
                    connected = false;
                }
            }

            app.profiler.endEvent("GoogleServicesConnection");
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            synchronized (FusedLocationTracker.this) {
                // Cleared without checking apiClient, unlike the other two callbacks.
                connected = false;
            }

            app.profiler.endEvent("GoogleServicesConnection");
        }
    }

    /**
     * False once stop() has nulled locationManager, until start() fetches it again; connect()
     * needs this or isNetworkEnabled() to be true.
     */
    @Override
    public synchronized boolean isGpsEnabled() {
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Override
    public synchronized boolean isNetworkEnabled() {
        return (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public synchronized boolean isUpdating() {
        return updating;
    }

    /**
     * Delegates to TelephonyManager without taking the tracker's lock.
     */
    @Override
    public CellLocation getCellLocation() {
        return this.telephonyManager.getCellLocation();
    }

    @Override
    public synchronized Location getLocation() {
        return lastLocation;
    }

    /**
     * Does nothing while an api client exists. It registers passive updates with a 1 s minimum
     * time and 5 m minimum distance, then connects. Without permission, stop() nulls
     * locationManager, so connect() sees both providers disabled and builds no client. Exceptions
     * from registration are swallowed and connect() still runs.
     */
    @Override
    public synchronized void start() {
        if (apiClient == null) {
            try {
                if(locationManager == null) {
                    locationManager = (LocationManager) SdkCore.instance.context.getSystemService(Context.LOCATION_SERVICE);
                }

                if (this.app != null && PermissionChecker.hasLocationPermission(app.context)) {
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 5, locationListener);
                }
                else {
                    stop();
                }
            }
            catch (Exception e) {
                // Passive updates are optional, the api client is connected anyway
            }

            connect();
        }
    }

    /**
     * Posts a high accuracy request only when a client exists, no request is active, GPS is
     * allowed in Preferences and the operator is whitelisted for the current stable signal.
     * Feedback requests are ignored, Passive requests also need quota, and any other source posts
     * without a quota check.
     */
    @Override
    public void requestUpdate(Client client, SessionTrigger source, String reason) {
        synchronized (this) {
            if (apiClient != null && !updating && Preferences.isGpsAllowed() && app.repositories.whiteLists.isOperatorSupported(client, app.ticker.current.stable.signalLevel, app.ticker.current.stable.signalStrength)) {
                // No update request processing for this source
                if (source == SessionTrigger.Feedback) {
                    return;
                }

                // Passive GPS request
                if (source == SessionTrigger.Passive) {
                    // Start GPS only if quota is available
                    Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());
                    if(isQuotaAvailable(config)) {
                        postRequest();
                    }
                }

                // Start GPS if the request source is other than passive (active GPS request)
                else {
                    postRequest();
                }
            }
        }
    }

    /**
     * Called on each tick with the elapsed seconds. It first does quota bookkeeping, skipped while
     * plugged in, and stops high accuracy when quota or battery run out. When connected it runs
     * the high accuracy or network phase logic and the hourly recheck, then connects or
     * disconnects depending on the trigger flags. Returns at once if there is no current client,
     * leaving the connection as it is.
     */
    @Override
    public void onTick(long seconds, boolean isForegroundBackground,
                       boolean hasInnerActiveTrigger, boolean hasOuterActiveTriggers,
                       boolean appIsBackground)
    {
        // Quota counters are kept in seconds, so the elapsed time is added as a truncated int.
        int period = (int) seconds;
        boolean statusChanged = false;

        Client client = app.repositories.clientService.getCurrentClient();
        if (client == null) {
            return;
        }

        Config config = app.repositories.configService.getOrCreateConfig(client.getInstallId());
        String gps = null;

        // While power restricted (plugged in, unless the debug preference is set) no counters
        // change and statusChanged stays false, so no quota stop happens.
        if (!isPowerRestricted())
        {
            // Calendar initialization of current day and hour
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Day key is year * 1000 + day of year; since the day of year is at most 366, a new
            // year always yields a larger key than any day of the previous year.
            int today = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
            int thisHour = calendar.get(Calendar.HOUR_OF_DAY);

            // Get data from preferences
            int currentDay = Preferences.getInt("gps_current_day", -1, SdkCore.instance.context);
            int currentHour = Preferences.getInt("gps_current_hour", -1, SdkCore.instance.context);
            int dailyQuota = Preferences.getGpsDailyQuota();
            int hourlyQuota = Preferences.getGpsHourlyQuota();

            // Update counters if quota enabled
            if (config.getGpsQuotaEnabled())
            {
                // Reset quota above the charge threshold
                if (app.environment.batteryMonitor.getBatteryLevel() > 90) {
                    dailyQuota = 0;
                    hourlyQuota = 0;

                    Preferences.setGpsDailyQuota(dailyQuota);
                    Preferences.setGpsHourlyQuota(hourlyQuota);
                }

                // Reset quota on new day
                if (today > currentDay) {
                    Preferences.putIntAsync("gps_current_day", today, SdkCore.instance.context);
                    Preferences.setGpsCurrentHour(thisHour);

                    dailyQuota = 0;
                    hourlyQuota = 0;

                    Preferences.setGpsDailyQuota(dailyQuota);
                    Preferences.setGpsHourlyQuota(hourlyQuota);
                }
                else{
                    if (thisHour > currentHour) {
                        Preferences.setGpsCurrentHour(thisHour);

                        hourlyQuota = 0;

                        Preferences.setGpsHourlyQuota(hourlyQuota);
                    }
                }

                // Limits default to 0; the hourly limit is taken only when positive and the daily
                // limit whenever non-null.
                int maxHourly = 0;
                int maxDaily = 0;

                // Get config values
                if (config.getGpsHourQuota() != null && config.getGpsHourQuota() > 0) {
                    maxHourly = config.getGpsHourQuota();
                }
                if (config.getGpsDayQuota() != null) {
                    maxDaily = config.getGpsDayQuota();
                }

                // Increment counters if location is updating
                if (isUpdating()) {
                    if (hourlyQuota < maxHourly) {
                        hourlyQuota += period;
                        Preferences.setGpsHourlyQuota(hourlyQuota);
                    }
                    else if (dailyQuota < maxDaily) {
                        dailyQuota += period;
                        Preferences.setGpsDailyQuota(dailyQuota);
                    }
                }

                // Update status change flag
                statusChanged = hourlyQuota >= maxHourly && dailyQuota >= maxDaily;
            }
        }

        // Stop location if quota exceeded
        if (statusChanged) stopIfNotNeeded(SessionTrigger.Passive, CommonUtils.formatUs("> HighAccuracy quota exceeded. Hour: %d, Day: %d",
                Preferences.getGpsHourlyQuota(), Preferences.getGpsDailyQuota()));

        // Stop location if battery low
        if (!hasEnoughBattery(config)) {
            stopIfNotNeeded(SessionTrigger.Passive, CommonUtils.formatUs("> Stop HighAccuracy due to low battery: %d", app.environment.batteryMonitor.getBatteryLevel()));
        }

        // Only time spent outside high accuracy counts toward the hourly recheck.
        if (!isUpdating()) highAccuracyElapsed += seconds;

        if (connected)
        {
            // Outer active triggers are required, plus either an inner trigger or being plugged
            // in.
            if ((hasInnerActiveTrigger || isPowerRestricted()) && hasOuterActiveTriggers)
            {
                // High accuracy location update
                if (locationRequest.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                {
                    highAccuracyElapsed = 0;

                    Location current = getLocation();
                    // A first, missing or moved fix becomes the new reference, which may be null.
                    if (staticRefLocation == null || current == null || staticRefLocation.distanceTo(current) > 5) {
                        statusChanged = true;
                    }
                    else {
                        staticDuration += seconds;
                        if (staticDuration > 5 * 60) {
                            stopIfNotNeeded(SessionTrigger.Passive, "> Detected static location");
                            staticDuration = 0;
                        }

                        statusChanged = false;
                    }

                    if (statusChanged) {
                        staticRefLocation = current;
                    }
                }

                // Network location update
                else
                {
                    // Network phase: a fix under 100 m accuracy ends any need for high accuracy
                    // and resets stillness tracking. Otherwise high accuracy is requested when
                    // there is no earlier fix or the fix moved 100 m or more.
                    Location current = getLocation();
                    if (current != null && current.getAccuracy() < 100.0f) {
                        stopIfNotNeeded(SessionTrigger.Passive, "> Network location enough accurate");
                        staticDuration = 0;
                        staticRefLocation = null;
                        highAccuracyElapsed = 0;
                    }
                    else {
                        if (previousLocation == null || current == null) {
                            gps = "> No previous location";
                            statusChanged = true;
                        }
                        else if (previousLocation.distanceTo(current) < 100) {
                            statusChanged = false;
                        }
                        else {
                            gps = "> Network location moved away";
                            statusChanged = true;
                        }

                        if (statusChanged) {
                            // Uses the Passive source so the request is gated by quota;
                            // requestUpdate takes the same reentrant lock.
                            requestUpdate(client, SessionTrigger.Passive, gps);
                        }
                    }

                    // Stored even when null, so the next tick again reports no previous location.
                    previousLocation = current;
                }

                // The deferred recheck is consumed here at most once per flag, whether or not
                // quota lets the request go out.
                synchronized (this) {
                    if (pendingRecheck && !isUpdating() && Preferences.isGpsAllowed() && app.repositories.whiteLists.isOperatorSupported(client, app.ticker.current.stable.signalLevel, app.ticker.current.stable.signalStrength)) {
                        pendingRecheck = false;

                        if (isQuotaAvailable(config)) {
                            postRequest();
                        }
                    }
                }
            }
            else {
                // No active trigger left
                if (!hasInnerActiveTrigger && !appIsBackground) {
                    // With no inner trigger and the app in the foreground, drops to low power and
                    // resets stillness tracking.
                    stopIfNotNeeded(SessionTrigger.Passive, null);

                    // Reset static location detection
                    staticDuration = 0;
                    staticRefLocation = null;
                }
            }

            // Location recheck every hour
            if (hasOuterActiveTriggers && highAccuracyElapsed > 60 * 60) {
                highAccuracyElapsed = 0;

                if (isForegroundBackground || isPowerRestricted()) {
                    if (!isUpdating() && Preferences.isGpsAllowed() && app.repositories.whiteLists.isOperatorSupported(client, app.ticker.current.stable.signalLevel, app.ticker.current.stable.signalStrength) && isQuotaAvailable(config)) {
                        postRequest();
                    }
                }
                else {
                    pendingRecheck = true;
                }
            }
        }

        // The client stays connected with an inner trigger or while in the background;
        // disconnecting nulls apiClient, so a later connect() builds a new one.
        if (hasInnerActiveTrigger || appIsBackground) {
            connect();
        }
        else {
            disconnect();
        }
    }

    /**
     * Disconnects, unregisters the passive listener and nulls locationManager, which lets the
     * invalidate timer task cancel its own timer.
     */
    @Override
    public synchronized void stop() {
        disconnect();

        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;

            updating = false;
        }
    }

    /**
     * Builds and connects the api client if a location provider is enabled
     */
    public synchronized void connect() {
        // Builds a client only when a provider is enabled and none exists. It starts in low power
        // through resetRequest, which also restarts the invalidate timer at 11 minutes. The
        // connection is asynchronous; fused updates begin in ConnectionCallbacks.onConnected.
        if ((isGpsEnabled() || isNetworkEnabled()) && apiClient == null) {
            app.profiler.beginEvent("GoogleServicesConnection");

            connectionListener = new ConnectionCallbacks();
            // Build the api client
            GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(app.context);

            apiClientBuilder.addApi(LocationServices.API);
            apiClientBuilder.addConnectionCallbacks(connectionListener);
            apiClientBuilder.addOnConnectionFailedListener(connectionListener);

            apiClient = apiClientBuilder.build();

            // Create the LocationRequest object
            locationRequest = LocationRequest.create();

            app.profiler.beginEvent("LowPowerGPS");
            // Cleared before resetRequest so that it does not end a HighPowerGPS event that was
            // never begun.
            lowPowerMode = false;

            resetRequest();

            apiClient.connect();
        }
    }

    /**
     * Stops the location updates and disconnects the api client
     */
    public synchronized void disconnect() {
        // When connected it resets to low power, removes fused updates and unregisters the
        // callbacks before disconnecting. connected and updating are cleared even when no client
        // exists.
        if (apiClient != null) {
            if (apiClient.isConnected()) {
                // Reset the settings to interval update by default
                resetRequest();

                // Stop the location updates from the services
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

                apiClient.unregisterConnectionCallbacks(connectionListener);
                apiClient.unregisterConnectionFailedListener(connectionListener);

                // resetRequest has just cleared lowPowerMode, so this ends the LowPowerGPS event.
                if (!lowPowerMode) {
                    app.profiler.endEvent("LowPowerGPS");
                }
            }

            // Disconnect the api client
            apiClient.disconnect();
            apiClient = null;

            connectionListener = null;
            // With the request nulled, configureRequest and resetRequest must not run until the
            // next connect() creates a new one.
            locationRequest = null;
        }

        connected = false;
        updating = false;
    }

    /**
     * Keeps the better of the new and the current location.
     *
     * A location that is more than two minutes newer is always taken and one
     * that is more than two minutes older is rejected. Otherwise the accuracy
     * radius, the age and the provider of both locations decide.
     *
     * @param location the resolved location
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        // We don't save any mock locations
        if (!isValidLocation(location)) {
            clearLocation();
            return;
        }

        // Determines whether one Location reading is better than the current Location fix
        boolean isBetterLocation = false;

        // If no current location, take the new one
        if (location != null && lastLocation == null) {
            isBetterLocation = true;
        }
        else if (location != null && lastLocation != null) {

            final int lastLocationFreshnessThreshold = 2 * 60 * 1000;

            long timeDelta = location.getTime() - lastLocation.getTime();

            boolean isNewLocation = timeDelta > lastLocationFreshnessThreshold;
            boolean isOldLocation = timeDelta < -lastLocationFreshnessThreshold;
            boolean isNewerLocation = timeDelta > 0;

            // If the new location is very new, return it
            if (isNewLocation) {
                isBetterLocation = true;
            }
            // If it's very old, reject it
            else if (isOldLocation) {
                isBetterLocation = false;
            }
            else {
                // The accuracy difference is truncated to whole metres: new 30.7 m against old
                // 30.2 m gives 0, counting as neither better nor worse, so a newer fix wins.
                int accuracyDelta = (int)(location.getAccuracy() - lastLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // With this, a newer fix up to 200 m less accurate is still taken if it comes from
                // the same provider, e.g. 150 m worse; from another provider it is rejected.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                String newLocationProvider = location.getProvider();
                String lastLocationProvider = lastLocation.getProvider();
                // Null-safe comparison; two fixes with null providers count as the same provider.
                boolean isFromSameProvider = newLocationProvider == null ? lastLocationProvider == null : newLocationProvider.equals(lastLocationProvider);

                if (isMoreAccurate) {
                    isBetterLocation = true;
                }
                else if (isNewerLocation && !isLessAccurate) {
                    isBetterLocation = true;
                }
                else if (isNewerLocation && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetterLocation = true;
                }
            }
        }

        if (isBetterLocation) {
            lastLocation = location;
        }

        // Runs for every valid fix, even one rejected as worse, so lastLocation is cleared only
        // after invalidateDelay passes with no valid fix at all.
        scheduleInvalidate();
    }

    /**
     * Cancels any pending timer and starts a one-shot Timer thread that clears lastLocation after
     * invalidateDelay. Once stop() has nulled locationManager, the task also cancels its own timer
     * so the thread ends.
     */
    public final synchronized void scheduleInvalidate() {
        if (invalidateTimer != null) {
            invalidateTimer.cancel();
            invalidateTimer = null;
        }

        invalidateTimer = new Timer("Invalidate Location");
        invalidateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                clearLocation();

                // Cancel the timer if the location tracker is stopped
                if (locationManager == null && invalidateTimer != null) {
                    invalidateTimer.cancel();
                    invalidateTimer = null;
                }
            }
        }, invalidateDelay);
    }

    /** Called if an illegal location is resolved */
    @Override
    public synchronized void clearLocation() {
        lastLocation = null;
    }

    /** Indicates whether the given location is not a mock location, unless mock locations are allowed */
    public final boolean isValidLocation(Location location)
    {
        // Unless the "mock_locations_allowed" preference is set, a fix is rejected when it is
        // flagged from a mock provider or, before Marshmallow, when the global mock setting reads
        // "1". Any exception while reading the setting counts as off.
        final Context context = SdkCore.instance.context;

        boolean isLocationAllowed = Preferences.getBoolean("mock_locations_allowed", false, context);

        if (!isLocationAllowed) {
            boolean isMockSettingOn;
            try {
                // The setting is only read on versions before Marshmallow
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    isMockSettingOn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("1");
                }
                else {
                    isMockSettingOn = false;
                }
            }
            catch (Exception e) {
                isMockSettingOn = false;
            }

            if (isMockSettingOn || location.isFromMockProvider()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Always true while power restricted or when the battery level is unknown. Otherwise a level
     * at or below the configured threshold returns false and sets lowBatteryFlag, and a higher
     * level clears it.
     */
    public final boolean hasEnoughBattery(Config config)
    {
        if (!isPowerRestricted())
        {
            Integer percent = app.environment.batteryMonitor.getBatteryLevel();
            if (percent != null) {
                if (percent <= config.getGpsLowBatteryValue()) {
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
     * Always true while plugged in and false on low battery; with quota disabled it is true.
     * Otherwise quota remains while either counter is below its limit, e.g. hourly 600/600 but
     * daily 100/3600 gives true; a null limit counts as exhausted.
     */
    public final boolean isQuotaAvailable(Config config)
    {
        if (isPowerRestricted()) {
            return true;
        }
        else {
            if (!hasEnoughBattery(config)) {
                return false;
            }
            else {
                if (!config.getGpsQuotaEnabled()) {
                    return true;
                }
                else {
                    Integer maxHourly = config.getGpsHourQuota();
                    Integer maxDaily = config.getGpsDayQuota();
                    return (maxHourly != null && Preferences.getGpsHourlyQuota() < maxHourly)
                            || (maxDaily != null && Preferences.getGpsDailyQuota() < maxDaily);
                }
            }
        }
    }

    public final boolean isPowerRestricted()
    {
        // Plugged in counts as power restricted, which suspends quota and battery limits, unless
        // the debug preference asks to count quota while plugged.
        return !Preferences.isDebugGpsQuotaWhilePlugged() && app.environment.batteryMonitor.isPlugged();
    }

    /**
     * Acts only while a client exists and a high accuracy request is active. Other sources keep
     * high accuracy while the EULA is accepted and GPS is allowed; Passive and Feedback keep it
     * while the default service's flush target has a session. Otherwise a LocationRestarter posted
     * to the main thread resets to low power and clears updating.
     */
    @Override
    public void stopIfNotNeeded(SessionTrigger source, String reason)
    {
        // Stop if updating and allowed
        synchronized (this) {
            if (apiClient == null || !updating) {
                return;
            }

            if (source != SessionTrigger.Passive && source != SessionTrigger.Feedback) {
                if (Preferences.isEulaAccepted() && Preferences.isGpsAllowed()) {
                    return;
                }
            }
            else {
                if (app.defaultService.flushTarget != null && app.defaultService.flushTarget.session != null) {
                    return;
                }
            }

            synchronized (this) {
                handler.post(new LocationRestarter(this));
            }
        }
    }

    /** Switches the request back to the low power settings */
    public final void resetRequest() {
        if (lowPowerMode) {
            app.profiler.endEvent("HighPowerGPS");
            app.profiler.beginEvent("LowPowerGPS");
            lowPowerMode = false;
        }

        // 10 minutes
        locationRequest.setInterval(10 * 60 * 1000);
        // One minute.
        locationRequest.setFastestInterval(60 * 1000);
        // Prioritize power
        locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
        // Set the distance interval
        locationRequest.setSmallestDisplacement(200);

        invalidateDelay = 11 * 60 * 1000;
        scheduleInvalidate();
    }

    /** Posts a high accuracy location request on the main thread */
    public final synchronized void postRequest() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FusedLocationTracker.this) {
                    if (connected && !updating) {
                        configureRequest(FusedLocationTracker.this);

                        updating = true;

                        // If the app has access to location
                        if (app != null && PermissionChecker.hasLocationPermission(app.context)) {
                            // Request location updates from services
                            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, FusedLocationTracker.this);
                        }
                        else {
                            FusedLocationTracker.this.stop();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void release() {
        // Clears only the static reference; it does not disconnect or unregister listeners.
        instance = null;
    }
}

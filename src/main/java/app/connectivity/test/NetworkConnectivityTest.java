/*
 * Checks device settings for a mobile-settings task and reports errors, warnings and radio
 * details. start registers a listener that keeps a copy of the first cache bucket and sets ready;
 * it also asks the connectivity monitor to update its APN. For Wi-Fi, run checks only for an IP
 * address. For other bearers it checks airplane mode, mobile data and roaming, then awaits the
 * bucket and derives roaming warnings, the radio type, the APN and a 2G warning from it. Hotspot,
 * tethering and VPN checks follow for every bearer, and one task-end message carries the results.
 */
package app.connectivity.test;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import sync.BlockingValue;
import app.core.SdkCore;
import app.connectivity.ConnectivityError;
import app.connectivity.ConnectivityTest;
import app.connectivity.ConnectivityWarning;
import app.connectivity.TestKind;
import app.call.model.BearerType;
import app.call.model.DataTechnology;
import app.call.model.RadioTech;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.meltemex.core.util.monitors.ConnectivityMonitor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class NetworkConnectivityTest implements ConnectivityTest
{
    public SdkCore config = SdkCore.instance;
    public MobileCacheListener publishListener = new MobileCacheListener();
    /**
     * Set by the listener after its single add; only the non-Wi-Fi branch of run awaits it.
     */
    public BlockingValue<Boolean> ready = new BlockingValue<Boolean>();
    /**
     * Holds at most one bucket and is filled under this instance's lock.
     */
    public LinkedList<TrafficTracker.Bucket> pending = new LinkedList<TrafficTracker.Bucket>();

    public HashSet<ConnectivityError> errors = new HashSet<ConnectivityError>();
    public HashSet<ConnectivityWarning> warnings = new HashSet<ConnectivityWarning>();

    /**
     * Wifi selects the IP-only branch of run; any other value, including null, selects the mobile
     * checks.
     */
    public BearerType networkType;

    @Override
    public List<ConnectivityError> getErrors()
    {
        return new LinkedList<ConnectivityError>(errors);
    }

    @Override
    public void start()
    {
        config.subscribers.cacheSubscriber.addListener(publishListener);
        // start must precede run for non-Wi-Fi bearers, because that branch awaits ready, which
        // only the registered listener sets.
        config.environment.connectivityMonitor.updateApn();
    }
    
    @Override
    public void setNetworkType(BearerType networkType) {
        this.networkType = networkType;
    }

    @Override
    public void stop()
    {
        config.subscribers.cacheSubscriber.removeListener(publishListener);
    }

    @Override
    public void run() throws InterruptedException
    {
    	TestKind type = TestKind.MobileSettings;
        config.subscribers.connectivitySubscriber.dispatchMessageWithTask(ConnectivityTestSubscriber.Message.MSG_TASK_START, type);
        
        Bundle bundle = new Bundle();
        
        if(this.networkType == BearerType.Wifi) {
	    	String ipAddress = config.environment.connectivityMonitor.getWifiIpAddress();
            if (ipAddress == null || ipAddress.equals(""))
            {
                errors.add(ConnectivityError.ErrorNoIpAllocated);
            }
        } else {
            // A null result is treated as unknown and adds no error.
            Boolean isAirplaneModeEnabled = config.environment.connectivityMonitor.isAirplaneModeEnabled();

            if (isAirplaneModeEnabled != null && isAirplaneModeEnabled)
            {
                errors.add(ConnectivityError.ErrorAirplaneMode);
            }

            // Holds the isDataEnabled() result; only an explicit false adds ErrorDataDisabled, and
            // null adds nothing.
            Boolean isDataManuallyDisabled = config.environment.connectivityMonitor.isDataEnabled();

            if (isDataManuallyDisabled != null && !isDataManuallyDisabled)
            {
                errors.add(ConnectivityError.ErrorDataDisabled);
            }

            boolean isRoaming = config.environment.connectivityMonitor.isRoaming();

            // Only the first bucket is used below.
            ready.awaitValue();

            if (pending.size() > 0)
            {
                TrafficTracker.Bucket b = pending.get(0);
                // DATA_ROAMING is read as an int with default 0, so a missing setting counts as
                // switched off.
                Boolean isDataRoamingSwitchEnabled = Settings.Global.getInt(
                        config.environment.connectivityMonitor.settings.context.getContentResolver(),
                        Settings.Global.DATA_ROAMING, 0
                ) != 0;
                // When roaming, an enabled roaming switch adds WarningDataRoamingDetected. When
                // not roaming, signs of network artifacts combined with a disabled switch add
                // WarningDataRoamingDisabled.
                if (isRoaming)
                {
                    if (isDataRoamingSwitchEnabled != null && isDataRoamingSwitchEnabled)
                    {
                        warnings.add(ConnectivityWarning.WarningDataRoamingDetected);
                    }
                }
                else
                {
                    // Needs deviceId and networkName both non-empty and different ignoring case;
                    // for example, 'abc' against 'ABC' is no change, but 'abc' against 'xyz' is
                    // one.
                    boolean detectedSitechange = (b.stable.deviceId != null && b.stable.deviceId.length() > 0 &&
                            b.stable.networkName != null && b.stable.networkName.length() > 0 &&
                            !b.stable.networkName.toLowerCase().equals(b.stable.deviceId.toLowerCase()));

                    // Checked only without a site change; both values must be present with
                    // different int values, for example signalStrength 3 against cellDensity 5.
                    boolean weakSignal = (!detectedSitechange && b.stable.signalStrength != null && b.stable.cellDensity != null &&
                            b.stable.cellDensity.intValue() != b.stable.signalStrength.intValue());

                    boolean detectedNetworkartifiacts = (detectedSitechange || weakSignal);

                    if (detectedNetworkartifiacts && isDataRoamingSwitchEnabled != null && !isDataRoamingSwitchEnabled)
                    {
                        warnings.add(ConnectivityWarning.WarningDataRoamingDisabled);
                    }
                }

                // Both classes must be non-None here; the result only affects whether the APN
                // warning is added.
                boolean isCellularInformationbAvailable =
                        b.stable.accuracyClass != DataTechnology.None &&
                        b.stable.trafficClass != DataTechnology.None;

                // Maps the radio type to a RAT_KEY label; any value outside the listed cases gets
                // lowercase 'unknown', unlike the Unknown case's 'Unknown'.
                switch(b.stable.radioType) {
	                case _2g:
	                	bundle.putString("RAT_KEY", "2G");
	                	break;
	                case _3g:
	                	bundle.putString("RAT_KEY", "3G");
	                	break;
	                case _4g:
	                	bundle.putString("RAT_KEY", "4G");
	                	break;
	                case Unknown:
	                	bundle.putString("RAT_KEY", "Unknown");
	                	break;
	                case None:
	                	bundle.putString("RAT_KEY", "None");
	                	break;
	                default:
	                	bundle.putString("RAT_KEY", "unknown");
	                }
                
                // A non-empty hostName is reported as APN_KEY. Without one, the warning is added
                // only if some warning or error already exists or cellular info is missing, so the
                // order of the checks above matters.
                String apnAddress = b.stable.hostName;
                if (apnAddress != null && !apnAddress.equals(""))
                {
                	bundle.putString("APN_KEY", apnAddress);
                }
                else
                {
                    if (warnings.size() > 0 || errors.size() > 0 || !isCellularInformationbAvailable)
                	warnings.add(ConnectivityWarning.WarningNoApnDetected);
                }

                // Placed after the APN check, so a 2G warning on its own does not trigger
                // WarningNoApnDetected.
                if (b.stable.radioType.equals(RadioTech._2g))
                {
                    warnings.add(ConnectivityWarning.Warning2gDetected);
                }
            }
        }

        //hot spot detection
        boolean isWifiHotSpotEnabled = false;

        // If no monitor is set, this throws NullPointerException before the reflective lookup.
        ConnectivityMonitor connMon = config.environment.connectivityMonitor;
        Objects.requireNonNull(connMon);

        try
        {
            WifiManager wm = (WifiManager) connMon.settings.context.getSystemService(Context.WIFI_SERVICE);
            // The method name comes from a preferences lookup and is invoked reflectively with no
            // arguments. Any failure, including a missing method or a null result on unboxing, is
            // printed and leaves the flag false.
            Method method = WifiManager.class.getDeclaredMethod(connMon.settings.components.collectors.settingsHolder.prefs.lookup("getMobileRCError"));
            method.setAccessible(true);

            isWifiHotSpotEnabled = (Boolean) method.invoke(wm);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Tethering is checked only when the hotspot flag is false, so at most one of these two
        // warnings is added.
        if (isWifiHotSpotEnabled)
        {
            warnings.add(ConnectivityWarning.WarningWifiHotSpotDetected);
        }
        else
        {
            Boolean isTetheringEnabled = config.environment.connectivityMonitor.isTetheringEnabled();

            if (isTetheringEnabled != null && isTetheringEnabled)
            {
                warnings.add(ConnectivityWarning.WarningTetheringEnabled);
            }
        }

        boolean isVpn = config.environment.connectivityMonitor.isVpnActive();
        if (isVpn)
        {
            warnings.add(ConnectivityWarning.WarningVpnDetected);
        }

        // The bundle has RAT_KEY, and APN_KEY when a hostName exists, only when the mobile branch
        // found a bucket; the Wi-Fi branch sends an empty bundle.
        config.subscribers.connectivitySubscriber.dispatchMessageWithResults(
                ConnectivityTestSubscriber.Message.MSG_TASK_END,
                type,
                new LinkedList<ConnectivityWarning>(warnings),
                new LinkedList<ConnectivityError>(errors), bundle);
    }

    /**
     * Adds a new Bucket built from the first update and sets ready. pending is never cleared in
     * this class, so every later update is ignored.
     */
    public class MobileCacheListener implements CacheSubscriber.Listener
    {
        @Override
        public void onCacheUpdated(TrafficTracker.Bucket newBucket)
        {
            synchronized (NetworkConnectivityTest.this)
            {
                if (pending.size() < 1)
                {
                    pending.add(new TrafficTracker.Bucket(newBucket));

                    if (pending.size() >= 1)
                    {
                        ready.setValue(true);
                    }
                }
            }
        }
    }
}

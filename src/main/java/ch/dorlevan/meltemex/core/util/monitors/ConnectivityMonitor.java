/*
 * Tracks the device's network state for the SDK. The active NetworkInfo is cached by refresh() and
 * by every CONNECTIVITY_CHANGE broadcast. onReceive hands each change to a single-thread executor,
 * which, under the instance lock, re-reads the network and looks up a mobile IPv4 address. It then
 * maps the bearer to a DataTechnology, emits Wi-Fi on/off events to the shared ticker and reports
 * generation switches to the agent listener. currentType remembers the last generation; while it
 * is null (after construction or reset()), no transition is reported. The other methods are
 * on-demand queries (roaming, VPN, tethering, SIM slot, airplane mode, Wi-Fi IP), and updateApn
 * writes the preferred APN into the ticker's stable data.
 */
package ch.dorlevan.meltemex.core.util.monitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.analytics.CommonUtils;
import app.core.AppFlavor;
import app.core.Preferences;
import app.core.SdkCore;
import app.events.NetworkEvent;
import app.events.NetworkEventType;
import app.call.model.BearerType;
import app.call.model.DataTechnology;
import app.call.model.DataTechnology.TechnologyGeneration;
import app.core.settings.AppSettings;
import app.traffic.stats.TrafficTracker;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectivityMonitor extends BroadcastReceiver {

    public SdkCore settings;
    /**
     * Cached active network, read and replaced only under the instance lock; null means no active
     * network.
     */
    public NetworkInfo networkInfo;

    public Executor executor;
    /**
     * Generation seen at the last processed connectivity change, compared against the next one to
     * detect Wi-Fi transitions and switches.
     */
    public TechnologyGeneration currentType;
    public TelephonyManager telephonyManager;
    public PhoneStateListener phoneStateListener;
    public WifiManager wifiManager;
    /**
     * Mirrors ServiceState.getIsManualSelection from the phone state listener; it stays true until
     * the first service state arrives.
     */
    public AtomicBoolean manualSelection;
    /**
     * Mobile IPv4 address found at the last connectivity change; null when none was found.
     */
    public String ipAddress;
    public ConnectivityManager connectivityManager;
    public AppSettings stateHolder = new AppSettings();

    /* Telephony provider URIs for the preferred APN and the carrier APN table */
    public static final Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    public static final Uri CARRIERS_URI =  Uri.parse("content://telephony/carriers");

    public static String findMobileIp(ConnectivityMonitor instance) {
        try {
            NetworkInterface iface = NetworkInterface.getByName("rmnet0");
            if(iface != null){
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress()) {
                        if (addr instanceof Inet4Address) {
                         return addr.getHostAddress().toString();       
                        }                    
                    }             
                }
            }
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()){
                NetworkInterface ifc = ifaces.nextElement();              
                Enumeration<InetAddress> addrss = ifc.getInetAddresses();
                while (addrss.hasMoreElements()){
                    InetAddress addr = addrss.nextElement();
					if (!addr.isLoopbackAddress())
					{
						if (addr instanceof Inet4Address)
						{ 
							String iFaceName = ifc.getName();                            
							if((iFaceName.contains("rmnet") || iFaceName.contains("ccmni")) && ifc.isUp()){
								return addr.getHostAddress().toString();       
							}else if(ifc.isPointToPoint() && ifc.isUp()){
								return addr.getHostAddress().toString();
							}                            
						}
					}
                }
        }
            } catch (Exception e) {
            instance.settings.logManager.defaultTarget.log(e.toString());
            return null;
        }
        return null;
    }

    /**
     * Only WifiConnectivityOn and WifiConnectivityOff produce an event; other types are ignored.
     * The event is stamped with elapsedRealtime (time since boot) and wrapped in a one-element
     * list, because addEvents takes a list.
     */
    public static void notifyWifiEvent(ConnectivityMonitor connectivityMonitor, NetworkEventType eventType) {
        if (eventType == NetworkEventType.WifiConnectivityOn || eventType == NetworkEventType.WifiConnectivityOff) {
            NetworkEvent event = new NetworkEvent(SystemClock.elapsedRealtime(), eventType);
            LinkedList<NetworkEvent> networkEvents = new LinkedList<NetworkEvent>();
            networkEvents.add(event);
            connectivityMonitor.settings.ticker.addEvents(networkEvents);
        }
    }

    /**
     * Reads the system services from SdkCore.instance.context, so the SDK core must be set up
     * before this constructor runs.
     */
    public ConnectivityMonitor() {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        });
        currentType = null;
        settings = SdkCore.instance;
        connectivityManager = (ConnectivityManager) settings.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) settings.context.getSystemService(Context.TELEPHONY_SERVICE);
        wifiManager = (WifiManager) settings.context.getSystemService(Context.WIFI_SERVICE);
        manualSelection = new AtomicBoolean(true);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(final ServiceState state) {
                manualSelection.set(state.getIsManualSelection());
                super.onServiceStateChanged(state);
            }
        };
        // Mask 1 is PhoneStateListener.LISTEN_SERVICE_STATE, so only onServiceStateChanged is
        // delivered.
        telephonyManager.listen(phoneStateListener, 1);
        // Fills networkInfo right away, so queries work before the first connectivity broadcast.
        refresh();
    }

    public synchronized void refresh() {
        this.networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    /**
     * A new session starts without a known technology, so its first connectivity change reports
     * no Wi-Fi transition or technology switch.
     */
    public synchronized void reset() {
        currentType = null;
    }

    /**
     * The mobile data switch; before Android 8 it is read from the "mobile_data" global setting.
     */
    public boolean isDataEnabled() {
        if (Build.VERSION.SDK_INT >= 26) {
            return telephonyManager.isDataEnabled();
        }
        // A missing "mobile_data" setting defaults to 1, which reads as enabled.
        return Settings.Global.getInt(settings.context.getContentResolver(), "mobile_data", 1) != 0;
    }

    public boolean isVpnActive() {
        // True as soon as any known network reports the VPN transport; networks without
        // capabilities are skipped.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when the tethered interfaces cannot be read.
     */
    public Boolean isTetheringEnabled() {
        List<String> interfaces = getTetheringInterfaces();
        // Three states: true when some interface is tethered, false when none is, null when the
        // list could not be read.
        return interfaces != null ? !interfaces.isEmpty() : null;
    }

    /**
     * ConnectivityManager.getTetheredIfaces is hidden, so it is called by reflection; null when
     * that fails.
     */
    public List<String> getTetheringInterfaces() {
        try {
            String[] interfaces = (String[]) ConnectivityManager.class.getMethod("getTetheredIfaces").invoke(connectivityManager);
            return Arrays.asList(interfaces);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The slot of the SIM that carries mobile data, or null when it cannot be read.
     */
    public Integer getSimSlot() {
        // SubscriptionManager.getDefaultDataSubscriptionId needs API 24, so older releases get
        // null.
        if (Build.VERSION.SDK_INT < 24) {
            return null;
        }
        try {
            SubscriptionInfo info = SubscriptionManager.from(settings.context)
                    .getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
            // Returns null when there is no active subscription for the default data ID; a missing
            // phone-state permission surfaces as the SecurityException below.
            return info != null ? info.getSimSlotIndex() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public synchronized BearerType getActiveConnectionType() {
        if (networkInfo == null) {
            return null;
        }
        // Null when there is no active network; otherwise Android's integer network type is
        // converted with BearerType.fromValue.
        return BearerType.fromValue(networkInfo.getType());
    }

    public String getWifiIpAddress() {
        String ipAddress = null;
        try {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            SupplicantState wifiState = connectionInfo.getSupplicantState();
            // An address is read only while the supplicant is associated or completed; otherwise
            // the result is null.
            if (wifiState != SupplicantState.COMPLETED && wifiState != SupplicantState.ASSOCIATED) return null;
            int wifiIp = connectionInfo.getIpAddress();
            // The int holds the first octet in its lowest byte, so bytes are taken from low to
            // high: 0x0501A8C0 gives 192.168.1.5.
            ipAddress = CommonUtils.formatUs("%d.%d.%d.%d", (wifiIp & 0xff),
                    (wifiIp >> 8 & 0xff),
                    (wifiIp >> 16 & 0xff),
                    (wifiIp >> 24 & 0xff));
        } catch (Exception e) {
            settings.logManager.defaultTarget.log(e.toString());
        }
        return ipAddress;
    }

    public boolean isMobileConnection() {
        // False on Wi-Fi; on any other bearer, including none, it returns the telephony roaming
        // flag.
        return getActiveConnectionType() == BearerType.Wifi ? false : isRoaming();
    }

    public boolean isDataTransferAllowed() {
        /* if settings allow roaming return true */
        if(SdkCore.appFlavor != AppFlavor.MelteMexPassive && Preferences.getBoolean("allow_data_transfer_roaming", false, SdkCore.instance.context))
            return true;
        
        // Without the roaming override, transfer is refused only when the bearer is not Wi-Fi and
        // the device is roaming; with no active network, the roaming flag alone decides.
        return !(getActiveConnectionType() == BearerType.Wifi ? false : isRoaming());
    }

    synchronized public boolean isConnected() {
        if (networkInfo == null)
            return false;
        return networkInfo.isConnected();
    }

    public synchronized boolean isWifiConnected() {
        // Needs a cached connected network whose bearer maps to Wi-Fi.
        return networkInfo != null && networkInfo.isConnected() && getActiveConnectionType() == BearerType.Wifi;
    }

    public boolean isAirplaneModeEnabled() {
        return Settings.Global.getInt(settings.context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isRoaming() {
        return telephonyManager.isNetworkRoaming();
    }

    /**
     * Reads the preferred APN and stores it when it differs from the current one.
     */
    public void updateApn() {

        Context context = settings.context;
        String apnName = null;

        // Check if the APN can be accessed via Content Provider.
        boolean hasContentProvider = settings.deviceStore.isUsable("apn");

        // Provider path: the device store supplies the authority, an error or a null result cursor
        // counts a failure against "apn", and a successful query resets the count.
        if (hasContentProvider) {
            Cursor cursor = null;
            String authority = settings.deviceStore.getValidAuthority();
            int apnId = 0;
            settings.logManager.defaultTarget.log("Obtain APN from Content Provider: " + authority);

            try {
                Uri apnUri = Uri.parse("content://" + authority + "/apn?telephony/carriers");
                Uri preferredApnUri = Uri.parse("content://" + authority + "/apn?telephony/carriers/preferapn");

                //get id from preferapn table
                cursor = context.getContentResolver().query(preferredApnUri, new String[]{"_id"}, null, null, null);
                // The preferred-APN row gives only an _id, which is then looked up in the carrier
                // table.
                if (cursor != null && cursor.moveToFirst()) {
                    apnId = cursor.getInt(0);
                    cursor.close();
                }

                //check if id exists
                if (apnId > 0) {
                    String selection = "_id = ?";
                    String[] selectionArgs = new String[]{String.valueOf(apnId)};
                    String[] projection = new String[]{"apn"};

                    cursor = context.getContentResolver().query(apnUri, projection, selection, selectionArgs, null);

                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            apnName = cursor.getString(0);
                            settings.logManager.defaultTarget.log("Preferred APN - " + apnName);
                        }
                        cursor.close();
                        settings.deviceStore.resetFailures("apn");
                    } else {
                        settings.logManager.defaultTarget.log("Error when retrieving data from apn provider");
                        settings.deviceStore.recordFailure("apn");
                    }
                }

            } catch (Exception e) {
                settings.logManager.defaultTarget.logError(e);
                settings.deviceStore.recordFailure("apn");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // Direct telephony path: unlike the provider path, a missing preferred row here yields
            // an empty string instead of null.
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(PREFER_APN_URI, new String[]{"_id"},
                        null, null, null);
                String preferredApn = "";
                if (cursor != null && cursor.moveToFirst()) {
                    int preferredApnId = cursor.getInt(0); // this should be always column 0
                    Cursor apnCursor = null;
                    try {
                        apnCursor = context.getContentResolver().query(CARRIERS_URI, new String[]{"apn"},
                                "_id=" + preferredApnId, null, null);
                        if (apnCursor != null && apnCursor.moveToNext()) {
                            preferredApn = apnCursor.getString(0);
                        }
                    } catch (Exception innerEx) {
                        settings.logManager.defaultTarget.logError(innerEx);
                    } finally {
                        if (apnCursor != null) {
                            apnCursor.close();
                        }
                    }
                }
                apnName = preferredApn;
            } catch (SecurityException e) {
                settings.logManager.defaultTarget.log("Could not obtain APN. Reason: " + e.getMessage());
            } catch (Exception e) {
                settings.logManager.defaultTarget.logError(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        /* store the APN only when it differs from the current one */
        TrafficTracker ticker = settings.ticker;
        // Locks the ticker so that the comparison and the write happen together;
        // ensureStableDataCopy is called before the field is replaced, and equal values
        // (null-safe) are left untouched.
        synchronized (ticker) {
            if (!ticker.equalsNullSafe(ticker.bucket.stable.apn, apnName)) {
                ticker.ensureStableDataCopy();
                ticker.bucket.stable.apn = apnName;
            }
        }
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            return;
        }

        if (executor == null)
            return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ConnectivityMonitor.this) {

                    // Profiler begin/end bracket the whole update under the same event name.
                    settings.profiler.beginEvent("ConnectivityChange");
                    networkInfo = connectivityManager.getActiveNetworkInfo();
                    ipAddress=findMobileIp(ConnectivityMonitor.this);
                    DataTechnology current;
                    // The bearer is read through the monitor held in settings.environment.
                    BearerType currentBearer = settings.environment.connectivityMonitor.getActiveConnectionType();

                    if (currentBearer == BearerType.Wifi) {
                        current = DataTechnology.Wifi;
                        // Wi-Fi-on is emitted only on a real transition: a known previous
                        // generation that was not Wi-Fi.
                        if (currentType != null && currentType != TechnologyGeneration.Wifi) {
                            settings.logManager.defaultTarget.log("DETECTED " + "WIFI CONNECTIVITY ON EVENT");
                            notifyWifiEvent(ConnectivityMonitor.this, NetworkEventType.WifiConnectivityOn);
                        }
                    } else {
                        if (currentType != null && currentType == TechnologyGeneration.Wifi) {
                            settings.logManager.defaultTarget.log("DETECTED " + "WIFI CONNECTIVITY OFF EVENT");
                            notifyWifiEvent(ConnectivityMonitor.this, NetworkEventType.WifiConnectivityOff);
                        }

                        // Mobile bearers map the telephony network type to a downlink technology;
                        // any other bearer, or none, counts as DataTechnology.None.
                        if (currentBearer == BearerType.Mobile) {
                            int androidNetworkType = telephonyManager.getNetworkType();
                            current = DataTechnology.fromAndroidNetworkTypeDownlink(androidNetworkType);
                        } else {
                            current = DataTechnology.None;
                        }
                    }

                    // currentType advances only while the agent listener is set, so without a
                    // listener later Wi-Fi checks compare against an older or null value.
                    if (settings.defaultService.agent.listener != null) {
                        TechnologyGeneration newType = TechnologyGeneration.fromDataTechnology(current);
                        if (currentType != null && currentType != newType) {
                            settings.logManager.defaultTarget.log(CommonUtils.formatUs("SWITCH DDT: %s -> %s", currentType.toString(), newType.toString()));
                            // The listener receives the previous generation, not the new one: on a
                            // switch from Wi-Fi to mobile, it gets Wifi.
                            settings.defaultService.agent.listener.onTechnologyChanged(currentType);
                        }
                        currentType = newType;
                    }
                    settings.profiler.endEvent("ConnectivityChange");
                }
            }
        });
    }
}

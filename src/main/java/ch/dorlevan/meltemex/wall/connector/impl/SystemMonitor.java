/*
 * Turns connectivity changes into CardEvents for the listener inherited from BaseEventHandler,
 * which is cast to CardAgent. start subscribes to traffic-cache buckets, registers a service-state
 * PhoneStateListener and registers the Wi-Fi and airplane-mode receivers; stop undoes each of
 * these. Cache buckets drive the SIM-change and 4G reached/lost events, with currentImsi and
 * is4gReached carrying state between buckets. Radio, Wi-Fi and airplane changes are all sent as
 * ServiceStateChanged with a NetworkStateCode number under "SERVICE_STATE"; the two receivers post
 * their events on one background thread.
 */
package ch.dorlevan.meltemex.wall.connector.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.core.SdkCore;
import app.call.model.DataTechnology;
import app.traffic.stats.TrafficTracker;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;
import app.monitor.events.BaseEventHandler;

import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SystemMonitor extends BaseEventHandler implements CacheSubscriber.Listener {

    public ServiceStateListener phoneStateListener = null;
    public WifiMonitor wifiMonitor = null;
    public AirplaneModeMonitor airplaneModeMonitor = null;

    public TelephonyManager telephonyManager = null;

    /**
     * Supplies the context, the cache subscriber and the connectivity monitor used by start, stop
     * and both receivers.
     */
    public SdkCore container;

    /**
     * A single worker thread, so receiver events reach the listener in the order the broadcasts
     * arrived.
     */
    public Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable);
        }
    });

    public SystemMonitor(EventListener listener, SdkCore config) {
        super(listener);
        this.container = config;
        this.phoneStateListener = new ServiceStateListener();
        // Constructing WifiMonitor and AirplaneModeMonitor sends an event with the current state
        // right away, so the listener gets two ServiceStateChanged events during construction.
        this.wifiMonitor = new WifiMonitor();
        this.airplaneModeMonitor = new AirplaneModeMonitor();
        this.telephonyManager = ((TelephonyManager) config.context.getSystemService(Context.TELEPHONY_SERVICE));

    }

    /**
     * The last network name seen in the cache; it is null until the first bucket arrives, so the
     * first bucket with a name raises SimCardChanged.
     */
    public String currentImsi = null;
    public boolean is4gReached = false;

    @Override
    public void onCacheUpdated(TrafficTracker.Bucket bucket) {

        // Null names never raise the event but still overwrite currentImsi below. For example,
        // names "A", null, "A" raise the event twice.
        if (bucket.networkName != null && !bucket.networkName.equals(currentImsi)) {
            //SIM card has changed, we trigger the event even first time
            Bundle data = new Bundle();
            if (bucket.networkName != null) {
                data.putString("CURR_IMSI", bucket.networkName);
            }

            ((CardAgent) listener).onEvent(new CardEvent(EventType.SimCardChanged, data));
        }

        currentImsi = bucket.networkName;

        DataTechnology requiredTechnology = DataTechnology.Lte;
        // Buckets without a stable accuracy class leave is4gReached unchanged. For example, Lte,
        // Lte, then another class gives one _4gReached followed by one OutOf4g.
        if (bucket.stable != null && bucket.stable.accuracyClass != null) {
            if (!is4gReached && bucket.stable.accuracyClass.equals(requiredTechnology)) {
                ((CardAgent) listener).onEvent(new CardEvent(EventType._4gReached, null));
                is4gReached = true;
            } else if (is4gReached && !bucket.stable.accuracyClass.equals(requiredTechnology)) {
                ((CardAgent) listener).onEvent(new CardEvent(EventType.OutOf4g, null));
                is4gReached = false;
            }
        }
    }

    /**
     * These are the integers sent under "SERVICE_STATE": radio uses 1–2, Wi-Fi 3–4 and airplane
     * mode 5–6, so the value alone tells the source.
     */
    public enum NetworkStateCode {
        RADIO_IN_SERVICE(1),               // radio service is detected
        RADIO_OUT_OF_SERVICE(2),           // radio service is not detected
        WIFI_CONNECTED(3),                 // we have an active Wifi connection
        WIFI_NOT_CONNECTED(4),             // no active Wifi connection
        AIRPLANE_MODE_DISABLED(5),         // airplane mode in disabled
        AIRPLANE_MODE_ENABLED(6);          // airplane mode in enabled

        public final Integer code;

        NetworkStateCode(Integer code) {
            this.code = code;
        }
    }

    @Override
    public void start() {
        container.subscribers.cacheSubscriber.addListener(this);

        // Detaches any listener left from construction or an earlier start, so only one is active,
        // then installs a fresh one whose lastServiceState starts as null.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
            this.phoneStateListener = null;
        }

        this.phoneStateListener = new ServiceStateListener();
        telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_SERVICE_STATE);

{
            // This action string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION, which
            // WifiMonitor checks for.
            IntentFilter intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
            container.context.registerReceiver(wifiMonitor, intentFilter);
        }

{
            // This action string matches Intent.ACTION_AIRPLANE_MODE_CHANGED, which
            // AirplaneModeMonitor checks for.
            IntentFilter intentFilter = new IntentFilter("android.intent.action.AIRPLANE_MODE");
            container.context.registerReceiver(airplaneModeMonitor, intentFilter);
        }
    }

    @Override
    public void stop() {
        container.subscribers.cacheSubscriber.removeListener(this);

        // The field is nulled so a repeated stop skips this step; start creates a new listener in
        // any case.
        if(phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
            this.phoneStateListener = null;
        }

        // The receivers are registered in start and unregistered here; the fields keep their
        // objects, so a later start registers the same instances again.
        if(wifiMonitor != null) {
            container.context.unregisterReceiver(wifiMonitor);
        }

        if(airplaneModeMonitor != null) {
            container.context.unregisterReceiver(airplaneModeMonitor);
        }
    }

    public class ServiceStateListener extends PhoneStateListener {

        public ServiceState lastServiceState = null;

        @Override
        public synchronized void onServiceStateChanged(ServiceState serviceState) {

            // This is a reference comparison, so only a repeat of the very same ServiceState
            // object is skipped. The method is synchronized, so events from this listener go out
            // one at a time.
            if(lastServiceState != serviceState) {
                lastServiceState = serviceState;

                int stateNumericCode = serviceState.getState();
                Bundle eventData = new Bundle();
                // Every state other than STATE_IN_SERVICE, including emergency-only and power-off,
                // is sent as RADIO_OUT_OF_SERVICE (2).
                eventData.putInt("SERVICE_STATE", ((stateNumericCode == ServiceState.STATE_IN_SERVICE) ? NetworkStateCode.RADIO_IN_SERVICE : NetworkStateCode.RADIO_OUT_OF_SERVICE).code);
                ((CardAgent) listener).onEvent(new CardEvent(EventType.ServiceStateChanged, eventData));
            }
        }
    }

    public class WifiMonitor extends BroadcastReceiver {

        public WifiMonitor() {
            Bundle eventData = new Bundle();
            // Runs inside SystemMonitor's constructor, after listener and container are assigned,
            // and reports the Wi-Fi state found at that moment.
            eventData.putInt("SERVICE_STATE", (container.environment.connectivityMonitor.isWifiConnected() ? NetworkStateCode.WIFI_CONNECTED : NetworkStateCode.WIFI_NOT_CONNECTED).code);
            ((CardAgent) listener).onEvent(new CardEvent(EventType.ServiceStateChanged, eventData));
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Broadcasts without network info send nothing; isConnected is read later on the
                // executor thread.
                if(networkInfo != null && executor != null) {


                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Bundle eventData = new Bundle();
                            eventData.putInt("SERVICE_STATE", (networkInfo.isConnected() ? NetworkStateCode.WIFI_CONNECTED : NetworkStateCode.WIFI_NOT_CONNECTED).code);
                            ((CardAgent) listener).onEvent(new CardEvent(EventType.ServiceStateChanged, eventData));
                        }
                    });
                }

            }
        }
    }

    public class AirplaneModeMonitor extends BroadcastReceiver {

        public AirplaneModeMonitor() {
            Bundle eventData = new Bundle();
            eventData.putInt("SERVICE_STATE", (container.environment.connectivityMonitor.isAirplaneModeEnabled() ? NetworkStateCode.AIRPLANE_MODE_ENABLED : NetworkStateCode.AIRPLANE_MODE_DISABLED).code);
            ((CardAgent) listener).onEvent(new CardEvent(EventType.ServiceStateChanged, eventData));
        }

         @Override
         public void onReceive(final Context context, Intent intent) {
             String action = intent.getAction();

             if(action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                 // A missing "state" extra defaults to false and is reported as
                 // AIRPLANE_MODE_DISABLED (5).
                 boolean state = intent.getBooleanExtra("state", false);

                 final boolean airplaneModeOn = state;

                 if(executor != null) {

                     executor.execute(new Runnable() {
                         @Override
                         public void run() {
                             Bundle eventData = new Bundle();
                             eventData.putInt("SERVICE_STATE", (airplaneModeOn ? NetworkStateCode.AIRPLANE_MODE_ENABLED : NetworkStateCode.AIRPLANE_MODE_DISABLED).code);
                             ((CardAgent) listener).onEvent(new CardEvent(EventType.ServiceStateChanged, eventData));
                         }
                     });
                 }

             }
         }
     }
}

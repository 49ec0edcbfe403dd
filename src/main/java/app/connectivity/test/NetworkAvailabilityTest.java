package app.connectivity.test;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;

import app.call.model.BearerType;
import app.call.model.ServiceStatus;
import app.connectivity.ConnectivityError;
import app.connectivity.ConnectivityTest;
import app.connectivity.ConnectivityWarning;
import app.connectivity.TestKind;
import app.core.SdkCore;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.subscribers.CacheSubscriber;
import ch.dorlevan.meltemex.core.subscribers.ConnectivityTestSubscriber;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import sync.BlockingValue;

/**
 * Checks that the selected bearer is usable, using three cached traffic buckets, and reports
 * warnings, errors and extra values through the connectivity subscriber.
 */
public class NetworkAvailabilityTest implements ConnectivityTest {

    public SdkCore config = SdkCore.instance;
    public BearerType networkType;

    /**
     * Holds at most three buckets. It is guarded by this test's monitor, which the listener also
     * locks.
     */
    public LinkedList<TrafficTracker.Bucket> entries;
    public CacheUpdateListener cacheListener = new CacheUpdateListener();

    public BlockingValue<Boolean> readySignal;

    public HashSet<ConnectivityWarning> warnings;
    public HashSet<ConnectivityError> errors;

    public NetworkAvailabilityTest() {
        readySignal = new BlockingValue<>();
        entries = new LinkedList<>();
        warnings = new HashSet<>();
        errors = new HashSet<>();
    }

    @Override
    public List<ConnectivityError> getErrors() {
        // Returns a copy, so callers cannot change the error set.
        return new LinkedList<>(errors);
    }

    @Override
    public void start() {
        config.subscribers.cacheSubscriber.addListener(cacheListener);
    }

    @Override
    public void setNetworkType(BearerType bearerType) {
        networkType = bearerType;
    }

    @Override
    public void stop() {
        config.subscribers.cacheSubscriber.removeListener(cacheListener);
    }

    @Override
    public void run() throws InterruptedException {
        TestKind testKind = TestKind.NetworkAvailability;

        // The start message is sent before the wait for buckets begins.
        config.subscribers.connectivitySubscriber.dispatchMessageWithTask(ConnectivityTestSubscriber.Message.MSG_TASK_START, testKind);

        // Wait until three cache records are collected.
        readySignal.awaitValue();

        Bundle extra = new Bundle();

        // Process the cache records.
        for (int i = 0; i < 3; i++) {
            TrafficTracker.Bucket bucket;
            synchronized (this) {
                bucket = entries.get(i);
            }

            // The Wi-Fi branch reads the live connection info, not the bucket, so all three passes
            // see the same current state. Because errors is a set, repeated errors collapse into
            // one.
            if (networkType == BearerType.Wifi) {
                WifiInfo info = config.environment.connectivityMonitor.wifiManager.getConnectionInfo();
                SupplicantState state = info.getSupplicantState();

                // Only ASSOCIATED and COMPLETED count as an established link. Every other
                // supplicant state adds ErrorNoWifiEstablish.
                boolean available = false;
                switch (state) {
                    case ASSOCIATED:
                    case COMPLETED:
                        available = true;
                        break;
                }

                if (!available) {
                    errors.add(ConnectivityError.ErrorNoWifiEstablish);
                }

                String ssid = config.environment.connectivityMonitor.wifiManager.getConnectionInfo().getSSID();
                // Each pass overwrites the SSID extra, so the last non-empty reading is the one
                // reported.
                if (ssid == null || ssid.equals("") || ssid.equals("<unknown ssid>")) {
                    errors.add(ConnectivityError.ErrorNoWifiSSIDDetected);
                } else {
                    extra.putString("SSID", ssid);
                }
            } else {

                if (config.environment.connectivityMonitor.manualSelection.get()) {
                    // Manual network selection is reported as a warning.
                    warnings.add(ConnectivityWarning.WarningNetworkSelectionManual);
                }

                if (bucket.stable.networkName == null) {
                    errors.add(ConnectivityError.ErrorNoNetOperatorName);
                } else {
                    // The last bucket with an operator name wins. The SIM operator value is added
                    // only alongside an operator name.
                    extra.putString("OPERATOR_NAME", bucket.stable.networkName);
                    if ( bucket.stable.deviceId != null ) {
                        extra.putString("SIM_OPERATOR_NAME", bucket.stable.deviceId);
                    }
                }

                if (bucket.stable.source == ServiceStatus.EmergencyOnly) {
                    errors.add(ConnectivityError.ErrorEmergencyOnly);
                }

                if (bucket.stable.source == ServiceStatus.OutOfService) {
                    errors.add(ConnectivityError.ErrorNoService);
                }

            }
        }

        if (networkType != BearerType.Wifi) {
            // SIM state comes from the newest bucket only, which is index 2 with three entries. A
            // null session adds no error, and neither does Ready.
            TrafficTracker.StableData stable = entries.get(entries.size() - 1).stable;
            if (stable.session != null) {
                switch (stable.session) {
                    case Ready:
                        break;

                    case NetworkLocked:
                        errors.add(ConnectivityError.ErrorSimLocked);
                        break;

                    case PinRequired:
                        errors.add(ConnectivityError.ErrorSimPinRequired);
                        break;

                    case PukRequired:
                        errors.add(ConnectivityError.ErrorSimPukRequired);
                        break;

                    case Unknown:
                        errors.add(ConnectivityError.ErrorSimStatusUnknown);
                        break;

                    case Absent:
                        errors.add(ConnectivityError.ErrorNoSim);
                        break;
                }
            }
        }

        config.subscribers.connectivitySubscriber.dispatchMessageWithResults(ConnectivityTestSubscriber.Message.MSG_TASK_END, testKind,
                new LinkedList<ConnectivityWarning>(warnings), new LinkedList<>(errors), extra);
    }


    public class CacheUpdateListener implements CacheSubscriber.Listener {

        @Override
        public void onCacheUpdated(TrafficTracker.Bucket bucket) {
            synchronized (NetworkAvailabilityTest.this) {
                // Updates after the third are ignored, so the list never holds more than the three
                // entries that run reads.
                if ( entries.size() < 3 ) {
                    entries.add(new TrafficTracker.Bucket(bucket));

                    if ( entries.size() >= 3 ) {
                        // Trigger the real logic.
                        readySignal.setValue(true);
                    }
                }
            }
        }
    }
}

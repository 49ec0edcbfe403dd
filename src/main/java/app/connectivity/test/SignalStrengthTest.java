package app.connectivity.test;

import android.os.Bundle;

import app.call.model.BearerType;
import app.call.model.RadioTech;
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
 * Averages three signal readings for the selected bearer. It then warns on poor coverage or
 * reports no service.
 */
public class SignalStrengthTest implements ConnectivityTest {

    public SdkCore config = SdkCore.instance;
    public BearerType networkType;

    public LinkedList<TrafficTracker.Bucket> entries;
    public CacheUpdateListener cacheListener = new CacheUpdateListener();

    public BlockingValue<Boolean> readySignal;

    public HashSet<ConnectivityError> errors;
    public HashSet<ConnectivityWarning> warnings;

    public SignalStrengthTest() {
        readySignal = new BlockingValue<>();
        entries = new LinkedList<>();
        errors = new HashSet<>();
        warnings = new HashSet<>();
    }

    @Override
    public List<ConnectivityError> getErrors() {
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
        final ConnectivityError ErrorNoService = ConnectivityError.ErrorNoService;
        final BearerType BearerWifi = BearerType.Wifi;
        final TestKind testKind = TestKind.SignalLevel;
        final ConnectivityWarning WarningPoorCoverage  = ConnectivityWarning.WarningPoorCoverage;

        config.subscribers.connectivitySubscriber.dispatchMessageWithTask(ConnectivityTestSubscriber.Message.MSG_TASK_START, testKind);

        Bundle extra = new Bundle();

        // Ensure records are collected.
        readySignal.awaitValue();

        // Set for every case that ends in ErrorNoService after averaging.
        boolean noSignal = false;


        RadioTech recentRad = null;
        int signalSum = 0;
        int signalCount = 0;
        for (int i = 0; i < 3; i++) {
            TrafficTracker.Bucket bucket;
            synchronized (this) {
                bucket = entries.get(i);
            }

            TrafficTracker.StableData stable = bucket.stable;
            ServiceStatus source = stable.source;


            // The logic is as follows: Signal strength is available when in-service.
            if (networkType == BearerWifi) {
                Integer signalLevel = config.environment.connectivityMonitor.wifiManager.getConnectionInfo().getRssi();
                // RSSI at or below -200 dBm is treated as no reading, and such a pass adds nothing
                // to the sum.
                if (signalLevel <= -200) {
                    signalLevel = null;
                }

                if (signalLevel != null) {
                    // Wifi connected.
                    signalSum += signalLevel;
                    signalCount++;

                    // A Wi-Fi reading skips the mobile logic below.
                    continue;
                }
            } else {
                // Mobile network.

                // Get the signal strength, and check if in service state.
                RadioTech rat = stable.radioType;
                Integer signalStrength = null;
                // Which field is read depends on the radio technology. Any other technology, or a
                // null one, leaves signalStrength null.
                if (rat != null) {
                    switch (rat) {
                        case _2g:
                            signalStrength = bucket.signalStrength;
                            break;

                        case _3g:
                            signalStrength = bucket.band;
                            break;

                        case _4g:
                            signalStrength = bucket.accuracyClass;
                            break;
                    }
                }


                // A pass without a usable reading adds ErrorNoService at once, even if other
                // passes still produce an average.
                if (signalStrength == null) {
                    errors.add(ErrorNoService);
                    continue;
                }

                if (rat == null) {
                    continue;
                }

                // Check if technology is consistent.
                if (recentRad != null && recentRad != rat) {
                    // Only consecutive passes that yielded a reading are compared. Any switch
                    // between them adds the warning once.
                    warnings.add(ConnectivityWarning.WarningRATchanged);
                }
                recentRad = rat;

                signalSum += signalStrength;
                signalCount++;
            }
        }

        // No signal strength measured counts as no service.
        if (signalCount > 0) {
            // Average signal strength (integer division).
            int avgSignal = signalSum / signalCount;
            extra.putString("SIGNAL_STRENGTH_KEY", String.valueOf(avgSignal) + " dBm");
            // Thresholds use strict less-than on a truncated average. For example, -95, -96 and
            // -96 sum to -287 and average to -95, which does not trigger the 2G warning.
            if (networkType == BearerType.Mobile) {
                // The threshold follows the radio technology of the last pass with a reading:
                // below -95 dBm for 2G, and below -100 dBm for 3G and 4G.
                if (recentRad != null)
                    switch (recentRad) {
                        case _2g:
                            if (avgSignal < -95) {
                                warnings.add(WarningPoorCoverage);
                            }
                            break;

                        case _3g:
                            if (avgSignal < -100) {
                                warnings.add(WarningPoorCoverage);
                            }
                            break;

                        case _4g:
                            if (avgSignal < -100) {
                                warnings.add(WarningPoorCoverage);
                            }
                            break;

                        default:
                            noSignal = true;
                            break;
                    }
                else {
                    noSignal = true;
                }
            } else if (networkType == BearerWifi) {
                // Wi-Fi warns below -80 dBm.
                if (avgSignal < -80) {
                    warnings.add(WarningPoorCoverage);
                }
            }
        } else {
            // No reading in any pass counts as no service.
            noSignal = true;
        }

        if (noSignal) {
            errors.add(ErrorNoService);
        }

        config.subscribers.connectivitySubscriber.dispatchMessageWithResults(ConnectivityTestSubscriber.Message.MSG_TASK_END, testKind,
                new LinkedList<ConnectivityWarning>(warnings), new LinkedList<>(errors), extra);
    }

    public class CacheUpdateListener implements CacheSubscriber.Listener {

        @Override
        public void onCacheUpdated(TrafficTracker.Bucket bucket) {
            synchronized (SignalStrengthTest.this) {
                if ( entries.size() < 3 ) {
                    // Updates after the third are ignored, so run never reads past three entries.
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

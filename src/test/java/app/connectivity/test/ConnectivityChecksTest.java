package app.connectivity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.net.TetheringManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.meltemex.lib.reports.ConnectivityTaskReport;
import ch.dorlevan.meltemex.lib.service.MelteMexService;
import ch.dorlevan.meltemex.lib.service.MelteMexServiceTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectivityChecksTest.NoTethering.class)
public class ConnectivityChecksTest {

    /** This host has no tethering service, whose first query Robolectric would wait on for ever. */
    @Implements(value = TetheringManager.class, minSdk = 30)
    public static class NoTethering {
        @Implementation
        protected String[] getTetheredIfaces() {
            return new String[0];
        }
    }

    @Test
    public void eachCheckRunsOnTheTickedBucketAndReportsWhatItFound() throws Exception {
        List<Object> seen = runTest();
        // the first check ran to its end on the ticked radio values and reported what it found,
        // which stops the run before the next checks
        assertTrue(seen.contains(Types.ConnectivityTaskType.MobileSettings) && seen.contains("end"));
        ConnectivityTaskReport found = null;
        for (Object o : seen) if (o instanceof ConnectivityTaskReport) found = (ConnectivityTaskReport) o;
        assertEquals(Types.ConnectivityTaskType.MobileSettings, found.getConnectivityTaskType());
        assertEquals("Unknown", found.getBundle().getString("RAT_KEY"));
        assertTrue(!found.getUserFixableErrorList().isEmpty());
    }

    @Test
    public void onLteWithDataOnTheRunKeepsItsBearerPastTheFirstCheck() throws Exception {
        ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setDataEnabled(true);
        List<Object> seen = runTest();
        assertEquals(Types.ConnectivityType.Mobile, seen.get(0));
        assertTrue(seen.contains(Types.ConnectivityTaskType.NetworkAvailability));
        assertTrue(!seen.contains("changed"));
    }

    private static List<Object> runTest() throws Exception {
        ServiceController<MelteMexService> service = MelteMexServiceTest.startService();
        MelteMex.instance = new MelteMex(RuntimeEnvironment.getApplication());
        final List<Object> seen = new ArrayList<>();
        MelteMex.instance.addConnectivityTestListener(new ConnectivityTestListener() {
            public void onStart(Types.ConnectivityType type) { seen.add(type); }
            public void onTaskStart(Types.ConnectivityTaskType type) { seen.add(type); }
            public void onTaskEnd(ConnectivityTaskReport report) { seen.add(report); }
            public void onNetworkConditionStatusChanged(Types.ConnectivityType type) { seen.add("changed"); }
            public void onEnd() { seen.add("end"); }
        });
        Thread test = new Thread(MelteMex.instance::startConnectivityTest);
        test.start();
        for (int i = 0; i < 60 && test.isAlive(); i++) {
            Thread.sleep(250);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        Thread.sleep(500);
        assertTrue(!test.isAlive());
        service.destroy();
        MelteMex.instance = null;
        return seen;
    }
}

package app.call.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.telephony.TelephonyManager;

import org.junit.Test;

public class StoredCodesTest {

    @Test
    public void taskStatusesSurviveTheReportTableAndUnknownCodesReadAsErrors() {
        for (JobResult result : JobResult.values()) {
            if (result != JobResult.None) {
                assertEquals(result, JobResult.fromValue(JobResult.toValue(result)));
            }
        }
        assertNull(JobResult.toValue(JobResult.None));
        assertEquals(JobResult.None, JobResult.fromValue(null));
        assertEquals(JobResult.UnknownError, JobResult.fromValue(42));

        for (JobStatus status : JobStatus.values()) {
            assertEquals(status, JobStatus.fromValue(JobStatus.toValue(status)));
        }
        assertNull(JobStatus.fromValue(null));
        assertEquals(JobStatus.UnknownError, JobStatus.fromValue(42));
    }

    @Test
    public void sessionTriggersKeepTheirCodeAndUnknownCodesReadAsUnknown() {
        for (SessionTrigger trigger : SessionTrigger.values()) {
            if (trigger != SessionTrigger.Unknown) {
                assertEquals(trigger, SessionTrigger.fromValue(SessionTrigger.toValue(trigger)));
            }
        }
        assertEquals(SessionTrigger.Unknown, SessionTrigger.fromValue(SessionTrigger.toValue(SessionTrigger.Unknown)));
        assertEquals(SessionTrigger.Unknown, SessionTrigger.fromValue(null));
        assertEquals(SessionTrigger.Unknown, SessionTrigger.fromValue(42));
    }

    @Test
    public void reportTypesWriteTheCodesThatTheEntitiesReadBack() {
        // ReportTask.getType: 1 Ftp, 2 Ping, 3 Http, 4 Browsing, 5 MOCall, 6 MTCall, 7 HttpStreams,
        // 8 VideoStreaming, 9 SmsA, 10 SmsB, 11 Udp, anything else Unknown.
        ReportTaskType[] byCode = {null, ReportTaskType.Ftp, ReportTaskType.Ping, ReportTaskType.Http,
                ReportTaskType.Browsing, ReportTaskType.MOCall, ReportTaskType.MTCall, ReportTaskType.HttpStreams,
                ReportTaskType.VideoStreaming, ReportTaskType.SmsA, ReportTaskType.SmsB, ReportTaskType.Udp};
        for (int code = 1; code < byCode.length; code++) {
            assertEquals(Integer.valueOf(code), ReportTaskType.toValue(byCode[code]));
        }
        assertEquals(Integer.valueOf(0), ReportTaskType.toValue(ReportTaskType.Unknown));
        assertNull(ReportTaskType.toValue(null));

        // ReportEvent.getType reads 1..11 in declaration order; ReportEventHandler switches on the
        // ordinal (1 battery drainage, 3 call fail, 9 data plan threshold).
        assertEquals(1, ReportEventType.BatteryDrainage.ordinal());
        assertEquals(3, ReportEventType.CallFail.ordinal());
        assertEquals(9, ReportEventType.DataPlanThreshold.ordinal());
        assertEquals(1, ReportEventType.toValue(ReportEventType.MemoryLow));
        assertEquals(11, ReportEventType.toValue(ReportEventType.MemoryLowOut));
        assertEquals(0, ReportEventType.toValue(ReportEventType.Unknown));
        assertEquals(0, ReportEventType.toValue(null));
    }

    @Test
    public void radioTechnologyFollowsTheNetworkTypeAndSurvivesTheEventLog() {
        assertEquals(RadioTech._2g, RadioTech.fromAndroidNetworkType(TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(RadioTech._3g, RadioTech.fromAndroidNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals(RadioTech._4g, RadioTech.fromAndroidNetworkType(TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(RadioTech.None, RadioTech.fromAndroidNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals(RadioTech.Unknown, RadioTech.fromAndroidNetworkType(TelephonyManager.NETWORK_TYPE_IWLAN));

        for (RadioTech tech : RadioTech.values()) {
            assertEquals(tech, RadioTech.fromValue(RadioTech.toValue(tech)));
        }
        assertNull(RadioTech.fromValue(null));
        assertEquals("3G", RadioTech._3g.toString());
    }

    @Test
    public void locationProvidersAreReadFromTheirNames() {
        assertEquals(LocationProvider.gps, LocationProvider.fromProvider("gps"));
        assertEquals(LocationProvider.network, LocationProvider.fromProvider("network"));
        assertEquals(LocationProvider.passive, LocationProvider.fromProvider("passive"));
        assertEquals(LocationProvider.none, LocationProvider.fromProvider("bluetooth"));
        assertEquals(LocationProvider.none, LocationProvider.fromProvider(null));
    }
}

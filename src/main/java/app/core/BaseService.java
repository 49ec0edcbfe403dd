package app.core;

import app.device.agent.PassiveLogWriter;
import app.device.agent.PassiveSessionManager;
import app.device.agent.SmsSessionAgent;

import app.persistence.CoverageDatabase;
import app.persistence.DeviceStatsDatabase;
import app.persistence.GlobalCoverageDatabase;
import app.persistence.LogDatabase;
import app.persistence.ResultsDatabase;
import app.persistence.TrafficDatabaseHelper;

import app.service.JobService;
import app.call.CallStateTracker;
import app.call.LogController;
import app.core.service.call.ParserState;
import app.call.ProcessMonitor;
import app.core.service.call.TimerState;
import app.sdk.client.core.tasks.logs.LogSourceCache;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseService implements SdkCore.Callbacks {

    public Modules modules;

    /**
     * Inner, non-static class: a Modules instance can only be created through a BaseService
     * instance.
     */
    public class Modules {
        public LogSourceCache sourceCache = null;
        public CallStateTracker eventQueue = new CallStateTracker();
        public TimerState timerState = new TimerState();
        public ProcessMonitor sendQueue = new ProcessMonitor();
        public ParserState parserState = new ParserState();
    }

    /**
     * Fields set to null here must be assigned before use; the others get fresh instances per
     * service object.
     */
    public LogDatabase sessionState = null;
    public CoverageDatabase requestStore = new CoverageDatabase();
    public GlobalCoverageDatabase settingsStore = new GlobalCoverageDatabase();
    public TrafficDatabaseHelper eventStore = new TrafficDatabaseHelper();
    public ResultsDatabase sequenceCounter = new ResultsDatabase();

    public DeviceStatsDatabase currentTask = null;

    public SmsSessionAgent pendingTask = null;

    public LogController analyticsSink = null;

    public JobService gpsSink = null;

    public PassiveSessionManager flushTarget = null;

    public PassiveLogWriter stateHolder = null;

    public final BootMonitor bootMonitor = new BootMonitor();

    /**
     * powerOn is set when the service is started at boot.
     */
    public static class BootMonitor {
        public final AtomicBoolean powerOn = new AtomicBoolean(false);
    }

    public abstract BaseService newInstance2();

    /**
     * Synchronized on the service, so concurrent flushes run one at a time; does nothing while
     * flushTarget is null.
     */
    public synchronized void flushPendingLogs() {
        if (this.flushTarget != null) {
            this.flushTarget.flushTrafficTime();
        }
    }

}

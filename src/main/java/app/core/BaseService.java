/*
 * Abstract base for the background service. It holds the service's databases, agents and module
 * helpers as public fields that other code reads and assigns; some are built here and some stay
 * null until set. ensureLoaded fills the device info, and stopTasks cancels the periodic work of
 * the modules. flushPendingLogs hands off to the passive session manager when one is present, and
 * subclasses supply handOffSessionState.
 */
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
import app.call.DeviceInfoReporter;
import app.call.LogController;
import app.core.service.call.ParserState;
import app.call.ProcessMonitor;
import app.call.usage.TrafficHost;
import app.call.model.DataTechnology.TechnologyGeneration;
import app.core.service.call.TimerState;
import app.sdk.client.core.tasks.logs.LogSourceCache;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseService implements SdkCore.Callbacks {

    /**
     * Starts null, and stopTasks returns at once while it or its sendQueue is null.
     */
    public Modules modules;

    /**
     * A non-static inner class, so each instance needs an enclosing BaseService and is built as
     * service.new Modules().
     */
    public class Modules {
        public LogSourceCache sourceCache = null;
        public TrafficHost trafficSource = null;
        public CallStateTracker eventQueue = new CallStateTracker();
        public TimerState timerState = new TimerState();
        public ProcessMonitor sendQueue = new ProcessMonitor();
        public ParserState parserState = new ParserState();
    }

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

    public final Agent agent = new Agent();

    /**
     * listener hears of each switch of the data technology; the connectivity monitor tracks the
     * technology only while one is set.
     */
    public static class Agent {
        public TechnologyListener listener = null;
    }

    /**
     * Implementations receive the generation that was in use before the switch.
     */
    public interface TechnologyListener {
        void onTechnologyChanged(TechnologyGeneration previous);
    }

    /**
     * powerOn is set when the service is started at boot.
     */
    public static class BootMonitor {
        public final AtomicBoolean powerOn = new AtomicBoolean(false);
    }

    public final DeviceInfoReporter deviceInfoReporter = new DeviceInfoReporter();

    public abstract BaseService handOffSessionState();

    /**
     * Loads the OS details that the session logs read into the ticker's device info.
     */
    public void ensureLoaded() {
        deviceInfoReporter.reportDeviceInfo();
    }

    /**
     * Cancels the periodic work of the modules (process polling and the disk cache task); the
     * service schedules it again when it starts.
     */
    public synchronized void stopTasks() {
        if (modules == null || modules.sendQueue == null) {
            return;
        }
        ProcessMonitor monitor = modules.sendQueue;
        // Locks are taken in this order: the service, then the monitor, then its disk cache. Code
        // that takes them in another order can deadlock against this method. cancel(false) lets a
        // task that is already running finish without interruption, and nulling each field makes a
        // second call return without doing anything.
        synchronized (monitor) {
            if (monitor.scheduledTask != null) {
                monitor.scheduledTask.cancel(false);
                monitor.scheduledTask = null;
            }
            synchronized (monitor.diskCache) {
                if (monitor.diskCache.future != null) {
                    monitor.diskCache.future.cancel(false);
                    monitor.diskCache.future = null;
                }
            }
        }
    }

    /**
     * Does nothing when no passive session manager has been assigned.
     */
    public synchronized void flushPendingLogs() {
        if (this.flushTarget != null) {
            this.flushTarget.flushTrafficTime();
        }
    }

}

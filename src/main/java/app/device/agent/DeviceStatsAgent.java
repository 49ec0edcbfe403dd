package app.device.agent;

import android.os.SystemClock;

import app.call.model.ServiceStatus;
import app.call.model.SimState;
import app.client.store.StatsDigester;
import app.core.Preferences;
import app.core.SdkCore;
import app.events.ServiceEvent;
import app.events.ServiceEventType;
import app.traffic.stats.TrafficTracker;

import ch.dorlevan.meltemex.core.persistence.entities.SecondsDeviceStats;
import ch.dorlevan.meltemex.core.subscribers.BackgroundMonitoringSubscriber;

import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/* DeviceStatsAgent records per-second device stats and digests them into minute and hourly stats */
public class DeviceStatsAgent implements BackgroundMonitoringSubscriber.Listener {

    public Scheduler scheduler = new Scheduler();
    public SdkCore app;
    public AtomicBoolean monitoring;

    /**
     * Monitoring starts from the stored EULA state and then follows the background monitoring
     * callbacks. The first DigestTask runs at once and schedules the repeating digest.
     */
    public DeviceStatsAgent() {
        app = SdkCore.instance;
        monitoring = new AtomicBoolean(Preferences.isEulaAccepted());
        app.subscribers.backgroundMonitoring.addListener(this);
        // Run the first digest right away; it schedules the following ones
        scheduler.executor.execute(new DigestTask(scheduler));
    }

    @Override
    public void onBackgroundMonitoringEnabled() {
        monitoring.set(true);
    }

    @Override
    public void onBackgroundMonitoringDisabled() {
        monitoring.set(false);
    }

    public final void aggregateHourly(long repTimestamp) {
        // Floors to the hour and digests the hour before it, stored under that hour's start. For
        // example, 10:37 floors to 10:00, and 09:00 to 10:00 is stored at 09:00.
        repTimestamp = (repTimestamp / (1000 * 60 * 60)) * (1000 * 60 * 60);
        // The digester lock is shared with recordSample and DigestTask cleanup, so reads, writes
        // and deletes do not interleave.
        synchronized (app.repositories.deviceStatsRepository) {
            StatsDigester.Digest digest = app.repositories.deviceStatsRepository.getHourlyDigest(new Date(repTimestamp - 1000 * 3600), new Date(repTimestamp));
            if (digest != null) {
                app.repositories.deviceStatsRepository.updateHourlyStats(repTimestamp - 1000 * 3600, digest.cpu, digest.cpuSamples, digest.batteryLevel, digest.rxLevSeconds, digest.rscpSeconds, digest.rsrpSeconds, digest.noServiceSeconds);
            }
        }
    }

    public final void aggregateMinute(long repTimestamp) {
        //select digests and clear second data by date
        repTimestamp = (repTimestamp / (1000 * 60 * 2)) * (1000 * 60 * 2);
        synchronized (app.repositories.deviceStatsRepository) {
            StatsDigester.Digest digest = app.repositories.deviceStatsRepository.getMinuteDigest(new Date(repTimestamp - 1000 * 60 * 2), new Date(repTimestamp));
            if (digest != null) {
                app.repositories.deviceStatsRepository.updateDeviceStats(repTimestamp - 1000 * 60 * 2, digest.cpu, digest.cpuSamples, digest.batteryLevel, digest.rxLevSeconds, digest.rscpSeconds, digest.rsrpSeconds, digest.noServiceSeconds);
                app.repositories.deviceStatsRepository.deleteSecondsStats(new Date(repTimestamp - 1000 * 60 * 2), new Date(repTimestamp));
            }
        }
    }

    public class Scheduler {
        public DeviceStatsAgent agent = DeviceStatsAgent.this;

        // Definitions of our various tasks
        public ScheduledFuture<?>
                digestFuture = null, // digests stats, @ 2 minutes
                dataPlanFuture = null, // generates warnings about data plan, @ 60 minutes
                lowStorageFuture = null; // generates warnings about low storage, @ 60 minutes

        public long hourStart = 0;

        public ScheduledExecutorService executor;

        public Scheduler() {
            long currentTime = System.currentTimeMillis();
            hourStart = (currentTime / (1000 * 60 * 60)) * (1000 * 60 * 60);
            // Three threads let the digest, data plan and low storage tasks run at the same time.
            executor = Executors.newScheduledThreadPool(3, new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r);
                }

            });
        }

        /**
         * The first run is aligned to the next multiple of interval on the wall clock. For a
         * 2-minute interval at 10:37:30, delta is 30 s, then the task repeats every 2 minutes. An
         * existing future is returned unchanged, so repeated calls do not schedule twice.
         */
        public final ScheduledFuture<?> scheduleIfAbsent(ScheduledFuture<?> future, long interval, String feature, Runnable runnable) {
            long currentTime = System.currentTimeMillis();
            long nextTime = ((currentTime / interval) * interval) + interval;
            long delta = nextTime - currentTime;
            if (delta < 0) {
                delta = 0;
            }
            long minuteDelta = delta / (1000 * 60);
            long secondDelta = (delta - minuteDelta * 1000 * 60) / 1000;
            // The formatted text is built but not used.
            String.format(Locale.US, "%s scheduled at %d minutes and %d seconds", feature, minuteDelta, secondDelta);
            if (future == null) {
                return this.executor.scheduleAtFixedRate(runnable, delta, interval, TimeUnit.MILLISECONDS);
            }
            return future;
        }

        public final void cancelFuture(ScheduledFuture<?> future) {
            if (future != null) {
                // cancel(false) lets a run already in progress finish.
                future.cancel(false);
            }
        }
    }

    /**
     * Cancels all scheduled tasks
     * @throws Throwable
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        scheduler.cancelFuture(scheduler.digestFuture);
        scheduler.digestFuture = null;
        scheduler.cancelFuture(scheduler.lowStorageFuture);
        scheduler.lowStorageFuture = null;
        scheduler.cancelFuture(scheduler.dataPlanFuture);
        scheduler.dataPlanFuture = null;
    }

    /**
     * Schedule the hourly LowStorageTask and PlanStatsTask
     */
    public void scheduleTasks() {
        scheduler.lowStorageFuture = scheduler.scheduleIfAbsent(
                scheduler.lowStorageFuture, 60 * 60 * 1000, "LowStorageStats", new LowStorageTask(scheduler));
        scheduler.dataPlanFuture = scheduler.scheduleIfAbsent(
                scheduler.dataPlanFuture, 60 * 60 * 1000, "DataPlanStats", new DataPlanCheckTask(scheduler));
    }

    /**
     * Disable schedules for low storage triggered events and data plan triggered events
     */
    public void cancelTasks() {
        scheduler.cancelFuture(scheduler.lowStorageFuture);
        scheduler.lowStorageFuture = null;
        scheduler.cancelFuture(scheduler.dataPlanFuture);
        scheduler.dataPlanFuture = null;
    }

    /**
     * Record a per-second device stats sample
     */
    public void recordSample(TrafficTracker.Bucket tickMemCpu, long dataPlanLimit, boolean force) {
        // Nothing is recorded for a null bucket or while monitoring is off.
        if (tickMemCpu == null) return;
        if (!monitoring.get()) {
            // We shouldn't record anything if background monitoring is off
            return;
        }

        // Truncating to the whole second makes calls within the same second update one row instead
        // of adding rows.
        long timestamp = System.currentTimeMillis() / 1000 * 1000;


        boolean noService = (
            (tickMemCpu.stable.source == ServiceStatus.EmergencyOnly && tickMemCpu.stable.session == SimState.Ready)
            || tickMemCpu.stable.source == ServiceStatus.OutOfService
        );

        app.profiler.beginEvent("SampleSecond");

        // The value passed as dataPlanLimit becomes the sample count for every field set in this
        // call. Signal counts change only when force is true, and null sources keep the stored
        // value.
        Long rxLevSamples = dataPlanLimit;
        Integer cpu = tickMemCpu.sessionCount;
        Integer batteryLevel = app.environment.batteryMonitor.getBatteryLevel();
        Integer rxLevDbm = force ? tickMemCpu.signalStrength : null;
        Integer rscpDbm = force ? tickMemCpu.band : null;
        Integer rsrpDbm = force ? tickMemCpu.accuracyClass : null;
        Integer noServiceSamples = noService ? 1 : 0;

        StatsDigester digester = app.repositories.deviceStatsRepository;
        synchronized(digester){
            long recordTime = (timestamp / 1000) * 1000;
            SecondsDeviceStats st = SdkCore.instance.defaultService.currentTask.secondsDeviceStatsCache.findById(recordTime);
            if (st == null) {
                st = SdkCore.instance.defaultService.currentTask.secondsDeviceStatsCache.newEntity();
            }
            st.setTimestamp(recordTime);
            st.setRxLevSamples(rxLevDbm != null ? rxLevSamples : st.getRxLevSamples());
            st.setRscpSamples(rscpDbm != null ? rxLevSamples : st.getRscpSamples());
            st.setRsrpSamples(rsrpDbm != null ? rxLevSamples : st.getRsrpSamples());
            st.setCpu(cpu != null ? cpu : st.getCpu());
            st.setCpuSamples(cpu != null ? rxLevSamples : st.getCpuSamples());
            st.setBatteryLevel(batteryLevel != null ? batteryLevel : st.getBatteryLevel());
            // noServiceSamples is never null here. The count is written only when out of service;
            // otherwise the stored count stays.
            st.setNoServiceSamples(noServiceSamples != null && noServiceSamples != 0 ? rxLevSamples : st.getNoServiceSamples());
            SdkCore.instance.defaultService.currentTask.secondsDeviceStatsCache.stage(st);
        }

        app.profiler.endEvent("SampleSecond");
    }

    /**
     * Stamps the event with elapsed realtime and the current data plan limit from Preferences.
     */
    public final void saveEvent(ServiceEventType type, long startValue) {
        LinkedList<ServiceEvent> events = new LinkedList<>();
        ServiceEvent e = new ServiceEvent(SystemClock.elapsedRealtime(), type, true);
        e.startTime = startValue;
        e.endTime = Preferences.getDataPlanLimit();
        events.add(e);
        app.ticker.addRecords(events);
    }
}

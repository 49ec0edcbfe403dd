package app.device.agent;

import app.core.SdkCore;

import ch.dorlevan.meltemex.core.persistence.entities.DeviceStats;
import ch.dorlevan.meltemex.core.persistence.entities.HourlyDeviceStats;
import ch.dorlevan.meltemex.core.persistence.entities.SecondsDeviceStats;

import java.util.LinkedList;

// DigestTask: digest seconds stats to minutes, minutes to hours, then reschedule as a 2 minute digest
public class DigestTask implements Runnable {
    public final DeviceStatsAgent.Scheduler parent;

    public DigestTask(DeviceStatsAgent.Scheduler agent) {
        parent = agent;
    }

    @Override
    public void run() {
        DeviceStatsAgent self = parent.agent;
        Long currentTime = System.currentTimeMillis();
        // Process records in database at current time

        // Minute digests are kept for the last 3 days, hour digests for the last 93 days

        // Deal with minute stats
        LinkedList<DeviceStats> dbDigestList = (LinkedList<DeviceStats>) SdkCore.instance.defaultService.currentTask.deviceStatsCache.selectAll();
        // Resumes from the last minute digest. If there is none, it starts from the first seconds
        // row.
        Long existMinuteTS = dbDigestList.size() > 0 ? dbDigestList.get(dbDigestList.size() - 1).getTimestamp() : null;

        if (existMinuteTS == null) {
            LinkedList<SecondsDeviceStats> secondsDigestList = (LinkedList<SecondsDeviceStats>) SdkCore.instance.defaultService.currentTask.secondsDeviceStatsCache.selectAll();
            existMinuteTS = secondsDigestList.size() > 0 ? secondsDigestList.get(0).getTimestamp() : null;
        }

        if (existMinuteTS != null) {
            Long minuteTs = (existMinuteTS / (1000 * 60 * 2)) * (1000 * 60 * 2);
            Long finishMinuteTS = (currentTime / (1000 * 60 * 2)) * (1000 * 60 * 2);
            // Catch-up is capped at 3 days, at most 3*24*30 = 2160 windows per run. 3*24*3600*1000
            // = 259,200,000 still fits in an int.
            if (minuteTs < finishMinuteTS - 3 * 24 * 3600 * 1000) {
                minuteTs = finishMinuteTS - 3 * 24 * 3600 * 1000;
            }
            // Stops before the current window, which is still open.
            while (minuteTs < finishMinuteTS) {
                self.aggregateMinute(minuteTs);
                minuteTs += 1000 * 60 * 2;
            }
        }

        // Deal with hour stats
        LinkedList<HourlyDeviceStats> dbHourlyList = (LinkedList<HourlyDeviceStats>) SdkCore.instance.defaultService.currentTask.hourlyDeviceStatsCache.selectAll();
        Long existHourTS = dbHourlyList.size() > 0 ? dbHourlyList.get(dbHourlyList.size() - 1).getTimestamp() : null;

        if (existHourTS == null) {
            LinkedList<DeviceStats> minuteDigestList = (LinkedList<DeviceStats>) SdkCore.instance.defaultService.currentTask.deviceStatsCache.selectAll();
            existHourTS = minuteDigestList.size() > 0 ? minuteDigestList.get(0).getTimestamp() : null;
        }

        if (existHourTS != null) {
            Long hourTS = (existHourTS / (1000 * 60 * 60)) * (1000 * 60 * 60);
            Long finishHourTS = (currentTime / (1000 * 60 * 60)) * (1000 * 60 * 60);
            // 93 days is 8,035,200,000 ms, beyond int range, so the L suffix keeps this arithmetic
            // in long.
            if (hourTS < finishHourTS - 93L * 24 * 3600 * 1000) {
                hourTS = finishHourTS - 93L * 24 * 3600 * 1000;
            }
            while (hourTS < finishHourTS) {
                self.aggregateHourly(hourTS);
                hourTS += 1000 * 60 * 60;
            }
        }

        // Clean old records
        self = parent.agent;
        currentTime = System.currentTimeMillis();
        // Old rows are deleted only after aggregation, so they are digested before removal.
        Long firstTime = currentTime / 1000 * 1000;
        synchronized (self.app.repositories.deviceStatsRepository) {
            self.app.repositories.deviceStatsRepository.deleteDeviceStats(firstTime, 3 * 24 * 3600 * 1000);
            self.app.repositories.deviceStatsRepository.deleteHourlyStats(firstTime, 93L * 24 * 3600 * 1000);
        }
        // From here on, PeriodicDigestTask runs on the 2-minute grid. scheduleIfAbsent keeps an existing
        // future, so only the first run schedules it.
        parent.digestFuture = parent.scheduleIfAbsent(
                parent.digestFuture, 2 * 60 * 1000, "DigestByMinute", new PeriodicDigestTask(this.parent));
    }
}

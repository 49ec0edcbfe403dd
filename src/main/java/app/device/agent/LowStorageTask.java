package app.device.agent;

import android.os.SystemClock;

import app.core.Preferences;
import app.core.SdkCore;
import ch.dorlevan.meltemex.core.device.monitor.StorageMonitor;
import app.events.ServiceEvent;
import app.events.ServiceEventType;

import java.util.LinkedList;

// Check free disk space; report low storage once until it recovers
public class LowStorageTask implements Runnable {

    public final DeviceStatsAgent.Scheduler parent;

    public LowStorageTask(DeviceStatsAgent.Scheduler agent) {
        this.parent = agent;
    }

    @Override
    public void run() {
        parent.agent.app.profiler.beginEvent("DeviceStatsAgent.LowStorageStats");
        DeviceStatsAgent self = parent.agent;

        boolean lowStorage;
        StorageMonitor storage = self.app.environment.storage;
        // Storage counts as low below 300 MB free (300*1024 KB) or below 10% of total. The flag in
        // Preferences limits this to one event per low period and clears only once storage
        // recovers, so a restart does not send the event again.
        if ((storage.freeKb < 300 * 1024) || (storage.freeKb < 0.1 * storage.totalKb)) {
            if (Preferences.getBoolean("low_storage_mode_on", false, SdkCore.instance.context) == false) {
                lowStorage = true;
            } else {
                lowStorage = false;
            }
        } else {
            lowStorage = false;
            Preferences.putBoolean("low_storage_mode_on", false, SdkCore.instance.context);
        }

        if (lowStorage) {
            LinkedList<ServiceEvent> events = new LinkedList<>();
            events.add(new ServiceEvent(SystemClock.elapsedRealtime(), ServiceEventType.LowAvailableStorage, true));
            self.app.ticker.addRecords(events);
            Preferences.putBoolean("low_storage_mode_on", true, SdkCore.instance.context);
        }

        parent.agent.app.profiler.endEvent("DeviceStatsAgent.LowStorageStats");
    }
}

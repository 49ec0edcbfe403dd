package app.nx.sdk.core.service.collectors.cache;

import android.os.SystemClock;

import app.core.SdkCore;

public class DiskCacheTask implements Runnable {
    public final DiskCache cache;

    public DiskCacheTask(DiskCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        synchronized (cache) {
            cache.lastRun = SystemClock.elapsedRealtime();
        }
        SdkCore core = SdkCore.instance;
        if (core != null) {
            core.environment.storage.refresh();
        }
    }
}

package app.nx.sdk.core.service.collectors.cache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * The minute task that keeps the storage figures fresh; lastRun is the elapsed realtime of its
 * last run, so a restarted service catches up on the same period.
 */
public class DiskCache {
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> future;
    public long lastRun = 0;
}

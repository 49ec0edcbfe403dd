package app.call.usage;

import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.os.Build;

import app.call.model.AppTraffic;
import app.call.model.DataTechnology.TechnologyGeneration;
import app.call.usage.cache.TrafficCacheApi;
import app.core.SdkCore;
import app.traffic.cache.NetworkStatsCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-app traffic of the passive service. Each getAppTraffic has the cache add the traffic seen
 * since the last call to the snapshot, booked to the generation last set; commit drops the counted
 * traffic once it has been saved and stores how far the counters have been read.
 */
public class TrafficHost {

    /**
     * Set by screens that want current figures; cleared when the counters are read.
     */
    public static final AtomicBoolean refreshRequested = new AtomicBoolean(false);

    public final SdkCore core = SdkCore.instance;
    public final TrafficCacheApi cache;
    public final HashMap<Integer, AppTraffic> snapshot = new HashMap<>();
    public TechnologyGeneration generation = TechnologyGeneration.None;

    public TrafficHost() {
        // NetworkStatsManager exists from API 23 on; before that only the uid totals since boot.
        if (Build.VERSION.SDK_INT >= 23) {
            cache = new NetworkStatsCache(this);
        } else {
            cache = new UidTotalsCache(this);
        }
    }

    public synchronized void setGeneration(TechnologyGeneration generation) {
        this.generation = generation;
    }

    public synchronized Iterable<AppTraffic> getAppTraffic() {
        refreshRequested.set(false);
        cache.cacheTraffic(generation, core.ticker.current.foregroundProcess, snapshot, core.locationProvider.getImsi());
        return new ArrayList<>(snapshot.values());
    }

    public synchronized void commit() {
        for (AppTraffic appTraffic : snapshot.values()) {
            appTraffic.reset();
        }
        cache.flushUser(core.locationProvider.getImsi());
    }

    public synchronized void reset() {
        for (AppTraffic appTraffic : snapshot.values()) {
            appTraffic.reset();
        }
    }

    public String getPackageName(int uid) {
        return core.components.packageHelper.getPackageNameForUid(uid);
    }

    public String lookupName(String packageName, int uid) {
        return core.components.packageHelper.getLabel(packageName);
    }

    /**
     * Books the growth of TrafficStats' per-uid totals to the apps; the first reading of a uid
     * is only its baseline. There is no foreground split of time, only of bytes.
     */
    public static class UidTotalsCache implements TrafficCacheApi {

        public final TrafficHost host;
        public final HashMap<Integer, long[]> lastTotals = new HashMap<>();

        public UidTotalsCache(TrafficHost host) {
            this.host = host;
        }

        @Override
        public synchronized void reset() {
            lastTotals.clear();
        }

        @Override
        public void release() {
        }

        @Override
        public void clear() {
        }

        @Override
        public void flushUser(String pkg) {
        }

        @Override
        public synchronized void cacheTraffic(TechnologyGeneration generation, String currentForegroundAppId, HashMap<Integer, AppTraffic> snapshot, String currentPackageName) {
            List<ApplicationInfo> apps = host.core.components.packageHelper.getInstalledApplications();
            if (apps == null) return;
            int foregroundUid = currentForegroundAppId != null ? host.core.components.packageHelper.getUidForPackage(currentForegroundAppId) : -1;
            for (ApplicationInfo app : apps) {
                int uid = app.uid;
                long rx = TrafficStats.getUidRxBytes(uid);
                long tx = TrafficStats.getUidTxBytes(uid);
                if (rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED) continue;
                // apps sharing a uid report the same totals: the first one books them
                long[] last = lastTotals.get(uid);
                if (last != null && last[0] == rx && last[1] == tx) continue;
                lastTotals.put(uid, new long[]{rx, tx});
                if (last == null) continue;
                // totals restart at 0 after a reboot
                long down = Math.max(rx - last[0], 0);
                long up = Math.max(tx - last[1], 0);
                if (down == 0 && up == 0) continue;

                AppTraffic traffic = snapshot.get(uid);
                if (traffic == null) {
                    String packageName = host.getPackageName(uid);
                    if (packageName == null) packageName = Integer.toString(uid);
                    traffic = new AppTraffic(uid, host.lookupName(packageName, uid), packageName);
                    snapshot.put(uid, traffic);
                }
                boolean foreground = uid == foregroundUid;
                if (generation == TechnologyGeneration.Wifi) {
                    traffic.bytesDownWifi += down;
                    traffic.bytesUpWifi += up;
                    if (foreground) {
                        traffic.bytesDownForegroundWifi += down;
                        traffic.bytesUpForegroundWifi += up;
                    } else {
                        traffic.bytesDownBackgroundWifi += down;
                        traffic.bytesUpBackgroundWifi += up;
                    }
                    continue;
                }
                if (foreground) {
                    traffic.bytesDownForegroundCellular += down;
                    traffic.bytesUpForegroundCellular += up;
                } else {
                    traffic.bytesDownBackgroundCellular += down;
                    traffic.bytesUpBackgroundCellular += up;
                }
                switch (generation) {
                    case _2g:
                        traffic.bytesDown2g += down;
                        traffic.bytesUp2g += up;
                        break;
                    case _3g:
                        traffic.bytesDown3g += down;
                        traffic.bytesUp3g += up;
                        break;
                    case _4g:
                        traffic.bytesDown4g += down;
                        traffic.bytesUp4g += up;
                        break;
                    default:
                        traffic.bytesDownUnknown += down;
                        traffic.bytesUpUnknown += up;
                        break;
                }
            }
        }
    }
}

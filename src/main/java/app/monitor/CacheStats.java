/*
 * Keeps rolling, time-aligned histories of signal strength, CPU load and downlink throughput, fed
 * by a listener that receives each published cache. The three lists grow in lockstep, one entry
 * per second, and are trimmed together to the latest 30. The listener holds the CacheStats monitor
 * while it updates them.
 */
package app.monitor;

import ch.dorlevan.meltemex.lib.Cache;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.CacheListener;

import java.util.LinkedList;
import java.util.List;

public class CacheStats {

    public static class SignalSample {
        public final Types.RadioAccessTechnology rat;
        public final Float signalStrength;
        public SignalSample(Types.RadioAccessTechnology rat, Float signalStrength) {
            this.rat = rat;
            this.signalStrength = signalStrength;
        }
    }

    /**
     * Index i in each of the three lists refers to the same second; null entries stand for padded
     * seconds with no sample.
     */
    public List<SignalSample> signalSamples = new LinkedList<SignalSample>();
    public List<Integer> cpuLoads = new LinkedList<Integer>();
    public List<Long> throughputsDown = new LinkedList<Long>();

    public class CacheStatsListener extends CacheListener {
        @Override
        public void onCachePublished(Cache cache) {
            synchronized (CacheStats.this) {
                // Seconds since the previous cache, capped at 30 because any larger padding would
                // be trimmed away anyway. Example: a delta of 4 adds three empty entries and then
                // the real sample, while a delta of 0 or 1 adds only the sample.
                long delta = cache.getSecsDelta();
                if (delta > 30L) {
                    delta = 30L;
                }
                // Fill skipped seconds with empty entries so the series stay aligned in time
                for (long i = 0; i < delta - 1; ++i) {
                    signalSamples.add(new SignalSample(Types.RadioAccessTechnology.All, null));
                    cpuLoads.add(null);
                    throughputsDown.add(null);
                }
                Integer signalStrength = cache.getSignalStrength();
                signalSamples.add(new SignalSample(cache.getRat(), signalStrength != null ? Float.valueOf(signalStrength.floatValue()) : null));
                // A missing CPU load or throughput is stored as 0, unlike padded gaps, which hold
                // null.
                if (cache.getCpuLoad() != null) {
                    cpuLoads.add(cache.getCpuLoad());
                } else {
                    cpuLoads.add(0);
                }
                if (cache.getTotalThroughputDown() != null) {
                    throughputsDown.add(cache.getTotalThroughputDown());
                } else {
                    throughputsDown.add(0L);
                }
                // Keep only the most recent 30 entries
                while (throughputsDown.size() > 30) {
                    // Checking only the size of throughputsDown is enough because every path adds
                    // to all three lists together. The int literal makes cpuLoads.remove(0) use
                    // remove by index, not remove by object.
                    signalSamples.remove(0);
                    cpuLoads.remove(0);
                    throughputsDown.remove(0);
                }
            }
        }
    }

    public CacheStatsListener listener;
}

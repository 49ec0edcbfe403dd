package app.traffic.cache;

import app.core.SdkCore;

import java.util.HashMap;

/**
 * Bucket traffic entries waiting to be written by NetworkStatsCache.flushUser, keyed by uid.
 * Callers lock on this object while they read or change entries.
 */
public class PendingTraffic {

    public final SdkCore core = SdkCore.instance;
    public final HashMap<Integer, TrafficEntry> entries = new HashMap<>();

    public static class TrafficEntry {
    }
}

package app.call.usage.cache;

import app.call.model.AppTraffic;
import app.call.model.DataTechnology;

import java.util.HashMap;

/**
 * Per-uid traffic cache behind the traffic host: cacheTraffic adds the traffic seen since the last
 * call to the AppTraffic entries of the snapshot, booked to the given generation; flushUser stores
 * how far the counters of that subscriber have been read.
 */
public interface TrafficCacheApi {

    void reset();

    void release();

    void clear();

    void cacheTraffic(DataTechnology.TechnologyGeneration newTechnologyGeneration, String currentForegroundAppId, HashMap<Integer, AppTraffic> currentSnapshot, String currentPackageName);

    void flushUser(String pkg);
}

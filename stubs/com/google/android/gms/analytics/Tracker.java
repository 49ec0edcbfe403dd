/* Stands in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl), which no registry serves: a tracker that keeps its hits. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mConfig;
    private final List<Map<String, String>> mHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(Map<String, String> config) {
        mConfig = config;
    }

    /** Keeps the hit: its parameters over the tracker's settings. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mConfig);
        hit.putAll(params);
        mHits.add(hit);
    }
}

/* Stands in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl), which no registry serves: a tracker that keeps its hits. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private int mLocalDispatchPeriod = 1800;

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /** In seconds. */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mLocalDispatchPeriod = dispatchPeriodInSeconds;
    }

    /** A tracker with the settings of an XML resource: one {@code <string|bool|integer name="...">value</...>} each. */
    public synchronized Tracker newTracker(int configResId) {
        Map<String, String> config = new HashMap<String, String>();
        XmlResourceParser p = mContext.getResources().getXml(configResId);
        try {
            String name = null;
            for (int ev = p.getEventType(); ev != XmlResourceParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlResourceParser.START_TAG) {
                    name = p.getAttributeValue(null, "name");
                } else if (ev == XmlResourceParser.TEXT && name != null) {
                    config.put(name, p.getText().trim());
                    name = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad tracker configuration", e);
        } finally {
            p.close();
        }
        return new Tracker(config);
    }
}

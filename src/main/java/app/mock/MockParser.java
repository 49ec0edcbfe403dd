/*
 * Holds the data shapes for a scripted mock session and two helpers that turn JSON fragments into
 * them. parseValues converts an array of key/value objects into a map, choosing each value's Java
 * type from the shared static lists longKeys and doubleKeys, so callers must fill those lists
 * before parsing. parseTime turns a "yyyy-MM-dd HH:mm:ss" string into epoch milliseconds, or
 * returns a fallback when the key is absent. The nested classes are plain public holders that the
 * caller fills.
 */
package app.mock;

import android.annotation.SuppressLint;

import app.card.agent.EventType;
import app.storage.SettingsStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MockParser {
    //-- attributes stored on a long format
    public static List<String> longKeys = new ArrayList<>();

    //-- attributes stored on a double format
    public static List<String> doubleKeys = new ArrayList<>();

    //--
    //-- Structures
    //--

    public static class DorteTorConfig {
        /**
         * 86400000 ms is one day.
         */
        public long refreshPeriod = 86400000L;
        /**
         * A random whole number of hours from 0 to 9, in milliseconds; e.g. nextInt returning 3
         * gives 3 * 3,600,000 = 10,800,000.
         */
        public long extraTime = (new Random()).nextInt(10) * 60 * 60 * 1000L;
    }

    public static class PurgeConfig {
        public int threshold = 100;
        public long period = 86400000L;
        /**
         * Defaults to the wall clock when the object is built, not to the mock's currentTime.
         */
        public long timestamp = System.currentTimeMillis();
    }

    public static class MockEvent {
        public HashMap<String, Object> extras;
        public EventType type;
    }

    public static class MockInput {
        public long time;
        public int offset;
        public HashMap<String, Object> data;
        public ArrayList<MockEvent> events;
    }

    public static class MockConfig {
        public long currentTime;
        public int version = 1;
        public PurgeConfig purgeConfig;
        public DorteTorConfig dorteTorConfig;
        public HashMap<String, Boolean> monitors;
        public HashMap<String, Object> initData;
        public ArrayList<MockInput> inputs;

        public MockConfig() {
            SettingsStore.DEFAULT_TIMESTAMP.longValue();
            // Defaults to the real clock; the caller may overwrite it with a parsed "currentTime".
            currentTime = System.currentTimeMillis();
        }
    }

    /**
     * Parse an array of keys and values
     */
    public static HashMap<String, Object> parseValues(JSONArray values) throws JSONException {
        //-- create the hash map
        HashMap<String, Object> ret = new HashMap<>();

        //-- parse data
        int i = 0;
        try {
            // A null array yields an empty map rather than an error.
            while (values != null && i < values.length()) {
                JSONObject dataJson = values.getJSONObject(i);
                String key = dataJson.getString("key");

                Object value;
                // Keys listed in longKeys are read as Long and keys in doubleKeys as Double; any
                // other key keeps whatever type the JSON parser produced, e.g. Integer, String or
                // Boolean.
                if (MockParser.longKeys.contains(key))
                    value = dataJson.getLong("value");
                else if (MockParser.doubleKeys.contains(key))
                    value = dataJson.getDouble("value");
                else
                    value = dataJson.get("value");

                // A repeated key overwrites the earlier entry.
                ret.put(key, value);

                ++i;
            }
        }
        catch (JSONException e) {
            // The message carries the index of the entry being read when parsing failed, so a bad
            // entry can be found in the file.
            throw new JSONException("Error retrieving the value index " + i + " from array: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Read the time param and parse it to a timestamp
     * @param json source JSON
     * @param defaultTime default time if the time json param does not exists
     * @param timeKey time param
     * @return a timestamp
     * @throws JSONException exception if there is a problem
     */
    @SuppressLint("SimpleDateFormat")
    public static long parseTime(JSONObject json, long defaultTime, String timeKey) throws JSONException {
        // If the key is absent, defaultTime is returned unchanged.
        long ret = defaultTime;

        if (json.has(timeKey)) {
            // The string is parsed in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                java.util.Date tempTime = sdf.parse(json.getString(timeKey));
                ret = tempTime.getTime();
            } catch (ParseException e) {
                throw new JSONException("Invalid date format for " + timeKey + " param. Must be \"yyyy-MM-dd HH:mm:ss\". " + e.getMessage());
            }
            catch (JSONException e) {
                throw new JSONException("Error retrieving the current date. " + e.getMessage());
            }
        }

        return ret;
    }
}

/*
 * Replays a scripted mock session from a JSON file into a CardAgent. The constructor reads
 * mock.json, fills MockParser's key lists, validates and parses the file into a MockConfig, copies
 * initData into values, and schedules the first input. Inputs are consumed strictly in order: each
 * timer firing posts to the handler, which applies the head input's data, an optional clock jump
 * and its events, removes that input, and schedules the next one. Time is simulated:
 * getCurrentTime adds the real time elapsed since baseElapsed to config.currentTime.
 */
package app.mock;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;
import app.core.SdkCore;
import app.mock.MockParser.MockConfig;
import app.mock.MockParser.MockEvent;
import app.mock.MockParser.MockInput;
import app.mock.MockParser.PurgeConfig;
import app.mock.MockParser.DorteTorConfig;
import app.monitor.WallManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.mock.MockParser.parseTime;
import static app.mock.MockParser.parseValues;

public class MockSource {
    /**
     * Only one MockTask is pending at a time; the Timer thread just posts work to the handler.
     */
    public Timer timer;
    public MockConfig config;
    public final CardAgent sink;
    /**
     * Live mock values: a copy of initData, updated by each input's data.
     */
    public HashMap<String, Object> values;
    /**
     * Value of SystemClock.elapsedRealtime at the moment config.currentTime was last set; it is
     * reset on every clock jump.
     */
    public long baseElapsed = 0L;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so that
     * thread must have one, and replay runs there.
     */
    public Handler handler = new Handler();

    public MockSource(CardAgent sink) throws IOException, JSONException {
        this.sink = sink;
        timer = new Timer();

        //-- Load input file
        String json;
        // The file sits under the app's external files directory, in a "MelteMex" subfolder.
        String filePath = SdkCore.instance.context.getExternalFilesDir(null) + "/MelteMex/mock.json";

        //-- read json file values and set up the config file
        File file = new File(filePath);
        FileInputStream stream = new FileInputStream(file);
        StringBuilder total = new StringBuilder();
        try {
            // Lines are joined without separators; JSON does not need the newlines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
        } finally {
            // The finally block releases the file even if reading fails.
            stream.close();
        }
        json = total.toString();
        JSONObject jsonObj = new JSONObject(json);
        MockConfig config = new MockConfig();

        // The static key list is cleared and refilled before any parseValues call below, which
        // consults it; filling it after parsing would leave these values with their raw JSON
        // types.
        MockParser.longKeys.clear();
        MockParser.longKeys.add("CELLULAR_MONTH_DATA_PLAN");
        MockParser.longKeys.add("DATA_PLAN_WARNING_THRESHOLD");
        MockParser.longKeys.add("MONTHLY_DATA_USAGE_TIMESTAMP");
        MockParser.longKeys.add("WEEKLY_DATA_USAGE_TIMESTAMP");
        MockParser.longKeys.add("MONTHLY_MOST_USED_APP_TIMESTAMP");
        MockParser.longKeys.add("WEEKLY_MOST_USED_APP_TIMESTAMP");
        MockParser.longKeys.add("WEEKLY_HIGH_BACKGROUND_TRAFFIC_TIMESTAMP");
        MockParser.longKeys.add("FREE_STORAGE");
        MockParser.longKeys.add("TOTAL_STORAGE");
        MockParser.longKeys.add("DATA_CONSUMED");
        MockParser.longKeys.add("INSTALL_TIMESTAMP");
        MockParser.longKeys.add("EVENT_TIMESTAMP");
        MockParser.longKeys.add("NO_CONNECTIVITY_CHECK_TIME");
        MockParser.longKeys.add("PREDICT_DATA_PLAN_USAGE_TIMESTAMP");
        MockParser.longKeys.add("LAST_TIMESTAMP_FOREGROUND_PLAY_STORE");
        MockParser.longKeys.add("LAST_BACKGROUND_BYTES_FOR_PLAY_STORE");

        // No keys are registered as double, so no value is forced to Double.
        MockParser.doubleKeys.clear();

        //-- verify that the json file has all the mandatory fields
        if (!jsonObj.has("version"))
            throw new JSONException("\"version\" is mandatory");
        // The presence checks give clearer messages than the getters' own exceptions.
        if (!jsonObj.has("monitors"))
            throw new JSONException("\"monitors\" are mandatory");
        if (!jsonObj.has("initData"))
            throw new JSONException("\"initData\" is mandatory");
        if (!jsonObj.has("inputs"))
            throw new JSONException("\"inputs\" are mandatory");

        //-- parse config
        config.version = jsonObj.getInt("version");
        // Versions above 1 are rejected, so the branch below runs whenever this line is passed.
        if (1 < config.version) throw new JSONException(String.format("The JSON version is %d but the Parser version expected was <= %d", config.version, 1));
        if (config.version <= 1) {
            //-- periodic (validated only)
            if (jsonObj.has("periodic")) {
                jsonObj.getInt("periodic");
            }

            //-- initDelay
            jsonObj.optInt("initDelay");

            //-- periodicCheck
            jsonObj.optInt("periodicCheck");

            //-- currentTime
            config.currentTime = parseTime(jsonObj, config.currentTime, "currentTime");

            //-- purgeConfig
            config.purgeConfig = new PurgeConfig();
            // Without "purgeCards" the PurgeConfig defaults stay: threshold 100, one-day period,
            // and a timestamp taken from the real clock rather than currentTime.
            if (jsonObj.has("purgeCards")) {
                JSONObject purgeConfig = jsonObj.getJSONObject("purgeCards");

                //-- purgeThreshold
                if (purgeConfig.has("purgeThreshold")) {
                    // optInt falls back to 100 if the value is not numeric.
                    config.purgeConfig.threshold = purgeConfig.optInt("purgeThreshold", 100);
                }

                //-- purgePeriod
                if (purgeConfig.has("purgePeriod")) {
                    // The file gives seconds; e.g. 3600 becomes 3,600,000 ms.
                    config.purgeConfig.period = 1000 * purgeConfig.optLong("purgePeriod");
                }
                else {
                    config.purgeConfig.period = 86400000L;
                }

                //-- purgeTimestamp
                config.purgeConfig.timestamp = parseTime(purgeConfig, config.currentTime, "purgeTimestamp");
            }

            //-- dorteTorConfig
            config.dorteTorConfig = new DorteTorConfig();
            // These two values are taken as milliseconds as given, unlike purgePeriod, which is in
            // seconds.
            if (jsonObj.has("taskKillersRefresh")) {
                JSONObject dorteTorConfig = jsonObj.getJSONObject("taskKillersRefresh");

                //-- refreshPeriod
                if (dorteTorConfig.has("refreshPeriod"))
                    config.dorteTorConfig.refreshPeriod = dorteTorConfig.optLong("refreshPeriod", 86400000L);

                //-- extraTime
                if (dorteTorConfig.has("extraTime"))
                    config.dorteTorConfig.extraTime = dorteTorConfig.optLong("extraTime", (new Random()).nextInt(10) * 60 * 60 * 1000L);
            }

            //-- monitors
            config.monitors = new HashMap<>();
            // Each monitor entry needs a string "key" and a boolean "value"; a repeated key
            // overwrites the earlier one.
            JSONArray mons = jsonObj.getJSONArray("monitors");
            for (int i = 0; i < mons.length(); ++i) {
                JSONObject mj = mons.getJSONObject(i);

                String key = mj.getString("key");
                Boolean value = mj.getBoolean("value");

                config.monitors.put(key, value);
            }

            //-- initData
            config.initData = parseValues(jsonObj.getJSONArray("initData"));

            //-- inputs
            config.inputs = new ArrayList<MockInput>();
            JSONArray inputsList = jsonObj.getJSONArray("inputs");
            // Inputs keep file order, and replay follows it; each offset counts from when the
            // previous input was processed, or from construction for the first.
            for (int i = 0; i < inputsList.length(); ++i) {
                MockInput input = new MockInput();

                JSONObject ij = inputsList.getJSONObject(i);

                //-- time offset
                input.offset = ij.getInt("offset");
                //-- set time
                input.time = parseTime(ij, 0, "currentTime");
                //-- data
                input.data = parseValues(ij.getJSONArray("data"));

                //-- events
                JSONArray eventList = ij.getJSONArray("events");

                ArrayList<MockEvent> events = new ArrayList<>();
                for (int k = 0; k < eventList.length(); ++k) {
                    JSONObject ej = eventList.getJSONObject(k);
                    MockEvent mockEvent = new MockEvent();

                    String eventsType = ej.getString("type");
                    EventType type = EventType.Unknown;

                    if (eventsType == null || eventsType.isEmpty())
                        type = EventType.Unknown;
                    else {
                        // Matching is case-sensitive; any unrecognised name leaves the type as
                        // Unknown.
                        if (eventsType.equals("DataPlanConfigured"))
                            type = EventType.DataPlanConfigured;
                        else if (eventsType.equals("SimCardChanged"))
                            type = EventType.SimCardChanged;
                        else if (eventsType.equals("BatteryDrainage"))
                            type = EventType.BatteryDrainage;
                        else if (eventsType.equals("LowStorage"))
                            type = EventType.LowStorage;
                        else if (eventsType.equals("CallFail"))
                            type = EventType.CallFail;
                        else if (eventsType.equals("CallDrop"))
                            type = EventType.CallDrop;
                        else if (eventsType.equals("PDPFail"))
                            type = EventType.PDPFail;
                        else if (eventsType.equals("PDPDrop"))
                            type = EventType.PDPDrop;
                        else if (eventsType.equals("4gReached"))
                            type = EventType._4gReached;
                        else if (eventsType.equals("NoConnectivity"))
                            type = EventType.NoConnectivity;
                        else if (eventsType.equals("SpeedTestEnded"))
                            type = EventType.SpeedTestEnded;
                        else if (eventsType.equals("DataPlanAlert"))
                            type = EventType.DataPlanAlert;
                        else if (eventsType.equals("OutOf4g"))
                            type = EventType.OutOf4g;
                        else if (eventsType.equals("ConnectivityTestEnded"))
                            type = EventType.ConnectivityTestEnded;
                        else if (eventsType.equals("FirstTime"))
                            type = EventType.FirstTime;
                        else if (eventsType.equals("AllCardsDisabled"))
                            type = EventType.AllCardsDisabled;
                        else if (eventsType.equals("DataPlanThreshold"))
                            type = EventType.DataPlanThreshold;
                        else if (eventsType.equals("PackageInstalled"))
                            type = EventType.PackageInstalled;
                        else if (eventsType.equals("PackageUpdated"))
                            type = EventType.PackageUpdated;
                        else if (eventsType.equals("PackageRemoved"))
                            type = EventType.PackageRemoved;
                        else if (eventsType.equals("ServiceStateChanged"))
                            type = EventType.ServiceStateChanged;
                        else if (eventsType.equals("ForegroundProcessChanged"))
                            type = EventType.ForegroundProcessChanged;
                    }

                    mockEvent.type = type;

                    // optJSONArray returns null when "bundle" is missing or not an array, and
                    // parseValues then returns an empty map.
                    JSONArray bundleParams = ej.optJSONArray("bundle");
                    mockEvent.extras = parseValues(bundleParams);
                    events.add(mockEvent);
                }

                input.events = events;

                config.inputs.add(input);
            }
        }

        // The field is set only after the whole file parses; any failure above throws out of the
        // constructor.
        this.config = config;

        //-- set values
        values = new HashMap<>(this.config.initData);

        //-- schedule the next action
        scheduleNext();

        // The simulated clock starts from the end of construction, so file reading and parsing
        // time is not counted.
        baseElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the simulated time; e.g. with currentTime T and 90 s of real time since baseElapsed,
     * it returns T + 90,000.
     */
    public long getCurrentTime() {
        // Locks the same class-wide monitor as MockTask.run.
        synchronized (MockSource.class) {
            long delta = SystemClock.elapsedRealtime() - baseElapsed;
            return config.currentTime + delta;
        }
    }

    public final void scheduleNext() {
        // An empty list ends the replay; nothing further is scheduled.
        if (!config.inputs.isEmpty()) {
            MockInput nextInput = config.inputs.get(0);
            // The offset is converted from seconds to ms; e.g. offset 5 fires after 5000 ms.
            timer.schedule(new MockTask(handler), (nextInput.offset * 1000));
        }
    }

    /**
     * An inner class, so it reads and changes the outer config, values, baseElapsed and sink.
     */
    public class MockTask extends TimerTask {
        public Handler target;

        public MockTask(Handler target) {
            this.target = target;
        }

        @Override
        public void run() {
            synchronized (MockSource.class) {
                // The work is posted to the handler so values, config and sink are touched on the
                // handler's thread, not on the Timer thread.
                target.post(new Runnable() {
                    @Override
                    public void run() {
                        //-- input now
                        MockInput input = config.inputs.get(0);

                        //-- changing the input data
                        for (String key : input.data.keySet()) {
                            WallManager.logInfo("Mock: change data (" + key + ": " + input.data.get(key) + ")");
                            // Keys not named in this input keep their previous values.
                            values.put(key, input.data.get(key));
                        }

                        //-- changing the current time
                        if (0L != input.time) {
                            config.currentTime = input.time;
                            // Resetting the base makes getCurrentTime continue from the new time
                            // instead of adding real time from before the jump.
                            baseElapsed = SystemClock.elapsedRealtime();

                            WallManager.logInfo("Mock: change current time to " + SimpleDateFormat.getDateTimeInstance().format(new java.util.Date(input.time)));
                            // The agent is told to reschedule under its own lock after the
                            // simulated clock moves.
                            synchronized (sink.lock) {
                                sink.reschedule();
                            }
                        }

                        //-- notify listeners
                        for (MockEvent mockEvent : input.events) {
                            HashMap<String, Object> params = mockEvent.extras;

                            Bundle bundle = new Bundle();

                            for (String key : params.keySet()) {
                                Object o = params.get(key);

                                // Extras come from parseValues, so their types are Long for
                                // longKeys or whatever the JSON parser produced; any value of
                                // another type, such as a nested object or array, is left out of
                                // the bundle.
                                if (o instanceof Long) {
                                    Long l = (Long)o;
                                    bundle.putLong(key, l);
                                }
                                else if (o instanceof Integer) {
                                    Integer i = (Integer)o;
                                    bundle.putInt(key, i);
                                }
                                else if (o instanceof Double) {
                                    Double d = (Double)o;
                                    bundle.putDouble(key, d);
                                }
                                else if (o instanceof Float) {
                                    Float f = (Float)o;
                                    bundle.putFloat(key, f);
                                }
                                else if (o instanceof String) {
                                    String s = (String)o;
                                    bundle.putString(key, s);
                                }
                                else if (o instanceof Boolean) {
                                    Boolean b = (Boolean)o;
                                    bundle.putBoolean(key, b);
                                }
                            }

                            CardEvent ev = new CardEvent(mockEvent.type, bundle);
                            // The event is delivered synchronously, before it is logged.
                            sink.onEvent(ev);

                            StringBuilder message = new StringBuilder();
                            // Produces e.g. "Mock: notify event X(a: 1,)"; with no extras, the
                            // parentheses are omitted.
                            message.append("Mock: notify event " + mockEvent.type.value + (mockEvent.extras.size() > 0 ? "(" : ""));
                            for (Map.Entry entry : mockEvent.extras.entrySet()) {
                                message.append((String) entry.getKey() + ": " + entry.getValue().toString() + ",");
                            }
                            message.append(mockEvent.extras.size() > 0 ? ")" : "");

                            WallManager.logInfo(message.toString());
                        }

                        // Removing the input only after processing makes the following
                        // scheduleNext pick the next input in file order.
                        config.inputs.remove(0);

                        //-- schedule the next action
                        scheduleNext();
                    }
                });
            }
        }
    }
}

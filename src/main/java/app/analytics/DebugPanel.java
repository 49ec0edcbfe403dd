/*
 * Builds a vertical debug screen of label/value rows, action buttons and toggle rows, reading live
 * state from the shared SdkCore instance and from stored settings. The constructor adds its rows
 * in a fixed order and keeps references to the dynamic rows. refreshValues can then rewrite their
 * value text, found by view id 20; it runs once during construction and again whenever the
 * registered server-communication listener reports that an upload or a configuration refresh has
 * ended. Two AsyncTasks copy the app's databases, private folders and shared preferences out to
 * external storage and back in; the pull task then rewrites client user ids and data-plan IMSIs.
 * The listeners registered in the constructor are removed in onDetachedFromWindow.
 */
package app.analytics;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.call.LogController;
import app.call.LogSource;
import app.call.model.TriggerReason;
import app.client.store.ClientService;
import app.client.store.SessionManager;
import app.core.Preferences;
import app.core.SdkCore;
import app.core.SendIntervals;
import app.log.Logger;
import app.persistence.MainDatabase;
import app.persistence.cache.EntityDao;
import app.persistence.cache.SqliteStorage;
import app.persistence.EntityDefinition;
import app.device.FileCopier;
import app.profiling.Profiler;
import app.service.ServiceLogic;
import app.storage.CardDatabase;

import ch.dorlevan.meltemex.core.NxConfig;
import ch.dorlevan.meltemex.core.persistence.entities.Client;
import ch.dorlevan.meltemex.core.persistence.entities.Config;
import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.events.listener.LogWriterAgentListener;
import ch.dorlevan.meltemex.lib.events.listener.ServerCommListener;
import ch.dorlevan.meltemex.wall.persistence.entity.card.ConfigureDataPlanEntity;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The panel should be constructed with an Activity context, because the storage permission request
 * casts context to Activity.
 */
public class DebugPanel extends LinearLayout {
    public static final int DEFAULT_ARG = 0;

    /**
     * Context the panel was built with; it is used for child views, settings and the storage
     * tasks, and cast to Activity for permission requests.
     */
    public Context context;
    /**
     * These rows are kept as fields so refreshValues can update their value TextView, found by id
     * 20; each stays null until the constructor reaches its addView call.
     */
    public ViewGroup nextSendView;
    public ViewGroup lastResponseView;
    public ViewGroup timezoneView;
    public ViewGroup lastAttemptView;
    public ViewGroup nextRetryView;
    public ViewGroup passiveSessionsView;
    public ViewGroup feedbackSessionsView;
    public ViewGroup oneButtonSessionsView;
    public ViewGroup qosSessionsView;
    public ViewGroup serverVTtlView;
    public ViewGroup serverGTtlView;
    public ViewGroup nextScheduledVView;
    public ViewGroup nextScheduledGView;
    public ProgressBar progressBar;
    /**
     * Registered with the shared SDK instance in the constructor and removed in
     * onDetachedFromWindow; the log listener posts to progressBar, so progressBar must exist
     * before registration.
     */
    public LogWriterListener logWriterListener;
    public ServerCommListenerImpl serverCommListener;
    /**
     * Captured once, when the panel is created; it is null if SdkCore.instance is not yet set,
     * which the constructor's catch block checks before logging.
     */
    public SdkCore core = SdkCore.instance;

    public DebugPanel(Context context, String imsi) {
        super(context);
        this.context = context;

        // All rows are added inside one try block: an exception from any lookup is logged, and the
        // panel keeps only the rows added before it.
        try {
            Resources r = getResources();
            // 16dp converted to pixels for the current density and truncated by the int cast; at
            // density 2.0 this is 32 px, at 1.5 it is 24 px.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOrientation(VERTICAL);
            setPadding(padding, padding, padding, padding);
            setGravity(Gravity.CENTER);

            addView(createInfoRow("IMSI:", imsi));
            addView(createInfoRow("IMEI:", core.ticker.deviceInfo.imei));
            addView(createInfoRow("Client ID:", MelteMex.sharedInstance().getServerConfiguration().getClientId()));
            addView(createInfoRow("User ID:", MelteMex.sharedInstance().getServerConfiguration().getUserId()));
            String idMethod;
            // Maps the numeric user-id method code to a label; codes outside 0 to 6 show as
            // "other".
            switch (NxConfig.GetUserIdMethod()) {
            case 0:
                idMethod = "IMSI";
                break;
            case 1:
                idMethod = "random";
                break;
            case 2:
                idMethod = "IMSI hash";
                break;
            case 3:
                idMethod = "IMEI hash";
                break;
            case 4:
                idMethod = "platform";
                break;
            case 5:
                idMethod = "serial number";
                break;
            case 6:
                idMethod = "phone number";
                break;
            default:
                idMethod = "other";
                break;
            }
            addView(createInfoRow("User id method:", idMethod));
            addView(createInfoRow("Package name:", context.getPackageName()));


            // A row labelled --- with an empty value serves as a visual separator between groups.
            addView(createInfoRow("---", ""));
            addView(createInfoRow("Android version:", core.ticker.deviceInfo.osVersion));
            addView(createInfoRow("Model:", core.ticker.deviceInfo.model));
            // The version text and most rows down to verbosity level are literals rather than live
            // settings; only server endpoint, company id, notification type and trigger
            // preconditions are read at runtime.
            addView(createInfoRow("Version:", "6.8.100.184-"));

            addView(createInfoRow("Server endpoint:", Preferences.getServerEndPoint()));
            addView(createInfoRow("Company Id:", String.valueOf(Preferences.getServerCompanyId())));
            addView(createInfoRow("QoS allowed:", String.valueOf(true)));
            addView(createInfoRow("QoE allowed:", String.valueOf(true)));
            addView(createInfoRow("Crash monitoring:", Boolean.toString(false)));
            addView(createInfoRow("Use super user when needed:", Boolean.toString(false)));
            addView(createInfoRow("Start service with foreground priority:", Boolean.toString(true)));
            addView(createInfoRow("Easy Taxi Mode:", Boolean.toString(false)));

            addView(createInfoRow("---", ""));
            addView(createInfoRow("Display gps warning:", Boolean.toString(false)));
            addView(createInfoRow("Permanent notification type:", Settings.getPersistentNotificationType(context).toString()));
            addView(createInfoRow("Triggers enabled on passive by default:", Boolean.toString(false)));
            addView(createInfoRow("Show server error description:", Boolean.toString(false)));
            addView(createInfoRow("Operator data plan counts upload:", Boolean.toString(true)));
            addView(createInfoRow("Use trigger preconditions:", Boolean.toString(NxConfig.useTriggerPreconditions)));
            addView(createInfoRow("Enable notifications by default:", Boolean.toString(false)));
            addView(createInfoRow("Hide technology tab on my network:", Boolean.toString(false)));
            addView(createInfoRow("Hide all map views:", Boolean.toString(false)));

            addView(createInfoRow("Zip files under wifi:", Boolean.toString(false)));
            addView(createInfoRow("Hours per passive part:", Integer.toString(12)));

            addView(createInfoRow("Heat map green threshold:", Integer.toString(-75)));
            addView(createInfoRow("Heat map red threshold:", Integer.toString(-110)));
            addView(createInfoRow("Connectivity test RSSI threshold:", Integer.toString(-80)));
            addView(createInfoRow("Connectivity test RSCP threshold:", Integer.toString(-100)));
            addView(createInfoRow("Connectivity test RSRP threshold:", Integer.toString(-100)));
            addView(createInfoRow("Connectivity test RXLEV threshold:", Integer.toString(-95)));

            addView(createInfoRow("Verbosity level:", "none"));

            addView(createInfoRow("---", ""));
            // Dynamic rows start empty and are filled by refreshValues; the assignment inside
            // addView stores each row for later updates.
            addView(nextSendView = createInfoRow("Next send scheduled at: ", ""));
            addView(lastResponseView = createInfoRow("Last server response: ", ""));
            addView(timezoneView = createInfoRow("Server timezone offset: ", ""));
            addView(lastAttemptView = createInfoRow("Last sent attempt: ", ""));
            addView(nextRetryView = createInfoRow("Next retry upload: ", ""));

            addView(passiveSessionsView = createInfoRow("Passive sessions:", ""));
            addView(feedbackSessionsView = createInfoRow("Feedback sessions:", ""));
            addView(oneButtonSessionsView = createInfoRow("One button sessions:", ""));
            addView(qosSessionsView = createInfoRow("QoS sessions:", ""));

            addView(serverVTtlView = createInfoRow("Server V TTL:", ""));
            addView(serverGTtlView = createInfoRow("Server G TTL:", ""));
            addView(nextScheduledVView = createInfoRow("Next scheduled V:", ""));
            addView(nextScheduledGView = createInfoRow("Next scheduled G:", ""));
            // This must run after all thirteen dynamic rows are assigned, because refreshValues
            // dereferences each of them; a null row would throw into its silent catch and leave
            // later values blank.
            refreshValues();

            // Actions
            addView(createButton("Dump database to SD", new Runnable() {
                @Override
                public void run() {
                    // Permission is checked by its string name; when it is not granted, the task
                    // is not started and only a request with code 0 is made, so the user must tap
                    // again after granting.
                    if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        new DatabaseDumpTask().execute();
                    } else {
                        // The cast requires the panel's context to be an Activity; any other
                        // context throws ClassCastException here.
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                }
            }));

            addView(createButton("Pull databases from SD", new Runnable() {
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        // Same permission flow as the dump button; the pull task closes
                        // core.database before it replaces files.
                        new DatabasePullTask().execute();
                    } else {
                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                }
            }));

            addView(createButton("Expire random secs to upload", new Runnable() {
                @Override
                public void run() {

                    // Stores the current time in milliseconds as the random send value;
                    // refreshValues formats this same preference as the next send time, so the row
                    // shows now after the next refresh.
                    Preferences.setRandomSendSeconds(System.currentTimeMillis());
                    try {
                        // Reset the random send delay of the service logic through reflection
                        Field wField = ServiceLogic.class.getDeclaredField("w");
                        wField.setAccessible(true);
                        // Sets w to 0 on the gpsSink object; setLong needs w to be a field that
                        // accepts a long, and gpsSink to be a ServiceLogic, or an exception is
                        // printed.
                        wField.setLong(core.defaultService.gpsSink, 0L);
                    }
                    catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            }));

            addView(createButton("Force passive session expire", new Runnable() {
                @Override
                public void run() {
                    // Both force buttons need a current client and background monitoring enabled;
                    // otherwise they only log the reason and return.
                    if (core.repositories.clientService.getCurrentClient() == null) {
                        core.logManager.defaultTarget.log("No SIM detected");
                        return;
                    }
                    if (!Settings.getBackgroundMonitoring(DebugPanel.this.context)) {
                        core.logManager.defaultTarget.log("Enable passive module first");
                        return;
                    }
                    core.logManager.defaultTarget.log("Forcing passive session expire...");
                    Session session = core.repositories.sessionManager.findPassiveSession();
                    // Assigns a Scheduled part trigger to the passive session found, before the
                    // expire flag is raised.
                    core.repositories.sessionManager.assignPartTrigger(session,  TriggerReason.Scheduled);
                    SessionManager sessionManager = core.repositories.sessionManager;
                    // The flag is written while holding the SessionManager's monitor, so code
                    // synchronizing on the same object sees the write.
                    synchronized(sessionManager) {
                        sessionManager.forceSessionExpire = true;
                    }
                }
            }));
            // Same guards and trigger assignment as the session-expire button, but this one sets
            // forcePartExpire instead of forceSessionExpire.
            addView(createButton("Force passive part session", new Runnable() {
                @Override
                public void run() {
                    if (core.repositories.clientService.getCurrentClient() == null) {
                        core.logManager.defaultTarget.log("No SIM detected");
                        return;
                    }
                    if (!Settings.getBackgroundMonitoring(DebugPanel.this.context)) {
                        core.logManager.defaultTarget.log("Enable passive module first");
                        return;
                    }
                    core.logManager.defaultTarget.log("Forcing passive part session expire...");
                    Session session = core.repositories.sessionManager.findPassiveSession();
                    core.repositories.sessionManager.assignPartTrigger(session,  TriggerReason.Scheduled);
                    SessionManager sessionManager = core.repositories.sessionManager;
                    synchronized(sessionManager) {
                        sessionManager.forcePartExpire = true;
                    }
                }
            }));

            // Indeterminate spinner, hidden until the log writer listener reports a start.
            progressBar = new ProgressBar(context);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(INVISIBLE);
            addView(progressBar);

            logWriterListener = new LogWriterListener();
            serverCommListener = new ServerCommListenerImpl();
            // These registrations pair with the removals in onDetachedFromWindow; until then, both
            // listeners keep a reference to this panel.
            MelteMex droid = MelteMex.sharedInstance();
            droid.addLogWriterAgentListener(logWriterListener);
            droid.addServerCommListener(serverCommListener);

            // Each toggle row gets its listener before its initial checked state. A row that
            // starts checked therefore runs its listener once during construction, saving the same
            // value again and repeating its side effects.
            addView(createCheckBoxRow("Save radio log (use it briefly):", new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The toggle is saved first, so the stored value changes even if the sink
                    // lookup below finds nothing.
                    Preferences.putBoolean("save_radio_log", isChecked, SdkCore.instance.context);

                    if (isChecked) {
                        // When checked, the log source of analyticsSink is pointed at the default
                        // logger; the blue background is applied only when analyticsSink exists.
                        LogController lc = core.defaultService.analyticsSink;
                        if (lc != null) {
                            Logger logger = core.logManager.defaultTarget;
                            LogSource source = lc.source;
                            if (source != null) {
                                source.setLogSink(logger);
                            }
                            buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
                        }
                    } else {
                        LogController lc = core.defaultService.analyticsSink;
                        if (lc != null) {
                            LogSource source = lc.source;
                            if (source != null) {
                                // Unchecking detaches the log sink by passing null; the black
                                // background is set whether or not analyticsSink exists.
                                source.setLogSink(null);
                            }
                        }
                        buttonView.setBackgroundColor(Color.BLACK);
                    }
                }
            }, Preferences.getBoolean("save_radio_log", false, SdkCore.instance.context)));

            addView(createCheckBoxRow("Zip job files under Wifi:", new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only stores the preference and recolours the box; nothing else in this panel
                    // reacts to the change.
                    Preferences.putBoolean("zip_under_wifi", isChecked, SdkCore.instance.context);

                    if (isChecked) {
                        buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
                    } else {
                        buttonView.setBackgroundColor(Color.BLACK);
                    }
                }
            }, Preferences.getBoolean("zip_under_wifi", false, SdkCore.instance.context)));

            addView(createCheckBoxRow("Enable GPS quota usage while plugged:", new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved through putBoolean under this key, while the initial state is read
                    // through Preferences.isDebugGpsQuotaWhilePlugged.
                    Preferences.putBoolean("debug_gps_quota_while_plugged", isChecked, SdkCore.instance.context);

                    if (isChecked) {
                        buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
                    } else {
                        buttonView.setBackgroundColor(Color.BLACK);
                    }
                }
            }, Preferences.isDebugGpsQuotaWhilePlugged()));

            addView(createCheckBoxRow("Enable battery profiling", new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Enabling switches the profiler's active logger to fileLogger. Disabling
                    // calls flush before swapping to nullLogger, so the flush runs while the
                    // previous logger is still active.
                    Preferences.setProfileActivated(isChecked);

                    if (isChecked) {
                        buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
                        Profiler profiler = core.profiler;
                        profiler.activeLogger = profiler.fileLogger;
                    } else {
                        buttonView.setBackgroundColor(Color.BLACK);
                        Profiler profiler = core.profiler;
                        profiler.flush();
                        profiler.activeLogger = profiler.nullLogger;
                    }
                }
            }, Preferences.isProfileActivated()));

            addView(createCheckBoxRow("Enable mock locations", new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Preferences.putBoolean("mock_locations_allowed", isChecked, SdkCore.instance.context);
                    try {
                        // The log call is wrapped so that a logging failure cannot stop the
                        // location reset that follows.
                        core.logManager.defaultTarget.log("Invalidating location from settings...");
                    } catch (Exception e) {
                    }
                    // Both cached locations are cleared on every change, checked or not, so no
                    // location cached under the previous setting remains in these two places.
                    core.defaultService.flushTarget.lastLocation = null;
                    core.components.locationSource.clearLocation();

                    if (isChecked) {
                        buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
                    } else {
                        buttonView.setBackgroundColor(Color.BLACK);
                    }
                }
            }, Preferences.getBoolean("mock_locations_allowed", false, SdkCore.instance.context)));

            addView(createCheckBoxRow("Background monitoring", new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Settings.setBackgroundMonitoring(isChecked, DebugPanel.this.context);
                    if (isChecked) {
                        buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
                    } else {
                        buttonView.setBackgroundColor(Color.BLACK);
                        // The toast only warns; monitoring is already disabled by the call above,
                        // and the two force-passive buttons will then refuse to run.
                        Toast.makeText(context, "Some menus will stop working with this option disabled, such as the history of data usage and apps.", Toast.LENGTH_SHORT).show();
                    }
                }
            }, Settings.getBackgroundMonitoring(context)));

            addView(createCheckBoxRow("Data plan status bar", new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Checked maps to DataPlanUsage and unchecked to None. Any other stored
                        // type also starts as checked, and toggling off and on replaces it with
                        // DataPlanUsage.
                        Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage, DebugPanel.this.context);
                    } else {
                        Settings.setPersistentNotificationType(Types.PersistentNotificationType.None, DebugPanel.this.context);
                    }
                    if (isChecked) {
                        buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
                    } else {
                        buttonView.setBackgroundColor(Color.BLACK);
                    }
                }
            }, Settings.getPersistentNotificationType(context) != Types.PersistentNotificationType.None));

            addView(createCheckBoxRow("Service with foreground priority", new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only the stored setting changes here; the info row above that shows
                    // foreground priority still displays its literal.
                    Settings.setStartServiceWithForegroundPriority(isChecked, DebugPanel.this.context);

                    if (isChecked) {
                        buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
                    } else {
                        buttonView.setBackgroundColor(Color.BLACK);
                    }
                }
            }, Settings.getStartServiceWithForegroundPriority(context)));
        }
        catch (Exception ignore) {
            // Logged only when core exists; with a null core the failure is swallowed and the
            // panel stays partly built.
            if (core != null) core.logManager.defaultTarget.logError(ignore);
        }
    }


    /**
     * Builds a horizontal row of two TextViews that share one weighted LayoutParams (weight 1
     * each), so label and value split the width evenly. The value view carries id 20, which
     * refreshValues uses to find it.
     */
    public ViewGroup createInfoRow(String label, String value) {
        Resources r = getResources();
        // 4dp base unit: rows get 8dp of side padding and 4dp of vertical padding, for example 16
        // px by 8 px at density 2.0.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(margin * 2, margin, margin * 2, margin);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        TextView labelView = new TextView(context);
        labelView.setGravity(Gravity.LEFT);
        labelView.setText(label);
        labelView.setLayoutParams(lp);
        labelView.setTextSize(13);
        labelView.setTextColor(Color.BLACK);
        // Label id 10 and value id 20 repeat in every row, so lookups must go through the row;
        // findViewById on the panel itself would return only the first match.
        labelView.setId(10);

        TextView tv = new TextView(context);
        tv.setGravity(Gravity.RIGHT);
        tv.setText(value);
        tv.setLayoutParams(lp);
        tv.setTextSize(11);
        // The value text uses the same blue as the checked and pressed highlights elsewhere in the
        // panel.
        tv.setTextColor(Color.rgb(33, 150, 243));
        tv.setId(20);

        ll.addView(labelView);
        ll.addView(tv);

        return ll;
    }

    /**
     * Builds a row with a label and a CheckBox. The given listener is attached before checked is
     * applied, which is why a row that starts checked fires it once.
     */
    public ViewGroup createCheckBoxRow(String label, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, boolean checked) {

        Resources r = getResources();
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
        LinearLayout ll = new LinearLayout(context);
        ll.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(margin * 2, margin, margin * 2, margin);
        // The label takes the remaining width by weight 1; the checkbox keeps its natural size on
        // the right.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        TextView tv = new TextView(context);
        tv.setGravity(Gravity.LEFT);
        tv.setText(label);
        tv.setLayoutParams(lp);
        tv.setTextSize(13);
        tv.setTextColor(Color.BLACK);
        tv.setId(10);

        CheckBox cb = new CheckBox(context);
        cb.setId(30);
        cb.setOnCheckedChangeListener(onCheckedChangeListener);
        cb.setChecked(checked);
        cb.setGravity(Gravity.RIGHT);
        // The colour is also set directly, because setChecked fires the listener only when the
        // state changes; a row that starts unchecked would otherwise keep the default background.
        if (checked) {
            cb.setBackgroundColor(Color.rgb(33, 150, 243));
        } else {
            cb.setBackgroundColor(Color.BLACK);
        }

        ll.addView(tv);
        ll.addView(cb);

        return ll;
    }

    /**
     * Returns the white outer layout, not the clickable inner one: the inner black layout's 1dp
     * margin lets the white show through as a border, and the 8dp outer margin separates the
     * buttons.
     */
    public ViewGroup createButton(String label, final Runnable action) {
        Resources r = getResources();
        // Three sizes derived from density: a 1dp border, a 4dp padding unit (giving 12dp by 8dp
        // of inner padding) and an 8dp outer margin.
        int lightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
        int outerMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        LinearLayout llDark = new LinearLayout(context);
        llDark.setOrientation(LinearLayout.HORIZONTAL);
        llDark.setBackgroundColor(Color.WHITE);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(outerMargin, outerMargin, outerMargin, outerMargin);
        llDark.setLayoutParams(lp);

        LinearLayout ll = new LinearLayout(context);
        lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.setMargins(lightMargin, lightMargin, lightMargin, lightMargin);
        ll.setLayoutParams(lp);

        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(margin * 3, margin * 2, margin * 3, margin * 2);
        ll.setBackgroundColor(Color.BLACK);

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null action turns the button into a no-op instead of throwing.
                if (action != null) {
                    action.run();
                }
            }
        });
        // Gives press feedback by switching to blue on down and back to black on up or cancel,
        // invalidating each time so the colour redraws.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundColor(Color.rgb(33, 150, 243));
                    view.invalidate();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setBackgroundColor(Color.BLACK);
                    view.invalidate();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setBackgroundColor(Color.BLACK);
                    view.invalidate();
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // on release.
                return false;
            }
        });

        llDark.addView(ll);

        TextView tv = new TextView(context);
        tv.setText(label);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(15);

        ll.addView(tv);

        return llDark;
    }



    /**
     * Computes the session and TTL values into locals with defaults first, so a missing or
     * unregistered client shows "Not registered" and "-". Any exception, such as a non-numeric
     * timestamp string or a retry index past the array end, is swallowed and stops the update at
     * that point.
     */
    public final void refreshValues() {
        try {

            // With a null client, all eight session and TTL rows keep their defaults; status
            // ordinals other than 1 and 2 do the same.
            Client client = core.repositories.clientService.getCurrentClient();
            String tPassiveSessionsAllowed = "Not registered";
            String tFeedbackSessionsAllowed = "Not registered";
            String tOneButtonSessionsAllowed = "Not registered";
            String tQosSessionsAllowed = "Not registered";
            String tNextDynamicSend = "-";
            String tNextStaticSend = "-";
            String tServerVTTL = "-";
            String tServerGTTL = "-";
            if (client != null) {
                // Ordinal 1: registered, ordinal 2: blacklisted
                switch (client.getStatus().ordinal()) {
                    case 1:
                        // The config is looked up, or created, by the client's install id.
                        Config config = core.repositories.configService.getOrCreateConfig(client.getInstallId());
                        tPassiveSessionsAllowed = config.getPassiveSessionsAllowed() ? "Allowed" : "Not allowed";
                        tFeedbackSessionsAllowed = config.getFeedbackSessionsAllowed() ? "Allowed" : "Not allowed";
                        tOneButtonSessionsAllowed = config.getOneButtonTestAllowed() ? "Allowed" : "Not allowed";
                        tQosSessionsAllowed = config.getActiveTestAllowed() ? "Allowed" : "Not allowed";
                        tServerVTTL = config.getDynamicRefreshPeriod() + " seconds";
                        tServerGTTL = config.getStaticRefreshPeriod() + " seconds";
                        // The next send time is the last refresh (a millisecond string parsed to
                        // long) plus the period in seconds times 1000. For example, a last refresh
                        // of 1,700,000,000,000 and a period of 3600 give 1,700,003,600,000,
                        // formatted with the environment's timestamp format.
                        tNextDynamicSend = core.environment.timestampFormat.format(Long.parseLong(config.getLastDynamicRefreshTimestamp()) + config.getDynamicRefreshPeriod() * 1000) + " (GMT)";
                        tNextStaticSend = core.environment.timestampFormat.format(Long.parseLong(config.getLastStaticRefreshTimestamp()) + config.getStaticRefreshPeriod() * 1000) + " (GMT)";
                        break;
                    case 2:
                        tPassiveSessionsAllowed = "Blacklisted";
                        tFeedbackSessionsAllowed = "Blacklisted";
                        tOneButtonSessionsAllowed = "Blacklisted";
                        tQosSessionsAllowed = "Blacklisted";
                        break;
                }
            }

            ((TextView)passiveSessionsView.findViewById(20)).setText(tPassiveSessionsAllowed);
            ((TextView)feedbackSessionsView.findViewById(20)).setText(tFeedbackSessionsAllowed);
            ((TextView)oneButtonSessionsView.findViewById(20)).setText(tOneButtonSessionsAllowed);
            ((TextView)qosSessionsView.findViewById(20)).setText(tQosSessionsAllowed);
            ((TextView)serverVTtlView.findViewById(20)).setText(tServerVTTL);
            ((TextView)serverGTtlView.findViewById(20)).setText(tServerGTTL);
            ((TextView)nextScheduledVView.findViewById(20)).setText(tNextDynamicSend);
            ((TextView)nextScheduledGView.findViewById(20)).setText(tNextStaticSend);

            ((TextView)nextSendView.findViewById(20)).setText(core.environment.timestampFormat.format(Preferences.getRandomSendSeconds()) + " (GMT)");
            ((TextView)lastResponseView.findViewById(20)).setText(Integer.valueOf(Preferences.getInt("last_server_response_code", 200, SdkCore.instance.context)).toString());
            ((TextView)timezoneView.findViewById(20)).setText(Preferences.getLastServerTimezoneOffset() / 1000 + " seconds");
            ((TextView)lastAttemptView.findViewById(20)).setText(core.environment.timestampFormat.format(Preferences.getLastSendLogCheck()) + " (GMT)");
            ((TextView)nextRetryView.findViewById(20)).setText(SendIntervals.retryIntervalsSeconds[Preferences.getPassiveRetryIndex()] + " seconds");
            // In the rows above, the response code defaults to 200 when it was never saved. The
            // timezone offset is stored in milliseconds and divided by 1000, so 3,600,000 shows as
            // 3600 seconds. The retry row indexes SendIntervals.retryIntervalsSeconds by the
            // stored passive retry index. postInvalidate requests a redraw from any thread.
            postInvalidate();
        }
        catch (Exception ignore) {
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters both listeners, so the SDK stops calling back into this panel once it leaves
        // the window; registration happens only in the constructor, so reattaching does not
        // restore them.
        super.onDetachedFromWindow();
        MelteMex droid = MelteMex.sharedInstance();
        droid.removeLogWriterAgentListener(logWriterListener);
        droid.removeServerCommListener(serverCommListener);
    }

    /**
     * Shows the spinner while the log writer runs; post hands each visibility change to the UI
     * thread, whatever thread the callback arrives on.
     */
    public class LogWriterListener extends LogWriterAgentListener {
        @Override
        public void onLogWritingAgentStarted() {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onLogWritingAgentEnded() {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Only the upload-end and configuration-end events act: each posts refreshValues to the
     * panel's UI thread, so the rows pick up the new send times and config. The other callbacks
     * are empty.
     */
    public class ServerCommListenerImpl extends ServerCommListener {
        @Override
        public void onJobListChange() {

        }

        @Override
        public void onPacketUploadStart() {

        }

        @Override
        public void onPacketUploadEnd() {
            DebugPanel.this.post(new Runnable() {
                @Override
                public void run() {
                    refreshValues();
                }
            });
        }

        @Override
        public void onRefreshingConfigurationStart() {

        }

        @Override
        public void onRefreshingConfigurationEnd() {
            DebugPanel.this.post(new Runnable() {
                @Override
                public void run() {
                    refreshValues();
                }
            });
        }
    }

    /**
     * Copies the database folder, four private folders and shared preferences to external storage
     * on a background thread. The result is true only when storage is writable and all six copies
     * succeed; each copy runs even if an earlier one failed.
     */
    public class DatabaseDumpTask extends AsyncTask<Void, Object, Boolean> {
        @Override
        public void onPreExecute() {
            // onPreExecute and onPostExecute run on the UI thread and only log.
            core.logManager.defaultTarget.log("Dumping databases...");
        }

        @Override
        public Boolean doInBackground(Void[] objects) {
            boolean success = false;
            FileCopier fc = new FileCopier("MelteMex");

            if (fc.isExternalWritable(context)) {
                File outFolder = new File(fc.getExternalDir(context), "MelteMex" + File.separator + "databases");
                // The whole folder that holds the main database is copied, filtered to the sqlite
                // extension, so every sqlite database in it is included.
                boolean databasesCopied = fc.copyDirectory(context.getDatabasePath("MelteMex.sqlite").getParentFile(), outFolder, "sqlite", true);

                // backupToExternal is given the folder names zips, logs, dump and profiling, with
                // null as its third argument.
                boolean zipsCopied = fc.backupToExternal(context, "zips", null);
                boolean logsCopied = fc.backupToExternal(context, "logs", null);
                boolean dumpCopied = fc.backupToExternal(context, "dump", null);
                boolean profilingCopied = fc.backupToExternal(context, "profiling", null);
                // shared_prefs sits next to the files folder inside the app data folder, so it is
                // located from the parent of getFilesDir.
                boolean prefsCopied = fc.copyDirectory(new File(context.getFilesDir().getParentFile().getPath(), "shared_prefs"),
                        new File(fc.getExternalDir(context), "MelteMex" + File.separator + "shared_prefs"),
                        null, true);

                success = databasesCopied && zipsCopied && logsCopied && dumpCopied && profilingCopied && prefsCopied;
            }

            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (!result) {
                core.logManager.defaultTarget.log("Error while copying databases");
            }
            else {
                core.logManager.defaultTarget.log("Databases copied to SD card");
            }
        }
    }

    /**
     * Reverses the dump. With core.database closed, it imports sqlite files, zips, logs and shared
     * preferences from external storage, then rewrites the imported client and data-plan records
     * for the current SIM. On success core.database stays closed and a restart is offered; on
     * failure core.database is reopened.
     */
    public class DatabasePullTask extends AsyncTask<Void, Object, Boolean> {
        /**
         * Keeps the enclosing panel reachable from the task object.
         */
        public final DebugPanel debugPanel = DebugPanel.this;

        @Override
        public void onPreExecute() {
            core.logManager.defaultTarget.log("Pulling database...");
        }

        @Override
        public Boolean doInBackground(Void[] objects) {
            // The doze counter reset and a one-second pause come before the database is closed; an
            // interrupted sleep is only logged, and the pull continues.
            core.resetDozeCounter();
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                core.logManager.defaultTarget.logError(ex);
            }

            // The main database is closed before its file is replaced; every path that does not
            // return true reopens it at the end.
            core.database.close();

            ClientService clientService = core.repositories.clientService;
            // The user id is derived from the current IMSI; without it nothing is copied and the
            // task fails with a "SIM card not detected" log.
            String userId = clientService.resolveUserId(SdkCore.instance.locationProvider.getImsi());
            if (userId != null) {
                boolean success = false;
                FileCopier fc = new FileCopier("MelteMex");
                if (fc.isExternalWritable(context)) {
                    File inFolder = new File(fc.getExternalDir(context), "MelteMex" + File.separator + "databases");
                    // Listed before the backup copy below is made, so the original_ copy is not
                    // part of this import loop; a null listing marks the import as failed.
                    String[] files = inFolder.list(fc.new ExtensionFilter("sqlite"));
                    if (files != null) {
                        String coverageName = null;
                        for (String file : files) {
                            // Only the first coverage-prefixed file is renamed. For example, with
                            // user id u1, a coverage file ending abc.sqlite is copied to original_
                            // plus its name, renamed to the prefix plus u1.sqlite, and imported
                            // under that name.
                            if ((coverageName == null) && file.startsWith("MelteMexCoverage-")) {
                                // Rename the coverage database to the current user id, keeping a copy of the original
                                fc.copyFile(inFolder, inFolder, file, "original_" + file);
                                coverageName = "MelteMexCoverage-" + userId + ".sqlite";
                                new File(inFolder, file).renameTo(new File(inFolder, coverageName));
                                file = coverageName;
                            }

                            // For each file, any existing app database of that name is deleted,
                            // then opened writable through the helper, and copyFile overwrites it
                            // with the external copy.
                            FileCopier.DatabaseHelper db = fc.new DatabaseHelper(context, file);
                            try {
                                File dbFile = db.context.getDatabasePath(db.databaseName);
                                if (dbFile.exists()) {
                                    dbFile.delete();
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            db.getWritableDatabase();
                            success = fc.copyFile(inFolder, db.context.getDatabasePath(db.databaseName).getParentFile(), db.databaseName, db.databaseName);

                            // Stops at the first failed copy; files after it are not imported, and
                            // success stays false.
                            if (!success) {
                                break;
                            }
                        }
                        // Restores the external folder: the renamed coverage file is deleted, and
                        // original_ copies have the prefix removed, so a later pull finds the same
                        // names.
                        if (coverageName != null) {
                            String[] files2 = inFolder.list(fc.new ExtensionFilter("sqlite"));
                            if (files2 != null) {
                                for (String file : files2) {
                                    if (file.equalsIgnoreCase(coverageName)) {
                                        new File(inFolder, file).delete();
                                    } else if (file.startsWith("original_MelteMexCoverage-")) {
                                        new File(inFolder, file).renameTo(new File(inFolder, file.replace("original_", "")));
                                    }
                                }
                            }
                        }
                    }
                    else {
                        success = false;
                    }

                    // Zips
                    File targetDir = context.getDir("zips", Context.MODE_PRIVATE);
                    // &= on booleans always evaluates its right side, so zips, logs and
                    // preferences are copied even when the database import failed, but success
                    // stays false.
                    success &= fc.copyDirectory(new File(fc.getExternalDir(context), "MelteMex" + File.separator + "zips"), targetDir, "zip", true);

                    // Logs
                    targetDir = context.getDir("logs", Context.MODE_PRIVATE);
                    success &= fc.copyDirectory(new File(fc.getExternalDir(context), "MelteMex" + File.separator + "logs"), targetDir, null, true);

                    // Preferences
                    targetDir = new File(context.getFilesDir().getParentFile().getPath(), "shared_prefs");
                    success &= fc.copyDirectory(new File(fc.getExternalDir(context), "MelteMex" + File.separator + "shared_prefs"), targetDir, null, true);
                }

                // Only a full import goes on to the record rewrite, which uses new database
                // objects while core.database stays closed.
                if (success) {
                    core.logManager.defaultTarget.log("Databases copied from SD card");
                    MainDatabase db = new MainDatabase();
                    // The main sqlite file is opened with the same name and version number as the
                    // reopen call at the end of this method, with caching disabled on this handle.
                    db.open("MelteMex.sqlite", 6004000);
                    db.cacheEnabled = false;

                    EntityDao dao = new EntityDao(db, new EntityDefinition<>(Client.class));
                    for (Object entity : dao.selectAll()) {
                        Client client = (Client)entity;
                        String oldClientId = client.getUserId();
                        // Only Registered clients receive the current user id; others are logged
                        // and left as imported.
                        if (client.getStatus() == Client.Status.Registered) {
                            client.setUserId(userId);
                            dao.replace(client);
                            core.logManager.defaultTarget.log(String.format("Updated client %s -> %s", oldClientId, userId));
                        }
                        else {
                            core.logManager.defaultTarget.log(String.format("Skipped client %s (status %s)", oldClientId, client.getStatus().toString()));
                        }
                    }
                    db.close();

                    SqliteStorage cardDatabase = new CardDatabase(context);
                    cardDatabase.open("MelteMexWall.sqlite", 6005002);

                    EntityDao cardDao = new EntityDao(cardDatabase, new EntityDefinition<>(ConfigureDataPlanEntity.class));
                    // The IMSI is read again here, separately from the one used to resolve the
                    // user id.
                    String imsi = core.locationProvider.getImsi();
                    String paddedImsi = null;
                    // Handles 15 digit and 14 digit IMSI
                    if (imsi == null || imsi.length() >= 14) {
                        paddedImsi = CommonUtils.padLeft(imsi, '0', 15);
                    }
                    // A non-null IMSI shorter than 14 characters leaves paddedImsi null, so no
                    // data-plan row changes. A 14-digit IMSI is passed to padLeft with '0' and 15,
                    // while a 13-digit one skips the loop; a null IMSI is also passed to padLeft.
                    if (paddedImsi != null) {
                        for (Object entity2 : cardDao.selectAll()) {
                            ConfigureDataPlanEntity dataPlanEntity = (ConfigureDataPlanEntity)entity2;
                            String oldImsi = dataPlanEntity.getIMSI();
                            // Rows with a null or empty IMSI are left as they are; every other row
                            // gets the same padded IMSI.
                            if (oldImsi != null && oldImsi.length() > 0) {
                                dataPlanEntity.setIMSI(paddedImsi);
                                cardDao.replace(dataPlanEntity);
                                core.logManager.defaultTarget.log(String.format("Updated dataplan IMSI %s -> %s", oldImsi, paddedImsi));
                            }
                        }
                    }
                    cardDatabase.close();

                    // Returns without reopening core.database; the restart dialog in onPostExecute
                    // follows.
                    return true;
                }
                else {
                    core.logManager.defaultTarget.log("Error while pulling databases");
                }
            } else {
                core.logManager.defaultTarget.log("Error: SIM card not detected");
            }

            // Nothing was pulled in, so the app goes on with its own main database.
            core.database.open("MelteMex.sqlite", 6004000);
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A false result logs the failure again on the UI thread, after doInBackground may
            // already have logged a more specific reason.
            if (!result) {
                core.logManager.defaultTarget.log("Error while pulling databases");
            }
            else {
                core.logManager.defaultTarget.log("Databases copied from SD card");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Restart required");
                builder.setMessage("MelteMex needs to restart to reload Databases");
                // The Restart button is handled by ExitClickListener, which is given this task.
                builder.setPositiveButton("Restart", new ExitClickListener(this));
                builder.create().show();
            }
        }
    }
}

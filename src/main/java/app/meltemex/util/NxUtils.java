/*
 * Groups stand-alone static helpers: byte-count and decimal formatting, session database and
 * packet-dump file names, map-tile arithmetic, notification preferences keyed by card-type
 * ordinal, trace-event construction, RecyclerView scrollbar estimates, zip end-record lookup, and
 * pre-run checks for test jobs that show a dialog when they fail. Most helpers do not call each
 * other, with a few exceptions: formatByteSize relies on formatDecimal, getSessionDbName picks one
 * of the three *DbName builders, the get*DumpPath methods forward to their build* counterparts,
 * and the three create*Event wrappers all go through createEvent. The only shared mutable state is
 * five public static reflection caches, filled lazily by isTraceEnabled and setCanvasZEnabled.
 */
package app.meltemex.util;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Trace;
import android.telephony.SmsMessage;
import android.util.Log;
import android.util.Property;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.zip.ZipEndRecord;

import app.core.SdkCore;
import app.call.model.SessionTrigger;
import ch.dorlevan.meltemex.core.util.trace.AsyncBeginEvent;
import ch.dorlevan.meltemex.core.util.trace.AsyncEndEvent;
import ch.dorlevan.meltemex.core.util.trace.AsyncEvent;
import ch.dorlevan.meltemex.core.util.trace.CompleteEvent;
import ch.dorlevan.meltemex.core.util.trace.CounterEvent;
import ch.dorlevan.meltemex.core.util.trace.DurationBeginEvent;
import ch.dorlevan.meltemex.core.util.trace.DurationEndEvent;
import ch.dorlevan.meltemex.core.util.trace.EventType;
import client.qoe.app.sdk.tracing.events.InstantEvent;
import ch.dorlevan.meltemex.core.util.trace.SampleEvent;
import ch.dorlevan.meltemex.core.util.trace.TraceEvent;
import app.monitor.SettingsStore;
import app.dialog.ButtonDialogFragment;
import app.analytics.CommonUtils;

import ch.dorlevan.meltemex.core.persistence.entities.Session;
import ch.dorlevan.meltemex.lib.MelteMex;
import ch.dorlevan.meltemex.lib.Settings;
import ch.dorlevan.meltemex.lib.Types;
import ch.dorlevan.meltemex.lib.test.Job;
import ch.dorlevan.meltemex.lib.test.spec.Task;
import ch.dorlevan.meltemex.wall.IWall;
import ch.dorlevan.meltemex.wall.logic.CardType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipException;

import pe.com.claro.qoe.selfcare.R;

/**
 * Every member is static; apart from the reflection caches next to isTraceEnabled and
 * setCanvasZEnabled, the methods keep no state between calls.
 */
public final class NxUtils {

    // name of the db for sms triggered sessions
    public static String smsDbName(String installId, int sessionId) {
        // Both parts are concatenated as given, so installId "abc" and session 5 give
        // "smsB_abc_5.sqlite"; the other two name builders below follow the same pattern with a
        // different prefix.
        return "smsB_" + installId + "_" + sessionId + ".sqlite";
    }

    /**
     * When si is true the divisor is 1024 and the prefix gets an "i"; otherwise it is 1000. Trace
     * for 1536 with si true: exp = floor(log 1536 / log 1024) = 1, prefix "Ki", 1536 / 1024 = 1.5,
     * result "1.5 KiB". With si false: exp = 1, prefix "k", 1.536 rounds to 1.54, result "1.54
     * kB".
     */
    public static String formatByteSize(long bytes, boolean si) {
        int unit = si ? 1024 : 1000;
        // Values below one unit, including zero and negatives, are returned as plain bytes, so exp
        // below is at least 1 and exp - 1 never indexes before the first prefix.
        if (bytes < unit) return bytes + " B";
        // Floor of the logarithm in the chosen base; Long.MAX_VALUE gives 6 in either base, which
        // is the last of the six prefix letters.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "KMGTPE" : "kMGTPE").charAt(exp - 1) + (si ? "i" : "");
        return String.format(Locale.US, "%s %sB", formatDecimal(bytes / Math.pow(unit, exp)), pre);
    }

    /**
     * Reports root by whether a su shell can run a trivial command and exit with status 0 within
     * three seconds.
     */
    public static boolean isDeviceRooted() {
        int timeout = 3000;
        try {
            Process process = Runtime.getRuntime().exec("su -c echo hello");
            int exitStatus = CommonUtils.waitForProcessWithTimeout(process, timeout);
            // A result of Integer.MIN_VALUE from the wait helper is turned into an
            // InterruptedException so that it takes the same logging path as a real interruption.
            if(exitStatus == Integer.MIN_VALUE){
                throw new InterruptedException();
            }
            // Any non-zero exit status, for example a refused su prompt, means not rooted.
            return (exitStatus == 0);
        } catch(Exception e) {
            // Every failure returns false; the reason is logged only when the SDK core singleton
            // exists. An IOException usually means no su binary could be started.
            SdkCore sdk = SdkCore.instance;
            if (null != sdk) {
                if(e instanceof InterruptedException) {
                    sdk.logManager.defaultTarget.log("InterruptedException: Couldn't execute su command.");
                } else if(e instanceof IOException) {
                    sdk.logManager.defaultTarget.log("No root permissions available");
                } else {
                    sdk.logManager.defaultTarget.logError(e);
                }
            }
            return false;
        }
    }

    /**
     * Cached by the reflection path of isTraceEnabled, together with the tag value below; both
     * stay unset while the public Trace.isEnabled call works.
     */
    public static Method isTagEnabledMethod;
    public static long traceTagApp;
    @SuppressLint("NewApi")
    public static boolean isTraceEnabled() {
        try {
            if (null == isTagEnabledMethod) {
                return Trace.isEnabled();
            }
        } catch(NoSuchMethodError | NoClassDefFoundError e) {
            // fall back to reflection below
        }
        boolean isEnabled = false;
        try {
            // Field and method are looked up once; if either lookup throws, nothing is cached and
            // the next call tries again.
            if (null == isTagEnabledMethod) {
                Field tagField = Trace.class.getField("TRACE_TAG_APP");
                traceTagApp = tagField.getLong(null);
                Method method = Trace.class.getMethod("isTagEnabled", Long.TYPE);
                isTagEnabledMethod = method;
            }
            Object obj = isTagEnabledMethod.invoke(null, traceTagApp);
            isEnabled = (Boolean) obj;
        }  catch  (Exception e) {
            // An exception thrown inside isTagEnabled itself is propagated: an unchecked cause is
            // rethrown as is, and any other cause is wrapped. Lookup or access failures only log
            // at verbose level and leave the result false.
            if (e instanceof InvocationTargetException) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException(cause);
            } else {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            }
        }
        return isEnabled;
    }

    /**
     * Reads the per-card notification switch, falling back to the global default when preferences
     * are unavailable or the key was never written. The keys match those written by
     * setNotificationPref, so the two switches must be changed together.
     */
    public static boolean areNotificationsEnabled(CardType cardType, Context context) {
        // The result of get is not used. Only SettingsStore.Holder.INSTANCE is read afterwards.
        SettingsStore.get(context);
        final SettingsStore settings = SettingsStore.Holder.INSTANCE;
        boolean result;
        // cases follow the CardType ordinals
        switch (cardType.ordinal()) {
            case 0:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_battery_drainage", result);
                }
                break;
            case 1:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_low_storage_available", result);
                }
                break;
            case 2:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_monthly_data_usage", result);
                }
                break;
            case 3:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_weekly_data_usage", result);
                }
                break;
            case 11:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_data_plan_limit", result);
                }
                break;
            case 21:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_data_plan_threshold", result);
                }
                break;
            // This card and the survey card below default to on regardless of
            // Settings.getEnableNotificationsByDefault.
            case 23:
                result = true;
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_task_killer_installed", result);
                }
                break;
            case 24:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_no_connectivity", result);
                }
                break;
            case 25:
                result = true;
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_survey", result);
                }
                break;
            // Shares the monthly data usage key with ordinal 2, so both cards always report the
            // same value.
            case 26:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_monthly_data_usage", result);
                }
                break;
            case 27:
                result = Settings.getEnableNotificationsByDefault();
                if (null != settings.prefs) {
                    result = settings.prefs.getBoolean("notifications_auto_app_updates", result);
                }
                break;
            // Card types without a switch here are reported as disabled.
            default:
                result = false;
        }

        return result;
    }

    /**
     * Requires bit 0x2 set and bit 0x100000 clear: 0x2 and 0x3 pass, 0x100002 and 0 fail, and null
     * fails without unboxing.
     */
    public static boolean isSetFlagValid(Integer flags) {
        return flags != null &&
                ((flags & 2) != 0) &&
                ((flags & 0x100000) == 0);
    }

    public static <T> ObjectAnimator animateAlongPath(T target, Property<T, PointF> property, Path path) {
        // The null converter means the animated values are the PointF positions sampled along the
        // path, passed to the property unchanged.
        return ObjectAnimator.ofObject(target, property, null, path);
    }

    /**
     * Extracts all the SmsMessages from the SMS intent extras and returns
     * only the NX messages within them
     *
     * @param intent Intent object with sms extras. If there is no SMS-extra associated with the intent, the returned ArrayList has 0-size
     * @return Array list of SmsMessage objects, 0 or non-zero sized
     */
    public static ArrayList<SmsMessage> extractNxSmsMessages(Intent intent) {
        final ArrayList<SmsMessage> result = new ArrayList<>();
        if (null == intent)
            return result;

        final Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // Each element is one raw PDU byte array; missing extras or a missing "pdus" entry
            // both give the empty list.
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus == null) {
                return result;
            }

            SmsMessage[] msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < pdus.length; i++) {
                // From API 23 the PDU format given in the extras (3GPP or 3GPP2) is passed so that
                // decoding matches the radio; older releases only have the single-argument parser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String format = bundle.getString("format");
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                } else {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                // filter out non-NX sms
                SmsMessage msg = msgs[i];
                String message = msg.getDisplayMessageBody();
                // The marker can appear anywhere in the displayed body; messages with no body are
                // dropped. Every PDU is still decoded into msgs, but only the matches are
                // returned.
                if (null != message && -1 != message.indexOf("NxSms1")) {
                    result.add(msg);
                }
            } // for each sms message in bundle
        }

        return result;
    }

    /**
     * Web Mercator tile index for a coordinate. At zoom 1, lat 0 and lon 0: x = floor(180 / 360 *
     * 2) = 1; with latRad 0, log(tan 0 + 1/cos 0) = 0, so y = floor(1 / 2 * 2) = 1, giving tile
     * (1, 1).
     */
    public static Point latLonToTile(double lat, double lon, int zoom) {
        Point tile = new Point();
        // Longitude -180..180 maps linearly onto 0..2^zoom; 1 << zoom is an int, so zoom must stay
        // below 31.
        tile.x = (int) Math.floor((lon + 180) / 360 * (1 << zoom));
        double latRad = lat * (Math.PI / 180);
        // Mercator projection of latitude; y grows southward, so the north pole side has the small
        // indices.
        tile.y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * (1 << zoom));

        return tile;
    }

    /**
     * Maps a response to a string resource by enum position; ordinal 5, and any ordinal above 17,
     * fall through to the generic error code string.
     */
    public static Integer getResponseMessageId(Types.HttpResponse response) {
        // cases follow the HttpResponse ordinals
        switch (response.ordinal()) {
            case 0:
                return R.string.error_unknown;
            case 1:
                return R.string.ok;
            case 2:
                return R.string.error_server_invalid_request;
            case 3:
                return R.string.error_unauthorized;
            case 4:
                return R.string.error_server_not_found;
            case 6:
                return R.string.error_invalid_xml;
            case 7:
                return R.string.error_invalid_install_id;
            case 8:
                return R.string.error_too_many_registered_users;
            case 9:
                return R.string.error_incomptability_user_profile;
            case 10:
                return R.string.error_missing_messages;
            case 11:
                return R.string.error_invalid_access_to_company;
            case 12:
                return R.string.error_blacklisted;
            case 13:
                return R.string.error_unsupported_device;
            case 14:
                return R.string.error_unsupported_operator;
            case 15:
                return R.string.error_server_internal_server_exception;
            case 16:
                return R.string.error_server_not_available;
            case 17:
                return R.string.error_server_temporarily_unavailable;
            default:
                return R.string.error_code;
        }
    }

    /**
     * Shows a one-button dialog with the precondition message and no fragment tag; nothing here
     * waits for the user.
     */
    public static void showPreconditionDialog(final FragmentActivity activity) {
        Integer messageId = R.string.precondition_enabled;
        Integer buttonId = R.string.ok;
        ButtonDialogFragment.createWithButtons(messageId, buttonId, null)
                .show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Builds the trace event for the type's ordinal and returns null for ordinals outside 0 to 7.
     * The id is used only by the two async variants, and the category is added only when
     * non-empty.
     */
    public static TraceEvent createEvent(EventType eventType, String name, String category, Object[] args, int id) {
        TraceEvent evt = null;
        // cases follow the EventType ordinals
        switch (eventType.ordinal()) {
            case 0:
                evt = new AsyncBeginEvent(name, id);
                break;
            case 1:
                evt = new DurationBeginEvent(name);
                break;
            case 2:
                evt = new DurationEndEvent(name);
                break;
            case 3:
                evt = new CounterEvent(name);
                break;
            case 4:
                evt = new InstantEvent(name);
                break;
            case 5:
                evt = new AsyncEndEvent(name, id);
                break;
            case 6:
                evt = new CompleteEvent(name);
                break;
            case 7:
                evt = new SampleEvent(name);
                break;
        }
        if (evt != null) {
            if (category != null && !category.isEmpty())
                evt.categories.add(category);

            // Arguments are alternating key/value pairs: {"bytes", 42, "ok", true} adds bytes=42
            // and ok=true. An odd-length array is ignored as a whole, and a null key element
            // throws on toString.
            if (args != null && args.length > 0 && args.length % 2 == 0) {
                for (int i = 0; i < args.length; i += 2) {
                    String key = args[i].toString();
                    Object value = args[i + 1];
                    evt.args.put(key, value);
                }
            }
        }
        return evt;
    }

    public static AsyncEvent createOpenCloseEvent(boolean open, String name, int id, String category, Object[] args) {
        // The cast holds only while createEvent maps OpenAsync and CloseAsync to AsyncEvent
        // subclasses; a null result casts to null.
        if (open)
            return (AsyncEvent) NxUtils.createEvent(EventType.OpenAsync, name, category, args, id);
        return (AsyncEvent) NxUtils.createEvent(EventType.CloseAsync, name, category, args, id);
    }

    public static CounterEvent createCounterEvent(String name, Object[] args) {
        // Counter and instant events get no category and id 0, since neither uses an id.
        return (CounterEvent) NxUtils.createEvent(EventType.Counter, name, null, args, 0);
    }

    public static InstantEvent createInstantEvent(String name, Object[] args) {
        return (InstantEvent) NxUtils.createEvent(EventType.Instant, name, null, args, 0);
    }

    /**
     * Returns an intent that opens the data roaming settings, or null when no activity on this
     * device handles either form.
     */
    public static Intent getDataRoamingSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.settings.DATA_ROAMING_SETTINGS");
        // resolveActivity returning non-null means some activity accepts the generic action.
        boolean result = intent.resolveActivity(context.getPackageManager()) != null;
        // fall back to the phone app's settings component
        if (!result) {
            intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
            intent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
            result = (intent.resolveActivity(context.getPackageManager()) != null);
        }
        // result reflects whichever intent was built last, so a resolvable fallback is returned in
        // place of the generic one.
        if (result) {
            return intent;
        }
        return null;
    }

    /**
     * Two browse option bundles are equal when their page and page-size extras match, with absent
     * values and a null bundle both counting as -1; all other extras are ignored. Both null
     * returns true through the reference check.
     */
    public static boolean areBrowsePagesEqual(Bundle options, Bundle otherOptions) {
        if (options == otherOptions) {
            return true;
        }

        // A null bundle equals a bundle that sets neither extra: null against {PAGE=0} is false,
        // null against an empty bundle is true.
        if (options == null) {
            return otherOptions.getInt("android.media.browse.extra.PAGE", -1) == -1
                    && otherOptions.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1;
        }

        if (otherOptions == null) {
            return options.getInt("android.media.browse.extra.PAGE", -1) == -1
                    && options.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1;
        }

        return options.getInt("android.media.browse.extra.PAGE", -1)
                == otherOptions.getInt("android.media.browse.extra.PAGE", -1) &&
                options.getInt("android.media.browse.extra.PAGE_SIZE", -1)
                        == otherOptions.getInt("android.media.browse.extra.PAGE_SIZE", -1);
    }

    /**
     * Returns true unless a required capability is missing; each failing check has already shown
     * its own dialog when this returns false. Job types other than the three handled here always
     * pass.
     */
    public static boolean canRunJob(Job testJob, FragmentActivity activity) {
        boolean canRun = true;
        if (testJob.getType() == Job.JobType.COMPLEX) {
            // Only video and SMS tasks change canRun, and the loop stops at the first failure, so
            // at most one dialog is shown per call.
            for (Task task : testJob.getTaskList()) {
                if (task.getType() == Types.TaskType.VideoStreaming) {
                    canRun = checkYoutubePlayer(activity);
                } else if (task.getType() == Types.TaskType.SmsA) {
                    canRun = checkSmsPermission(activity);
                }
                if (!canRun) {
                    break;
                }
            }
        } else if (testJob.getType() == Job.JobType.VIDEOSTREAMING_ONLY) {
            canRun = checkYoutubePlayer(activity);
        } else if (testJob.getType() == Job.JobType.SMS_ONLY) {
            canRun = checkSmsPermission(activity);
        }
        return canRun;
    }

    /**
     * Only checks the current grant state through the application context; when SEND_SMS is not
     * granted it shows an explanatory dialog but does not request the permission.
     */
    public static boolean checkSmsPermission(final FragmentActivity activity) {
        boolean permissionGiven = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGiven) {
            Integer messageId = R.string.sms_permission;
            Integer buttonId = R.string.ok;
            ButtonDialogFragment.createWithButtons(messageId, buttonId, null)
                    .show(activity.getSupportFragmentManager(), null);
        }
        return permissionGiven;
    }

    public static boolean checkYoutubePlayer(final FragmentActivity activity) {
        // Support is decided by the library; this method only adds the dialog when it is not met.
        boolean metRequirements = MelteMex.sharedInstance().isSupportedYoutubePlayer();
        if (!metRequirements) {
            Integer messageId = R.string.youtube_version;
            Integer buttonId = R.string.ok;
            ButtonDialogFragment.createWithButtons(messageId, buttonId, null)
                    .show(activity.getSupportFragmentManager(), null);
        }
        return metRequirements;
    }

    /**
     * Visible extent for a RecyclerView scrollbar. Without measured sizes (itemsFit false) it
     * counts items, so children at positions 3 and 7 give 5. Otherwise it is the pixel distance
     * from the start of the first child to the end of the last, capped at the total layout space.
     */
    public static int countVisibleSpan(RecyclerView.State state, OrientationHelper helper,
                                       View startChild, View endChild, RecyclerView.LayoutManager layoutManager,
                                       boolean itemsFit) {
        // With no children, no items or a missing edge child there is nothing to measure, and 0
        // hides the scrollbar; the same guard opens the two methods below.
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null ||
                endChild == null) {
            return 0;
        }
        if (!itemsFit) {
            return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        }
        final int laidOutArea = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild);
        return Math.min(helper.getTotalSpace(), laidOutArea);
    }

    /**
     * Scroll position for the scrollbar: the number of items before the visible ones, converted to
     * pixels when itemsFit is true. Min and max of the two positions keep this correct whichever
     * child comes first on screen.
     */
    public static int estimateScrollOffset(RecyclerView.State state, OrientationHelper helper,
                                           View startChild, View endChild, RecyclerView.LayoutManager layoutManager,
                                           boolean itemsFit, boolean shouldReverseLayout) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null ||
                endChild == null) {
            return 0;
        }
        final int firstVisiblePos = Math.min(layoutManager.getPosition(startChild),
                layoutManager.getPosition(endChild));
        final int lastVisiblePos = Math.max(layoutManager.getPosition(startChild),
                layoutManager.getPosition(endChild));
        final int itemsBefore;
        // In a reversed layout the items "before" are those after the last visible one: 100 items
        // with 10..14 visible give 100 - 14 - 1 = 85; unreversed it is 10.
        if (shouldReverseLayout) {
            itemsBefore = Math.max(0, state.getItemCount() - lastVisiblePos - 1);
        } else {
            itemsBefore = Math.max(0, firstVisiblePos);
        }
        if (!itemsFit) {
            return itemsBefore;
        }
        // items before the visible ones, scaled by the average size of the laid out rows
        final float avgSizePerRow =
                (float) Math.abs(helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)) /
                        (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild))
                                + 1);
        // Example: five visible children span 500 px, so 100 px per row; 10 items before and a
        // first child starting 30 px above the padding edge give 10 * 100 + 30 = 1030.
        return Math.round(itemsBefore * avgSizePerRow
                + (helper.getStartAfterPadding() - helper.getDecoratedStart(startChild)));
    }

    /**
     * Total scroll range matching the two methods above: the item count when sizes are unknown,
     * otherwise the measured average item size times the item count.
     */
    public static int estimateScrollRange(RecyclerView.State state, OrientationHelper helper,
                                          View startChild, View endChild, RecyclerView.LayoutManager layoutManager,
                                          boolean itemsFit) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null ||
                endChild == null) {
            return 0;
        }
        if (!itemsFit) {
            // without measured views, the item count is the range
            return state.getItemCount();
        }
        // Example: five visible items covering 500 px in a list of 100 give 500 / 5 * 100 = 10000
        // px.
        final int laidOutArea = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild);
        final int laidOutRange = Math.abs(layoutManager.getPosition(startChild) -
                layoutManager.getPosition(endChild)) + 1;
        // estimate a size for full list.
        return (int) ((float) laidOutArea / laidOutRange * state.getItemCount());
    }

    /**
     * The wall API takes a list, so the single type is wrapped; an analytics event labelled with
     * the type name is sent after the change in either direction.
     */
    public static void setCardTypeEnabled(boolean enable, CardType theType) {
        ArrayList<CardType> wrapIn = new ArrayList<>();
        wrapIn.add(theType);
        IWall wall = MelteMex.sharedInstance().getWallAPI();
        if (enable) {
            wall.enableCardTypes(wrapIn);
            CommonUtils.trackEventWithLabel("Cards", theType.toString(), "Card type enabled");
        } else {
            wall.disableCardTypes(wrapIn);
            CommonUtils.trackEventWithLabel("Cards", theType.toString(), "Card type disabled");
        }
    }

    /**
     * Writes the same keys that areNotificationsEnabled reads; ordinals without a key, or missing
     * preferences, leave nothing stored and give no error.
     */
    public static void setNotificationPref(boolean checked, CardType card, Context context) {
        SettingsStore.get(context);
        final SettingsStore settings = SettingsStore.Holder.INSTANCE;

        // cases follow the CardType ordinals
        switch (card.ordinal()) {
            case 0:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_battery_drainage", checked).apply();
                }
                break;
            case 1:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_low_storage_available", checked).apply();
                }
                break;
            case 2:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_monthly_data_usage", checked).apply();
                }
                break;
            case 3:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_weekly_data_usage", checked).apply();
                }
                break;
            case 11:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_data_plan_limit", checked).apply();
                }
                break;
            case 21:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_data_plan_threshold", checked).apply();
                }
                break;
            case 23:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_task_killer_installed", checked).apply();
                }
                break;
            case 24:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_no_connectivity", checked).apply();
                }
                break;
            case 25:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_survey", checked).apply();
                }
                break;
            // Same key as ordinal 2, so changing either card's switch changes both.
            case 26:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_monthly_data_usage", checked).apply();
                }
                break;
            case 27:
                if (null != settings.prefs) {
                    settings.prefs.edit().putBoolean("notifications_auto_app_updates", checked).apply();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The two hidden Canvas barrier methods, resolved once for releases below API 28; either may
     * stay null if its lookup fails.
     */
    public static Method reorderBarrierMethod;
    public static Method inorderBarrierMethod;
    /**
     * Set after the first lookup attempt, even a failed one, so reflection is never retried during
     * the process.
     */
    public static boolean barriersResolved;
    @SuppressLint("SoonBlockedPrivateApi")
    public static void setCanvasZEnabled(Canvas canvas, boolean enabled) {
        if (Build.VERSION.SDK_INT >= 29) {
            // public API from Q on, no reflection
            if (enabled) {
                canvas.enableZ();
            } else {
                canvas.disableZ();
            }
        } else if (Build.VERSION.SDK_INT == 28) {
            // API 28 has neither the public calls nor reliable access to the hidden ones, so
            // callers must not reach this branch there.
            throw new IllegalStateException("This method doesn't work on Pie!");
        } else {
            // below Pie the barrier methods are only reachable by reflection
            if (!barriersResolved) {
                try {
                    reorderBarrierMethod = Canvas.class.getDeclaredMethod("insertReorderBarrier");
                    reorderBarrierMethod.setAccessible(true);
                    inorderBarrierMethod = Canvas.class.getDeclaredMethod("insertInorderBarrier");
                    inorderBarrierMethod.setAccessible(true);
                } catch (NoSuchMethodException nsme) {
                    // ignored, the barriers stay unavailable
                }
                // Set outside the try so that a missing method still counts as resolved; a
                // successful first lookup followed by a failed second leaves only the reorder
                // barrier available.
                barriersResolved = true;
            }


            try {
                // Enabling inserts a reorder barrier and disabling an in-order barrier; whichever
                // method is missing is skipped silently.
                if (enabled && null != reorderBarrierMethod) {
                    reorderBarrierMethod.invoke(canvas);
                }
                if (!enabled && null != inorderBarrierMethod) {
                    inorderBarrierMethod.invoke(canvas);
                }
            } catch (IllegalAccessException iae) {
                // ignored
            } catch (InvocationTargetException ite) {
                // Exceptions thrown by the barrier call itself propagate, wrapped in an unchecked
                // exception; access failures are ignored.
                throw new RuntimeException(ite.getCause());
            }
        }
    }

    /**
     * Locates the "End Of Central Directory Record" of a zip file.
     *
     * @return the size and the start offset of the central directory
     * @throws IOException
     */
    public static ZipEndRecord readEndOfCentralDirectory(RandomAccessFile file) throws IOException {

        // Due to the optional comment, we have to scan from the end
        // to look for its header.
        // From the Zip spec, the EOCD has the following format:
        // offset
        // 0 Signature - 0x06054B50
        // 4 Disk Number
        // 6 Central Dir Starting Disk Number
        // 8 Number of Central Directory Records On This Disk
        // 10 Total Number of Central Directory Records
        // 12 Size of Central Directory(bytes)
        // 16 Start of Central Directory offset
        // 20 Comment length
        // 22 Comment (Optional)

        long scanOffset = file.length() - 22;
        long stopOffset = 0;
        // 22 bytes is the size of an end record with an empty comment, so a shorter file cannot
        // hold one.
        if (scanOffset < 0) {
            throw new ZipException("File too short to be a zip file: "
                    + file.length());
        }

        // scan back at most 64k (the maximum comment length)
        long lowestOffset = scanOffset - 65536;
        // For files under about 64 KiB the scan runs down to offset 0. Example: a 1,000,000-byte
        // file scans from 999,978 down to 934,442.
        if (lowestOffset >= 0) {
            stopOffset = lowestOffset;
        }

        // RandomAccessFile.readInt reads big-endian while zip fields are little-endian, so the
        // signature is compared in byte-reversed form instead of reversing every value read.
        int eocdHeaderReverse = Integer.reverseBytes(0x06054b50);

        do {
            file.seek(scanOffset);
            // The first match found from the end wins, and the scan moves back one byte at a time.
            if (file.readInt() == eocdHeaderReverse) {
                file.skipBytes(2); // diskNumber
                file.skipBytes(2); // startDisk
                file.skipBytes(2); // countThisDisk
                file.skipBytes(2); // countTotal

                ZipEndRecord endRecord = new ZipEndRecord();
                // Size and offset are unsigned 32-bit fields; reversing the bytes and masking to a
                // long keeps values at or above 0x80000000 positive.
                endRecord.size = 0xffffffffL & (long) Integer
                        .reverseBytes(file.readInt());

                endRecord.offset = 0xffffffffL & (long) Integer
                        .reverseBytes(file.readInt());

                return endRecord;
            }
            scanOffset--;
        } while (scanOffset >= stopOffset);

        throw new ZipException("End Of Central Directory signature not found");
    }

    /**
     * Rounds half up to two places using the exact binary value of the double, then drops the
     * fraction for whole numbers: 2.999 gives "3", 1.536 gives "1.54", 0.5 gives "0.5".
     */
    public static String formatDecimal(double number) {
        double doubleValue = new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).doubleValue();
        long longValue = (long) doubleValue;
        // Non-whole results use Double.toString, which switches to exponent notation from 10^7 on,
        // as in 12345678.5 giving "1.23456785E7".
        return (doubleValue == (double)longValue) ? "" + longValue : "" + doubleValue;
    }

    public static String getIpDumpPath(Session session) {
        // Dump files are keyed by getSessionId, whereas getSessionDbName below uses getDbId.
        return buildIpDumpPath(session.getInstallId(), session.getSessionId());
    }
    public static String buildIpDumpPath(String installId, int sessionId) {
        // getDir creates the private "dump" directory when needed; installId "abc" and session 7
        // give ".../dump/abc_7.ip.pcap" inside it. SdkCore.instance is dereferenced without a null
        // check, so the SDK must be set up first; the same holds for buildL3DumpPath.
        return new StringBuilder()
                .append(SdkCore.instance.context.getDir("dump", Context.MODE_PRIVATE).getAbsolutePath())
                .append(File.separator)
                .append(installId)
                .append("_").append(sessionId)
                .append(".ip.pcap")
                .toString();
    }

    public static String getL3DumpPath(Session session) {
        return buildL3DumpPath(session.getInstallId(), session.getSessionId());
    }

    /**
     * Same directory and naming as the IP dump, with the ".l3.pcap" suffix in its place.
     */
    public static String buildL3DumpPath(String installId, int sessionId) {
        return new StringBuilder()
                .append(SdkCore.instance.context.getDir("dump", Context.MODE_PRIVATE).getAbsolutePath())
                .append(File.separator)
                .append(installId)
                .append("_").append(sessionId)
                .append(".l3.pcap")
                .toString();
    }

    /**
     * Binary thresholds of 1024, 1024^2 and 1024^3 with at most one decimal digit and localized
     * unit labels: 1536 gives "1.5" plus the kilobyte label, and 1075 gives "1" because 1.0498
     * rounds to one place. Negative sizes fall into the bytes branch.
     */
    public static String formatDataSize(long dataSize, Resources resources) {
        // DecimalFormat uses the default locale, so the decimal separator follows the device
        // language.
        DecimalFormat format = new DecimalFormat("#.#");
        if(dataSize < 1024) {
            return "" + dataSize + " " + resources.getString(R.string.bytes);
        } else if(dataSize >= 1024 && dataSize < 1048576) {
            return "" + format.format(dataSize / 1024.0) + " " + resources.getString(R.string.kbytes);
        } else if(dataSize >= 1048576 && dataSize < 1073741824) {
            return "" + format.format(dataSize / 1048576.0) + " " + resources.getString(R.string.mbytes);
        } else {
            return "" + format.format(dataSize / 1073741824.0) + " " + resources.getString(R.string.gbytes);
        }
    }

    // translates the coordinate of a tile (x,y) and its zoom level into its lat/long bounds
    public static double[] tileBoundsDegrees(int x, int y, int zoom) {
        double n = Math.pow(2.0, zoom);
        double minLong = (x / n) * 360.0 - 180;
        // Inverse Mercator for the tile's top edge; y + 1 below gives the bottom edge.
        double latRad = Math.atan(Math.sinh((1 - y * 2 / n) * Math.PI));
        double minLat = latRad * 180.0 / Math.PI;
        double maxLong = ((x + 1) / n) * 360.0 - 180;
        double maxLatRad = Math.atan(Math.sinh((1 - (y + 1) * 2 / n) * Math.PI));
        double maxLat = maxLatRad * 180.0 / Math.PI;
        // Because y grows southward, the latitude computed from y is the northern one, so the swap
        // puts the smaller value first. Zoom 1, x 1, y 0: longitudes 0 to 180, latitudes 85.05
        // from y and 0 from y + 1, giving {0, 0, 85.05, 180}.
        if (!(minLat < maxLat)) {
            double swap = minLat;
            minLat = maxLat;
            maxLat = swap;
        }
        if (!(minLong < maxLong)) {
            double swap = minLong;
            minLong = maxLong;
            maxLong = swap;
        }

        // Order is south latitude, west longitude, north latitude, east longitude.
        return new double[]{minLat, minLong, maxLat, maxLong};
    }

    // name of the db for qoe sessions
    public static String qoeDbName(String installId, int sessionId) {
        // For example, installId "abc" and id 9 give "qoe_abc_9.sqlite".
        return "qoe_" + installId + "_" + sessionId + ".sqlite";
    }

    // name of the db for manual, scheduled and one button sessions
    public static String jobDbName(String installId, int sessionId) {
        return "job_" + installId + "_" + sessionId + ".sqlite";
    }

    /**
     * Selects the database name from the session trigger, always keyed by the install id and the
     * session's database id; a null session is rejected with IllegalStateException before any
     * lookup.
     */
    public static String getSessionDbName(Session session) {
        if (null == session) {
            throw new IllegalStateException();
        }
        // Manual, scheduled and one-button sessions share the job database naming.
        if (session.getSessionTrigger() == SessionTrigger.Manual ||
                session.getSessionTrigger() == SessionTrigger.Scheduled ||
                session.getSessionTrigger() == SessionTrigger.Onebutton) {
            return jobDbName(session.getInstallId(), session.getDbId());
        } else if (session.getSessionTrigger() == SessionTrigger.Sms) {
            return smsDbName(session.getInstallId(), session.getDbId());
        } else {
            // Any trigger other than the four checked above, and a null trigger, uses the QoE
            // name.
            return qoeDbName(session.getInstallId(), session.getDbId());
        }
    }
}

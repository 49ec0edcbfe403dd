/*
 * Checks whether a content provider from a fixed list is installed, trusted and recent enough, and
 * limits its use by counting failures per authority. The constructor runs findValidProvider,
 * hashes the platform signing certificate and reloads saved retry steps. When no provider is found
 * and that hash has a store link, it also schedules a daily broadcast that ProviderReceiver
 * handles. recordFailure and isUsable suspend an authority through scheduleRetry, whose timer
 * later lifts the suspension. PackageReceiver repeats the search when a listed package changes.
 * Shared maps, validAuthority and available are guarded by lock, and listeners hear of
 * suspensions, their end and availability changes.
 */
package app.device;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import app.core.SdkCore;
import app.events.dispatch.ContentProviderNotifier;

import ch.dorlevan.meltemex.core.subscribers.ContentProviderSubscriber;
import ch.dorlevan.meltemex.core.subscribers.PackageEventsSubscriber;
import ch.dorlevan.meltemex.core.subscribers.Subscriber;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ProviderAssistant {

    /**
     * Once an authority's failure count reaches this value (60), recordFailure or isUsable
     * suspends it.
     */
    public static final Integer failureThreshold = 60;

    /**
     * Keys are uppercase hex SHA-1 hashes of the platform certificate. The constructor schedules
     * the notification alarm only when signatureHash is a key here, and ProviderReceiver passes
     * the mapped link to content-provider listeners.
     */
    public static final HashMap<String, String> storeUrls = new HashMap<>();
    /**
     * Maps each authority to its minimum version code. Insertion order is the search order of
     * findValidProvider, so the first entry wins when both qualify. PackageReceiver also looks
     * package names up here, which only works because each authority equals its package name in
     * providerPackages.
     */
    public static final LinkedHashMap<String, Integer> providerVersions = new LinkedHashMap<>();
    /**
     * Maps each authority to the package whose system flag or signatures isTrustedProvider checks;
     * an authority missing here is never trusted.
     */
    public static final HashMap<String, String> providerPackages = new HashMap<>();

    /**
     * Kept equal to validAuthority != null, both in the constructor and in PackageReceiver's
     * background task under lock.
     */
    public boolean available = false;
    public String validAuthority;

    public final Context context;
    public final String signatureHash;

    public SdkCore core;
    public AlarmManager alarmManager;
    /**
     * There is one worker thread, so provider searches from both receivers run one at a time, in
     * submission order, off the thread that calls onReceive.
     */
    public Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r);
        }
    });
    public ProviderReceiver receiver;

    public final Object lock = new Object();

    /**
     * Counts failures per authority since the last reset. It is reset by resetFailures, by the
     * retry timer, and by PackageReceiver when availability changes on an add or change.
     */
    public final HashMap<String, Integer> failureCounts;
    /**
     * For each authority, the position in retryIntervals that its next suspension will use;
     * persisted under "lastInterval".
     */
    public final HashMap<String, Integer> retryIntervalIndex;
    /**
     * True while a retry timer is pending for the authority. isSuspended fills in false for
     * unknown keys.
     */
    public final HashMap<String, Boolean> suspended;
    /**
     * Suspension lengths in milliseconds, growing from 15 minutes to 24 hours. scheduleRetry walks
     * them in order and stays on the last.
     */
    public final ArrayList<Integer> retryIntervals;

    public interface CompletionCallback {
        void onComplete();
    }

    public interface ProviderListener {
        void onChanged();
    }

    public final LinkedList<ProviderListener> listeners;

    public final boolean enabled = true;
    public final boolean started = true;
    public final boolean hasPhonePermission;
    public final boolean multiProcess;

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public ProviderAssistant(Context c) {
        context = c;
        core = SdkCore.instance;

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        providerVersions.put("ch.dorlevan.qoeservices.system", 60000001);
        providerVersions.put("ch.dorlevan.meltemex.universal", 50201003);

        providerPackages.put("ch.dorlevan.meltemex.universal", "ch.dorlevan.meltemex.universal");
        providerPackages.put("ch.dorlevan.qoeservices.system", "ch.dorlevan.qoeservices.system");

        storeUrls.put("9CA5170F381919DFE0446FCDAB18B19A143B3163", "https://play.google.com/store/apps/details?id=ch.dorlevan.meltemex.universal");

        // core must already be set, since findValidProvider logs through it. The package queries
        // run synchronously on the constructing thread.
        validAuthority = findValidProvider();
        available = validAuthority != null;

        String tempHash = null;
        try {
            // Only the first signature is ever kept. Its 20-byte digest always gives a
            // 40-character string, so the loop breaks at once. If anything throws, signatureHash
            // stays null and no store link can match.
            PackageInfo info = c.getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest m = MessageDigest.getInstance("SHA");
                m.update(signature.toByteArray());
                byte[] digest = m.digest();

                char[] hexChars = new char[digest.length * 2];
                for (int j = 0; j < digest.length; j++) {
                    // Masking turns the signed byte into 0–255. For example, byte -89 becomes 167,
                    // which yields HEX_DIGITS[10]='A' and HEX_DIGITS[7]='7'.
                    int v = digest[j] & 0xFF;
                    hexChars[j * 2] = HEX_DIGITS[v >>> 4];
                    hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
                }
                tempHash = new String(hexChars);
                if (!tempHash.isEmpty()) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        signatureHash = tempHash;

        failureCounts = new HashMap<>();
        retryIntervalIndex = new HashMap<>();
        suspended = new HashMap<>();
        retryIntervals = new ArrayList<>();
        retryIntervals.add(15 * 60 * 1000);
        retryIntervals.add(30 * 60 * 1000);
        retryIntervals.add(60 * 60 * 1000);
        retryIntervals.add(6 * 60 * 60 * 1000);
        retryIntervals.add(12 * 60 * 60 * 1000);
        retryIntervals.add(24 * 60 * 60 * 1000);

        SharedPreferences prefs = context.getSharedPreferences("providerAssistant", Context.MODE_PRIVATE);
        // The stored text is "authority:index;" repeated, as written by scheduleRetry. split drops
        // the trailing empty piece, and pieces without a colon are skipped.
        String temp = prefs.getString("lastInterval", "");
        if (!temp.isEmpty()) {
            String[] pairs = temp.split(";");
            for (String pair : pairs) {
                String[] val = pair.split(":");
                if (val.length > 1) {
                    retryIntervalIndex.put(val[0], Integer.valueOf(val[1]));
                }
            }
        }

        listeners = new LinkedList<>();
        // Used with multiProcess below, so the system-app check runs only when both are true.
        hasPhonePermission = context.checkCallingOrSelfPermission("android.permission.READ_PRECISE_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // This is true when the system reports more than one running process visible to this app.
        multiProcess = processes != null && processes.size() > 1;

        if (validAuthority == null && storeUrls.keySet().contains(signatureHash)) {
            PackageManager pm = context.getPackageManager();
            boolean scheduleProviderNotification = true;
            if (multiProcess && hasPhonePermission) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    // FLAG_SYSTEM is the lowest bit, so the masked value is 1 exactly for system
                    // apps, and those skip the notification. If the lookup throws, the
                    // notification is still scheduled.
                    scheduleProviderNotification = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (scheduleProviderNotification) {
                core.logManager.defaultTarget.log("Schedule provider notification");
                String storeUrl = storeUrls.get(signatureHash);
                receiver = new ProviderReceiver();
                // The same instance is unregistered by cancelScheduled, which then clears the
                // field.
                context.registerReceiver(receiver, new IntentFilter("ch.dorlevan.meltemex.passive.providernotification"));

                Intent intent = new Intent("ch.dorlevan.meltemex.passive.providernotification");
                intent.setPackage(context.getPackageName());
                intent.putExtra("providerURI", storeUrl);
                // cancelScheduled rebuilds this action, package and request code so that it finds
                // the same PendingIntent. FLAG_UPDATE_CURRENT replaces the extras on an existing
                // one.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 9555, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The first delivery comes about a minute from now and then roughly daily. RTC
                // does not wake a sleeping device.
                alarmManager.setInexactRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + 60000L, 24L * 60L * 60L * 1000L, alarmIntent);
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // Registered for every instance and not unregistered anywhere here.
        context.registerReceiver(new PackageReceiver(), filter);
    }

    /**
     * Usability depends only on available and the failure count, not on the suspended flag. With
     * available true and a count of 60 on an unsuspended authority, this call starts the retry
     * timer, notifies listeners and returns false. Once the timer resets the count to 0, it
     * returns true again.
     */
    public boolean isUsable(String authority) {
        synchronized (lock) {
            boolean usable = available;
            if (available) {
                Integer count = failureCounts.get(authority);
                if (count != null && count >= failureThreshold) {
                    usable = false;
                    if (!isSuspended(authority)) {
                        scheduleRetry(authority);
                        notifyListeners();
                    }
                }
            }
            return usable;
        }
    }

    /**
     * Called from ProviderReceiver's worker once a provider appears. With FLAG_NO_CREATE, the
     * lookup returns null when no matching alarm exists, and the cancel is skipped.
     */
    public void cancelScheduled() {
        Intent intent = new Intent("ch.dorlevan.meltemex.passive.providernotification");
        intent.setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 9555, intent, flags);
        if (alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
        if (receiver != null) {
            // The receiver exists only while registered, as unregistering one that is not
            // registered throws IllegalArgumentException.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        core.logManager.defaultTarget.log("Cancel scheduled provider notifications");
    }

    /**
     * Also restarts the interval escalation at 15 minutes. The saved preference is rewritten only
     * on the next scheduleRetry.
     */
    public void resetFailures(String authority) {
        synchronized (lock) {
            failureCounts.put(authority, 0);
            retryIntervalIndex.remove(authority);
        }
    }

    /**
     * The 60th failure of an unsuspended authority starts a 15-minute suspension on the first
     * round. Further failures while suspended only raise the count, and the timer later sets it
     * back to 0.
     */
    public void recordFailure(String authority) {
        synchronized (lock) {
            Integer count = failureCounts.get(authority);
            count = count != null ? count + 1 : 1;
            failureCounts.put(authority, count);
            if (count >= failureThreshold && !isSuspended(authority)) {
                scheduleRetry(authority);
                notifyListeners();
            }
        }
    }

    /**
     * The search has no side effects on fields; callers assign the result. Each authority must
     * resolve as a provider, pass isTrustedProvider and reach the minimum version code. Errors for
     * one authority are logged and the loop moves to the next. It returns null when none
     * qualifies.
     */
    public final String findValidProvider() {
        String validAuthority = null;
        try {
            for (String authority : providerVersions.keySet()) {
                try {
                    ProviderInfo provider = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
                    if (provider != null && isTrustedProvider(authority)) {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(provider.packageName, 0);
                        if (packageInfo != null) {
                            // For example, an installed version code one below the mapped minimum
                            // is logged as not valid, and the next authority is tried.
                            if (packageInfo.versionCode >= providerVersions.get(authority)) {
                                validAuthority = authority;
                                core.logManager.defaultTarget.log("Found valid content : " + authority + " - version " + packageInfo.versionCode);
                                break;
                            } else {
                                core.logManager.defaultTarget.log("Found content " + authority + " - version " + packageInfo.versionCode + " not valid");
                            }
                        } else {
                            core.logManager.defaultTarget.log("Found content " + authority + " with unknown version. Not valid");
                        }
                    } else {
                        core.logManager.defaultTarget.log("Failed searching for content : " + authority);
                    }
                } catch (Exception e) {
                    core.logManager.defaultTarget.logError(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validAuthority;
    }

    public String getValidAuthority() {
        synchronized (lock) {
            return validAuthority;
        }
    }

    public boolean hasValidAuthority() {
        synchronized (lock) {
            return validAuthority != null;
        }
    }

    /**
     * A provider is trusted if its package is a system app or shares any signature with the
     * platform package. Any lookup failure, such as an uninstalled package, leaves the result
     * false.
     */
    public final boolean isTrustedProvider(String authority) {
        boolean isTrusted = false;
        if (providerPackages.containsKey(authority)) {
            try {
                String packageName = providerPackages.get(authority);
                PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    isTrusted = true;
                    core.logManager.defaultTarget.log("Provider system application flag");
                } else {
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    Signature[] signatures = packageInfo.signatures;
                    PackageInfo androidPakageInfo = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
                    Signature[] androidSignatures = androidPakageInfo.signatures;
                    // A provider signed with the platform key is trusted
                    signatureSearch:
                    for (Signature signature : signatures) {
                        for (Signature androidSignature : androidSignatures) {
                            // Signatures are compared by their character encodings. Each mismatch
                            // is logged, so a match found late produces several log lines first.
                            if (signature.toCharsString().equals(androidSignature.toCharsString())) {
                                isTrusted = true;
                                core.logManager.defaultTarget.log("Provider signature matches");
                                break signatureSearch;
                            } else {
                                core.logManager.defaultTarget.log("Signature doesn't matches: " + authority);
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isTrusted;
    }

    /**
     * The method is not synchronized itself; each caller in this class holds lock when it runs.
     * The false entries it adds are among those PackageReceiver clears.
     */
    public final boolean isSuspended(String authority) {
        Boolean isSuspended = suspended.get(authority);
        if (isSuspended == null) {
            isSuspended = false;
            suspended.put(authority, isSuspended);
        }
        return isSuspended;
    }

    /**
     * This locks on the list, not on lock. Callbacks run on the calling thread, which from
     * isUsable, recordFailure and PackageReceiver still holds lock.
     */
    public final void notifyListeners() {
        synchronized (listeners) {
            for (ProviderListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    // Suspends the authority for the next retry interval; the interval step is persisted
    public final void scheduleRetry(final String authority) {
        // Each suspension gets its own Timer thread. The task cancels the timer after its single
        // run so that the thread ends.
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (lock) {
                    suspended.put(authority, false);
                    // Zeroing the count makes isUsable true again while available holds. Another
                    // 60 failures are then needed to suspend the authority again.
                    failureCounts.put(authority, 0);
                }
                // Listeners are called after lock is released.
                notifyListeners();
                timer.cancel();
            }
        };
        suspended.put(authority, true);
        // The interval is chosen before the index advances. The first suspension lasts 15 minutes
        // and moves the index to 1, and so on. At the last entry the index is not advanced, so
        // every later suspension lasts 24 hours.
        Integer index = retryIntervalIndex.get(authority);
        if (index == null) {
            index = 0;
        }
        timer.schedule(task, retryIntervals.get(index));
        if (index + 1 < retryIntervals.size()) {
            index = retryIntervalIndex.get(authority);
            if (index == null) {
                index = 0;
            }
            retryIntervalIndex.put(authority, index + 1);

            SharedPreferences.Editor editor = context.getSharedPreferences("providerAssistant", Context.MODE_PRIVATE).edit();
            StringBuilder temp = new StringBuilder();
            // The whole map is rewritten in the form the constructor parses. resetFailures
            // removals therefore drop out of storage here.
            for (String key : retryIntervalIndex.keySet()) {
                temp.append(key);
                temp.append(":");
                temp.append(retryIntervalIndex.get(key));
                temp.append(";");
            }
            editor.putString("lastInterval", temp.toString());
            editor.apply();
        }
    }

    /**
     * Receives the alarm the constructor set up. On each delivery it either stops the alarm
     * because a provider has appeared, or republishes the store link.
     */
    public class ProviderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The alarm intent names this package explicitly, so broadcasts without that package
            // are ignored.
            if (intent != null && context.getPackageName().equals(intent.getPackage())) {
                String action = intent.getAction();

                if (action != null && action.equals("ch.dorlevan.meltemex.passive.providernotification")) {
                    if (core != null) {
                        core.logManager.defaultTarget.log("[# ProviderReceiver] onReceive");
                        if (executor != null) {
                            executor.execute(new Runnable() {
                                public void run() {
                                    // The result is only used to decide the branch. validAuthority
                                    // and available are not updated here.
                                    String validAuthority = findValidProvider();
                                    if (validAuthority != null) {
                                        cancelScheduled();
                                    } else {
                                        String storeUrl = storeUrls.get(signatureHash);
                                        if (storeUrl != null) {
                                            ContentProviderSubscriber contentProviderSubscriber = SdkCore.instance.subscribers.contentProviderSubscriber;
                                            // Only the hand-off runs under the subscriber's
                                            // monitor. The notifier itself runs later on
                                            // Subscriber.executor.
                                            synchronized (contentProviderSubscriber) {
                                                LinkedList<ContentProviderSubscriber.Listener> listeners = contentProviderSubscriber.listeners;
                                                Subscriber.executor.execute(new ContentProviderNotifier(contentProviderSubscriber, listeners, storeUrl));
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns package broadcasts into package events, and repeats the provider search when a listed
     * package is added, removed or changed.
     */
    public class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            // For example, data "package:com.example.app" becomes "com.example.app".
            String packageName = intent.getDataString().replace("package:", "");
            // The receiver outlives a released hub, whose subscribers are gone by then. An update
            // comes as REPLACED, between a REMOVED and an ADDED that say they are replacing.
            if (core.subscribers != null) {
                // ACTION_PACKAGE_CHANGED is not forwarded to package-event listeners.
                if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    core.subscribers.packageEvents.notifyListeners(PackageEventsSubscriber.Message.UPDATED, packageName);
                } else if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && !action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                    core.subscribers.packageEvents.notifyListeners(action.equals(Intent.ACTION_PACKAGE_ADDED) ? PackageEventsSubscriber.Message.ADDED : PackageEventsSubscriber.Message.REMOVED, packageName);
                }
            }
            // REPLACED is left out because the accompanying REMOVED and ADDED broadcasts already
            // cause a new search.
            if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REMOVED) || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                synchronized (lock) {
                    boolean foundInList = providerVersions.get(packageName) != null;
                    if (foundInList) {
                        if (core != null && core.logManager != null) {
                            core.logManager.defaultTarget.log("Provider action: " + action);
                        }
                        if (executor != null) {
                            // The state is captured before the asynchronous search and compared
                            // once it completes. Listeners are told only when availability flips.
                            final boolean oldState = available;
                            executor.execute(new Runnable() {
                                public void run() {
                                    String found = findValidProvider();
                                    synchronized (lock) {
                                        validAuthority = found;
                                        available = validAuthority != null;

                                        if (available != oldState) {
                                            // Suspensions and counts are cleared when a provider
                                            // appears, but not when one is removed. Pending retry
                                            // timers still fire later, and retryIntervalIndex is
                                            // kept.
                                            if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
                                                for (String authority : suspended.keySet()) {
                                                    suspended.put(authority, false);
                                                }
                                                for (String authority : failureCounts.keySet()) {
                                                    failureCounts.put(authority, 0);
                                                }
                                            }
                                            notifyListeners();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

}

/*
 * Periodically downloads a list of task-killer package names, stores it, and raises a detection
 * event when a newly listed package is installed on the device. schedule arms a one-shot Timer
 * from the timestamp in preferences; each KillerUpdateTask run fetches the JSON through
 * KillerListFetcher, filters entries by the device SDK level, replaces both the in-memory list and
 * the repository contents, compares against the previous list, then writes the next timestamp and
 * calls schedule again. killerPackages is the state shared between runs, seeded from the
 * repository in the constructor.
 */
package app.killers;

import android.os.Build;
import android.os.Bundle;

import app.log.Logger;
import app.persistence.cache.KeyedEntityCache;
import app.analytics.CommonUtils;
import app.monitor.WallManager;
import app.card.agent.CardAgent;
import app.card.agent.CardEvent;
import app.card.agent.EventType;

import ch.dorlevan.meltemex.wall.persistence.entity.KillerEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DorteTorScheduler {
    public final WallManager.WallComponents settings;
    public final KeyedEntityCache<KillerEntity> killerRepository;
    public final Logger logger;
    public Timer timer;
    public List<String> killerPackages;
    public CardAgent eventBus;
    public InstalledAppsTracker packageTracker;

    public DorteTorScheduler(WallManager.WallComponents comps, KeyedEntityCache<KillerEntity> killerRepository,
                               Logger logger, CardAgent eventBus, InstalledAppsTracker packageTracker) {
        this.settings = comps;
        this.timer = new Timer();
        this.killerRepository = killerRepository;
        this.logger = logger;
        this.eventBus = eventBus;
        this.packageTracker = packageTracker;
        this.killerPackages = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();
        // Seeding from stored rows means the first run after a restart only reports packages that
        // were not already in the saved list.
        for(KillerEntity entity : killerRepository.selectAll())
        {
            packageNames.add(entity.getPackageName());
        }
        this.killerPackages.addAll(packageNames);
    }

    public void schedule() {
        if (this.timer == null)
            return;
        // The stored value is an absolute epoch time in milliseconds, turned into a relative delay
        // below.
        long scheduledTime = this.settings.preferences.getKillersTimestamp();
        // no stored time yet: run shortly from now
        if (scheduledTime <= 0) {
            scheduledTime = this.settings.clock.getTimeMillis() + 30_000;
        }
        // A past timestamp gives a negative difference, clamped to zero so the task runs at once;
        // e.g. a time stored 5,000 ms ago gives a delay of 0.
        this.timer.schedule(new KillerUpdateTask(), Math.max(0, scheduledTime - this.settings.clock.getTimeMillis()));
    }


    public class KillerUpdateTask extends TimerTask {

        @Override
        public void run() {
            String json = null;
            ExecutorService service =  Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable);
                }
            });
            String url = "http://downloads.example/config/task_killers/taskKillersv2.json";
            KillerListFetcher fetcher = new KillerListFetcher(url, logger);
            Future<String> future = service.submit(fetcher);
            // shutdown lets the submitted fetch finish and then frees the thread; future.get below
            // blocks the timer thread until the download ends.
            service.shutdown();

            try {
                json = future.get();
                if (json != null) {
                    try {
                        List<String> rawPackages = new ArrayList<>(killerPackages);
                        List<String> parsedPackages = new ArrayList<>();
                        JSONObject obj = new JSONObject(json);
                        if (obj.has("appKillers")) {
                            JSONArray arr = obj.getJSONArray("appKillers");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject elem = arr.getJSONObject(i);
                                String pkgName = elem.getString("packageName");

                                boolean selectable = true;
                                // An entry is kept only when the device SDK lies within its
                                // optional bounds, e.g. minSdk 30 on an SDK 29 device drops it.
                                if (elem.has("minSdk") && elem.getInt("minSdk") > Build.VERSION.SDK_INT) {
                                    selectable = false;
                                }
                                if (elem.has("maxSdk") && elem.getInt("maxSdk") < Build.VERSION.SDK_INT) {
                                    selectable = false;
                                }
                                if (selectable) {
                                    parsedPackages.add(pkgName);
                                }
                            }
                        }

                        // With no appKillers key the parsed list is empty, so the stored list and
                        // repository are cleared.
                        killerPackages.clear();
                        killerPackages.addAll(parsedPackages);
                        CommonUtils.clearKillerEntities(killerRepository);
                        CommonUtils.insertKillerPackages(killerRepository, killerPackages);

                        List<String> addedKillerPackages = new ArrayList<>(killerPackages);
                        // rawPackages is the list from before this run, so the difference holds
                        // only packages newly listed by this download.
                        addedKillerPackages.removeAll(rawPackages);

                        // report only the first newly listed killer that is installed
                        if (!addedKillerPackages.isEmpty()) {
                            for (String packageName : addedKillerPackages) {
                                if (packageTracker.packageNames.contains(packageName)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("PACKAGE_NAME", packageName);
                                    eventBus.onEvent(new CardEvent(EventType.DorteTorDetected, bundle));
                                    break;
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        WallManager.logInfo("Error parsing task killers JSON: " + ex.getMessage());
                    } catch (Exception ex) {
                        WallManager.instance.logger.logError(ex);
                    }
                }
                // Reached whether the JSON parsed or the download returned null; e.g. now
                // 1,000,000 with period 3,600,000 and offset 120,000 stores 4,720,000 as the next
                // run.
                long interval = settings.preferences.getKillersPeriod();
                long variance = settings.preferences.getRandomOffset();
                settings.preferences.setKillersTimestamp(settings.clock.getTimeMillis() + interval + variance);
                // schedule reads the timestamp just written, so the order of these two calls
                // matters.
                schedule();
                SimpleDateFormat df = CommonUtils.createGmtDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                long nextRun = settings.preferences.getKillersTimestamp();
                WallManager.logInfo("Task killers list downloaded. Next execution at: " + df.format(new Date(nextRun)));
            } catch (InterruptedException | ExecutionException e) {
                // This path leaves without writing a new timestamp or calling schedule.
                WallManager.logInfo("Error downloading task killers list: " + e.getMessage());
            }
        }
    }
}

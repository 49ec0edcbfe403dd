/*
 * Keeps the SQLite tables for per-process traffic records, with three public repositories over the
 * day, kernel and bucket traffic entities that all use this helper as their storage. When the
 * schema is created, the given handle is stored and each repository is truncated. On upgrade, a
 * chain of version-gated steps runs in ascending order, one for every threshold above the old
 * version; most of them load the day rows through a fresh cache or DAO, rewrite them, stage them
 * and flush the cache. If any step throws, the error is logged, the day repository is reset, the
 * month table is dropped and createSchema runs on the same handle.
 */
package app.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.core.SdkCore;
import app.persistence.cache.CachedRepository;
import app.persistence.cache.EntityDao;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;

import ch.dorlevan.meltemex.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.entities.KernelProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.entities.MonthProcessTraffic;
import ch.dorlevan.meltemex.core.persistence.entities.ProcessBucketTraffic;

import java.util.ArrayList;
import java.util.List;

public class TrafficDatabaseHelper extends SqliteStorage {
    /**
     * These fields pass 0 as the last constructor argument, while the upgrade steps build their
     * own caches over the same entity classes with 100 or 20. createSchema and the error recovery
     * in upgradeSchema reach the tables only through these fields.
     */
    public Repository<DayProcessTraffic> dayTraffic = new KeyedEntityCache<>(this, new EntityDefinition<>(DayProcessTraffic.class), 0);
    public Repository<KernelProcessTraffic> kernelTraffic = new KeyedEntityCache<>(this, new EntityDefinition<>(KernelProcessTraffic.class), 0);
    public Repository<ProcessBucketTraffic> bucketTraffic = new KeyedEntityCache<>(this, new EntityDefinition<>(ProcessBucketTraffic.class), 0);

    public TrafficDatabaseHelper() {
        // The context comes from the SdkCore singleton, so SdkCore.instance must be set before
        // this helper is constructed, or this line throws NullPointerException. The three
        // repository fields are initialized only after this super call returns.
        super(SdkCore.instance.context);
    }

    @Override
    public void createSchema(SQLiteDatabase db) {
        // The handle is stored before any repository call, and those repositories were built with
        // this helper as their storage.
        database = db;

        this.dayTraffic.truncate();
        this.kernelTraffic.truncate();
        this.bucketTraffic.truncate();
    }

    @Override
    public void upgradeSchema(SQLiteDatabase db, String databaseName, int oldVersion, int newVersion) {
        // One reference to the singleton serves every log call below, including the error path in
        // the catch block.
        final SdkCore appConfig = SdkCore.instance;
        appConfig.logManager.defaultTarget.log("Upgrading " + databaseName + " database from version " + oldVersion + " to " + newVersion);

        database = db;

        try {
            // The steps are independent if-blocks rather than else-ifs, so all steps above the old
            // version run in order. For example, oldVersion 5000000 skips the first four and runs
            // the 5002000, 5002001, 6000000, 6001002 and 6003000 steps. newVersion is only logged
            // and never gates a step.
            if (oldVersion < 4000000) {
                this.dayTraffic.reset();
                final EntityDefinition<MonthProcessTraffic> entityDefinition = new EntityDefinition<>(MonthProcessTraffic.class);
                new ArrayList<>();
                {

                    // The table name is the entity's simple class name, so this block targets a
                    // table called MonthProcessTraffic.
                    String tableName = entityDefinition.entityClass.getSimpleName();

                    try {
                        if (tableExists(tableName))
                            database.execSQL("DROP TABLE " + tableName);
                        else {
                            // This exception is caught just below, so a missing month table is
                            // skipped silently and the step continues to createTable.
                            throw new IllegalStateException("Table does not exists");
                        }
                    } catch (IllegalStateException e) {
                        // no table
                    }
                }

                // The day table is recreated after the reset, before any later step reads from it.
                this.dayTraffic.createTable();
            }

            if (oldVersion < 4000020) {
                appConfig.logManager.defaultTarget.log("Upgrading to 4000020");
                final EntityDao<DayProcessTraffic> fromDao = new EntityDao<>(this, new EntityDefinition<>(DayProcessTraffic.class));
                // All rows are loaded into memory through the DAO before flush is called on the
                // new cache, so the copy below works from this list and not from the table.
                final List<DayProcessTraffic> allTraffic = fromDao.readAll();

                final CachedRepository<DayProcessTraffic> to = new KeyedEntityCache<>(this, new EntityDefinition<>(DayProcessTraffic.class), 100);
                to.flush();

                for (DayProcessTraffic traffic : allTraffic) {
                    final DayProcessTraffic newTraffic = to.newEntity();
                    // The key joins install id, day id, uid and a fixed roaming part with slashes.
                    // For example, install "a1", day 17 and uid 1000 give "a1/17/1000/0".
                    newTraffic.setKey(traffic.getInstallId() + "/" + traffic.getDayId() + "/" + traffic.getUid() + "/0");
                    newTraffic.setInstallId(traffic.getInstallId());
                    newTraffic.setDayId(traffic.getDayId());
                    newTraffic.setUid(traffic.getUid());
                    // Roaming is forced to 0, which matches the trailing "/0" in the key built
                    // above.
                    newTraffic.setRoaming(0);
                    newTraffic.setPackageName(traffic.getPackageName());

                    newTraffic.setWifiUp(traffic.getWifiUp());
                    newTraffic.setWifiDown(traffic.getWifiDown());
                    newTraffic.set3gUp(traffic.get3gUp());
                    newTraffic.set3gDown(traffic.get3gDown());
                    newTraffic.set2gUp(traffic.get2gUp());
                    newTraffic.set2gDown(traffic.get2gDown());
                    newTraffic.set4gUp(traffic.get4gUp());
                    newTraffic.set4gDown(traffic.get4gDown());

                    // Rows are only staged here; they are written together by the single
                    // flushCache call after the loop.
                    to.stage(newTraffic);
                }
                to.flushCache();
            }

            if (oldVersion < 4000035) {
                appConfig.logManager.defaultTarget.log("Upgrading to 4000035");
                final EntityDao<DayProcessTraffic> fromDao = new EntityDao<>(this, new EntityDefinition<>(DayProcessTraffic.class));
                // This step loads with selectAll, whereas the previous step used readAll.
                final List<DayProcessTraffic> allTraffic = fromDao.selectAll();

                final CachedRepository<DayProcessTraffic> to = new KeyedEntityCache<>(this, new EntityDefinition<>(DayProcessTraffic.class), 100);
                to.flush();

                for (DayProcessTraffic traffic : allTraffic) {
                    final DayProcessTraffic newTraffic = to.newEntity();
                    // The key from the previous step is kept as it is, so the roaming suffix set
                    // earlier survives.
                    newTraffic.setKey(traffic.getKey());
                    newTraffic.setInstallId(traffic.getInstallId());
                    newTraffic.setDayId(traffic.getDayId());
                    newTraffic.setUid(traffic.getUid());
                    newTraffic.setRoaming(traffic.getRoaming());
                    newTraffic.setPackageName(traffic.getPackageName());

                    // missing values become 0, negative (overflowed) values are clamped
                    long wifiUp = traffic.getWifiUp() != null ? traffic.getWifiUp() : 0L;
                    if (wifiUp < 0) {
                        // The clamp value is the int maximum widened to long: a stored -5 becomes
                        // 2147483647, null becomes 0, and 300 stays 300.
                        wifiUp = Integer.MAX_VALUE;
                    }
                    newTraffic.setWifiUp(wifiUp);

                    long wifiDown = traffic.getWifiDown() != null ? traffic.getWifiDown() : 0L;
                    if (wifiDown < 0) {
                        wifiDown = Integer.MAX_VALUE;
                    }
                    newTraffic.setWifiDown(wifiDown);

                    long up3g = traffic.get3gUp() != null ? traffic.get3gUp() : 0L;
                    if (up3g < 0) {
                        up3g = Integer.MAX_VALUE;
                    }
                    newTraffic.set3gUp(up3g);

                    long down3g = traffic.get3gDown() != null ? traffic.get3gDown() : 0L;
                    if (down3g < 0) {
                        down3g = Integer.MAX_VALUE;
                    }
                    newTraffic.set3gDown(down3g);

                    long up2g = traffic.get2gUp() != null ? traffic.get2gUp() : 0L;
                    if (up2g < 0) {
                        up2g = Integer.MAX_VALUE;
                    }
                    newTraffic.set2gUp(up2g);

                    long down2g = traffic.get2gDown() != null ? traffic.get2gDown() : 0L;
                    if (down2g < 0) {
                        down2g = Integer.MAX_VALUE;
                    }
                    newTraffic.set2gDown(down2g);

                    long up4g = traffic.get4gUp() != null ? traffic.get4gUp() : 0L;
                    if (up4g < 0) {
                        up4g = Integer.MAX_VALUE;
                    }
                    newTraffic.set4gUp(up4g);

                    long down4g = traffic.get4gDown() != null ? traffic.get4gDown() : 0L;
                    if (down4g < 0) {
                        down4g = Integer.MAX_VALUE;
                    }
                    newTraffic.set4gDown(down4g);

                    to.stage(newTraffic);
                }

                to.flushCache();
            }

            if (oldVersion < 5000000) {
                appConfig.logManager.defaultTarget.log("Upgrading to 5000000");
                // This cache is built with 20, unlike the 100 used by the other steps.
                final CachedRepository<DayProcessTraffic> traffics = new KeyedEntityCache<>(this, new EntityDefinition<>(DayProcessTraffic.class), 20);
                traffics.flush();

                final List<DayProcessTraffic> trafficList = traffics.selectAll();
                for (DayProcessTraffic traffic : trafficList) {
                    // The foreground cellular total is the sum of the 2G, 3G and 4G counters, each
                    // null taken as 0. For example, 2G 10, 3G null and 4G 30 give 40.
                    traffic.setBytesUpForegroundCellular(0L +
                            (traffic.get2gUp() != null ? traffic.get2gUp() : 0L) +
                            (traffic.get3gUp() != null ? traffic.get3gUp() : 0L) +
                            (traffic.get4gUp() != null ? traffic.get4gUp() : 0L));
                    // All existing cellular traffic is booked as foreground, so both background
                    // cellular counters start at 0. The wifi foreground and background fields are
                    // not touched here.
                    traffic.setBytesUpBackgroundCellular(0L);
                    traffic.setBytesDownForegroundCellular(0L +
                            (traffic.get2gDown() != null ? traffic.get2gDown() : 0L) +
                            (traffic.get3gDown() != null ? traffic.get3gDown() : 0L) +
                            (traffic.get4gDown() != null ? traffic.get4gDown() : 0L));
                    traffic.setBytesDownBackgroundCellular(0L);

                    traffics.stage(traffic);
                }

                traffics.flushCache();
            }

            if (oldVersion < 5002000) {
                appConfig.logManager.defaultTarget.log("Upgrading to 5002000");
                final EntityDao<DayProcessTraffic> trafficEntityDao = new EntityDao<>(this, new EntityDefinition<>(DayProcessTraffic.class));
                // This step does nothing but call flush on a DAO for the day entity.
                trafficEntityDao.flush();
            }

            if (oldVersion < 5002001) {
                appConfig.logManager.defaultTarget.log("Upgrading to 5002001");

                final CachedRepository<DayProcessTraffic> traffics = new KeyedEntityCache<>(this, new EntityDefinition<>(DayProcessTraffic.class), 100);
                traffics.flush();

                final List<DayProcessTraffic> trafficList = traffics.selectAll();

                // With no rows, nothing is staged and flushCache is never called.
                if (trafficList != null && trafficList.size() > 0) {
                    // The first aggregate is seeded from the first row, so on the first loop pass
                    // the comparison matches and nothing is staged early.
                    DayProcessTraffic newTraffic = traffics.newEntity();
                    // Aggregate rows use uid -1 in place of a real uid. For example, install "a1",
                    // day 17 and roaming 0 give "a1/17/-1/0".
                    newTraffic.setKey(trafficList.get(0).getInstallId() + "/" + trafficList.get(0).getDayId() + "/" + "-1" + "/" + trafficList.get(0).getRoaming());
                    newTraffic.setInstallId(trafficList.get(0).getInstallId());
                    newTraffic.setDayId(trafficList.get(0).getDayId());
                    newTraffic.setUid(-1);
                    newTraffic.setRoaming(trafficList.get(0).getRoaming());
                    newTraffic.setPackageName("");

                    for (DayProcessTraffic pt : trafficList) {
                        // Only consecutive rows with the same day, install and roaming are summed
                        // together, so grouping follows the order of selectAll. A row with a null
                        // day id, install id or roaming throws NullPointerException here, which
                        // sends the whole upgrade into the catch block. For rows (a1,17,0),
                        // (a1,17,0), (a1,18,0), the first two sum into one aggregate and the third
                        // starts a new one.
                        if (!pt.getDayId().equals(newTraffic.getDayId()) || !pt.getInstallId().equals(newTraffic.getInstallId()) || !pt.getRoaming().equals(newTraffic.getRoaming())) {
                            traffics.stage(newTraffic);

                            newTraffic = traffics.newEntity();
                            newTraffic.setKey(pt.getInstallId() + "/" + pt.getDayId() + "/" + "-1" + "/" + pt.getRoaming());
                            // If a row with this key is already known to the cache, the sums
                            // continue on it instead of on a new, zeroed entity.
                            final DayProcessTraffic currentTraffic = traffics.findById(newTraffic);
                            if (currentTraffic != null) {
                                newTraffic = currentTraffic;
                            }
                            newTraffic.setInstallId(pt.getInstallId());
                            newTraffic.setDayId(pt.getDayId());
                            newTraffic.setUid(-1);
                            newTraffic.setRoaming(pt.getRoaming());
                            newTraffic.setPackageName("");
                        }

                        // Each counter adds the row's value to the running total, with null on
                        // either side taken as 0. For example, a total of null plus a row value of
                        // 50 stores 50, and a later row value of 20 raises it to 70.
                        newTraffic.setWifiUp((newTraffic.getWifiUp() != null ? newTraffic.getWifiUp() : 0L) + (pt.getWifiUp() != null ? pt.getWifiUp() : 0L));
                        newTraffic.set2gUp((newTraffic.get2gUp() != null ? newTraffic.get2gUp() : 0L) + (pt.get2gUp() != null ? pt.get2gUp() : 0L));
                        newTraffic.set3gUp((newTraffic.get3gUp() != null ? newTraffic.get3gUp() : 0L) + (pt.get3gUp() != null ? pt.get3gUp() : 0L));
                        newTraffic.set4gUp((newTraffic.get4gUp() != null ? newTraffic.get4gUp() : 0L) + (pt.get4gUp() != null ? pt.get4gUp() : 0L));
                        newTraffic.setWifiDown((newTraffic.getWifiDown() != null ? newTraffic.getWifiDown() : 0L) + (pt.getWifiDown() != null ? pt.getWifiDown() : 0L));
                        newTraffic.set2gDown((newTraffic.get2gDown() != null ? newTraffic.get2gDown() : 0L) + (pt.get2gDown() != null ? pt.get2gDown() : 0L));
                        newTraffic.set3gDown((newTraffic.get3gDown() != null ? newTraffic.get3gDown() : 0L) + (pt.get3gDown() != null ? pt.get3gDown() : 0L));
                        newTraffic.set4gDown((newTraffic.get4gDown() != null ? newTraffic.get4gDown() : 0L) + (pt.get4gDown() != null ? pt.get4gDown() : 0L));

                        newTraffic.setBytesUpForegroundWifi((newTraffic.getBytesUpForegroundWifi() != null ? newTraffic.getBytesUpForegroundWifi() : 0L) + (pt.getBytesUpForegroundWifi() != null ? pt.getBytesUpForegroundWifi() : 0L));
                        newTraffic.setBytesUpForegroundCellular((newTraffic.getBytesUpForegroundCellular() != null ? newTraffic.getBytesUpForegroundCellular() : 0L) + (pt.getBytesUpForegroundCellular() != null ? pt.getBytesUpForegroundCellular() : 0L));
                        newTraffic.setBytesUpBackgroundWifi((newTraffic.getBytesUpBackgroundWifi() != null ? newTraffic.getBytesUpBackgroundWifi() : 0L) + (pt.getBytesUpBackgroundWifi() != null ? pt.getBytesUpBackgroundWifi() : 0L));
                        newTraffic.setBytesUpBackgroundCellular((newTraffic.getBytesUpBackgroundCellular() != null ? newTraffic.getBytesUpBackgroundCellular() : 0L) + (pt.getBytesUpBackgroundCellular() != null ? pt.getBytesUpBackgroundCellular() : 0L));

                        newTraffic.setBytesDownForegroundWifi((newTraffic.getBytesDownForegroundWifi() != null ? newTraffic.getBytesDownForegroundWifi() : 0L) + (pt.getBytesDownForegroundWifi() != null ? pt.getBytesDownForegroundWifi() : 0L));
                        newTraffic.setBytesDownForegroundCellular((newTraffic.getBytesDownForegroundCellular() != null ? newTraffic.getBytesDownForegroundCellular() : 0L) + (pt.getBytesDownForegroundCellular() != null ? pt.getBytesDownForegroundCellular() : 0L));
                        newTraffic.setBytesDownBackgroundWifi((newTraffic.getBytesDownBackgroundWifi() != null ? newTraffic.getBytesDownBackgroundWifi() : 0L) + (pt.getBytesDownBackgroundWifi() != null ? pt.getBytesDownBackgroundWifi() : 0L));
                        newTraffic.setBytesDownBackgroundCellular((newTraffic.getBytesDownBackgroundCellular() != null ? newTraffic.getBytesDownBackgroundCellular() : 0L) + (pt.getBytesDownBackgroundCellular() != null ? pt.getBytesDownBackgroundCellular() : 0L));
                    }

                    // The loop stages an aggregate only when the group changes, so the last open
                    // aggregate must be staged here before the flush.
                    traffics.stage(newTraffic);
                    traffics.flushCache();
                }
            }

            if (oldVersion < 6000000) {
                appConfig.logManager.defaultTarget.log("Upgrading to 6000000");

                final CachedRepository<DayProcessTraffic> traffics = new KeyedEntityCache<>(this, new EntityDefinition<>(DayProcessTraffic.class), 100);
                traffics.flush();

                final List<DayProcessTraffic> trafficList = traffics.selectAll();
                for (DayProcessTraffic focus : trafficList) {
                    // Every day row gets both foreground-seconds counters set to 0, so none of
                    // them is left unset after this step.
                    focus.setSecondsForegroundCellular(0);
                    focus.setSecondsForegroundWifi(0);

                    traffics.stage(focus);
                }
                traffics.flushCache();
            }

            if (oldVersion < 6001002) {
                appConfig.logManager.defaultTarget.log("Upgrading to 6001002");

                final CachedRepository<KernelProcessTraffic> kernelTraffics = new KeyedEntityCache<>(this, new EntityDefinition<>(KernelProcessTraffic.class), 100);
                // The kernel table is truncated through a local cache rather than the
                // kernelTraffic field, before the day rows are touched.
                kernelTraffics.truncate();

                final CachedRepository<DayProcessTraffic> traffics = new KeyedEntityCache<>(this, new EntityDefinition<>(DayProcessTraffic.class), 100);
                traffics.flush();

                final List<DayProcessTraffic> trafficList = traffics.selectAll();
                for (DayProcessTraffic focus : trafficList) {
                    // Both unknown counters are reset to 0 on every day row and written by the
                    // single flushCache after the loop.
                    focus.setUnknownDown(0L);
                    focus.setUnknownUp(0L);

                    traffics.stage(focus);
                }
                traffics.flushCache();
            }

            if (oldVersion < 6003000) {
                appConfig.logManager.defaultTarget.log("Upgrading to 6003000");

                final CachedRepository<ProcessBucketTraffic> bucketTraffics = new KeyedEntityCache<>(this, new EntityDefinition<>(ProcessBucketTraffic.class), 100);
                // This step only truncates the bucket table; no rows are carried over.
                bucketTraffics.truncate();
            }
        } catch (Exception e) {
            // Any exception from any step lands here, after the earlier steps have already run.
            // Recovery repeats the reset and month-table drop from the first step.
            appConfig.logManager.defaultTarget.logError(e);

            this.dayTraffic.reset();
            final EntityDefinition<MonthProcessTraffic> entityDefinition = new EntityDefinition<>(MonthProcessTraffic.class);
            new ArrayList<>();
            {

                String tableName = entityDefinition.entityClass.getSimpleName();

                try {
                    if (tableExists(tableName))
                        database.execSQL("DROP TABLE " + tableName);
                    else {
                        throw new IllegalStateException("Table does not exists");
                    }
                } catch (IllegalStateException e2) {
                    // no table
                }
            }

            // createSchema stores the handle again and truncates all three repository fields, so
            // after a failed upgrade the day, kernel and bucket tables are truncated.
            createSchema(db);
        }
    }
}

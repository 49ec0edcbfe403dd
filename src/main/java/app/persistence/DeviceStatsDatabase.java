/*
 * Stores device statistics in SQLite through three repositories: EntityDao instances for overall
 * and hourly stats, and a KeyedEntityCache for per-second stats. Both schema creation and any
 * version upgrade clear all three tables, so an upgrade discards stored stats instead of migrating
 * them.
 */
package app.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.core.SdkCore;
import app.persistence.cache.EntityDao;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;
import ch.dorlevan.meltemex.core.persistence.entities.DeviceStats;
import ch.dorlevan.meltemex.core.persistence.entities.HourlyDeviceStats;
import ch.dorlevan.meltemex.core.persistence.entities.SecondsDeviceStats;

public class DeviceStatsDatabase extends SqliteStorage {
    public Repository<DeviceStats> deviceStatsCache;
    public Repository<HourlyDeviceStats> hourlyDeviceStatsCache;
    public Repository<SecondsDeviceStats> secondsDeviceStatsCache;

    public DeviceStatsDatabase() {
        super(SdkCore.instance.context);

        deviceStatsCache = new EntityDao<>(this, new EntityDefinition<>(DeviceStats.class));
        hourlyDeviceStatsCache = new EntityDao<>(this, new EntityDefinition<>(HourlyDeviceStats.class));
        // Only this repository is keyed, and it takes a third argument, here 120.
        secondsDeviceStatsCache = new KeyedEntityCache<>(this, new EntityDefinition<>(SecondsDeviceStats.class), 120);
    }

    @Override
    public void createSchema(SQLiteDatabase db) {
        // The handle from the callback is stored before the truncates, because the repositories
        // were built around this storage object.
        this.database = db;
        deviceStatsCache.truncate();
        hourlyDeviceStatsCache.truncate();
        secondsDeviceStatsCache.truncate();
    }

    /**
     * If any truncate throws, all three repositories are reset and truncated again. That second
     * round has no catch, so an error there propagates out of upgradeSchema.
     */
    @Override
    public void upgradeSchema(SQLiteDatabase db, String path, int version, int newVersion) {
        SdkCore.instance.logManager.defaultTarget.log("Upgrading " + path + " database from version " + version + " to " + newVersion);
        this.database = db;
        try {
            deviceStatsCache.truncate();
            hourlyDeviceStatsCache.truncate();
            secondsDeviceStatsCache.truncate();
        } catch (Exception e) {
            // Attempt hard reset
            deviceStatsCache.reset();
            hourlyDeviceStatsCache.reset();
            secondsDeviceStatsCache.reset();
            // Recreate schema
            this.database = db;
            deviceStatsCache.truncate();
            hourlyDeviceStatsCache.truncate();
            secondsDeviceStatsCache.truncate();
        }
    }
}

/*
 * Keeps a per-user SQLite coverage store built on SqliteStorage, with keyed caches for the level
 * index and for 2G, 3G and 4G coverage rows. The constructor only wires up the caches. No file is
 * opened until openUserCoverageDb names one after the current client's user id and calls open.
 * createSchema clears every cache table, while upgradeSchema only logs and keeps the new handle,
 * so existing rows survive a version change.
 */
package app.persistence;

import android.database.sqlite.SQLiteDatabase;

import app.core.SdkCore;
import app.persistence.cache.KeyedEntityCache;
import app.persistence.cache.SqliteStorage;
import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage2g;
import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage3g;
import ch.dorlevan.meltemex.core.persistence.coverageentities.Coverage4g;
import ch.dorlevan.meltemex.core.persistence.coverageentities.LevelIndex;
import ch.dorlevan.meltemex.core.persistence.entities.Client;

public class CoverageDatabase extends SqliteStorage {
    public String databaseName;
    public Repository<LevelIndex> levelIndexCache;
    public Repository<Coverage2g> coverage2gCache;
    public Repository<Coverage3g> coverage3gCache;
    public Repository<Coverage4g> coverage4gCache;

    public CoverageDatabase() {
        // SdkCore.instance must already be set when this is constructed, or reading context
        // fails.
        super(SdkCore.instance.context);

        // All four caches share this storage object; the third argument is 50 here and 500 for
        // each coverage cache.
        levelIndexCache = new KeyedEntityCache<>(this, new EntityDefinition<>(LevelIndex.class), 50);
        coverage2gCache = new KeyedEntityCache<>(this, new EntityDefinition<>(Coverage2g.class), 500);
        coverage3gCache = new KeyedEntityCache<>(this, new EntityDefinition<>(Coverage3g.class), 500);
        coverage4gCache = new KeyedEntityCache<>(this, new EntityDefinition<>(Coverage4g.class), 500);
    }

    @Override
    public void createSchema(SQLiteDatabase db) {
        database = db;
        coverage2gCache.truncate();
        coverage3gCache.truncate();
        coverage4gCache.truncate();
        levelIndexCache.truncate();
    }

    @Override
    public void upgradeSchema(SQLiteDatabase db, String path, int version, int newVersion) {
        SdkCore.instance.logManager.defaultTarget.log("Upgrading " + path + " database from version " + version + " to " + newVersion);
        database = db;
    }

    /**
     * With no current client this returns before touching databaseName, so that field keeps its
     * earlier value, which is null on first use. A user id of 42 gives the fixed prefix, then 42,
     * then .sqlite.
     */
    public void openUserCoverageDb() {
        Client client = SdkCore.instance.repositories.clientService.getCurrentClient();
        if (client == null) {
            return;
        }
        databaseName = "MelteMexCoverage-" + client.getUserId() + ".sqlite";
        SdkCore.instance.logManager.defaultTarget.log("Opened coverage DB: " + databaseName);
        open(databaseName, 3002000);
    }
}
